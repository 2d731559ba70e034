/*
 * Places stickers, score views, story texts and a mentions editor in a Robolectric activity, then
 * drives them with synthetic touch events. Host records every callback name in order, so a test
 * can compare the list of calls after a drag, tap, cancel or pinch. The touch helper sends one
 * event per call and moves a shared clock forward. Each view is added at 200 by 200 and laid out
 * before it is touched. Focus assertions check that a drag moves a view by the finger's travel,
 * and that a cancelled drag leaves the next drag starting fresh.
 */
package com.torverex.fantamaster.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.torverex.fantamaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryViewsTest {

    /** The story editor: every movable element reports to it. */
    public static class Host extends Activity implements StickerView.StickerListener,
            Analytics.TransformListener, ScoreView.ScoreViewListener {
        /**
         * Stickers and scores log "moved" and "released", while a text logs "moved", "release" and
         * "tap". The different names show which kind of view raised a callback.
         */
        final List<String> calls = new ArrayList<>();
        FrameLayout root;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            root = new FrameLayout(this);
            setContentView(root);
        }

        @Override public void onStickerMoved(float x, float y, StickerView view) { calls.add("moved"); }
        @Override public void onStickerClicked(StickerView view) { calls.add("clicked"); }
        @Override public void onStickerReleased(StickerView view) { calls.add("released"); }
        @Override public void onTap(Analytics cv) { calls.add("tap"); }
        @Override public void onPositionChanged(float x, float y, Analytics cv) { calls.add("moved"); }
        @Override public void onRelease(Analytics cv) { calls.add("release"); }
        @Override public void onViewMoved(float x, float y, ScoreView scoreView) { calls.add("moved"); }
        @Override public void onViewReleased(ScoreView scoreView) { calls.add("released"); }
        @Override public void onViewTapped(ScoreView scoreView) { calls.add("tapped"); }
    }

    /**
     * The clock starts at the current uptime and each touch adds 16 ms, so events from one test
     * keep a steady order.
     */
    private long time = SystemClock.uptimeMillis();

    private void touch(View view, int action, float x, float y) {
        time += 16;
        // A single-pointer event whose down time equals its own event time, with meta state 0.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so the view under test only sees it during
        // that call.
        event.recycle();
    }

    private static Host host() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    private static void show(Host host, View view) {
        host.root.addView(view, new FrameLayout.LayoutParams(200, 200));
        // Running the main looper performs layout, so the view has its size before any touch
        // reaches it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The first move is only 2 pixels. The finger ends 30 pixels right and 20 pixels down of where
     * it went down, which matches the expected focus of (30, 20).
     */
    private void drag(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 52, 52);
        touch(view, MotionEvent.ACTION_MOVE, 80, 70);
        touch(view, MotionEvent.ACTION_UP, 80, 70);
    }

    @Test
    public void aDraggedStickerFollowsTheFingerAndATapClicksIt() {
        Host host = host();
        StickerView sticker = new StickerView(host, "", null, true);
        show(host, sticker);

        drag(sticker);
        assertEquals(30f, sticker.getFocusX(), 0.5f);
        assertEquals(20f, sticker.getFocusY(), 0.5f);
        // Two moves produce a single "moved" entry, followed by the release on ACTION_UP.
        assertEquals(List.of("moved", "released"), host.calls);

        host.calls.clear();
        touch(sticker, MotionEvent.ACTION_DOWN, 60, 60);
        // A down and up at the same point with no move counts as a click and gives no release.
        touch(sticker, MotionEvent.ACTION_UP, 60, 60);
        assertEquals(List.of("clicked"), host.calls);
    }

    private static ScoreView score(Host host) {
        return new ScoreView(host, "A.C. Milan", "Inter", "", "", "FF0000", "000000",
                "0000FF", "000000", "2", "1", true);
    }

    /** A drag along one axis only is a drag: the editor gets its release (and shows its buttons again). */
    @Test
    public void aStraightDragReleasesTheStickerTheScoreAndTheText() {
        Host host = host();
        StickerView sticker = new StickerView(host, "", null, true);
        ScoreView score = score(host);
        Analytics text = new Analytics(host);
        text.setText("Forza!");
        show(host, sticker);
        show(host, score);
        show(host, text);

        for (View view : List.of(sticker, score, text)) {
            touch(view, MotionEvent.ACTION_DOWN, 50, 50);
            touch(view, MotionEvent.ACTION_MOVE, 80, 50);
            touch(view, MotionEvent.ACTION_UP, 80, 50);
        }
        // The single 30-pixel move along x yields no "moved" entry, only a release from each of
        // the three views, in the order they were touched.
        assertEquals(List.of("released", "released", "release"), host.calls);
    }

    /** A drag that the system cancels still ends with a release, and the next drag starts afresh. */
    @Test
    public void aCancelledDragReleasesTheStickerTheScoreAndTheText() {
        Host host = host();
        StickerView sticker = new StickerView(host, "", null, true);
        ScoreView score = score(host);
        Analytics text = new Analytics(host);
        text.setText("Forza!");
        show(host, sticker);
        show(host, score);
        show(host, text);

        for (View view : List.of(sticker, score, text)) {
            touch(view, MotionEvent.ACTION_DOWN, 50, 50);
            touch(view, MotionEvent.ACTION_MOVE, 52, 52);
            touch(view, MotionEvent.ACTION_MOVE, 80, 70);
            touch(view, MotionEvent.ACTION_CANCEL, 80, 70);
        }
        // ACTION_CANCEL gives the same release as ACTION_UP, and each view first reports one move.
        assertEquals(List.of("moved", "released", "moved", "released", "moved", "release"), host.calls);

        drag(sticker);
        drag(score);
        drag(text);
        // A second drag of 30 pixels takes the focus from 30 to 60, so cancelling left no stale
        // gesture behind.
        assertEquals(60f, sticker.getFocusX(), 0.5f);
        assertEquals(60f, score.getFocusX(), 0.5f);
        assertEquals(60f, text.getFocusX(), 0.5f);
    }

    @Test
    public void aDraggedTextFollowsTheFinger() {
        Host host = host();
        Analytics text = new Analytics(host);
        text.setText("Forza!");
        show(host, text);

        drag(text);
        assertEquals(30f, text.getFocusX(), 0.5f);
        assertEquals(20f, text.getFocusY(), 0.5f);
        assertEquals(List.of("moved", "release"), host.calls);
    }

    /** Two fingers on a text: the first holds still while the second turns it. */
    private void pinch(View view) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // Positions of the second finger for its pointer-down, move and pointer-up events. It goes
        // from (150, 150) to (170, 190), while the first finger stays at (50, 50).
        float[][] steps = {{150, 150}, {170, 190}, {170, 190}};
        // The pointer-down and pointer-up actions carry index 1, so they refer to the second
        // finger.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        for (int s = 0; s < steps.length; s++) {
            MotionEvent.PointerCoords first = new MotionEvent.PointerCoords(), second = new MotionEvent.PointerCoords();
            first.x = 50; first.y = 50; first.pressure = 1; first.size = 1;
            second.x = steps[s][0]; second.y = steps[s][1]; second.pressure = 1; second.size = 1;
            time += 16;
            MotionEvent event = MotionEvent.obtain(time, time, actions[s], 2, props,
                    new MotionEvent.PointerCoords[]{first, second}, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        touch(view, MotionEvent.ACTION_UP, 50, 50);
    }

    @Test
    public void aPinchedTextIsReleasedNotTapped() {
        Host host = host();
        Analytics text = new Analytics(host);
        text.setText("Forza!");
        show(host, text);

        pinch(text);
        // The logged calls become the failure message, so a failing run shows the full sequence.
        assertTrue(host.calls.toString(), host.calls.contains("release"));
        assertTrue(host.calls.toString(), !host.calls.contains("tap"));
    }

    @Test
    public void aMentionInTheStoryTextSurvivesASavedState() {
        Host host = host();
        MentionsEditText editor = new MentionsEditText(host);
        show(host, editor);
        editor.insertMentionWithoutToken(new UserMention("Bianchi FC", "Lucia Bianchi", "", "", 7L, "C62828", "FFFFFF"));
        assertEquals(1, editor.getMentionsText().getMentionSpans().size());

        Parcel parcel = Parcel.obtain();
        // Writing and reading through a Parcel copies the saved state the way the platform does
        // when it restores views.
        parcel.writeParcelable(editor.onSaveInstanceState(), 0);
        // Rewinding to position 0 is needed before reading back what was just written.
        parcel.setDataPosition(0);
        Parcelable state = parcel.readParcelable(MentionsEditText.class.getClassLoader());
        parcel.recycle();
        MentionsEditText again = new MentionsEditText(host);
        again.onRestoreInstanceState(state);

        // The restored span still holds a UserMention, with its team name and id kept through
        // parceling.
        UserMention mention = (UserMention) again.getMentionsText().getMentionSpans().get(0).getMention();
        assertEquals("Bianchi FC", mention.teamName);
        assertEquals(7L, (long) mention.id);
    }

    @Test
    public void scoreShowsTheResultAndShortNamesAndMovesWhenDraggable() {
        Host host = host();
        ScoreView score = new ScoreView(host, "A.C. Milan", "Inter", "", "", "FF0000", "000000",
                "0000FF", "000000", "2", "1", true);
        show(host, score);

        // The score is the two goal strings joined by " - ". The titles are three-letter uppercase
        // codes made from the long names.
        assertEquals("2 - 1", ((TextView) score.findViewById(R.id.score)).getText().toString());
        assertEquals("ACM", ((TextView) score.findViewById(R.id.homeTitle)).getText().toString());
        assertEquals("INT", ((TextView) score.findViewById(R.id.awayTitle)).getText().toString());

        drag(score);
        assertEquals(30f, score.getFocusX(), 0.5f);
        assertTrue(host.calls.contains("released"));
    }
}
