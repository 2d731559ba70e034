/*
 * Full-screen promotional dialog that inflates the league banner layout, sets custom typefaces on
 * its texts and sizes its parts from the display metrics. The background panel, the square image
 * and the purchase block are sized or placed from the screen's pixel size and density. The text
 * sizes are raised on screens with a diagonal of 6.5 inches or more and lowered on screens at most
 * 480 pixels wide; other screens keep the sizes from the layout. When shown as a dialog, the
 * window is made transparent and has no title bar.
 */
package com.torverex.fantamaster;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class LeagueBannerFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each typeface is looked up by name through MyApplication.getTypeface before being
        // applied to its text view.
        View view = inflater.inflate(R.layout.fragment_league_banner, container, false);

        ((TextView) view.findViewById(R.id.masterPackSave)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) view.findViewById(R.id.masterPackDetail)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) view.findViewById(R.id.masterPackPrice)).setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

        ((TextView) view.findViewById(R.id.titleBanner)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) view.findViewById(R.id.textBanner)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) view.findViewById(R.id.rewardVideoButton)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) view.findViewById(R.id.ignoreBanner)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) view.findViewById(R.id.titlePhoto)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) view.findViewById(R.id.premiumTitle)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

        LinearLayout background = view.findViewById(R.id.background_b);
        LinearLayout purchaseMasterPack = view.findViewById(R.id.purchaseMasterPack);
        FrameLayout image_layout = view.findViewById(R.id.image_layout);
        TextView titlePhoto = view.findViewById(R.id.titlePhoto);
        TextView titleBanner = view.findViewById(R.id.titleBanner);
        TextView textBanner = view.findViewById(R.id.textBanner);
        ImageView image_banner_substitution = view.findViewById(R.id.image_banner_substitution);
        Button rewardVideoButton = view.findViewById(R.id.rewardVideoButton);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        MyApplication.getActionBarSize();
        int screenHeight = metrics.heightPixels;
        // The panel is the screen width divided by 1.2 (for example, 1080 gives 900) and the
        // screen height minus 150dp, converted to pixels with density.
        background.getLayoutParams().width = (int)(metrics.widthPixels/1.2);
        background.getLayoutParams().height = metrics.heightPixels - (int)(150*metrics.density);
        // The image frame and its replacement image form a square one sixth of the screen height
        // (for example, 1920 gives 320 pixels).
        image_layout.getLayoutParams().height = metrics.heightPixels/6;
        image_layout.getLayoutParams().width = metrics.heightPixels/6;
        image_banner_substitution.getLayoutParams().height = metrics.heightPixels/6;
        image_banner_substitution.getLayoutParams().width = metrics.heightPixels/6;
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) titlePhoto.getLayoutParams();
        // The photo title's top margin is a quarter of the image height, for example 80 pixels for
        // a 320-pixel image.
        marginParams.setMargins(0, image_layout.getLayoutParams().height/4, 0, 0);
        titlePhoto.setLayoutParams(marginParams);
        Log.d("width", "" + metrics.widthPixels);
        // Physical width and height in inches come from pixels over dpi. For example, 1080x2400 at
        // 400 dpi gives 2.7 and 6 inches, a diagonal of about 6.58, so the large text sizes are
        // used.
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        if (diagonalInches>=6.5){
            // 6.5inch device or bigger
            titlePhoto.setTextSize(32);
            titleBanner.setTextSize(48);
            textBanner.setTextSize(24);
            rewardVideoButton.setTextSize(24);
        }else if (metrics.widthPixels<=480){
            titlePhoto.setTextSize(16);
            titleBanner.setTextSize(24);
            textBanner.setTextSize(12);
            rewardVideoButton.setTextSize(20);
        }

        ViewGroup.MarginLayoutParams marginPM = (ViewGroup.MarginLayoutParams) purchaseMasterPack.getLayoutParams();
        // Puts the purchase block in the vertical middle of the panel height. The block's layout
        // height is used as given, so this only centres it when the XML gives it a fixed pixel
        // size.
        marginPM.setMargins(0, (metrics.heightPixels - (int)(150*metrics.density) - purchaseMasterPack.getLayoutParams().height)/2, 0, 0);
        purchaseMasterPack.setLayoutParams(marginPM);

        // getDialog is null when the fragment is used as an embedded view rather than shown as a
        // dialog, so the window changes only apply in dialog mode.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // A transparent window background lets the layout's own shapes show instead of the
            // default dialog frame.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return view;
    }

}
