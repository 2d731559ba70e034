/*
 * A row view that shows one player's photo, role, name, two marks and a strip of event icons,
 * filled from a ContentValues row. The constructor calls setup, which inflates the layout and
 * caches its child views. setData first calls reset to clear the previous row, so one view can be
 * reused for many rows, and then applies the new values. A tap hands the current row to the
 * MarkClickListener. Most methods catch and ignore any exception, so a failure leaves the view
 * partly filled rather than stopping the app.
 */
package com.torverex.fantamaster.newmarks;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.DimensionUtils;

public class PlayerMarkView extends RelativeLayout {

    private Context context = null;
    /**
     * Holds the row that is shown now and is passed to the listener on a tap. It is null after
     * reset.
     */
    private ContentValues data = null;
    private MarkClickListener listener = null;

    private RoundedImageView image = null;

    private TextView roleLabel = null;
    private TextView nameLabel = null;
    private TextView markLabel = null;
    private TextView fmarkLabel = null;

    private RelativeLayout playerLayout = null;
    private LinearLayout ratingLayout = null;
    private LinearLayout eventsLayout = null;

    public PlayerMarkView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Clears text, colours, backgrounds and event icons. It also drops data and listener, so a
     * reused view keeps nothing from its previous row.
     */
    private void reset() {
        try {
            data = null;
            listener = null;

            image.setImageDrawable(null);
            image.setBorderColor(ContextCompat.getColor(context, R.color.black));
            roleLabel.setText("");
            roleLabel.setBackgroundColor(Color.TRANSPARENT);
            nameLabel.setText("");

            markLabel.setText("");
            fmarkLabel.setText("");
            ratingLayout.setBackgroundResource(R.drawable.lineup_rating_white_background);

            eventsLayout.removeAllViews();
        }
        catch (Exception ignored) {}
    }

    /**
     * Fixed row height of 64dp, converted to pixels with the application context so it can be read
     * before any instance exists.
     */
    public static int getViewHeight() {
        return (int) AppUtils.dpToPx(64, MyApplication.appContext);
    }

