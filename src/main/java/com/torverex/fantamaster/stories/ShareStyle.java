package com.torverex.fantamaster.stories;

import android.graphics.Color;

/**
 * Immutable set of share colours and padding.
 */
public class ShareStyle {
    public final int primaryColor;
    public final int padding;
    public final int textColor;
    public final int secondaryColor;

    /**
     * Package-private, so code outside this package obtains instances through ShareStyleBuilder.
     */
    ShareStyle(int primaryColor, int padding, int textColor, int secondaryColor) {
        this.primaryColor = primaryColor;
        this.padding = padding;
        this.textColor = textColor;
        this.secondaryColor = secondaryColor;
    }
    public static class ShareStyleBuilder {
        private int primaryColor;
        private int padding;
        private int textColor;
        private int secondaryColor;
        /**
         * Defaults are zero padding, white text and two fixed colours. Each setter returns the
         * builder for chaining.
         */
        public ShareStyleBuilder(){
            this.primaryColor= Color.parseColor("#00a0dc");
            this.padding = 0;
            this.textColor = Color.WHITE;
            this.secondaryColor = Color.parseColor("#0077b5");
        }
        public ShareStyle build() {return new ShareStyle(primaryColor, padding, textColor, secondaryColor);}
        public ShareStyleBuilder setPadding(int padding) {this.padding = padding; return this;}
        public ShareStyleBuilder setPrimaryColor(int primaryColor) {this.primaryColor = primaryColor; return this;}
        public ShareStyleBuilder setSecondaryColor(int secondaryColor) {this.secondaryColor = secondaryColor; return this;}
        public ShareStyleBuilder setTextColor(int textColor) {this.textColor = textColor; return this;}
    }
}
