/*
 * A subtitle output holding one fixed list of cues that applies at every time. It reports a single
 * event at time 0, gives -1 for any next-event query, and returns the same list for every
 * timestamp.
 */
package subtitle.pgs;

import text.SubtitleOutput;

import java.util.List;

final class PgsCueList implements SubtitleOutput {

    private final List cues;

    public PgsCueList(List cueList) {
        cues = cueList;
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        return -1;
    }

    @Override
    public long getEventTime(int index) {
        return 0;
    }

    @Override
    public List getCues(long timeUs) {
        return cues;
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }
}
