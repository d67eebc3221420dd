/*
 * Holds a schedule of students, weekly slots grouped by series, per-date overrides of a series,
 * one-off lessons, ranges of days off, dated shifts, time frames and settings, and turns all of it
 * into JSON text and back. Lookups scan their list and return the first match in list order.
 * Overrides are keyed by series and date: excOrNew creates one when needed, and tidy drops it once
 * it overrides nothing, so callers edit first and tidy after. fromJson reads the sections in a
 * fixed order and skips entries that lack a required date or range. On any failure it keeps what
 * it had read so far and sets damaged.
 */
package app.jalvelin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Data {

    /**
     * Alarm modes for slots and extras; an Exc uses -1 in its alarmMode instead, which isEmpty
     * treats as leaving the series untouched.
     */
    static final int MODE_AUTO = 0, MODE_OFF = 1, MODE_ON = 2;

    /**
     * fromJson repeats these defaults as its fallbacks, so change both together or a document
     * missing a key will load differently from a fresh Settings.
     */
    static final class Settings {
        boolean alarmOn = true;
        int lead = 60, gap = 30, len = 45;
        String screen = "auto";
        String home = "", other = "";
        boolean openNew = true;

        // sharing
        String shareName = "", shareId = "", shareUrl = "", shareKey = "";
    }

    /**
     * from and to count minutes, with 24 * 60 as the end of a whole day; date must never be null,
     * because shiftsOn calls date.equals on every shift.
     */
    static final class Shift {
        String id = "";
        LocalDate date;
        int from = 0, to = 24 * 60;
        int delta;
    }

    static final class Student {
        String id = "", name = "", notes = "", phone = "";
    }

    /**
     * dow uses the ISO numbering 1 for Monday to 7 for Sunday, because slotFor compares it with
     * getDayOfWeek().getValue(); from and until may be null for an open end.
     */
    static final class Slot {
        String id = "", series = "", title = "";
        int dow = 1, start = 900, minutes = 45;
        final List<String> students = new ArrayList<>();
        LocalDate from, until;
        int alarmMode = MODE_AUTO, alarmLead = -1;
        String zone = "";

        /**
         * Both bounds are inclusive and null means unbounded, so a slot whose until falls on a
         * Tuesday is still active that Tuesday and inactive on the Wednesday after.
         */
        boolean active(LocalDate d) {
            return (from == null || !d.isBefore(from))
                && (until == null || !d.isAfter(until));
        }

        /**
         * The copy gets its own students list, so changing the copy's roster leaves this slot
         * alone; every other field is a primitive, a String or an immutable LocalDate.
         */
        Slot copy() {
            Slot s = new Slot();
            s.id = id; s.series = series; s.title = title;
            s.dow = dow; s.start = start; s.minutes = minutes;
            s.zone = zone;
            s.students.addAll(students);
            s.from = from; s.until = until;
            s.alarmMode = alarmMode; s.alarmLead = alarmLead;
            return s;
        }
    }

    /** An override for one date of a series. */
    static final class Exc {
        /**
         * series and date together identify the overridden occurrence; -1 in newStart, newMinutes,
         * alarmMode or alarmLead means that value is not overridden, and add and remove hold
         * student ids changed for this date only.
         */
        String id = "", series = "";
        LocalDate date;
        boolean cancelled;
        LocalDate newDate;
        int newStart = -1, newMinutes = -1;
        final List<String> add = new ArrayList<>();
        final List<String> remove = new ArrayList<>();
        int alarmMode = -1, alarmLead = -1;

        /**
         * True when the override changes nothing, which is what tidy checks to drop it, so excs
         * keeps only overrides that still do something.
         */
        boolean isEmpty() {
            return !cancelled && newDate == null && newStart < 0 && newMinutes < 0
                && add.isEmpty() && remove.isEmpty()
                && alarmMode < 0 && alarmLead < 0;
        }
    }

    /**
     * A lesson on a single date, not tied to any series; fromJson never keeps one without a date.
     */
    static final class Extra {
        String id = "", title = "";
        LocalDate date;
        int start = 900, minutes = 45;
        final List<String> students = new ArrayList<>();
        int alarmMode = MODE_AUTO, alarmLead = -1;
        String zone = "";
    }

    /**
     * covers needs both from and to to be non-null; fromJson skips ranges missing either, and any
     * code that adds an Off must keep that.
     */
    static final class Off {
        String id = "", label = "";
        LocalDate from, to;

        boolean covers(LocalDate d) {
            return !d.isBefore(from) && !d.isAfter(to);
        }
    }

    static final class Frame {
        String id = "";
        int dow = 1;
        int from = 14 * 60, to = 20 * 60;
        LocalDate date;              // null = weekly frame for every dow

        /**
         * With weekly true only weekly frames can match; with it false a dated frame on a Monday
         * and a weekly frame with dow 1 both cover that Monday.
         */
        boolean covers(LocalDate d, boolean weekly) {
            // a dated frame covers only its own date, and never when only weekly frames are asked for
            if (date != null) return !weekly && date.equals(d);
            // A weekly frame matches by ISO day number, 1 for Monday to 7 for Sunday, on every
            // week.
            return dow == d.getDayOfWeek().getValue();
        }
    }

    /**
     * These lists own all entries; other entries point to students by id string, so removing a
     * student should go through deleteStudent to clear every reference.
     */
    final List<Student> students = new ArrayList<>();
    final List<Slot> slots = new ArrayList<>();
    final List<Exc> excs = new ArrayList<>();
    final List<Extra> extras = new ArrayList<>();
    final List<Off> offs = new ArrayList<>();
    final List<Shift> shifts = new ArrayList<>();
    final List<Frame> frames = new ArrayList<>();
    Settings set = new Settings();

    /** Set when the stored document could not be read completely. */
    boolean damaged;

    /**
     * Takes the first eight characters of a random UUID, which is its first group of hex digits,
     * giving short ids.
     */
    static String newId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Falls back to the system zone when Zones.parse gives null for set.home, so today and now
     * follow the device until a home zone is set.
     */
    ZoneId home() {
        ZoneId z = Zones.parse(set.home);
        return z != null ? z : ZoneId.systemDefault();
    }

    /**
     * An id that Zones.parse rejects falls back to home, which itself may fall back to the system
     * zone.
     */
    ZoneId zoneOf(String id) {
        ZoneId z = Zones.parse(id);
        return z != null ? z : home();
    }

    /**
     * Both use the home zone, not the zone of any single slot or extra.
     */
    LocalDate today() { return LocalDate.now(home()); }
    LocalDateTime now() { return LocalDateTime.now(home()); }

    /**
     * Returns every shift on that date in list order; this relies on fromJson never keeping a
     * shift without a date.
     */
    List<Shift> shiftsOn(LocalDate d) {
        List<Shift> out = new ArrayList<>();
        for (Shift s : shifts) if (s.date.equals(d)) out.add(s);
        return out;
    }

    Student student(String id) {
        for (Student s : students) if (s.id.equals(id)) return s;
        return null;
    }

    /**
     * When several slots of one series match the weekday and are active, list order decides, since
     * the first one found is returned.
     */
    Slot slotFor(String series, LocalDate d) {
        for (Slot s : slots)
            if (s.series.equals(series) && s.dow == d.getDayOfWeek().getValue() && s.active(d)) return s;
        return null;
    }

    Exc exc(String series, LocalDate d) {
        for (Exc e : excs) if (e.series.equals(series) && e.date.equals(d)) return e;
        return null;
    }

    /**
     * Creating overrides only through this method keeps at most one per series and date, which exc
     * depends on since it returns the first match.
     */
    Exc excOrNew(String series, LocalDate d) {
        Exc e = exc(series, d);
        if (e == null) {
            e = new Exc();
            e.id = newId();
            e.series = series;
            e.date = d;
            excs.add(e);
        }
        return e;
    }

    /**
     * Safe to call with null or with an override that still changes something; in both cases excs
     * stays as it is.
     */
    void tidy(Exc e) {
        if (e != null && e.isEmpty()) excs.remove(e);
    }

    /**
     * Returns the first range containing the date, so overlapping ranges resolve by list order.
     */
    Off offFor(LocalDate d) {
        for (Off o : offs) if (o.covers(d)) return o;
        return null;
    }

    /** How many weekly slots, not ended before today, include this student.
     *  Overrides are ignored. */
    int weeklyCount(String studentId, LocalDate today) {
        // A slot ending today still counts, because only an until strictly before today is
        // skipped; slots that have not started yet count as well.
        int n = 0;
        for (Slot s : slots) {
            if (s.until != null && s.until.isBefore(today)) continue;
            if (s.students.contains(studentId)) n++;
        }
        return n;
    }

    /**
     * Clears the id from rosters and override lists, so overrides that only added or removed this
     * student become empty and are dropped.
     */
    void deleteStudent(String id) {
        Student s = student(id);
        if (s != null) students.remove(s);
        for (Slot x : slots) x.students.remove(id);
        for (Extra x : extras) x.students.remove(id);
        // Loops over a copy because tidy removes from excs, and removing from the list being
        // iterated would throw ConcurrentModificationException.
        for (Exc e : new ArrayList<>(excs)) {
            e.add.remove(id);
            e.remove.remove(id);
            tidy(e);
        }
    }

    // -------- save / load --------

    private static String ds(LocalDate d) { return d == null ? "" : d.toString(); }

    /**
     * A malformed date gives null just like a missing one, so the loaders below skip entries whose
     * required date cannot be read.
     */
    private static LocalDate dp(String s) {
        try { return (s == null || s.isEmpty()) ? null : LocalDate.parse(s); }
        catch (Exception e) { return null; }
    }

    private static JSONArray arr(List<String> l) { return new JSONArray(l); }

    /**
     * Appends to the target without clearing it; a null array leaves the list unchanged.
     */
    private static void fill(List<String> to, JSONArray a) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) to.add(a.optString(i));
    }

    /**
     * Dates are written as ISO text, or as an empty string for null, which dp reads back as null,
     * so null dates survive a round trip; key names must match those read in fromJson.
     */
    String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("v", 1);

            JSONObject st = new JSONObject();
            st.put("alarmOn", set.alarmOn)
              .put("lead", set.lead).put("gap", set.gap).put("len", set.len)
              .put("screen", set.screen).put("home", set.home).put("other", set.other)
              .put("openNew", set.openNew)
              .put("shareName", set.shareName).put("shareId", set.shareId)
              .put("shareUrl", set.shareUrl).put("shareKey", set.shareKey);
            o.put("settings", st);

            JSONArray a = new JSONArray();
            for (Student s : students) a.put(new JSONObject()
                .put("id", s.id).put("name", s.name).put("notes", s.notes).put("phone", s.phone));
            o.put("students", a);

            a = new JSONArray();
            for (Slot s : slots) a.put(new JSONObject()
                .put("id", s.id).put("series", s.series).put("title", s.title)
                .put("dow", s.dow).put("start", s.start).put("minutes", s.minutes)
                .put("students", arr(s.students))
                .put("from", ds(s.from)).put("until", ds(s.until))
                .put("alarmMode", s.alarmMode).put("alarmLead", s.alarmLead)
                .put("zone", s.zone));
            o.put("slots", a);

            a = new JSONArray();
            for (Exc e : excs) a.put(new JSONObject()
                .put("id", e.id).put("series", e.series).put("date", ds(e.date))
                .put("cancelled", e.cancelled).put("newDate", ds(e.newDate))
                .put("newStart", e.newStart).put("newMinutes", e.newMinutes)
                .put("add", arr(e.add)).put("remove", arr(e.remove))
                .put("alarmMode", e.alarmMode).put("alarmLead", e.alarmLead));
            o.put("excs", a);

            a = new JSONArray();
            for (Extra x : extras) a.put(new JSONObject()
                .put("id", x.id).put("title", x.title).put("date", ds(x.date))
                .put("start", x.start).put("minutes", x.minutes)
                .put("students", arr(x.students))
                .put("alarmMode", x.alarmMode).put("alarmLead", x.alarmLead)
                .put("zone", x.zone));
            o.put("extras", a);

            a = new JSONArray();
            for (Shift s : shifts) a.put(new JSONObject()
                .put("id", s.id).put("date", ds(s.date))
                .put("from", s.from).put("to", s.to).put("delta", s.delta));
            o.put("shifts", a);

            a = new JSONArray();
            for (Frame f : frames) a.put(new JSONObject()
                .put("id", f.id).put("dow", f.dow).put("from", f.from).put("to", f.to)
                .put("date", ds(f.date)));
            o.put("frames", a);

            a = new JSONArray();
            for (Off f : offs) a.put(new JSONObject()
                .put("id", f.id).put("label", f.label).put("from", ds(f.from)).put("to", ds(f.to)));
            o.put("offs", a);

            return o.toString();
        } catch (JSONException e) { throw new IllegalStateException(e); } // cannot happen
    }

    /**
     * Null or blank text gives a fresh Data with all defaults and damaged left false.
     */
    static Data fromJson(String text) {
        Data d = new Data();
        if (text == null || text.trim().isEmpty()) return d;
        try {
            // Text that is not a JSON object throws here, so the result keeps every default and
            // has damaged set.
            JSONObject o = new JSONObject(text);

            // Without a settings object every Settings default is kept as it is.
            JSONObject st = o.optJSONObject("settings");
            if (st != null) {
                d.set.alarmOn = st.optBoolean("alarmOn", true);
                d.set.lead = st.optInt("lead", 60);
                d.set.gap = st.optInt("gap", 30);
                d.set.len = st.optInt("len", 45);
                d.set.screen = st.optString("screen", "auto");
                d.set.home = st.optString("home", "");
                d.set.other = st.optString("other", "");
                d.set.openNew = st.optBoolean("openNew", true);
                d.set.shareName = st.optString("shareName", "");
                d.set.shareId = st.optString("shareId", "");
                d.set.shareUrl = st.optString("shareUrl", "");
                d.set.shareKey = st.optString("shareKey", "");
            }

            JSONArray a = o.optJSONArray("students");
            for (int i = 0; a != null && i < a.length(); i++) {
                // getJSONObject throws when an element is not an object, and the catch then ends
                // the whole load, so later sections in the order students, slots, excs, extras,
                // shifts, frames, offs stay empty.
                JSONObject j = a.getJSONObject(i);
                Student s = new Student();
                s.id = j.optString("id"); s.name = j.optString("name");
                s.notes = j.optString("notes"); s.phone = j.optString("phone");
                d.students.add(s);
            }

            a = o.optJSONArray("slots");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Slot s = new Slot();
                s.id = j.optString("id"); s.series = j.optString("series"); s.title = j.optString("title");
                s.dow = j.optInt("dow", 1); s.start = j.optInt("start", 900); s.minutes = j.optInt("minutes", 45);
                fill(s.students, j.optJSONArray("students"));
                s.from = dp(j.optString("from")); s.until = dp(j.optString("until"));
                s.alarmMode = j.optInt("alarmMode", MODE_AUTO); s.alarmLead = j.optInt("alarmLead", -1);
                s.zone = j.optString("zone", "");
                d.slots.add(s);
            }

            a = o.optJSONArray("excs");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Exc e = new Exc();
                e.id = j.optString("id"); e.series = j.optString("series"); e.date = dp(j.optString("date"));
                if (e.date == null) continue; // an exception without its date means nothing; skip it, never drop the document
                e.cancelled = j.optBoolean("cancelled");
                e.newDate = dp(j.optString("newDate"));
                e.newStart = j.optInt("newStart", -1); e.newMinutes = j.optInt("newMinutes", -1);
                fill(e.add, j.optJSONArray("add")); fill(e.remove, j.optJSONArray("remove"));
                e.alarmMode = j.optInt("alarmMode", -1); e.alarmLead = j.optInt("alarmLead", -1);
                d.excs.add(e);
            }

            a = o.optJSONArray("extras");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Extra x = new Extra();
                x.id = j.optString("id"); x.title = j.optString("title"); x.date = dp(j.optString("date"));
                if (x.date == null) continue; // a lesson on no day is one we cannot schedule
                x.start = j.optInt("start", 900); x.minutes = j.optInt("minutes", 45);
                fill(x.students, j.optJSONArray("students"));
                x.alarmMode = j.optInt("alarmMode", MODE_AUTO); x.alarmLead = j.optInt("alarmLead", -1);
                x.zone = j.optString("zone", "");
                d.extras.add(x);
            }

            a = o.optJSONArray("shifts");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Shift s = new Shift();
                s.id = j.optString("id"); s.date = dp(j.optString("date"));
                // Kept only with a date, because shiftsOn calls date.equals on each shift.
                if (s.date == null) continue;
                s.from = j.optInt("from", 0); s.to = j.optInt("to", 24 * 60);
                s.delta = j.optInt("delta", 0);
                if (s.delta != 0) d.shifts.add(s); // a shift that moves nothing is not kept
            }

            a = o.optJSONArray("frames");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Frame f = new Frame();
                f.id = j.optString("id");
                f.dow = j.optInt("dow", 1);
                f.from = j.optInt("from", 14 * 60);
                f.to = j.optInt("to", 20 * 60);
                // A missing or empty date gives null, so such a frame loads as a weekly frame for
                // its dow.
                f.date = dp(j.optString("date"));
                if (f.to <= f.from) continue; // a frame with no time in it is not kept
                d.frames.add(f);
            }

            a = o.optJSONArray("offs");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                Off f = new Off();
                f.id = j.optString("id"); f.label = j.optString("label");
                f.from = dp(j.optString("from")); f.to = dp(j.optString("to"));
                // Both ends are required because Off.covers compares the date against from and to
                // without a null check.
                if (f.from == null || f.to == null) continue;
                d.offs.add(f);
            }
            return d;
        } catch (Exception e) {
            // The document is broken somewhere; keep what the parts before it said and mark it damaged.
            d.damaged = true;
            // Callers should check damaged before saving, since toJson would write back only the
            // parts that were loaded.
            return d;
        }
    }
}
