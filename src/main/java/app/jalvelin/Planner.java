package app.jalvelin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Works out the lessons of a day in the home zone and their alarms. */
final class Planner {

    private final Data d;

    Planner(Data d) { this.d = d; }

    // --- one lesson on a day -------------------------------------------------------------

    static final class Lesson {
        LocalDate date;          // home zone
        boolean foreign;
        int start;               // local minutes in the tutor's home zone
        String zone = "";
        int minutes;
        String title = "";
        final List<String> students = new ArrayList<>();
        int mode;                // 0 follow the rule, 1 never, 2 always
        int leadOverride = -1;
        boolean cancelled, movedAway, offDay, timeChanged;
        boolean first;
        LocalDate movedTo;
        int movedToStart;
        Data.Slot slot; Data.Exc exc; Data.Extra extra;
        LocalDate origDate, zoneDate;
        int zoneStart, baseStart;    // start in the lesson's zone, and home start before shifts
        int shift;
        boolean movedHere;
        String key = "";
        LocalDateTime alarmAt;
        String why = "";
        boolean live() { return !cancelled && !movedAway; }
        int end() { return start + minutes; }
    }

    // --- which days and times a group can show up at -------------------------------------

    private static final Comparator<Lesson> BY_TIME = (a, b) ->
            Integer.compare(a.start != b.start ? a.start : a.minutes,
                            a.start != b.start ? b.start : b.minutes);

    /** A student whose home zone is further away puts their Monday lessons on Sunday or Tuesday
     *  in our time, so that neighbouring days have to be searched too. */
    private List<LocalDate> zoneDays(LocalDate date, ZoneId z) {
        if (z.equals(d.home())) return Collections.singletonList(date);
        List<LocalDate> l = new ArrayList<>();
        // Five days around the date; place() then keeps only the occurrences that land on the date
        // in the home zone.
        for (int i = -2; i <= 2; i++) l.add(date.plusDays(i));
        return l;
    }

    /** Put the lesson on the day on which it appears in the tutor's home zone.
     *  Returns false when that is not the given day. */
    private boolean place(Lesson l, LocalDate zoneDate, int zoneMinutes, ZoneId z, LocalDate date) {
        LocalDateTime h = Zones.convert(zoneDate, zoneMinutes, z, d.home());
        if (!h.toLocalDate().equals(date)) return false;
        l.zoneDate = zoneDate;
        l.zoneStart = zoneMinutes;
        l.foreign = !z.equals(d.home());
        l.date = date;
        l.start = Zones.minuteOfDay(h);
        l.baseStart = l.start;
        return true;
    }