    public void setData(ContentValues data) {
        try {
            reset();

            // A null row leaves the view cleared, with no listener.
            if (data == null)
                return;

            this.data = data;

            String name = data.getAsString("name");
            String role = data.getAsString("role");
            // A role longer than one character keeps everything after its first character, so a
            // two-character role keeps only its second. The result chooses the colours below.
            if (role.length() > 1)
                role = role.substring(1);

            nameLabel.setText(name.toUpperCase());
            roleLabel.setText(role);

            MyApplication.loadPlayerImage(image, name, null, false);

            // Only P, D, C, T and A set a border colour and role background. Any other role keeps
            // the black border and transparent background set by reset.
            switch (role) {
                case "P":
                    image.setBorderColor(ContextCompat.getColor(context, R.color.goalkeeper));
                    roleLabel.setBackgroundResource(R.drawable.lineup_gk_rect_background);
                    break;
                case "D":
                    image.setBorderColor(ContextCompat.getColor(context, R.color.defender));
                    roleLabel.setBackgroundResource(R.drawable.lineup_df_rect_background);
                    break;
                case "C":
                    image.setBorderColor(ContextCompat.getColor(context, R.color.midfielder));
                    roleLabel.setBackgroundResource(R.drawable.lineup_md_rect_background);
                    break;
                case "T":
                    image.setBorderColor(ContextCompat.getColor(context, R.color.playmaker));
                    roleLabel.setBackgroundResource(R.drawable.lineup_pk_rect_background);
                    break;
                case "A":
                    image.setBorderColor(ContextCompat.getColor(context, R.color.attacker));
                    roleLabel.setBackgroundResource(R.drawable.lineup_att_rect_bacground);
                    break;
            }

            Double mark = data.getAsDouble("mark");
            Double fmark = data.getAsDouble("fmark");
            int backgroundIcon = R.drawable.lineup_rating_white_background;
            int fmarkColor = R.color.bluegrey;
            // Both marks must be present. If either is missing, both labels show a dash and the
            // rating background stays white.
            if (mark != null && fmark != null) {
                // A mark of exactly zero shows SV in both labels, whatever fmark holds.
                if (mark == 0d) {
                    markLabel.setText("SV");
                    fmarkLabel.setText("SV");
                    fmarkColor = R.color.colorPrimary;
                } else {
                    // Whole numbers print with no decimals and others with one, so 6.0 gives "6"
                    // and 5.5 gives "5.5". The replace turns a locale decimal comma into a dot.
                    String markText = Math.round(mark) == mark ? String.format("%d", Math.round(mark)) : String.format("%.1f",mark);
                    markText = markText.replace(",",".");
                    markLabel.setText(markText);
                    String fmarkText = Math.round(fmark) == fmark ? String.format("%d", Math.round(fmark)) : String.format("%.1f",fmark);
                    fmarkText = fmarkText.replace(",",".");
                    fmarkLabel.setText(fmarkText);
                    // An fmark below 6 shows red and 6 or above shows green, so 5.5 is red and 6
                    // is green.
                    if (fmark < 6)
                        fmarkColor = R.color.red;
                    else
                        fmarkColor = R.color.emeraldgreen;
                }
                backgroundIcon = R.drawable.lineup_rating_gray_background;
            } else {
                markLabel.setText("-");
                fmarkLabel.setText("-");
            }

            nameLabel.setTextColor(ContextCompat.getColor(context, R.color.darktext));
            markLabel.setTextColor(ContextCompat.getColor(context, R.color.bluegrey));
            fmarkLabel.setTextColor(ContextCompat.getColor(context, fmarkColor));
            ratingLayout.setBackgroundResource(backgroundIcon);
            playerLayout.setAlpha(1f);

            int size;
            // Icons are 16dp square on small screens and 18dp otherwise, each with a 2dp right
            // margin.
            if (DimensionUtils.isSmallScreen()) {
                size = DimensionUtils.dpToPx(16);
            } else {
                size = DimensionUtils.dpToPx(18);
            }
            int margin = DimensionUtils.dpToPx(2);

            // Any non-null captain value adds a captain icon ahead of all other icons, whatever
            // its text.
            if (data.getAsString("captain") != null) {
                ImageView eventIcon = new ImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                layoutParams.setMargins(0, 0, margin, 0);
                eventIcon.setLayoutParams(layoutParams);
                eventsLayout.addView(eventIcon);
                MyApplication.loadEventIcon(eventIcon, "CAP");
            }
            // The two arrays are matched by index, so a new entry must go at the same position in
            // both. Their order is the order the icons appear in.
            String[] commands = {"enter", "exit", "goal", "wingoal", "drawgoal", "gotgoal", "assist", "penalty", "mpenalty", "spenalty", "owngoal", "ycard", "rcard"};
            String[] labels = {"IN", "OUT", "G", "WIN", "DRAW", "GG", "ASS", "PEN", "MP", "SP", "OG", "YC", "RC"};
            int count;
            for (int i = 0; i < commands.length; i++) {
                // A count of n adds n icons, and zero or a negative count adds none. A key that is
                // present with a null value counts as zero.
                if (data.containsKey(commands[i]) && data.getAsInteger(commands[i]) != null)
                    count = data.getAsInteger(commands[i]);
                else
                    count = 0;
                if (count > 0) {
                    String label = labels[i];
                    for (int j = 0; j < count; j++) {
                        ImageView eventIcon = new ImageView(context);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                        layoutParams.setMargins(0, 0, margin, 0);
                        eventIcon.setLayoutParams(layoutParams);
                        eventsLayout.addView(eventIcon);
                        MyApplication.loadEventIcon(eventIcon, label);
                    }
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Call this after setData, because setData's reset sets the listener back to null.
     */
    public void setListener(MarkClickListener listener) {
        try {
            this.listener = listener;
        }
        catch (Exception ignored) {}
    }

    /**
     * Caches the child views that reset and setData use without null checks, so it must run before
     * either of them.
     */
    protected void setup(Context c) {
        try {
            this.context = c;

            LayoutInflater inflater = LayoutInflater.from(c);
            View view = inflater.inflate(R.layout.new_marks_player_view, this, true);

            image = view.findViewById(R.id.homePlayerImage);

            roleLabel = view.findViewById(R.id.homePlayerRole);
            nameLabel = view.findViewById(R.id.homeNameLabel);

            markLabel = view.findViewById(R.id.homeMarkLabel);
            fmarkLabel = view.findViewById(R.id.homeFMarkLabel);

            playerLayout = view.findViewById(R.id.homePlayerLayout);
            ratingLayout = view.findViewById(R.id.homeRatingLayout);
            eventsLayout = view.findViewById(R.id.homeEventsLayout);

            // This local variable hides the field. Taps are caught on layout_parent, while the
            // playerLayout field keeps homePlayerLayout for the alpha set in setData.
            RelativeLayout playerLayout = view.findViewById(R.id.layout_parent);
            playerLayout.setClickable(true);
            playerLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The listener and data are read when the tap happens, so the callback
                        // gets the row last given to setData.
                        if (listener != null) {
                            listener.onPlayerClicked(data);
                        }
                    }
                    catch (Exception ignored) {}
                }
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * Receives the same ContentValues object that was last given to setData.
     */
    public interface MarkClickListener {

        void onPlayerClicked(ContentValues player);
    }
}
