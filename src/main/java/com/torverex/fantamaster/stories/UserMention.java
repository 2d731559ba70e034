/*
 * Holds one team that can be mentioned, in the form the spyglass mention library asks for: its
 * getters give the mention's display text, delete style, id and primary text, and matches filters
 * the suggestions by a query. Parcelling writes the seven constructor values and then the two
 * offsets in a fixed order, and CREATOR reads them back in that order and rebuilds name and
 * logoUrl through the constructor.
 */
package com.torverex.fantamaster.stories;

import android.os.Parcel;
import android.os.Parcelable;

import com.linkedin.android.spyglass.mentions.Mentionable;

/**
 * A league team that can be mentioned in a story text: the team, its coach, their pictures and
 * colours (hex without '#'), and the mention's start..end offsets in the text it was placed in.
 */
public class UserMention implements Mentionable, Cloneable {
    public String name;
    public String teamName;
    public String coachName;
    public String coachPic;
    public String teamLogo;
    public String logoUrl;
    public Long id;
    public String primaryColor;
    public String secondaryColor;
    public int start;
    public int end;

    public UserMention(String teamName, String coachName, String coachPic, String teamLogo, Long id,
                       String primaryColor, String secondaryColor) {
        // name and logoUrl start as copies of teamName and teamLogo; they are not parcelled, so
        // after a round trip they are rebuilt equal to those again.
        this.name = teamName;
        this.teamName = teamName;
        this.coachName = coachName;
        this.coachPic = coachPic;
        this.teamLogo = teamLogo;
        this.logoUrl = teamLogo;
        this.id = id;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
    }

    /**
     * A case-insensitive substring test on the team and the coach name; an empty query matches all.
     */
    public boolean matches(String query) {
        // A null query becomes "", and contains("") is true, so every mention matches; both names
        // are lowered, so both must be set.
        String q = query == null ? "" : query.toLowerCase();
        return teamName.toLowerCase().contains(q) || coachName.toLowerCase().contains(q);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow field copy, so a clone can take its own start and end while sharing the same
        // strings and id.
        return super.clone();
    }

    @Override
    public String getTextForDisplayMode(MentionDisplayMode mode) {
        // For teamName "Lupi" every mode except NONE gives "@Lupi".
        return mode == MentionDisplayMode.NONE ? "" : "@" + teamName;
    }

    @Override
    public MentionDeleteStyle getDeleteStyle() {
        return MentionDeleteStyle.FULL_DELETE;
    }

    @Override
    public int getSuggestibleId() {
        // A null id gives 0; a larger id keeps only its low 32 bits, so 4294967297 gives 1.
        return id == null ? 0 : id.intValue();
    }

    @Override
    public String getSuggestiblePrimaryText() {
        return teamName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(teamName);
        dest.writeString(coachName);
        dest.writeString(coachPic);
        dest.writeString(teamLogo);
        // A null id is written as 0 and read back as 0, not null.
        dest.writeLong(id == null ? 0 : id);
        dest.writeString(primaryColor);
        dest.writeString(secondaryColor);
        dest.writeInt(start);
        dest.writeInt(end);
    }

    public static final Parcelable.Creator<UserMention> CREATOR = new Parcelable.Creator<UserMention>() {
        @Override
        public UserMention createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so these reads follow the write order above.
            UserMention mention = new UserMention(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readLong(), in.readString(), in.readString());
            mention.start = in.readInt();
            mention.end = in.readInt();
            return mention;
        }

        @Override
        public UserMention[] newArray(int size) {
            return new UserMention[size];
        }
    };
}
