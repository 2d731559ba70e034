/*
 * Holds a two-letter language code that is checked and lowercased when built from a string, with
 * value equality and Parcelable support so it can be passed through Android parcels. The public
 * constructor is the only path that validates. The Parcel constructor restores whatever string
 * writeToParcel wrote, unchecked.
 */
package com.mngads.util.consent;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * language can be defined by its two-letter code.
 */
public class Language implements Parcelable {

    private String languageCode;

    /**
     * Available language code expressed as 2 letters, stored in lowercase.
     */
    public Language(final String availableLanguageCode) throws IllegalArgumentException {
        // Lowercasing comes first, so "EN" is accepted as "en". A null argument throws
        // NullPointerException here, not IllegalArgumentException.
        String result = availableLanguageCode.toLowerCase();
        char[] chars = result.toCharArray();
        String lettersReference = "abcdefghijklmnopqrstuvwxyz";
        int errorsCount = 0;
        // Every character outside a to z is counted, so "e1" has one error and is rejected even
        // though its length is 2.
        for (char ch : chars) {
            if (!lettersReference.contains(ch + "")) {
                errorsCount++;
            }
        }

        if ((2 == result.length()) && (0 == errorsCount)) {

            languageCode = result;

        } else {

            throw new IllegalArgumentException("Bad language naming.");
        }
    }

    protected Language(Parcel in) {
        languageCode = in.readString();
    }

    /**
     * Rebuilds instances through the Parcel constructor, which bypasses the letter and length
     * checks.
     */
    public static final Creator<Language> CREATOR = new Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };

    /**
     * The represented language in 2 lowercase letters string.
     */
    @Override
    public String toString() {
        return languageCode;
    }

    @Override
    public boolean equals(final Object o) {
        // Same reference is equal. Otherwise the argument must be non-null and of exactly this
        // class, so subclasses never match. Codes are then compared, with two null codes counting
        // as equal.
        if (!(this == o)) {

            if (o != null) {

                if (!(Language.class != o.getClass())) {

                    final Language other = (Language) o;
                    if (languageCode != null) {

                        return languageCode.equals(other.languageCode);

                    } else if (other.languageCode == null) {

                        return true;
                    }
                }
            }

        } else {

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the code, which keeps it consistent with equals: equal codes give equal
        // hashes, including null.
        return Arrays.hashCode(new Object[]{languageCode});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the single field. The Parcel constructor must read it back in the same order.
        dest.writeString(languageCode);
    }
}
