/*
 * Shows a ten-page swipe tutorial: nine info pages built from one fragment class, chosen by a
 * position argument, followed by a page of social-media links. onCreate sets a preference flag,
 * builds a page provider and an indicator style, and places the library's tutorial fragment into
 * the layout. onStart then styles the tutorial's skip button and attaches a page listener that
 * changes the button's label and visibility as pages change. The activity ends through finish()
 * from the skip button, from the page listener, or from any social link via the last page's
 * closeActivity helper.
 */
package com.torverex.fantamaster;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.IndicatorOptions;
import com.cleveroad.slidingtutorial.PageSupportFragment;
import com.cleveroad.slidingtutorial.TransformItem;
import com.cleveroad.slidingtutorial.TutorialPageProvider;
import com.cleveroad.slidingtutorial.TutorialSupportFragment;

/**
 * Hosts the tutorial fragment and keeps the back key from leaving it.
 */
public class OnBoardingActivity extends AppCompatActivity {

    /**
     * Created in onCreate and read again in onStart to reach the skip button and view pager, so
     * onStart depends on onCreate having run first.
     */
    private TutorialSupportFragment tutorial;
    /**
     * The listener most recently added to the view pager, kept so that a later onStart can remove
     * it before adding a new one.
     */
    private ViewPager.OnPageChangeListener pageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        // The flag is written as soon as the activity is created, before any page is seen, so it
        // is already true even if the user leaves on the first page.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("onboarding_2023", true).apply();

        // Pages are built on demand by position, and each call returns a new fragment rather than
        // a cached one.
        TutorialPageProvider<Fragment> pageProvider = new TutorialPageProvider<Fragment>(){

            @Override
            public Fragment providePage(int position) {
                // With ten pages, positions 0 to 8 are info pages and position 9 is the social
                // page. For example, position 4 gets a page fragment whose argument is 4.
                if (position < 9) {
                    Fragment page = new OnBoardingPageFragment();
                    Bundle args = new Bundle();
                    // The page fragment reads this key in onCreateView to choose its image and
                    // texts.
                    args.putInt("position",position);
                    page.setArguments(args);
                    return page;
                } else {
                    return new OnBoardingSocialFragment();
                }
            }
        };

        // Indicator dots are bluegrey, and the dot for the current page is white.
        IndicatorOptions options = IndicatorOptions.newBuilder(this)
                .setElementColorRes(R.color.bluegrey)
                .setSelectedElementColorRes(R.color.white)
                .build();

        // Ten pages with no wrap-around from the last page back to the first. The skip listener
        // only calls finish, so on the last page, where the button reads Gioca, pressing it also
        // closes the tutorial.
        tutorial = TutorialSupportFragment.newInstance(TutorialSupportFragment.newTutorialOptionsBuilder(this)
                .setUseAutoRemoveTutorialFragment(false)
                .setUseInfiniteScroll(false)
                .setPagesCount(10)
                .setUseAutoRemoveTutorialFragment(true)
                .setTutorialPageProvider(pageProvider)
                .setIndicatorOptions(options)
                .setOnSkipClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .build());

