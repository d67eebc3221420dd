/*
 * Builds the dialogs that act on one lesson: a details sheet showing date, time, state, alarm and
 * students, with action buttons that open the reschedule, day-shift, alarm and editor dialogs.
 * Each dialog keeps its choices in one-element arrays that lambdas capture, and rebuilds its
 * column through a render Runnable when a chip is tapped. Save handlers read the current stepper
 * values, then either call Edits methods or write fields of the Data record directly, and finish
 * with a.dataChanged(). Weekly lessons and one-offs get separate action lists. A single editor
 * adds and edits both kinds through a Draft, which is copied into the record only when Save is
 * pressed.
 */
package app.jalvelin;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** The lesson sheet, the add/edit dialogs, the alarm dialog and the shift-day dialog. */
final class LessonDlg {
    /**
     * Only static helpers; there is nothing to instantiate.
     */
    private LessonDlg() {}

    /**
     * Maps the lesson's why code to a status line, and returns an empty string for any code not
     * listed. For "alarm" and "forced" it shows the ring time, prefixed by a date label when the
     * alarm falls on another day than the lesson, as with an alarm the evening before.
     */
    static String alarmText(MainActivity a, Planner.Lesson l) {
        switch (l.why) {
            case "global": return a.getString(R.string.al_global);
            case "off":    return a.getString(R.string.al_off);
            case "rule":   return a.getString(R.string.al_rule);
            case "user":   return a.getString(R.string.al_user);
            case "alarm":
            case "forced": {
                // Turns the alarm time into a minute of the day for Dlg.hm, e.g. 21:30 gives 21 *
                // 60 + 30 = 1290.
                String t = Dlg.hm(l.alarmAt.getHour() * 60 + l.alarmAt.getMinute());
                if (!l.alarmAt.toLocalDate().equals(l.date)) t = Dlg.dateLabel(l.alarmAt.toLocalDate()) + " " + t;
                return a.getString(l.why.equals("forced") ? R.string.al_rings_forced : R.string.al_rings, t);
            }
            default: return "";
        }
    }

    /**
     * The colour depends only on whether an alarm time was computed, not on the why code.
     */
    static int alarmColor(Planner.Lesson l) {
        return l.alarmAt != null ? Ui.GOOD : Ui.DIM;
    }

    /**
     * Puts a typographic minus (U+2212) before any delta that is not positive, so zero would also
     * get it; stateText calls this only when the shift is nonzero. For -15 the result is the minus
     * sign followed by fmt_min filled with 15.
     */
    static String signed(MainActivity a, int delta) {
        return (delta > 0 ? "+" : "\u2212") + a.getString(R.string.fmt_min, Math.abs(delta));
    }

    /**
     * Describes a minute-of-day range where 0 and 1440 are the ends of the day. These are the
     * ranges shiftDialog builds: 0 to 1440 is the whole day, 900 to 1440 is "from 15:00", and 900
     * to 900 is the lesson at 15:00 only; any other pair is shown as a plain from–to range.
     */
    static String shiftWhat(MainActivity a, Data.Shift s) {
        if (s.from <= 0 && s.to >= 1440) return a.getString(R.string.shift_what_all);
        if (s.to >= 1440) return a.getString(R.string.shift_what_from, Dlg.hm(s.from));
        if (s.from == s.to) return a.getString(R.string.shift_what_one, Dlg.hm(s.from));
        return Dlg.hm(s.from) + "\u2013" + Dlg.hm(s.to);
    }

    /**
     * Gives the lesson's time as entered in its own zone, with that zone's display name; the zone
     * id is resolved through Data.zoneOf.
     */
    static String zoneLine(MainActivity a, Planner.Lesson l) {
        return a.getString(R.string.tz_entered, Dlg.range(l.zoneStart, l.minutes),
                Dlg.zoneName(Store.data(a).zoneOf(l.zone).getId()));
    }

    /** The conversion line shown in the time editors; empty at home. When the
     *  conversion half a year later differs (daylight saving), that one and a
     *  note are added too. */
    static String convText(MainActivity a, Data d, String zone, LocalDate date, int start, int minutes) {
        ZoneId z = d.zoneOf(zone), h = d.home();
        // No conversion when the entry zone is the home zone; callers test for this empty result
        // to hide the note.
        if (z.equals(h)) return "";
        // t is the start converted to home date and time; its date can differ from the entered
        // date when the conversion crosses midnight.
        LocalDateTime t = Zones.convert(date, start, z, h);
        StringBuilder sb = new StringBuilder(a.getString(R.string.tz_conv,
                Dlg.range(Zones.minuteOfDay(t), minutes), Dlg.dateLabel(t.toLocalDate())));
        // 182 days is about half a year, so if only one of the two zones is on daylight saving at
        // one of the dates, the home minute-of-day differs. A 17:00 lesson might show 23:00 now
        // and 22:00 then, and both lines plus the note are shown.
        LocalDateTime far = Zones.convert(date.plusDays(182), start, z, h);
        if (Zones.minuteOfDay(far) != Zones.minuteOfDay(t))
            sb.append('\n').append(a.getString(R.string.tz_conv,
                    Dlg.range(Zones.minuteOfDay(far), minutes), Dlg.dateLabel(far.toLocalDate())))
                    .append('\n').append(a.getString(R.string.tz_dst));
        return sb.toString();
    }

