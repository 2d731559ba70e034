/*
 * Checks the subtitle timeline built from WebVTT cues given out of start order. At a given time,
 * it returns the active cues, keeping a placed cue's line and stacking unplaced cues upward by
 * start time. It also lists every start and end time in sorted order and finds the next event
 * after a given time.
 */
package subtitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.webvtt.WebvttCueInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CueTimelineTest {
    private static WebvttCueInfo cue(String text, long start, long end, float line) {
        Cue.Builder builder = new Cue.Builder().setText(text);
        // A cue with no line keeps the unset line, which makes it one of the stacked cues.
        if (line != Cue.DIMEN_UNSET) builder.setLine(line, Cue.LINE_TYPE_FRACTION);
        return new WebvttCueInfo(builder.build(), start, end);
    }

    private final CueTimeline timeline = new CueTimeline(Arrays.asList(
            cue("late", 20, 40, Cue.DIMEN_UNSET),
            cue("early", 10, 30, Cue.DIMEN_UNSET),
            cue("placed", 0, 20, 0.5f)));

    private static List<String> texts(List<Cue> cues) {
        List<String> out = new ArrayList<>();
        for (Cue c : cues) out.add(c.text + "@" + c.line);
        return out;
    }

    @Test
    public void activeCuesAreHalfOpenAndUnplacedOnesStackUpwardsInStartOrder() {
        // At 10, "placed" (0–20) and "early" (10–30) are active. "placed" keeps its line of 0.5,
        // and "early" takes line -1, the bottom.
        assertEquals(Arrays.asList("placed@0.5", "early@-1.0"), texts(timeline.getCues(10)));
        // At 20 "placed" has ended and "late" has begun; "early" started first, so it takes the
        // bottom line.
        assertEquals(Arrays.asList("early@-1.0", "late@-2.0"), texts(timeline.getCues(20)));
        // At 40 "late" has ended, because a cue's end time is excluded.
        assertEquals(Arrays.asList(), texts(timeline.getCues(40)));
    }

    @Test
    public void eventTimesAreSortedAndTheNextIndexEndsAtMinusOne() {
        long[] times = new long[timeline.getEventTimeCount()];
        for (int i = 0; i < times.length; i++) times[i] = timeline.getEventTime(i);
        // Each cue adds its start and its end, so three cues give six times, with 20 listed twice.
        assertArrayEquals(new long[]{0, 10, 20, 20, 30, 40}, times);
        assertEquals(0, timeline.getNextEventTimeIndex(-5));
        assertEquals(2, timeline.getNextEventTimeIndex(15));
        // The next event is the first time strictly after the one given. From 20 that is 30, at
        // index 4.
        assertEquals(4, timeline.getNextEventTimeIndex(20));
        assertEquals(-1, timeline.getNextEventTimeIndex(40));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEventIndexPastTheEndIsRefused() {
        // Index 6 equals the count of six times, so it is out of range.
        timeline.getEventTime(6);
    }
}
