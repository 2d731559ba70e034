/*
 * Holds four colour ints for a share layout, fixed at construction. The constructor is
 * package-private, so code outside this package gets instances from ShareStyleBuilder.build. build
 * copies the builder's current values, so later setter calls leave styles already built unchanged.
 */
package com.torverex.fantamaster.stories;

import android.graphics.Color;

/**
 * Immutable set of share colours.
 */
public class ShareStyle {
    public final int primaryColor;
    public final int backgroundColor;
    public final int textColor;
    public final int secondaryColor;

    ShareStyle(int primaryColor, int backgroundColor, int textColor, int secondaryColor) {
        this.primaryColor = primaryColor;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.secondaryColor = secondaryColor;
    }
    public static class ShareStyleBuilder {
        private int primaryColor;
        private int backgroundColor;
        private int textColor;
        private int secondaryColor;
        /**
         * Defaults are no background colour (0), white text and two fixed colours. Each setter returns the
         * builder for chaining.
         */
        public ShareStyleBuilder(){
            this.primaryColor= Color.parseColor("#00a0dc");
            this.backgroundColor = 0;
            this.textColor = Color.WHITE;
            this.secondaryColor = Color.parseColor("#0077b5");
        }
        public ShareStyle build() {return new ShareStyle(primaryColor, backgroundColor, textColor, secondaryColor);}
        /**
         * Each setter takes a packed ARGB int, such as a Color constant, and performs no
         * validation.
         */
        public ShareStyleBuilder setBackgroundColor(int backgroundColor) {this.backgroundColor = backgroundColor; return this;}
        public ShareStyleBuilder setPrimaryColor(int primaryColor) {this.primaryColor = primaryColor; return this;}
        public ShareStyleBuilder setSecondaryColor(int secondaryColor) {this.secondaryColor = secondaryColor; return this;}
        public ShareStyleBuilder setTextColor(int textColor) {this.textColor = textColor; return this;}
    }
}
