package app.jalvelin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Availability derived from the planned lessons: time is FREE only when
 * no student time (including the gap between lessons) is there.  Two flavours:
 * "this week's plan" (with exceptions) and "usual week"
 * (the weekly pattern alone).
 */
final class Avail {
    static final String BUSY = "BUSY", FREE = "FREE", OFF = "OFF";

    static final class Block {
        int start, end;
        String kind = BUSY;   // BUSY | FREE | OFF
        int pass;             // schedule pass index, for distinct colours
    }

    static final class Day {
        LocalDate date;
        boolean off, changed;
        final List<Block> blocks = new ArrayList<>();

        String sig() {
            StringBuilder sb = new StringBuilder(off ? "OFF;" : "");
            for (Block b : blocks)
                sb.append(b.kind).append(b.start).append('-').append(b.end).append(';');
            return sb.toString();
        }
    }

    private final Data d;

    Avail(Data d) { this.d = d; }

    /** One day as currently planned (exceptions applied).
     *  Also flags whether the day differs from the usual week. */
    Day day(LocalDate date) {
        Day actual = build(date, new Planner(d), false);
        Day usual = build(date, new Planner(weeklyOnly()), true);
        actual.changed = !actual.sig().equals(usual.sig());
        return actual;
    }

    /** The day according to the usual weekly pattern alone. */
    Day usual(LocalDate date) { return build(date, new Planner(weeklyOnly()), true); }

    List<Day> days(LocalDate from, int n, boolean usual) {
        List<Day> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            LocalDate dt = from.plusDays(i);
            out.add(usual ? usual(dt) : day(dt));
        }
        return out;
    }

    private Data weeklyOnly() {
        Data w = new Data();           // same students, same slots, same settings
        w.set = d.set; w.students.addAll(d.students); w.slots.addAll(d.slots);
        return w;
    }

    private Day build(LocalDate date, Planner p, boolean ignoreExceptions) {
        Day result = new Day();
        result.date = date;

        if (!ignoreExceptions && d.offFor(date) != null) {
            result.off = true;
            Block b = new Block(); b.kind = OFF; b.end = 1440;
            result.blocks.add(b);
            return result;
        }

        List<Planner.Lesson> ls = new ArrayList<>();
        for (Planner.Lesson l : p.lessons(date)) if (l.live()) ls.add(l);
        Collections.sort(ls, Comparator.comparingInt(l -> l.start));

        List<Block> busy = new ArrayList<>();
        Block cur = null;
        for (Planner.Lesson l : ls) {
            int end = Math.min(1440, l.end());
            if (cur != null && l.start - cur.end < d.set.gap) {
                cur.end = Math.max(cur.end, end);        // absorb the buffer
            } else {
                Block b = new Block(); b.start = l.start; b.end = end;
                b.pass = busy.size();  // colour by sequence on this day
                busy.add(b); cur = b;
            }
        }
        result.blocks.addAll(busy);

        if (d.set.openNew) for (int[] w : windows(date, ignoreExceptions)) {
            int cursor = w[0];
            for (Block b : busy) {      // the gap around each busy block is not free
                if (b.end + d.set.gap <= cursor || b.start - d.set.gap >= w[1]) continue;
                addFree(result, cursor, b.start - d.set.gap);
                cursor = Math.max(cursor, b.end + d.set.gap);
            }
            addFree(result, cursor, w[1]);
        }
        Collections.sort(result.blocks, Comparator.comparingInt(b -> b.start));
        return result;
    }

    private void addFree(Day r, int a, int b) {
        if (b - a < d.set.len) return;               // can't fit a lesson
        Block f = new Block(); f.kind = FREE; f.start = a; f.end = b;
        r.blocks.add(f);
    }

    /** Teaching windows for a date: the frames covering it, clamped to
     *  the day, sorted and merged. */
    List<int[]> windows(LocalDate date, boolean ignoreExceptions) {
        List<int[]> w = new ArrayList<>();
        for (Data.Frame f : d.frames)
            if (f.covers(date, ignoreExceptions))
                w.add(new int[]{Math.max(0, f.from), Math.min(1440, f.to)});
        Collections.sort(w, Comparator.comparingInt(a -> a[0]));
        List<int[]> out = new ArrayList<>();
        for (int[] x : w) {
            if (x[1] <= x[0]) continue;
            if (!out.isEmpty() && x[0] <= out.get(out.size() - 1)[1])
                out.get(out.size() - 1)[1] = Math.max(out.get(out.size() - 1)[1], x[1]);
            else out.add(x);
        }
        return out;
    }
}
