// Stand-in for awesome-app-rating's RatingThreshold (io.github.suddenh4x.ratingdialog:awesome-app-rating, which no
// registry here serves): the lowest star count that leads to the store.
package com.suddenh4x.ratingdialog.preferences;

public enum RatingThreshold {
    ONE, TWO, THREE, FOUR, FIVE;

    public float stars() {
        return ordinal() + 1;
    }
}
