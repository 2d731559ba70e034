/*
 * Answers time queries over a fixed list of timed cues. The constructor copies the list and
 * records each cue's start and end side by side. It also keeps a sorted copy of all those times,
 * which serves as the event timeline. getCues scans every cue for the given time, and the event
 * methods index into or search the sorted times.
 */
package subtitle;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.webvtt.WebvttCueInfo;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A subtitle built from a list of timed cues. Provides the cues active at a given time and all
 * the cue start/end times.
 */
final class CueTimeline implements Subtitle {

  private final List<WebvttCueInfo> cueEntries;
  private final long[] timeRanges;
  private final long[] eventTimes;

  public CueTimeline(List<WebvttCueInfo> cues) {
    this.cueEntries = Collections.unmodifiableList(new ArrayList<>(cues));
    // Each cue takes two slots, start then end: cue i uses slots 2i and 2i+1.
    timeRanges = new long[2 * cues.size()];
    for (int i = 0; i < cues.size(); i++) {
      WebvttCueInfo cueInfo = cues.get(i);
      int startIndex = i * 2;
      timeRanges[startIndex] = cueInfo.startTimeUs;
      timeRanges[startIndex + 1] = cueInfo.endTimeUs;
    }
    // Duplicates are kept, so there are always twice as many event times as cues.
    eventTimes = Arrays.copyOf(timeRanges, timeRanges.length);
    Arrays.sort(eventTimes);
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    List<Cue> selectedCues = new ArrayList<>();
    List<WebvttCueInfo> selectedCueInfos = new ArrayList<>();
    for (int i = 0; i < cueEntries.size(); i++) {
      // The interval is half-open: a cue from 1000 to 2000 is active at 1000 but not at 2000.
      if (timeRanges[2 * i] <= timeUs && timeUs < timeRanges[2 * i + 1]) {
        WebvttCueInfo cueInfo = cueEntries.get(i);
        if (cueInfo.cue.line == Cue.DIMEN_UNSET) {
          // Postpone position setting until we've seen all cues.
          selectedCueInfos.add(cueInfo);
        } else {
          selectedCues.add(cueInfo.cue);
        }
      }
    }
    // Collections.sort is stable, so cues with equal start times keep their list order. Example:
    // unset cues starting at 1000 and 2000 get lines -1 and -2, the earlier one at the bottom.
    // Cues with their own line come first in the result.
    Collections.sort(
        selectedCueInfos,
        (cueInfo1, cueInfo2) -> compareStartTimes(cueInfo1, cueInfo2));
    for (int i = 0; i < selectedCueInfos.size(); i++) {
      WebvttCueInfo cueInfo = selectedCueInfos.get(i);
      // Apply position, counting upwards from the bottom line in start time order.
      selectedCues.add(
          cueInfo.cue.buildUpon().setLine(-1 - i, Cue.LINE_TYPE_NUMBER).build());
    }
    return selectedCues;
  }

  private static int compareStartTimes(WebvttCueInfo cueInfo1, WebvttCueInfo cueInfo2) {
    return Long.compare(cueInfo1.startTimeUs, cueInfo2.startTimeUs);
  }

  @Override
  public long getEventTime(int index) {
    Assertions.checkArgument(index >= 0);
    Assertions.checkArgument(index < eventTimes.length);
    return eventTimes[index];
  }

  @Override
  public int getEventTimeCount() {
    return eventTimes.length;
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    // A non-inclusive search gives the first time strictly after timeUs. For [0, 1000, 1000, 3000]
    // and 1000 it returns 3, and past the last time it returns -1.
    int index = Util.binarySearchCeil(eventTimes, timeUs, false, false);
    return index < eventTimes.length ? index : -1;
  }
}
