package com.torverex.fantamaster;

import android.os.Parcel;
import android.os.Parcelable;

import com.linkedin.android.spyglass.mentions.Mentionable;

/**
 * A league member who can be mentioned in the chat: the "@"-prefixed coach name, the user id and
 * the picture URL.
 */
public class UserChat implements Mentionable {

    private final String name;
    private final long id;
    private final String pictureUrl;

    public UserChat(String name, long id, String pictureUrl) {
        this.name = name;
        this.id = id;
        this.pictureUrl = pictureUrl;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * The mention is shown as the "@"-prefixed name, the text the input inserts for it (its primary text), so that
     * the mention keeps its span; a partial mention is shown empty.
     */
    @Override
    public String getTextForDisplayMode(MentionDisplayMode mode) {
        switch (mode) {
            case FULL:
                return name;
            case PARTIAL:
            case NONE:
            default:
                return "";
        }
    }

    @Override
    public MentionDeleteStyle getDeleteStyle() {
        return MentionDeleteStyle.FULL_DELETE;
    }

    @Override
    public int getSuggestibleId() {
        return (int) id;
    }

    @Override
    public String getSuggestiblePrimaryText() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(id);
        dest.writeString(pictureUrl);
    }

    public static final Parcelable.Creator<UserChat> CREATOR = new Parcelable.Creator<UserChat>() {
        @Override
        public UserChat createFromParcel(Parcel in) {
            return new UserChat(in.readString(), in.readLong(), in.readString());
        }

        @Override
        public UserChat[] newArray(int size) {
            return new UserChat[size];
        }
    };
}