        // commit is asynchronous, so the tutorial's views do not exist yet when onCreate returns.
        // That is why the skip button and pager are handled in onStart.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.onBoardingLayout, tutorial)
                .commit();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Any exception here stops the rest of this block, including the listener registration,
        // and is swallowed. The activity then keeps the library's default skip button and has no
        // page listener.
        try {
            ((TextView) tutorial.getSkipButton()).setTextColor(ContextCompat.getColor(this, R.color.white));
            ((TextView) tutorial.getSkipButton()).setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            // The button starts hidden with the label Salta. In this file it is made visible again
            // only in onPageSelected, at position 9 or higher.
            tutorial.getSkipButton().setVisibility(View.INVISIBLE);
            ((TextView) tutorial.getSkipButton()).setText("Salta");

            // onStart runs again each time the activity comes back to the foreground. Removing the
            // previous listener first keeps a single listener on the pager instead of one per
            // start.
            if (pageListener != null) tutorial.getViewPager().removeOnPageChangeListener(pageListener);
            tutorial.getViewPager().addOnPageChangeListener(pageListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        // Position 9 is the social page, so the button appears there and reads
                        // Gioca. Swiping back to position 8 hides it again and restores Salta.
                        if (position >= 9) {
                            tutorial.getSkipButton().setVisibility(View.VISIBLE);
                            ((TextView) tutorial.getSkipButton()).setText("Gioca");
                        } else {
                            tutorial.getSkipButton().setVisibility(View.INVISIBLE);
                            ((TextView) tutorial.getSkipButton()).setText("Salta");
                        }
                        // scrolling past the last page closes the tutorial
                        if (position == 10) {
                            finish();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * The back key is ignored, so the user leaves through the skip button, the page listener or a
     * social link.
     */
    @Override
    public void onBackPressed() {}

    /**
     * Info page for positions 0 to 8. It uses one shared layout, and its image and two texts are
     * set from the position argument.
     */
    public static class OnBoardingPageFragment extends PageSupportFragment {

        @Override
        protected int getLayoutResId() {
            return R.layout.onboarding_fragment;
        }

        @Override
        protected TransformItem[] getTransformItems() {
            // During a swipe the library shifts these three views in the same direction with the
            // same 0.2 factor, so the image and both texts move together.
            return new TransformItem[]{
                    TransformItem.create(R.id.onBoardingImage, Direction.LEFT_TO_RIGHT, .2f),
                    TransformItem.create(R.id.onBoardingTitle, Direction.LEFT_TO_RIGHT, .2f),
                    TransformItem.create(R.id.onBoardingSubTitle, Direction.LEFT_TO_RIGHT, .2f)
            };
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // super inflates the layout given by getLayoutResId. The lookups below expect that
            // layout to contain these three ids.
            View v = super.onCreateView(inflater, container, savedInstanceState);

            ImageView image = v.findViewById(R.id.onBoardingImage);
            TextView title = v.findViewById(R.id.onBoardingTitle);
            TextView subTitle = v.findViewById(R.id.onBoardingSubTitle);

            title.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            subTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // A missing argument falls back to 0, the welcome page. A value outside 0 to 8 matches
            // no case and leaves the layout's own content in place. Drawable numbers run one ahead
            // of the position, so position 3 uses onboarding_4.
            switch (getArguments().getInt("position", 0)) {
                case 0:
                    image.setImageResource(R.drawable.onboarding_1);
                    title.setText("Benvenuto Fantallenatore!");
                    subTitle.setText("Questa è l’App dei\nFantallenatori del Terzo Millennio");
                    break;
                case 1:
                    image.setImageResource(R.drawable.onboarding_2);
                    title.setText("La Migliore App di Fantacalcio");
                    subTitle.setText("Crea GRATIS una Lega e gioca con i tuoi amici, oppure unisciti ad una Lega Pubblica");
                    break;
                case 2:
                    image.setImageResource(R.drawable.onboarding_3);
                    title.setText("Massima Obiettività");
                    subTitle.setText("Scegli la Fonte Voti che preferisci tra le 4 disponibili, oppure la media");
                    break;
                case 3:
                    image.setImageResource(R.drawable.onboarding_4);
                    title.setText("Personallizza i Ruoli");
                    subTitle.setText("Puoi personalizzare il ruolo di qualsiasi calciatore");
                    break;
                case 4:
                    image.setImageResource(R.drawable.onboarding_5);
                    title.setText("Personalizza la tua Squadra");
                    subTitle.setText("Personalizza GRATIS la tua divisa e scegli colletto, fantasia, maniche, patch, sponsor e logo");
                    break;
                case 5:
                    image.setImageResource(R.drawable.onboarding_6);
                    title.setText("Divertiti come mai prima d'ora");
                    subTitle.setText("Scopri chi è il più (s)fortunato nella tua Lega grazie alla esclusiva classifica fantasfiga");
                    break;
                case 6:
                    image.setImageResource(R.drawable.onboarding_7);
                    title.setText("Gioca al Fanta più Innovativo ed Esclusivo");
                    subTitle.setText("Voti e Sostituzioni LIVE, Notifiche su Avversario e Cambio Titolarità, e molto altro...");
                    break;
                case 7:
                    image.setImageResource(R.drawable.onboarding_8);
                    title.setText("Vinci Ricchi Premi");
                    subTitle.setText("Partecipa alla Special League e vinci ogni settimana Buoni Amazon, Xbox, Play Station...");
                    break;
                case 8:
                    image.setImageResource(R.drawable.onboarding_9);
                    title.setText("Supporto Attivo 7 Giorni su 7");
                    subTitle.setText("Un Supporto sempre al vostro fianco per assistervi e consigliarvi");
                    break;
            }

            return v;
        }
    }

    /**
     * Last page, at position 9, listing social channels. Tapping a visible channel tries to open
     * it outside the app and then finishes the tutorial.
     */
    public static class OnBoardingSocialFragment extends PageSupportFragment {

        @Override
        protected int getLayoutResId() {
            return R.layout.onboarding_fragment_social;
        }

        /**
         * Finishes the host activity, but does nothing if the fragment has no activity or the
         * activity is already destroyed. Any exception from these calls is swallowed.
         */
        private void closeActivity() {
            try {
                if (getActivity() == null) return;
                if (getActivity().isDestroyed()) return;
                getActivity().finish();
            } catch (Exception e) {}
        }

        @Override
        protected TransformItem[] getTransformItems() {
            // Only the heading moves during a swipe; the channel rows stay still.
            return new TransformItem[]{
                    TransformItem.create(R.id.socialLabel, Direction.LEFT_TO_RIGHT, .2f)
            };
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            TextView socialLabel = v.findViewById(R.id.socialLabel);
            TextView instagramLabel = v.findViewById(R.id.instagramLabel);
            TextView telegramLabel = v.findViewById(R.id.telegramLabel);
            TextView facebookLabel = v.findViewById(R.id.facebookLabel);
            TextView youtubeLabel = v.findViewById(R.id.youtubeLabel);
            TextView tiktokLabel = v.findViewById(R.id.tiktokLabel);
            TextView twitchLabel = v.findViewById(R.id.twitchLabel);

            socialLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            telegramLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            instagramLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            facebookLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            youtubeLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            tiktokLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            twitchLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // Each row below is made clickable and given its own handler; three of the rows are
            // also hidden right away.
            LinearLayout instagramLayout = v.findViewById(R.id.instagramLayout);
            LinearLayout telegramLayout = v.findViewById(R.id.telegramLayout);
            LinearLayout facebookLayout = v.findViewById(R.id.facebookLayout);
            LinearLayout youtubeLayout = v.findViewById(R.id.youtubeLayout);
            LinearLayout tiktokLayout = v.findViewById(R.id.tiktokLayout);
            LinearLayout twitchLayout = v.findViewById(R.id.twitchLayout);

            // The intent is restricted to the Instagram app package. If that app is not installed,
            // startActivity throws ActivityNotFoundException, and the catch opens the web profile
            // with no package set.
            instagramLayout.setClickable(true);
            instagramLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("https://instagram.com/_u/examplebrand");
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                    appIntent.setPackage("com.instagram.android");
                    try {
                        startActivity(appIntent);
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/examplebrand")));
                    }
                    // The tutorial is finished right after the launch attempt, so coming back from
                    // the other app does not land on the social page.
                    closeActivity();
                }
            });

            telegramLayout.setClickable(true);
            telegramLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The web link is used by default. getApplicationInfo throws when the Telegram
                    // package is missing, which keeps the web link. An installed, enabled app
                    // switches the link to its tg scheme. Failures in both the lookup and the
                    // launch are swallowed, and the activity closes either way.
                    Uri uri = Uri.parse("https://telegram.me/examplechannel");
                    try {
                        ApplicationInfo app = getContext().getPackageManager().getApplicationInfo("org.telegram.messenger", PackageManager.GET_META_DATA);
                        if (app.enabled)
                            uri = Uri.parse("tg://resolve?domain=examplechannel");
                    } catch (Exception e) {}
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {}
                    closeActivity();
                }
            });

            // The row is hidden, so this listener can fire only if something makes the row visible
            // again.
            facebookLayout.setVisibility(View.GONE);
            facebookLayout.setClickable(true);
            facebookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String facebookUrl = "https://www.facebook.com/groups/examplebrand/";
                    Uri uri = Uri.parse(facebookUrl);
                    try {
                        ApplicationInfo app = getContext().getPackageManager().getApplicationInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                        // When the app is present, the web address is wrapped as the href of the
                        // app's own scheme, so the app opens the same group page.
                        if (app.enabled)
                            uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                    } catch (Exception e) {}
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {

                    }
                    closeActivity();
                }
            });

            // Hidden like the Facebook row. If the YouTube app is missing, the fallback opens a
            // different web address from the one the app intent carries.
            youtubeLayout.setVisibility(View.GONE);
            youtubeLayout.setClickable(true);
            youtubeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Uri uri = Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                    appIntent.setPackage("com.google.android.youtube");
                    try {
                        startActivity(appIntent);
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brand.example/youtube")));
                    }
                    closeActivity();
                }
            });

            // No app or package check here; the system picks whatever handles the web link.
            tiktokLayout.setClickable(true);
            tiktokLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tiktok.com/@examplebrand")));
                    closeActivity();
                }
            });

            // Hidden row using the same app-first pattern as Instagram. Its fallback reuses the
            // same web address, only without the package restriction.
            twitchLayout.setVisibility(View.GONE);
            twitchLayout.setClickable(true);
            twitchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Uri uri = Uri.parse("https://www.twitch.tv/examplebrand");
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                    appIntent.setPackage("tv.twitch.android.app");
                    try {
                        startActivity(appIntent);
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitch.tv/examplebrand")));
                    }
                    closeActivity();
                }
            });

            return v;
        }
    }
}
