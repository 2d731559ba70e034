/*
 * Builds a horizontal, centred badge by inflating R.layout.guida_badge into itself and setting the
 * title text in bold. It then shows either a value text or an image area, and the constructor used
 * decides which.
 */
package app.guide;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

public class BadgeView extends LinearLayout {

    /**
     * Value variant: the value text is shown next to the title, and imageLayout is set to GONE so
     * it takes no space.
     */
    public BadgeView(Context context, String title, String value) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        View.inflate(context, R.layout.guida_badge, this);
        TextView textView = findViewById(R.id.content);
        textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        textView.setText(title);
        TextView valueText = findViewById(R.id.value);
        valueText.setVisibility(VISIBLE);
        valueText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        valueText.setText(value);
        findViewById(R.id.imageLayout).setVisibility(GONE);
    }

    /**
     * Image variant: it shows imageLayout and the image view and hides the value text. Only
     * visibility changes here, and no image source is set.
     */
    public BadgeView(Context context, String title) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        View.inflate(context, R.layout.guida_badge, this);
        TextView textView = findViewById(R.id.content);
        textView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        textView.setText(title);
        findViewById(R.id.imageLayout).setVisibility(VISIBLE);
        findViewById(R.id.value).setVisibility(GONE);
        ImageView logoView = findViewById(R.id.image);
        logoView.setVisibility(VISIBLE);
    }
}