    List<Lesson> lessons(LocalDate date) {
        List<Lesson> out = new ArrayList<>();
        ZoneId home = d.home();

        // regular slots and their exceptions
        for (Data.Slot s : d.slots) {
            ZoneId z = d.zoneOf(s.zone);
            for (LocalDate zd : zoneDays(date, z)) {
                // dow is the ISO day number in the slot's zone, 1 for Monday to 7 for Sunday.
                if (!s.active(zd) || s.dow != zd.getDayOfWeek().getValue()) continue;
                Data.Exc e = d.exc(s.series, zd);
                Lesson l = base(s, e, zd);
                if (e != null) {
                    if (e.cancelled) l.cancelled = true;
                    else if (e.newDate != null && !e.newDate.equals(zd)) {
                        l.movedAway = true;
                        int ns = e.newStart >= 0 ? e.newStart : s.start;
                        LocalDateTime to = Zones.convert(e.newDate, ns, z, home);
                        l.movedTo = to.toLocalDate();
                        l.movedToStart = Zones.minuteOfDay(to);
                    } else applyTime(l, e, s);
                }
                // Cancelled and moved-away lessons are still returned, so they can be shown; only
                // live ones get alarms below.
                if (place(l, zd, l.start, z, date)) out.add(l);
            }
        }
        // moved-in lessons, placed in the zone of their slot
        for (Data.Exc e : d.excs) {
            // Only moves to a different date create a lesson on the new day; same-day changes are
            // applied in applyTime above.
            if (e.cancelled || e.newDate == null || e.newDate.equals(e.date)) continue;
            Data.Slot s = d.slotFor(e.series, e.date);
            if (s == null) continue;
            ZoneId z = d.zoneOf(s.zone);
            Lesson l = base(s, e, e.date);
            l.movedHere = true;
            applyTime(l, e, s);
            if (place(l, e.newDate, l.start, z, date)) out.add(l);
        }
        // one-off lessons
        for (Data.Extra x : d.extras) {
            ZoneId z = d.zoneOf(x.zone);
            Lesson l = new Lesson();
            l.key = "E:" + x.id;
            l.extra = x; l.origDate = x.date;
            l.zone = x.zone; l.minutes = x.minutes;
            l.students.addAll(x.students); l.title = x.title;
            l.mode = x.alarmMode; l.leadOverride = x.alarmLead;
            if (place(l, x.date, x.start, z, date)) out.add(l);
        }

        // shifts move live lessons whose base start lies in the shift's range
        for (Data.Shift sh : d.shiftsOn(date))
            for (Lesson l : out)
                if (l.live() && l.baseStart >= sh.from && l.baseStart <= sh.to)
                    l.shift += sh.delta;
        // Shifts from several matching ranges add up; the total is applied here and clamped to
        // 0..1439 so the lesson stays on this day. For example, baseStart 1400 with delta +60
        // gives start 1439 and shift 39.
        Iterator<Lesson> it = out.iterator();
        while (it.hasNext()) {
            Lesson l = it.next();
            if (l.shift == 0) continue;
            l.start = Math.max(0, Math.min(1439, l.baseStart + l.shift));
            l.shift = l.start - l.baseStart;
            // Keeps a time change already set by an exception.
            l.timeChanged = l.shift != 0 || l.timeChanged;
        }

        Collections.sort(out, BY_TIME);
        boolean off = d.offFor(date) != null;
        int prevEnd = Integer.MIN_VALUE;
        for (Lesson l : out) {
            if (!l.live()) continue;
            l.offDay = off;
            // A lesson is first when the gap since the latest end of earlier live lessons is at
            // least set.gap. With gap 30 after 9:00-10:00, a lesson at 10:20 is not first and one
            // at 10:30 is.
            boolean first = prevEnd == Integer.MIN_VALUE || (l.start - prevEnd) >= d.set.gap;
            // Takes the max because a shorter lesson inside an earlier one must not pull the end
            // back.
            prevEnd = Math.max(prevEnd, l.end());
            l.first = first;
            // why tells which rule decided about the alarm
            if (!d.set.alarmOn) { l.why = "global"; continue; }
            if (off) { l.why = "off"; continue; }
            if (l.mode == Data.MODE_OFF) { l.why = "user"; continue; }
            if (l.mode != Data.MODE_ON && !first) { l.why = "rule"; continue; }
            int lead = l.leadOverride >= 0 ? l.leadOverride : d.set.lead;
            // The alarm is start minus lead from midnight, so with start 30 and lead 45 it falls
            // at 23:45 on the previous day.
            l.alarmAt = date.atStartOfDay().plusMinutes(l.start - lead);
            l.why = l.mode == Data.MODE_ON && !first ? "forced" : "alarm";
        }
        return out;
    }

    private Lesson base(Data.Slot s, Data.Exc e, LocalDate orig) {
        Lesson l = new Lesson();
        // The key uses the original date, so the moved-away and moved-in copies share it.
        l.key = "S:" + s.series + ":" + orig;
        l.slot = s; l.exc = e; l.origDate = orig;
        l.zone = s.zone; l.start = s.start; l.minutes = s.minutes; l.title = s.title;
        l.students.addAll(s.students);
        l.mode = s.alarmMode; l.leadOverride = s.alarmLead;
        if (e != null) {
            // Added ids are not duplicated; removal runs after adding, so an id in both lists is
            // removed.
            for (String id : e.add) if (!l.students.contains(id)) l.students.add(id);
            l.students.removeAll(e.remove);
            if (e.alarmMode >= 0) l.mode = e.alarmMode;
            if (e.alarmLead >= 0) l.leadOverride = e.alarmLead;
        }
        return l;
    }

