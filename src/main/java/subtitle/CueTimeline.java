package subtitle;

import subtitle.e_2;
import g9.a_2;
import g9.p0_2;
import s8.b_2;
import s8.i_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A subtitle built from a list of timed cues. Provides the cues active at a given time and all
 * the cue start/end times.
 */
final class CueTimeline implements i_2 {

  private final List<e_2> cueEntries;
  private final long[] timeRanges;
  private final long[] eventTimes;

  public CueTimeline(List<e_2> cues) {
    this.cueEntries = Collections.unmodifiableList(new ArrayList<>(cues));
    // Each cue fills two slots in list order: start at 2*i, end at 2*i+1. Two cues give [s0, e0,
    // s1, e1].
    timeRanges = new long[2 * cues.size()];
    for (int i = 0; i < cues.size(); i++) {
      e_2 cueInfo = cues.get(i);
      int startIndex = i * 2;
      timeRanges[startIndex] = cueInfo.b;
      timeRanges[startIndex + 1] = cueInfo.c;
    }
    // This is a sorted copy, so the start/end pairing in timeRanges is kept. Duplicate times are
    // kept too, so the count is always twice the number of cues.
    eventTimes = Arrays.copyOf(timeRanges, timeRanges.length);
    Arrays.sort(eventTimes);
  }

  @Override
  public List<b_2> getCues(long timeUs) {
    List<b_2> selectedCues = new ArrayList<>();
    List<e_2> selectedCueInfos = new ArrayList<>();
    for (int i = 0; i < cueEntries.size(); i++) {
      // The start is inclusive and the end exclusive, so a cue ending exactly at timeUs is not
      // active.
      if (timeRanges[2 * i] <= timeUs && timeUs < timeRanges[2 * i + 1]) {
        e_2 cueInfo = cueEntries.get(i);
        if (cueInfo.a.f == -3.4028235E38F) {
          // Postpone position setting until we've seen all cues.
          selectedCueInfos.add(cueInfo);
        } else {
          selectedCues.add(cueInfo.a);
        }
      }
    }
    // Collections.sort is stable, so cues with equal start times keep their list order.
    Collections.sort(
        selectedCueInfos,
        (cueInfo1, cueInfo2) -> compareStartTimes(cueInfo1, cueInfo2));
    // The i-th cue in start order gets line -1 - i: the first goes to -1, the second to -2.
    for (int i = 0; i < selectedCueInfos.size(); i++) {
      e_2 cueInfo = selectedCueInfos.get(i);
      // Apply position, counting upwards from the bottom line in start time order.
      selectedCues.add(
          cueInfo.a.b().h(-1 - i, 1).a());
    }
    return selectedCues;
  }

  private static int compareStartTimes(e_2 cueInfo1, e_2 cueInfo2) {
    return Long.compare(cueInfo1.b, cueInfo2.b);
  }

  @Override
  public long getEventTime(int index) {
    a_2.a(index >= 0);
    a_2.a(index < eventTimes.length);
    return eventTimes[index];
  }

  @Override
  public int getEventTimeCount() {
    return eventTimes.length;
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    int index = p0_2.e(eventTimes, timeUs, false, false);
    // An index at or past the end means there is no later event.
    return index < eventTimes.length ? index : -1;
  }
}
