/*
 * A list row that inflates view_special_league into itself when constructed and caches its five
 * child views; setLeague then fills them from a league JSON object. Missing keys fall back to
 * defaults. Exceptions in setup and setLeague are caught and dropped, so a missing child or font
 * leaves the row partly filled instead of failing.
 */
package widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import org.json.JSONObject;

/**
 * One row of the special leagues list: the league's image, name and description, a premium badge
 * for premium leagues and a note when signup is closed. The screen handles the taps.
 */
public class SpecialLeagueView extends RelativeLayout {

    private ImageView leagueImage = null;
    private TextView nameText = null;
    private TextView descriptionText = null;
    private View premiumBadge = null;
    private TextView closedText = null;

    public SpecialLeagueView(Context context) {
        super(context);
        setup(context);
    }

    public SpecialLeagueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * The height of a row in dp; callers convert it to pixels.
     */
    public static int getSpecialLeagueViewHeight() {
        return 110;
    }

    public void setLeague(JSONObject league) {
        try {
            nameText.setText(league.optString("name", ""));
            descriptionText.setText(league.optString("description", ""));
            // premium defaults to false, so the badge shows only when the key is present and true.
            premiumBadge.setVisibility(league.optBoolean("premium", false) ? VISIBLE : GONE);
            // can_signup defaults to true, so the closed note shows only when the key is present
            // and false.
            closedText.setVisibility(league.optBoolean("can_signup", true) ? GONE : VISIBLE);
            String image = league.optString("image", "");
            // With no image, leagueImage keeps whatever it showed before. A view reused for
            // another league without an image still shows the old picture.
            if (image.length() > 0) {
                // Loads the image asynchronously into the view through the library's shared
                // ImageLoader instance.
                ImageLoader.getInstance().displayImage(image, leagueImage);
            }
        } catch (Exception e) {
        }
    }

    protected void setup(Context context) {
        try {
            // Passing true attaches the inflated layout to this view, so the returned view is this
            // RelativeLayout and the lookups search its children.
            View view = LayoutInflater.from(context).inflate(R.layout.view_special_league, this, true);
            leagueImage = (ImageView) view.findViewById(R.id.leagueImage);
            nameText = (TextView) view.findViewById(R.id.textName);
            // Fonts are looked up by name in MyApplication, with bold for the name and regular for
            // the description.
            nameText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            descriptionText = (TextView) view.findViewById(R.id.textDescription);
            descriptionText.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            premiumBadge = view.findViewById(R.id.premiumBadge);
            closedText = (TextView) view.findViewById(R.id.textClosed);
        } catch (Exception e) {
        }
    }
}
