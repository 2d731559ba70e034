/*
 * Plain enum of three constants with no data: total, home and away.
 */
package com.torverex.fantamaster.newstats;

enum VenueFilter {
    total,
    home,
    away
}
