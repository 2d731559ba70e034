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

    /** Signs in, opens the home screen and taps the league's card: the hub (LeagueActivity) it opens. */
    static LeagueActivity openLeague(String email, String password, String leagueName) throws InterruptedException {
        signIn(new android.content.Intent(MyApplication.appContext, LoginNewActivity.class), email, password);
        MainActivity home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(home, () -> findRow(home.getWindow().getDecorView(), R.id.leagueCard, R.id.leagueName, leagueName) != null);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // Only what the tap opens counts.
        }
        findRow(home.getWindow().getDecorView(), R.id.leagueCard, R.id.leagueName, leagueName).performClick();
        runUntil(home, () -> shadowOf(home).peekNextStartedActivity() != null);
        return org.robolectric.Robolectric.buildActivity(LeagueActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Taps the visible text (its nearest clickable view) and runs the looper until the activity starts another screen. */
    static android.content.Intent tapAndFollow(Activity activity, String text) throws InterruptedException {
        tap(activity.getWindow().getDecorView(), text);
        runUntil(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the nearest clickable view holding the first visible TextView that shows the text. */
    static void tap(View root, String text) {
        View view = findText(root, text);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        if (view == null) throw new AssertionError("No \"" + text + "\" on screen");
        view.performClick();
    }

    static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the activity an intent of the app names, as the system would, and runs what is due. */
    static <T extends Activity> T start(Class<T> type, android.content.Intent intent) {
        T activity = org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
        idle(activity);
        return activity;
    }

    /** Taps the row showing this text in the list of the dialog shown last (the app's pickers). */
    static void pick(String text) {
        android.widget.ListView list = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the alert dialog shown last, and runs what it posts. */
    static void answer(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list item (a RecyclerView's or ListView's child) that shows this text. */
    static View item(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView || view.getParent() instanceof android.widget.AbsListView)) {
            view = (View) view.getParent();
        }
        if (view == null) throw new AssertionError("No item shows " + text + " in " + texts(activity));
        return view;
    }

    /** Every visible view of this type under root, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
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