    private static void applyTime(Lesson l, Data.Exc e, Data.Slot s) {
        // A new value equal to the slot's own does not count as a time change.
        if (e.newStart >= 0 && e.newStart != s.start) { l.start = e.newStart; l.timeChanged = true; }
        if (e.newMinutes >= 0 && e.newMinutes != s.minutes) { l.minutes = e.newMinutes; l.timeChanged = true; }
    }

    // --- weekday and time of a regular slot, as seen from the tutor's home zone -----------

    /** Inputs are the dow and the start in the student's zone; outputs are both in our zone. */
    static final class Where { LocalDate date; int dow; int start; }

    Where whereWeekly(Data.Slot s, LocalDate from) {
        Where w = new Where();
        // First slot weekday on or after the later of from and the slot's start date; the
        // converted weekday may differ.
        LocalDate zd = Zones.onOrAfter(s.from != null && s.from.isAfter(from) ? s.from : from, s.dow);
        LocalDateTime h = Zones.convert(zd, s.start, d.zoneOf(s.zone), d.home());
        w.date = h.toLocalDate();
        w.dow = w.date.getDayOfWeek().getValue();
        w.start = Zones.minuteOfDay(h);
        return w;
    }

    // --- alarms ---------------------------------------------------------------------------

    /** The earliest alarm after the given time. After the first hit, two more days are
     *  searched, since lessons of other zones can land on neighbouring days (see place). */
    Lesson nextAlarm(LocalDateTime after) {
        if (!d.set.alarmOn) return null;
        Lesson best = null;
        LocalDate day = after.toLocalDate().minusDays(1);
        int stopIn = -1;
        for (int i = 0; i < 430; i++) {
            for (Lesson l : lessons(day))
                if (l.alarmAt != null && l.alarmAt.isAfter(after) && (best == null || l.alarmAt.isBefore(best.alarmAt))) {
                    best = l;
                    // Set only at the first hit, so later better hits do not extend the search;
                    // nothing within 430 days gives null.
                    if (stopIn < 0) stopIn = 2;
                }
            if (stopIn >= 0 && --stopIn < 0) break;
            day = day.plusDays(1);
        }
        return best;
    }

    /** All alarms due at the given minute. */
    List<Lesson> alarmsAt(LocalDateTime t) {
        List<Lesson> out = new ArrayList<>();
        // Seconds are dropped so equality compares whole minutes, as alarmAt is built from whole
        // minutes.
        LocalDateTime m = t.withSecond(0).withNano(0);
        for (int i = 0; i < 3; i++)
            for (Lesson l : lessons(m.toLocalDate().plusDays(i - 1)))
                if (l.alarmAt != null && l.alarmAt.equals(m)) out.add(l);
        return out;
    }

    List<Lesson> upcoming(LocalDateTime after, int max) {
        List<Lesson> out = new ArrayList<>();
        if (!d.set.alarmOn) return out;
        LocalDate day = after.toLocalDate().minusDays(1);
        // Collects up to three times max candidates or 100 days, then sorts and trims to max.
        for (int i = 0; i < 100 && out.size() < max * 3; i++) {
            for (Lesson l : lessons(day))
                if (l.alarmAt != null && l.alarmAt.isAfter(after)) out.add(l);
            day = day.plusDays(1);
        }
        Collections.sort(out, (a, b) -> a.alarmAt.compareTo(b.alarmAt));
        if (out.size() > max) out = new ArrayList<>(out.subList(0, max));
        return out;
    }

    String names(Lesson l) {
        StringBuilder sb = new StringBuilder();
        for (String id : l.students) {
            Data.Student s = d.student(id);
            // Unknown ids are skipped.
            if (s == null) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(s.name);
        }
        return sb.toString();
    }
}
