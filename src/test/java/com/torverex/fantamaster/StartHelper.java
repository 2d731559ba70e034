package com.torverex.fantamaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the start and its tests share: running the looper until answers show, the screen's texts, a screenshot. */
final class StartHelper {
    private StartHelper() {
    }

    /** Runs the main looper (the API's answers arrive on it) until the condition holds or 10 s pass. */
    static boolean runUntil(Activity activity, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            layout(activity);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs what is due on the main looper once. */
    static void idle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        layout(activity);
    }

    /** Signs in through LoginNewActivity as a user would: types the credentials and taps the button. */
    static LoginNewActivity signIn(android.content.Intent intent, String email, String password) throws InterruptedException {
        LoginNewActivity login = org.robolectric.Robolectric.buildActivity(LoginNewActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.text_email)).setText(email);
        ((TextView) login.findViewById(R.id.text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        runUntil(login, () -> login.isFinishing() || ((TextView) login.findViewById(R.id.text_error)).getText().length() > 0);
        return login;
    }

    /** Signs in, opens the home screen and taps the league there, as a user would; returns its hub, LeagueActivity. */
    static LeagueActivity openLeague(String email, String password, String leagueName) throws InterruptedException {
        signIn(new android.content.Intent(MyApplication.appContext, LoginNewActivity.class), email, password);
        MainActivity home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(home, () -> findRow(home.getWindow().getDecorView(), R.id.leagueCard, R.id.leagueName, leagueName) != null);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts below.
        }
        findRow(home.getWindow().getDecorView(), R.id.leagueCard, R.id.leagueName, leagueName).performClick();
        runUntil(home, () -> shadowOf(home).peekNextStartedActivity() != null);
        return org.robolectric.Robolectric.buildActivity(LeagueActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Taps the hub's row with this title; returns the intent it starts. */
    static android.content.Intent tapSection(LeagueActivity hub, String title) {
        ViewGroup sections = hub.findViewById(R.id.sectionsLayout);
        for (int i = 0; i < sections.getChildCount(); i++) {
            if (((TextView) sections.getChildAt(i).findViewById(R.id.sectionTitle)).getText().toString().equals(title)) sections.getChildAt(i).performClick();
        }
        return shadowOf(hub).getNextStartedActivity();
    }

    /** Lays the window out at a phone's size, as a frame would, so lists bind their rows. */
    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** The texts of the visible TextViews, in the order they are drawn. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first visible view with this id whose TextView child (id textId) shows the text. */
    static View findRow(View root, int id, int textId, String text) {
        if (root.getId() == id) {
            TextView label = root.findViewById(textId);
            if (label != null && label.getText().toString().equalsIgnoreCase(text)) return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findRow(((ViewGroup) root).getChildAt(i), id, textId, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void screenshot(Activity activity, String name) throws Exception {
        layout(activity);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