    /**
     * Only the first matching tag is shown, in this priority: cancelled, moved away, moved here,
     * shifted, time changed, one-off. A lesson with none of these gets an empty string, which
     * sheet treats as "no state line".
     */
    static String stateText(MainActivity a, Planner.Lesson l) {
        if (l.cancelled) return a.getString(R.string.tag_cancelled);
        if (l.movedAway)
            return a.getString(R.string.tag_moved_to, Dlg.dateLabel(l.movedTo) + " " + Dlg.hm(l.movedToStart));
        if (l.movedHere) return a.getString(R.string.tag_moved_from, Dlg.dateLabel(l.origDate));
        if (l.shift != 0) return a.getString(R.string.tag_shifted, signed(a, l.shift));
        if (l.timeChanged) return a.getString(R.string.tag_time_changed);
        if (l.extra != null) return a.getString(R.string.tag_extra);
        return "";
    }

    /**
     * Builds the read-only part of the sheet first, then appends the action buttons for weekly or
     * one-off lessons, and only then creates and shows the dialog.
     */
    static void sheet(MainActivity a, Planner.Lesson l) {
        Data d = Store.data(a);
        LinearLayout col = Dlg.column(a);

        col.addView(Ui.text(a, Dlg.dateLabel(l.date) + "   " + Dlg.range(l.start, l.minutes),
                17, Ui.TEXT, true));
        // Lessons entered in another zone also show their time in that zone.
        if (l.foreign) col.addView(Ui.text(a, zoneLine(a, l), 13, Ui.DIM, false));
        if (!l.title.isEmpty()) col.addView(Ui.text(a, l.title, 14, Ui.DIM, false));
        String st = stateText(a, l);
        if (!st.isEmpty())
            col.addView(Ui.text(a, st, 14, l.cancelled ? Ui.BAD : Ui.WARN, true));
        // The alarm line is only added for lessons whose live() check passes.
        if (l.live()) col.addView(Ui.text(a, alarmText(a, l), 14, alarmColor(l), false));

        // any records whether at least one student id still resolves. Ids of deleted students are
        // skipped, and if none resolve a "no student" line is shown instead.
        boolean any = false;
        for (String id : l.students) {
            Data.Student s = d.student(id);
            if (s == null) continue;
            any = true;
            col.addView(Ui.text(a, s.name, 16, Ui.TEXT, true),
                    Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));
            if (!s.phone.isEmpty()) col.addView(Ui.text(a, s.phone, 13, Ui.DIM, false));
            if (!s.notes.isEmpty()) col.addView(Ui.text(a, s.notes, 13, Ui.DIM, false));
        }
        if (!any) col.addView(Ui.text(a, a.getString(R.string.no_student), 14, Ui.DIM, false),
                Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));

        // The action buttons must dismiss a dialog that is created after them, so they capture
        // this array. It is filled before show(), so before any button can be tapped.
        final AlertDialog[] dlg = new AlertDialog[1];
        if (l.extra != null) sheetExtra(a, d, l, col, dlg);
        else                 sheetWeekly(a, d, l, col, dlg);

        // The positive button has no listener of its own and only closes the sheet.
        dlg[0] = Dlg.builder(a).setView(Dlg.scroll(a, col))
                .setPositiveButton(R.string.close, null).create();
        dlg[0].show();
    }

    /**
     * Each action button dismisses the sheet before running its action, so the sheet is gone when
     * the follow-up dialog opens.
     */
    private static void action(MainActivity a, LinearLayout col, AlertDialog[] dlg,
                               int label, int color, Runnable run) {
        col.addView(Ui.button(a, a.getString(label), color, Ui.TEXT, v -> {
            dlg[0].dismiss();
            run.run();
        }), Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
    }

    /**
     * Weekly actions pass l.origDate to Edits rather than l.date, together with the slot, so edits
     * are keyed to the occurrence's place in the slot's own schedule.
     */
    private static void sheetWeekly(MainActivity a, Data d, Planner.Lesson l,
                                    LinearLayout col, AlertDialog[] dlg) {
        Data.Slot s = l.slot;
        // An empty view 10dp high spaces the info lines from the buttons.
        col.addView(new View(a), Ui.lp(-1, Ui.dp(a, 10), 0));

        // A cancelled or moved-away occurrence offers only Restore; the return keeps all other
        // actions off its sheet.
        if (l.cancelled || l.movedAway) {
            action(a, col, dlg, R.string.act_restore, Ui.BTN, () -> {
                Edits.restoreOnce(d, s, l.origDate);
                a.dataChanged();
            });
            return;
        }

        action(a, col, dlg, R.string.act_reschedule, Ui.BTN, () -> reschedule(a, l));
        action(a, col, dlg, R.string.act_shift, Ui.BTN, () -> shiftDialog(a, l));
        // Cancel asks for a scope. The once action calls cancelOnce; the other action calls
        // endFrom, which ends the weekly lesson from this date, and only after a second
        // confirmation.
        action(a, col, dlg, R.string.act_cancel, Ui.BTN, () ->
                Dlg.scope(a, a.getString(R.string.act_cancel_title), a.getString(R.string.scope_end),
                    () -> { Edits.cancelOnce(d, s, l.origDate); a.dataChanged(); },
                    () -> Dlg.confirm(a, a.getString(R.string.end_q, Dlg.dateLabel(l.origDate)), R.string.end_ok,
                            () -> { Edits.endFrom(d, s, l.origDate); a.dataChanged(); })));

        // Adding a student first picks an id (the current list is passed to the picker), then asks
        // whether to add the student to this occurrence only or from here on.
        action(a, col, dlg, R.string.act_add_student, Ui.BTN, () ->
                Dlg.pickOne(a, l.students, id -> Dlg.scope(a, a.getString(R.string.act_add_student),
                        a.getString(R.string.scope_always),
                        () -> { Edits.addStudentOnce(d, s, l.origDate, id); a.dataChanged(); },
                        () -> { Edits.addStudentFrom(d, s, l.origDate, id); a.dataChanged(); })));
        // Remove is only offered when the lesson lists students.
        if (!l.students.isEmpty())
            action(a, col, dlg, R.string.act_remove_student, Ui.BTN, () ->
                    pickFrom(a, d, l.students, id ->
                        Dlg.scope(a, a.getString(R.string.act_remove_student), a.getString(R.string.scope_always),
                            () -> { Edits.removeStudentOnce(d, s, l.origDate, id); a.dataChanged(); },
                            () -> { Edits.removeStudentFrom(d, s, l.origDate, id); a.dataChanged(); })));

        // Passing true shows the once/always chips; the returned always flag chooses between
        // alarmAlways and alarmOnce.
        action(a, col, dlg, R.string.act_alarm, Ui.BTN, () ->
                alarmDialog(a, l.mode, l.leadOverride, true, (mode, lead, always) -> {
                    if (always) Edits.alarmAlways(d, s, l.origDate, mode, lead);
                    else        Edits.alarmOnce(d, s, l.origDate, mode, lead);
                    a.dataChanged();
                }));

        // The editor opens with the occurrence's original date as its "from" date, which the user
        // can still change before saving.
        action(a, col, dlg, R.string.act_edit_weekly, Ui.BTN, () ->
                editWeekly(a, s, l.origDate));
    }

    /**
     * One-off lessons are changed in place on the Extra object. Students, alarm and deletion write
     * x or d.extras directly and then call dataChanged. No scope question is asked, and there is
     * no Restore action.
     */
    private static void sheetExtra(MainActivity a, Data d, Planner.Lesson l,
                                   LinearLayout col, AlertDialog[] dlg) {
        Data.Extra x = l.extra;
        col.addView(new View(a), Ui.lp(-1, Ui.dp(a, 10), 0));

        action(a, col, dlg, R.string.act_edit_oneoff, Ui.BTN, () -> editOneOff(a, x));
        action(a, col, dlg, R.string.act_shift, Ui.BTN, () -> shiftDialog(a, l));
        action(a, col, dlg, R.string.act_add_student, Ui.BTN,
                () -> Dlg.pickOne(a, x.students, id -> { x.students.add(id); a.dataChanged(); }));
        if (!x.students.isEmpty())
            action(a, col, dlg, R.string.act_remove_student, Ui.BTN,
                    () -> pickFrom(a, d, x.students, id -> { x.students.remove(id); a.dataChanged(); }));
        action(a, col, dlg, R.string.act_alarm, Ui.BTN, () ->
                alarmDialog(a, x.alarmMode, x.alarmLead, false, (mode, lead, always) -> {
                    x.alarmMode = mode; x.alarmLead = lead; a.dataChanged(); }));
        action(a, col, dlg, R.string.act_delete_oneoff, Ui.BTN, () ->
                Dlg.confirm(a, a.getString(R.string.delete_oneoff_q), R.string.delete, () -> {
                    // Deleting removes the Extra from d.extras only after confirmation.
                    d.extras.remove(x); a.dataChanged(); }));
    }

    /**
     * Builds parallel lists so that index i in the chooser maps back to use.get(i). Ids without a
     * student are skipped, e.g. ids [a, b, c] with b deleted lists a and c, and picking index 1
     * returns c. The title is the remove-student label for every caller.
     */
    private static void pickFrom(MainActivity a, Data d, List<String> ids, Consumer<String> cb) {
        List<String> use = new ArrayList<>();
        List<CharSequence> names = new ArrayList<>();
        for (String id : ids) {
            Data.Student s = d.student(id);
            if (s == null) continue;
            use.add(id); names.add(s.name);
        }
        Dlg.choose(a, a.getString(R.string.act_remove_student),
                names.toArray(new CharSequence[0]), i -> cb.accept(use.get(i)));
    }

    /**
     * Moves one occurrence to another date and time, or, with "always", moves
     * the weekly lesson from this occurrence on to another weekday and time.
     * For a lesson in another zone the time is entered in that zone.
     */
    private static void reschedule(MainActivity a, Planner.Lesson l) {
        Data d = Store.data(a);
        // Mutable state for the lambdas. Date and start are taken in the lesson's own zone
        // (zoneDate, zoneStart), so the user edits the time as it was entered.
        boolean[] always = { false };
        LocalDate[] date = { l.zoneDate };
        int[] dow = { l.slot.dow };
        int[] start = { l.zoneStart };
        int[] minutes = { l.minutes };
        LinearLayout col = Dlg.column(a);
        Ui.Stepper[] stepRef = new Ui.Stepper[1];
        Runnable[] render = new Runnable[1];

        render[0] = () -> {
            // Reads the length from the previous stepper before removeAllViews discards it. On the
            // first run stepRef is null and minutes keeps l.minutes.
            if (stepRef[0] != null) minutes[0] = stepRef[0].value;
            col.removeAllViews();

            LinearLayout sc = new LinearLayout(a);
            sc.addView(Ui.chip(a, a.getString(R.string.scope_once), !always[0],
                    v -> { always[0] = false; render[0].run(); }),
                    Ui.lpMargin(a, 0, -2, 1, 0, 0, 3, 0));
            sc.addView(Ui.chip(a, a.getString(R.string.scope_always_short), always[0],
                    v -> { always[0] = true; render[0].run(); }),
                    Ui.lpMargin(a, 0, -2, 1, 3, 0, 0, 0));
            col.addView(sc);
            // "Always" mode picks a weekday, while "once" mode picks a concrete date; both keep
            // the start time and length controls below.
            if (always[0]) {
                col.addView(Ui.note(a, a.getString(R.string.resched_always_note,
                        Dlg.dateLabel(l.origDate))), Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 8));
                col.addView(weekdays(a, dow[0], i -> { dow[0] = i; render[0].run(); }));
            } else {
                col.addView(Ui.note(a, a.getString(R.string.resched_once_note)),
                        Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 8));
                col.addView(Ui.button(a, a.getString(R.string.fld_date) + ":  "
                        + Dlg.dateLabel(date[0]), Ui.BTN, Ui.TEXT, v ->
                        Dlg.pickDate(a, date[0], x -> { date[0] = x; render[0].run(); })),
                        Ui.lpMargin(a, -1, -2, 0, 0, 0, 0, 0));
            }
            col.addView(Ui.button(a, a.getString(R.string.fld_start) + ":  "
                    + Dlg.hm(start[0]), Ui.BTN, Ui.TEXT, v ->
                    Dlg.pickTime(a, start[0], x -> { start[0] = x; render[0].run(); })),
                    Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
            // The length stepper runs from 5 to 480 minutes in steps of 5, and a new instance is
            // made on each render.
            stepRef[0] = new Ui.Stepper(a, a.getString(R.string.fld_len),
                    minutes[0], 5, 480, 5, a.getString(R.string.fmt_min), null);
            col.addView(stepRef[0], Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));

            if (l.foreign) {
                col.addView(Ui.note(a, a.getString(R.string.tz_in_zone,
                        Dlg.zoneName(d.zoneOf(l.zone).getId()))),
                        Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
                // In always mode the conversion is shown for the first date on or after the
                // lesson's zone date that falls on the chosen weekday, since no concrete date is
                // picked.
                String cv = convText(a, d, l.zone,
                        always[0] ? Zones.onOrAfter(l.zoneDate, dow[0]) : date[0],
                        start[0], minutes[0]);
                if (!cv.isEmpty()) col.addView(Ui.note(a, cv),
                        Ui.lpMargin(a, -1, -2, 0, 0, 2, 0, 0));
            }
        };
        render[0].run();

        AlertDialog dlg = Dlg.builder(a).setTitle(R.string.act_reschedule)
                .setView(Dlg.scroll(a, col))
                .setPositiveButton(R.string.save, null).setNegativeButton(R.string.cancel, null).create();
        dlg.setOnShowListener(x -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The stepper may have changed without a re-render, so its value is read again here
            // before saving.
            minutes[0] = stepRef[0].value;
            // Both Edits calls get the original date: rescheduleFrom moves the slot from that
            // occurrence on, and rescheduleOnce moves only that occurrence.
            if (always[0]) Edits.rescheduleFrom(d, l.slot, l.origDate, dow[0], start[0], minutes[0]);
            else           Edits.rescheduleOnce(d, l.slot, l.origDate, date[0], start[0], minutes[0]);
            a.dataChanged();
            dlg.dismiss();
        }));
        dlg.show();
    }

    /** One chip per weekday, 1 to 7; the chip of {@code dow} is selected. */
    static LinearLayout weekdays(MainActivity a, int dow, IntConsumer pick) {
        LinearLayout row = new LinearLayout(a);
        for (int i = 1; i <= 7; i++) {
            final int day = i;
            TextView t = Ui.chip(a, Dlg.dayName(i), i == dow, v -> pick.accept(day));
            // Shrinks the horizontal padding and text so seven chips fit in one row.
            t.setPadding(Ui.dp(a, 1), t.getPaddingTop(), Ui.dp(a, 1), t.getPaddingBottom());
            t.setTextSize(13f * Ui.scale);
            // Each chip takes equal weight, with 2dp gaps between chips but none at the row's two
            // ends.
            row.addView(t, Ui.lpMargin(a, 0, -2, 1, i == 1 ? 0 : 2, 0, i == 7 ? 0 : 2, 0));
        }
        return row;
    }

    // ---- Shift the lessons of one day --------------------------------------

    private static void shiftDialog(MainActivity a, Planner.Lesson l) {
        Data d = Store.data(a);
        boolean[] later = { true };
        int[] scope = { 1 };
        int[] mins = { 30 };
        LinearLayout col = Dlg.column(a);
        Runnable[] render = new Runnable[1];

        render[0] = () -> {
            // Keep the amount across re-renders.
            for (int i = 0; i < col.getChildCount(); i++)
                if (col.getChildAt(i) instanceof Ui.Stepper)
                    mins[0] = ((Ui.Stepper) col.getChildAt(i)).value;
            col.removeAllViews();

            col.addView(Ui.note(a, a.getString(R.string.shift_note)));
            LinearLayout dir = new LinearLayout(a);
            dir.addView(Ui.chip(a, a.getString(R.string.shift_later), later[0],
                    v -> { later[0] = true; render[0].run(); }), Ui.lpMargin(a, 0, -2, 1, 0, 0, 3, 0));
            dir.addView(Ui.chip(a, a.getString(R.string.shift_earlier), !later[0],
                    v -> { later[0] = false; render[0].run(); }), Ui.lpMargin(a, 0, -2, 1, 3, 0, 0, 0));
            col.addView(dir, Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));
            // The amount runs from 5 to 240 minutes in steps of 5; the sign comes from the
            // later/earlier chips.
            col.addView(new Ui.Stepper(a, a.getString(R.string.shift_by),
                    mins[0], 5, 240, 5, a.getString(R.string.fmt_min), null),
                    Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));

            col.addView(Ui.heading(a, a.getString(R.string.shift_scope)));
            // Scope index 0, 1 and 2 follow the order of these labels and decide the range
            // computed on Save.
            int[] labels = { R.string.shift_s_one, R.string.shift_s_from, R.string.shift_s_all };
            for (int i = 0; i < 3; i++) {
                int idx = i;
                TextView t = Ui.chip(a, a.getString(labels[i]), scope[0] == i,
                        v -> { scope[0] = idx; render[0].run(); });
                t.setSingleLine(false); t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                col.addView(t, Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
            }
        };
        render[0].run();

        AlertDialog dlg = Dlg.builder(a)
                .setTitle(a.getString(R.string.shift_title) + " \u00b7 " + Dlg.dateLabel(l.date))
                .setView(Dlg.scroll(a, col))
                .setPositiveButton(R.string.save, null).setNegativeButton(R.string.cancel, null).create();
        // The positive button is wired after show, so a tap does not close the dialog by itself.
        dlg.setOnShowListener(x -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Reads the amount from whichever stepper is currently shown, as render does.
            for (int i = 0; i < col.getChildCount(); i++)
                if (col.getChildAt(i) instanceof Ui.Stepper)
                    mins[0] = ((Ui.Stepper) col.getChildAt(i)).value;
            // Scope 0 gives baseStart to baseStart, scope 1 gives baseStart to 1440, and scope 2
            // gives 0 to 1440. For a 15:00 lesson moved earlier by 30 with scope 1 this calls
            // shiftDay(d, date, 900, 1440, -30).
            int from = scope[0] == 2 ? 0 : l.baseStart;
            int to = scope[0] == 0 ? l.baseStart : 1440;
            // The shift applies to l.date, the date the lesson is shown on.
            Edits.shiftDay(d, l.date, from, to, later[0] ? mins[0] : -mins[0]);
            a.dataChanged();
            dlg.dismiss();
        }));
        dlg.show();
    }

    // ---- Alarm -------------------------------------------------------------

    interface AlarmCb { void done(int mode, int lead, boolean always); }

    /**
     * Choice 0 is the general rule (AUTO, lead -1), 1 is the general rule with its own lead (AUTO,
     * lead), 2 is no alarm (OFF), and 3 is always ring (ON, lead). A stored OFF or ON picks 2 or
     * 3; otherwise a lead of 0 or more picks 1.
     */
    static void alarmDialog(MainActivity a, int mode, int lead, boolean scope, AlarmCb cb) {
        Data d = Store.data(a);
        int[] sel = { mode == Data.MODE_OFF ? 2 : mode == Data.MODE_ON ? 3 : (lead >= 0 ? 1 : 0) };
        boolean[] always = { false };
        // The stepper starts at the stored lead, or at the settings' lead when none is stored.
        // With ON, lead -1 and a setting of 15, Save returns (ON, 15).
        int[] mins = { lead >= 0 ? lead : d.set.lead };
        LinearLayout col = Dlg.column(a);
        Runnable[] render = new Runnable[1];

        int[] labels = { R.string.alr_general, R.string.alr_general_other, R.string.alr_none, R.string.alr_always };
        render[0] = () -> {
            // Reads the stepper before the rebuild discards it. When choice 0 or 2 hides it, mins
            // keeps its last value for a later switch back.
            for (int i = 0; i < col.getChildCount(); i++)
                if (col.getChildAt(i) instanceof Ui.Stepper)
                    mins[0] = ((Ui.Stepper) col.getChildAt(i)).value;
            col.removeAllViews();

            col.addView(Ui.note(a, a.getString(R.string.alr_intro, d.set.lead, d.set.gap)));
            for (int i = 0; i < labels.length; i++) {
                int idx = i;
                TextView t = Ui.chip(a, a.getString(labels[i]), sel[0] == idx, v -> { sel[0] = idx; render[0].run(); });
                t.setSingleLine(false); t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                col.addView(t, Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
            }
            if (sel[0] == 1 || sel[0] == 3) {
                // A lead from 0 to 720 minutes is only editable for the choices that store one.
                col.addView(new Ui.Stepper(a, a.getString(R.string.alr_before),
                        mins[0], 0, 720, 5, a.getString(R.string.fmt_min), null),
                        Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));
            }
            if (scope) {
                col.addView(Ui.heading(a, a.getString(R.string.alr_for)));
                LinearLayout sc = new LinearLayout(a);
                sc.addView(Ui.chip(a, a.getString(R.string.scope_once), !always[0],
                        v -> { always[0] = false; render[0].run(); }), Ui.lpMargin(a, 0, -2, 1, 0, 0, 3, 0));
                sc.addView(Ui.chip(a, a.getString(R.string.scope_always_short), always[0],
                        v -> { always[0] = true; render[0].run(); }), Ui.lpMargin(a, 0, -2, 1, 3, 0, 0, 0));
                col.addView(sc);
            }
        };
        render[0].run();

        AlertDialog dlg = Dlg.builder(a).setTitle(R.string.act_alarm)
                .setView(Dlg.scroll(a, col))
                .setPositiveButton(R.string.save, null).setNegativeButton(R.string.cancel, null).create();
        dlg.setOnShowListener(x -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            for (int i = 0; i < col.getChildCount(); i++)
                if (col.getChildAt(i) instanceof Ui.Stepper)
                    mins[0] = ((Ui.Stepper) col.getChildAt(i)).value;
            // Maps the choice back to a mode: 2 is OFF, 3 is ON, and 0 and 1 are both AUTO, told
            // apart only by the lead.
            int m = sel[0] == 2 ? Data.MODE_OFF
                    : (sel[0] == 3 ? Data.MODE_ON : Data.MODE_AUTO);
            // Choices without their own lead save -1, which ruleText and the initial selection
            // read as "use the general setting".
            int ld = (sel[0] == 1 || sel[0] == 3) ? mins[0] : -1;
            cb.done(m, ld, always[0]);
            dlg.dismiss();
        }));
        dlg.show();
    }

    /**
     * Mirrors alarmDialog's mapping in text. ON with lead -1 shows the settings' lead, and AUTO
     * with a lead of 0 or more shows that lead.
     */
    static String ruleText(MainActivity a, int mode, int lead) {
        if (mode == Data.MODE_OFF) return a.getString(R.string.alr_none);
        if (mode == Data.MODE_ON)
            return a.getString(R.string.rule_always, lead >= 0 ? lead : Store.data(a).set.lead);
        if (lead >= 0) return a.getString(R.string.rule_general_other, lead);
        return a.getString(R.string.alr_general);
    }

    // ---- Add / edit a lesson, weekly or one-off ----------------------------

    /** A draft for one lesson, weekly or one-off, edited until it is saved. */
    static final class Draft {
        boolean weekly;
        LocalDate date;        // one-off
        /**
         * Weekday 1 to 7, as used by weekdays() and by getDayOfWeek().getValue().
         */
        int dow = 1;           // weekly
        LocalDate from;        // weekly - "each X from this date"
        /**
         * Defaults to 15:00 (900) for 45 minutes; newWeekly and newOneOff replace the length with
         * the settings' length.
         */
        int start = 15 * 60, minutes = 45;
        /**
         * AUTO with lead -1 is the same state alarmDialog shows as the general rule.
         */
        int alarmMode = Data.MODE_AUTO, alarmLead = -1;
        String title = "";
        String zone = "";      // "" = entered in my own time
        final List<String> students = new ArrayList<>();
        /**
         * The conversion note, set by editor so refreshTexts can update it; while it is null the
         * conversion step is skipped.
         */
        TextView conv;
    }

    static void newWeekly(MainActivity a, LocalDate from) {
        // The weekday comes from the start date, 1 for Monday to 7 for Sunday.
        Draft dr = new Draft(); dr.weekly = true; dr.from = from; dr.dow = from.getDayOfWeek().getValue();
        dr.minutes = Store.data(a).set.len;
        editor(a, dr, false, null, null);
    }

    /**
     * Copies the slot into a draft, so changes in the editor leave the slot untouched until Save.
     * Save calls editFrom from dr.from, which the user may have moved, and End confirms before
     * calling endFrom from that date.
     */
    static void editWeekly(MainActivity a, Data.Slot s, LocalDate anyOccurrence) {
        Data d = Store.data(a);
        Draft dr = new Draft(); dr.weekly = true; dr.from = anyOccurrence;
        dr.dow = s.dow; dr.start = s.start; dr.zone = s.zone; dr.minutes = s.minutes;
        dr.title = s.title; dr.students.addAll(s.students);
        dr.alarmMode = s.alarmMode; dr.alarmLead = s.alarmLead;
        editor(a, dr, true, () -> {
            // Edit from the chosen date on.
            Edits.editFrom(d, s, dr.from, dr.dow, dr.start, dr.minutes, dr.title, dr.students, dr.alarmMode, dr.alarmLead, dr.zone);
            a.dataChanged();
        }, () -> Dlg.confirm(a, a.getString(R.string.end_q, Dlg.dateLabel(dr.from)), R.string.end_ok, () -> {
            Edits.endFrom(d, s, dr.from); a.dataChanged(); }));
    }

    /**
     * A new one-off on the given date, taking the length from the settings.
     */
    static void newOneOff(MainActivity a, LocalDate date) {
        Draft dr = new Draft(); dr.weekly = false; dr.date = date;
        dr.minutes = Store.data(a).set.len;
        editor(a, dr, false, null, null);
    }

    /**
     * Save copies every draft field back into the existing Extra. Its students list is cleared and
     * refilled rather than replaced, and onEnd is null, so no End button is shown.
     */
    static void editOneOff(MainActivity a, Data.Extra x) {
        Draft dr = new Draft(); dr.weekly = false; dr.date = x.date; dr.zone = x.zone;
        dr.start = x.start; dr.minutes = x.minutes; dr.title = x.title;
        dr.students.addAll(x.students); dr.alarmMode = x.alarmMode; dr.alarmLead = x.alarmLead;
        editor(a, dr, true, () -> {
            x.date = dr.date; x.zone = dr.zone; x.start = dr.start; x.minutes = dr.minutes;
            x.title = dr.title; x.students.clear(); x.students.addAll(dr.students);
            x.alarmMode = dr.alarmMode; x.alarmLead = dr.alarmLead; a.dataChanged();
        }, null);
    }

    /** The lesson editor, with a live line converting the start into home time. */
    private static void editor(MainActivity a, Draft dr, boolean existing,
                               Runnable onSave, Runnable onEnd) {
        // Builds fixed containers whose content is rebuilt: zoneBox by zones, dayBox by days, and
        // the texts by refreshTexts.
        Data d = Store.data(a);
        LinearLayout col = Dlg.column(a);

        FixedCursorEditText title = Dlg.field(a, a.getString(R.string.fld_title), dr.title, false);
        col.addView(title);

        // Zone: offered only when there is more than one place to enter in.
        if (Zones.parse(dr.zone) != null && Zones.parse(dr.zone).equals(d.home())) dr.zone = "";
        LinearLayout zoneBox = new LinearLayout(a); zoneBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(zoneBox, Ui.lpMargin(a, -1, -2, 0, 0, 4, 0, 0));

        // Day: a weekly record meets once a week; a one-off happens once.
        LinearLayout dayBox = new LinearLayout(a); dayBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(dayBox, Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));

        // Its label is set by refreshTexts and its listener further down, once the other views
        // exist.
        TextView startBtn = Ui.button(a, "", Ui.BTN, Ui.TEXT, null);
        col.addView(startBtn, Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
        dr.conv = Ui.note(a, "");
        col.addView(dr.conv, Ui.lpMargin(a, -1, -2, 0, 0, 4, 0, 0));

        // The length is only read from this stepper on Save, so no re-render needs to keep it.
        Ui.Stepper len = new Ui.Stepper(a, a.getString(R.string.fld_len),
                dr.minutes, 5, 480, 5, a.getString(R.string.fmt_min), null);
        col.addView(len, Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));

        // Students and alarm edit the draft; only Save writes the record.
        TextView studentsTxt = Ui.text(a, "", 14, Ui.TEXT, false);
        col.addView(Ui.heading(a, a.getString(R.string.fld_students)));
        col.addView(studentsTxt);
        col.addView(Ui.button(a, a.getString(R.string.choose_students), Ui.BTN, Ui.TEXT,
                v -> Dlg.pickMany(a, dr.students, sel -> {
                    dr.students.clear(); dr.students.addAll(sel);
                    // Passing null for the alarm view leaves the alarm text unchanged while names,
                    // start label and conversion are refreshed.
                    refreshTexts(a, d, dr, studentsTxt, null, startBtn);
                })), Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));

        TextView alarmTxt = Ui.text(a, "", 14, Ui.TEXT, false);
        col.addView(Ui.heading(a, a.getString(R.string.set_alarm)));
        col.addView(alarmTxt);
        col.addView(Ui.button(a, a.getString(R.string.alr_change), Ui.BTN, Ui.TEXT,
                v -> alarmDialog(a, dr.alarmMode, dr.alarmLead, false, (m, ld, al) -> {
                    dr.alarmMode = m; dr.alarmLead = ld;
                    refreshTexts(a, d, dr, studentsTxt, alarmTxt, startBtn); })),
                Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));

        Runnable[] zones = new Runnable[1];
        // Options are "" (my time), then the settings' other zone when it parses and is not home,
        // then the draft's own zone if it is not listed yet. If the other zone equals home and the
        // draft zone is "", only one option remains and no chooser is shown.
        zones[0] = () -> {
            zoneBox.removeAllViews();
            List<String> opts = new ArrayList<>();
            opts.add("");
            if (Zones.parse(d.set.other) != null && !Zones.parse(d.set.other).equals(d.home()))
                opts.add(d.set.other);
            if (!dr.zone.isEmpty() && !opts.contains(dr.zone)) opts.add(dr.zone); // a zone not in the list
            if (opts.size() < 2) return;        // only one place to enter in: no chooser

            zoneBox.addView(Ui.heading(a, a.getString(R.string.tz_editor_hd)));
            LinearLayout row = new LinearLayout(a);
            for (int i = 0; i < opts.size(); i++) {
                String o = opts.get(i);
                row.addView(Ui.chip(a, o.isEmpty() ? a.getString(R.string.tz_my_time) : Dlg.zoneName(o),
                        dr.zone.equals(o), v -> {
                    // Re-runs zones to move the selection, then refreshes the start label and
                    // conversion for the new zone.
                    dr.zone = o; zones[0].run(); refreshTexts(a, d, dr, studentsTxt, alarmTxt, startBtn); }),
                        Ui.lpMargin(a, 0, -2, 1, i == 0 ? 0 : 3, 0, i == opts.size() - 1 ? 0 : 3, 0));
            }
            zoneBox.addView(row);
        };
        zones[0].run();

        Runnable[] days = new Runnable[1];
        // A weekly draft shows weekday chips and a from date; a one-off draft shows a single date.
        // Each change rebuilds the box and refreshes the conversion, which depends on the date.
        days[0] = () -> {
            dayBox.removeAllViews();
            if (dr.weekly) {
                dayBox.addView(weekdays(a, dr.dow, i -> {
                    dr.dow = i; days[0].run(); refreshTexts(a, d, dr, studentsTxt, alarmTxt, startBtn); }));
                dayBox.addView(Ui.button(a, a.getString(R.string.fld_from) + ":  "
                        + Dlg.dateLabel(dr.from), Ui.BTN, Ui.TEXT, v ->
                        Dlg.pickDate(a, dr.from, x -> { dr.from = x; days[0].run();
                            refreshTexts(a, d, dr, studentsTxt, alarmTxt, startBtn); })),
                        Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
                dayBox.addView(Ui.note(a, a.getString(R.string.fld_from_note)),
                        Ui.lpMargin(a, -1, -2, 0, 0, 4, 0, 0));
            } else {
                dayBox.addView(Ui.button(a, a.getString(R.string.fld_date) + ":  "
                        + Dlg.dateLabel(dr.date), Ui.BTN, Ui.TEXT, v ->
                        Dlg.pickDate(a, dr.date, x -> { dr.date = x; days[0].run();
                            refreshTexts(a, d, dr, studentsTxt, alarmTxt, startBtn); })));
            }
        };
        days[0].run();

        startBtn.setOnClickListener(v -> Dlg.pickTime(a, dr.start, x -> {
            dr.start = x; refreshTexts(a, d, dr, studentsTxt, alarmTxt, startBtn); }));
        // Fills the name, alarm, start and conversion texts once before the dialog is shown.
        refreshTexts(a, d, dr, studentsTxt, alarmTxt, startBtn);

        int head = dr.weekly ? (existing ? R.string.ed_edit_weekly : R.string.ed_new_weekly)
                : (existing ? R.string.ed_edit_oneoff : R.string.ed_new_oneoff);
        AlertDialog.Builder b = Dlg.builder(a).setTitle(head).setView(Dlg.scroll(a, col))
                .setPositiveButton(R.string.save, null).setNegativeButton(R.string.cancel, null);
        // The End button exists only for an existing weekly lesson, the only caller that passes
        // onEnd.
        if (onEnd != null) b.setNeutralButton(R.string.end_weekly, null);
        AlertDialog dlg = b.create();
        dlg.setOnShowListener(x -> {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Title and length are copied into the draft before onSave runs, because the
                // onSave closures read them from dr.
                dr.title = title.getText().toString().trim();
                dr.minutes = len.value;
                if (onSave != null) onSave.run();
                else if (dr.weekly) {
                    // The new weekly slot takes the drafted alarm after it is created.
                    Data.Slot s = Edits.newWeekly(d, dr.dow, dr.start, dr.minutes, dr.title,
                            dr.students, dr.from, dr.zone);
                    s.alarmMode = dr.alarmMode; s.alarmLead = dr.alarmLead;
                    a.dataChanged();
                } else {
                    // A new one-off gets a fresh id from Data.newId and copies of the draft's
                    // students.
                    Data.Extra e = new Data.Extra();
                    e.id = Data.newId(); e.date = dr.date; e.zone = dr.zone; e.start = dr.start;
                    e.minutes = dr.minutes; e.title = dr.title; e.students.addAll(dr.students);
                    e.alarmMode = dr.alarmMode; e.alarmLead = dr.alarmLead;
                    d.extras.add(e); a.dataChanged();
                }
                dlg.dismiss();
            });
            if (onEnd != null)
                dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { dlg.dismiss(); onEnd.run(); });
        });
        dlg.show();
    }

    /**
     * Joins the names of resolvable students with ", " and falls back to "no student". The alarm
     * view may be null, as when only the students changed.
     */
    private static void refreshTexts(MainActivity a, Data d, Draft dr, TextView students,
                                     TextView alarm, TextView time) {
        StringBuilder names = new StringBuilder();
        for (String id : dr.students) {
            Data.Student s = d.student(id);
            if (s == null) continue;
            if (names.length() > 0) names.append(", ");
            names.append(s.name);
        }
        students.setText(names.length() == 0 ? a.getString(R.string.no_student) : names);
        if (alarm != null) alarm.setText(ruleText(a, dr.alarmMode, dr.alarmLead));

        // zoneOf resolves the draft zone, including "", and the zone name is added to the start
        // label only when it differs from home.
        boolean foreign = !d.zoneOf(dr.zone).equals(d.home());
        time.setText(a.getString(R.string.fld_start) + (foreign
                ? " (" + Dlg.zoneName(d.zoneOf(dr.zone).getId()) + ")" : "") + ":  " + Dlg.hm(dr.start));
        if (dr.conv != null) {
            // A weekly draft converts on the first date on or after its from date that falls on
            // its weekday. A null date gives no conversion, and the note is hidden whenever the
            // text is empty.
            LocalDate on = dr.weekly ? Zones.onOrAfter(dr.from, dr.dow) : dr.date;
            String cv = on == null ? "" : convText(a, d, dr.zone, on, dr.start, dr.minutes);
            dr.conv.setText(cv);
            dr.conv.setVisibility(cv.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
