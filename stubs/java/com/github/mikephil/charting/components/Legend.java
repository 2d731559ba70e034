// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): charts drawn plainly on a Canvas.
// Written from its callers; called members only.
package com.github.mikephil.charting.components;

/** The key to a chart's colours. Every caller turns it off, so only its switch is kept. */
public class Legend extends ComponentBase {
}
