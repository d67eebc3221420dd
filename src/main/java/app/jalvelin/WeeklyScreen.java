/*
 * Rebuilds the list of recurring weekly slots on each refresh call. Slots whose until date is
 * before today are dropped. Planner.whereWeekly places each remaining slot on a day and a start
 * minute, and the slots are grouped under one heading per day from 1 to 7 and sorted by that
 * start. Each card opens LessonDlg.editWeekly. Below the list, one button adds a slot and another
 * calls activity.showShare(true).
 */
package app.jalvelin;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The regular weekly slots. */
final class WeeklyScreen extends LinearLayout {

    private final MainActivity activity;

    WeeklyScreen(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
    }

    void refresh() {
        // Clears the old views first, so a second refresh does not duplicate every card.
        removeAllViews();
        Data d = Store.data(activity);
        Planner p = new Planner(d);
        LocalDate today = d.today();

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 4), Ui.dp(activity, 16), Ui.dp(activity, 16));

        col.addView(Ui.note(activity, activity.getString(R.string.week_note)));

        // Group slots that have not ended yet by local day of week.
        int total = 0;
        // whereWeekly is computed once per slot and reused for grouping, sorting and the time
        // shown. HashMap order is arbitrary, which is why each day's row is sorted afterwards;
        // slots with equal starts may still appear in any order.
        Map<Data.Slot, Planner.Where> where = new HashMap<>();
        for (Data.Slot s : d.slots) {
            // Only an until date strictly before today is skipped, so a slot ending today still
            // shows. A null until is treated as open-ended.
            if (s.until != null && s.until.isBefore(today)) continue;
            where.put(s, p.whereWeekly(s, today));
        }
        for (int dow = 1; dow <= 7; dow++) {
            List<Data.Slot> row = new ArrayList<>();
            // Each day scans the whole map, so the map is walked seven times. A day with no slots
            // gets no heading.
            for (Data.Slot s : where.keySet()) if (where.get(s).dow == dow) row.add(s);
            if (row.isEmpty()) continue;
            Collections.sort(row, (a, b) ->
                    Integer.compare(where.get(a).start, where.get(b).start));

            col.addView(Ui.heading(activity, Dlg.dayNameFull(dow)));
            for (final Data.Slot s : row) {
                // Counts only cards that are actually drawn, so the empty message appears when no
                // unexpired slot lands on days 1 to 7.
                total++;
                LinearLayout c = Ui.card(activity, Ui.CARD);
                // Edit from the slot's start date if it lies ahead, else from today.
                LocalDate ref = (s.from != null && s.from.isAfter(today)) ? s.from : today;
                c.setOnClickListener(v -> LessonDlg.editWeekly(activity, s, ref));

                // The headline uses the placed start from whereWeekly, while the line below shows
                // the day and time as the slot stores them.
                c.addView(Ui.text(activity, Dlg.range(where.get(s).start, s.minutes),
                        16, Ui.TEXT, true));

                // When the slot's zone differs from the home zone, an extra dim line shows the day
                // and time as entered, together with the zone's name.
                if (!d.zoneOf(s.zone).equals(d.home())) {
                    c.addView(Ui.text(activity, activity.getString(R.string.tz_entered,
                                    Dlg.dayName(s.dow) + " "
                                            + Dlg.range(s.start, s.minutes),
                                    Dlg.zoneName(d.zoneOf(s.zone).getId())),
                            12, Ui.DIM, false));
                }
                // A throwaway Lesson holding only this slot's students lets Planner.names format
                // them.
                Planner.Lesson one = new Planner.Lesson();
                one.students.addAll(s.students);
                String who = p.names(one);
                // There are four cases. With no names and no title it shows no_student. With only
                // one of them it shows that one. With both it shows them joined: title "Piano" and
                // names "Ana" give "Piano · Ana".
                String line = who.isEmpty()
                        ? (s.title.isEmpty() ? activity.getString(R.string.no_student) : s.title)
                        : (s.title.isEmpty() ? who : s.title + " · " + who);
                c.addView(Ui.text(activity, line, 15, Ui.TEXT, false));
                // A start date still ahead and any set end date are both flagged in the warning
                // colour.
                if (s.from != null && s.from.isAfter(today)) {
                    c.addView(Ui.text(activity, activity.getString(R.string.week_starts,
                            Dlg.dateLabel(s.from)), 13, Ui.WARN, false));
                }
                if (s.until != null) {
                    c.addView(Ui.text(activity, activity.getString(R.string.week_ends,
                            Dlg.dateLabel(s.until)), 13, Ui.WARN, false));
                }
                // The bell line appears only when the mode is not MODE_AUTO or the lead is 0 or
                // more.
                if (s.alarmMode != Data.MODE_AUTO || s.alarmLead >= 0) {
                    c.addView(Ui.text(activity,
                            "\uD83D\uDD14 " + LessonDlg.ruleText(activity, s.alarmMode,
                                    s.alarmLead), 13, Ui.DIM, false));
                }
                col.addView(c, Ui.lpMargin(activity, -1, -2, 0, 0, 6, 0, 0));
            }
        }
        if (total == 0) {
            col.addView(Ui.text(activity, activity.getString(R.string.week_empty), 15, Ui.DIM, false),
                    Ui.lpMargin(activity, -1, -2, 0, 0, 16, 0, 0));
        }

        TextView add = Ui.button(activity, activity.getString(R.string.add_weekly), Ui.ACCENT, 0xFF000000,
                v -> LessonDlg.newWeekly(activity, d.today()));
        col.addView(add, Ui.lpMargin(activity, -1, -2, 0, 0, 16, 0, 0));

        col.addView(Ui.button(activity, activity.getString(R.string.av_open_btn), Ui.BTN, Ui.TEXT,
                        v -> activity.showShare(true)),
                Ui.lpMargin(activity, -1, -2, 0, 0, 8, 0, 0));
        col.addView(Ui.note(activity, activity.getString(R.string.av_open_btn_note)),
                Ui.lpMargin(activity, -1, -2, 0, 0, 4, 0, 0));

        addView(Dlg.scroll(activity, col), new LayoutParams(-1, -1));
    }

}
