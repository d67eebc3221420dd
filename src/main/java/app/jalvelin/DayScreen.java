/*
 * Builds the day view for the date in the activity's `shown` field. It has a navigation row, a
 * Monday-to-Sunday strip, off-day and shift banners, the next-alarm line, one card per lesson from
 * `Planner`, and an add button. `refresh` discards every child and rebuilds from `Store` data, so
 * the views show the data as of its last call. Taps route back through the activity's `showDay`,
 * `dataChanged` or the lesson dialogs. When the activity's `wide` flag is set, the column and a
 * week overview sit side by side in a 5:4 weight split, each scrolling on its own; otherwise only
 * the column is shown.
 */
package app.jalvelin;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.List;

/** The day screen: week strip, the day's lessons, and (wide screens) a week overview. */
final class DayScreen extends LinearLayout {
    /**
     * Owning activity: it supplies the context, the shown date, the wide flag and the navigation
     * and change callbacks.
     */
    private final MainActivity a;

    DayScreen(MainActivity activity) {
        super(activity);
        a = activity;
        setOrientation(VERTICAL);
    }

    void refresh() {
        // Clears the previous build first; without this every refresh would append another full
        // copy of the screen.
        removeAllViews();
        Data d = Store.data(a);
        // One `Planner` per refresh is passed to the strip, alarm line, cards and overview, so
        // they all read the same snapshot.
        Planner p = new Planner(d);
        LinearLayout col = column();
        nav(col);
        weekStrip(col, p);

        Data.Off off = d.offFor(a.shown);
        if (off != null) {
            // An off day with an empty label falls back to the generic no-name string inside the
            // banner text.
            TextView t = Ui.text(a, a.getString(R.string.off_banner,
                    off.label.isEmpty() ? a.getString(R.string.off_noname) : off.label),
                    14, Ui.WARN, true);
            col.addView(t, Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));
        }
        // Each shift on the shown day gets its own row with an undo chip. Undo edits this same
        // `Data` object and then calls `dataChanged`, which is expected to trigger the next
        // rebuild.
        for (Data.Shift sh : d.shiftsOn(a.shown)) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView t = Ui.text(a, a.getString(R.string.shift_line,
                    LessonDlg.signed(a, sh.delta), LessonDlg.shiftWhat(a, sh)), 14, Ui.WARN, true);
            row.addView(t, Ui.lp(0, -2, 1));
            row.addView(Ui.chip(a, a.getString(R.string.shift_undo), false, v -> {
                Edits.undoShift(d, sh);
                a.dataChanged();
            }), Ui.lpMargin(a, -2, -2, 0, 8, 0, 0, 0));
            col.addView(row, Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));
        }

        col.addView(nextAlarm(d, p), Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 4));

        List<Planner.Lesson> ls = p.lessons(a.shown);
        // With no lessons, only a placeholder line is shown; the add button below is still added.
        if (ls.isEmpty()) {
            col.addView(Ui.text(a, a.getString(R.string.no_lessons), 15, Ui.DIM, false),
                    Ui.lpMargin(a, -1, -2, 0, 0, 14, 0, 6));
        }
        for (Planner.Lesson l : ls) col.addView(card(p, l), Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));

        col.addView(Ui.button(a, a.getString(R.string.add_lesson), Ui.ACCENT, Color.BLACK,
                v -> addMenu()), Ui.lpMargin(a, -1, -2, 0, 0, 16, 0, 16));

        // In wide mode the column and the overview are wrapped in separate scroll views, with
        // weights 5 and 4 and zero width.
        if (a.wide) {
            LinearLayout row = new LinearLayout(a);
            row.addView(Dlg.scroll(a, col), Ui.lp(0, -1, 5));
            row.addView(Dlg.scroll(a, overview(p)), Ui.lp(0, -1, 4));
            addView(row, new LayoutParams(-1, -1));
        } else {
            addView(Dlg.scroll(a, col), new LayoutParams(-1, -1));
        }
    }

    private LinearLayout column() {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(a, 16), Ui.dp(a, 4), Ui.dp(a, 16), Ui.dp(a, 8));
        return col;
    }

    private void nav(LinearLayout col) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.button(a, "‹", Ui.BTN, Ui.TEXT,
                v -> a.showDay(a.shown.minusDays(1))), Ui.lp(Ui.dp(a, 52), -2, 0));
        TextView pick = Ui.button(a, Dlg.dateLabel(a.shown), Ui.CARD, Ui.TEXT,
                v -> Dlg.pickDate(a, a.shown, a::showDay));
        row.addView(pick, Ui.lpMargin(a, 0, -2, 1, 6, 0, 6, 0));
        row.addView(Ui.button(a, "›", Ui.BTN, Ui.TEXT,
                v -> a.showDay(a.shown.plusDays(1))), Ui.lp(Ui.dp(a, 52), -2, 0));
        LocalDate today = Store.data(a).today();
        row.addView(Ui.chip(a, a.getString(R.string.today), a.shown.equals(today), v -> a.showDay(today)),
                Ui.lpMargin(a, -2, -2, 0, 8, 0, 0, 0));
        col.addView(row);
    }

    private void weekStrip(LinearLayout col, Planner p) {
        // `getValue` runs 1 for Monday to 7 for Sunday, so this always lands on Monday. For
        // example, a Thursday (4) minus 3 days gives that week's Monday, whatever the locale's
        // first day.
        LocalDate monday = a.shown.minusDays(a.shown.getDayOfWeek().getValue() - 1);
        LinearLayout row = new LinearLayout(a);
        for (int i = 0; i < 7; i++) {
            LocalDate day = monday.plusDays(i);
            boolean any = false;
            // The dot marker needs at least one lesson for that day whose `live()` is true; stops
            // at the first one found.
            for (Planner.Lesson l : p.lessons(day)) if (l.live()) { any = true; break; }
            // Index `i` plus one matches `DayOfWeek` numbering, so chip 0 is Monday.
            String label = Dlg.dayName(i + 1) + "\n" + day.getDayOfMonth() + (any ? " •" : "");
            TextView t = Ui.chip(a, label, day.equals(a.shown), v -> a.showDay(day));
            t.setSingleLine(false);
            t.setTextSize(Ui.scale * 12);
            row.addView(t, Ui.lpMargin(a, 0, -2, 1, i == 0 ? 0 : 2, 0, i == 6 ? 0 : 2, 0));
        }
        col.addView(row, Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
    }

    private TextView nextAlarm(Data d, Planner p) {
        // When alarms are switched off, that message replaces any lookup of the next lesson.
        if (!d.set.alarmOn) {
            return Ui.text(a, a.getString(R.string.next_off), 14, Ui.WARN, false);
        }
        Planner.Lesson n = p.nextAlarm(d.now());
        if (n == null) return Ui.text(a, a.getString(R.string.next_none), 14, Ui.DIM, false);
        String names = p.names(n);
        // The label is the start time plus student names, or the title if there are no names, or
        // the time alone if both are empty.
        String what = Dlg.hm(n.start) + (names.isEmpty() ? (n.title.isEmpty() ? "" : " " + n.title) : " " + names);
        return Ui.text(a, a.getString(R.string.next_alarm,
                Dlg.dateLabel(n.alarmAt.toLocalDate()) + " "
                        + Dlg.hm(n.alarmAt.getHour() * 60 + n.alarmAt.getMinute()), what),
                14, Ui.GOOD, false);
    }

    private View card(Planner p, Planner.Lesson l) {
        // Greyed when not live or on an off day, but the strike-through below applies only to
        // non-live lessons, so an off-day lesson is dimmed without being struck.
        boolean dead = !l.live() || l.offDay;
        LinearLayout c = Ui.card(a, dead ? Ui.CARD_OFF : Ui.CARD);
        c.setOnClickListener(v -> LessonDlg.sheet(a, l));
        TextView time = Ui.text(a, Dlg.range(l.start, l.minutes), 16,
                dead ? Ui.DIM : Ui.TEXT, true);
        if (!l.live()) time.setPaintFlags(time.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        c.addView(time);
        if (l.foreign) c.addView(Ui.text(a, LessonDlg.zoneLine(a, l), 12, Ui.DIM, false));
        String names = p.names(l);
        // The title and names are joined with a middle dot when both exist; with neither, the
        // no-student text is shown.
        String main = names.isEmpty() ? (l.title.isEmpty() ? a.getString(R.string.no_student) : l.title)
                : (l.title.isEmpty() ? names : l.title + " · " + names);
        c.addView(Ui.text(a, main, 15, dead ? Ui.DIM : Ui.TEXT, false));
        String st = LessonDlg.stateText(a, l);
        // State text is red for cancelled lessons and warning-coloured otherwise; nothing is added
        // when it is empty.
        if (!st.isEmpty()) c.addView(Ui.text(a, st, 13, l.cancelled ? Ui.BAD : Ui.WARN, true));
        if (l.live()) {
            c.addView(Ui.text(a, (l.alarmAt != null ? "🔔 " : "") + LessonDlg.alarmText(a, l),
                    13, LessonDlg.alarmColor(l), false));
        }
        return c;
    }

    private void addMenu() {
        Dlg.choose(a, a.getString(R.string.add_lesson), new CharSequence[]{
                a.getString(R.string.add_weekly),
                a.getString(R.string.add_oneoff, Dlg.dateLabel(a.shown))},
                i -> {
                    // Item 0 is the weekly option; any other index creates a one-off on the shown
                    // date.
                    if (i == 0) LessonDlg.newWeekly(a, a.shown);
                    else LessonDlg.newOneOff(a, a.shown);
                });
    }

    private LinearLayout overview(Planner p) {
        LinearLayout col = column();
        col.addView(Ui.heading(a, a.getString(R.string.this_week)));
        LocalDate monday = a.shown.minusDays(a.shown.getDayOfWeek().getValue() - 1);
        for (int i = 0; i < 7; i++) {
            LocalDate day = monday.plusDays(i);
            // The shown day's card uses the button colour so it stands out in the list.
            LinearLayout c = Ui.card(a, day.equals(a.shown) ? Ui.BTN : Ui.CARD);
            c.setOnClickListener(v -> a.showDay(day));
            c.addView(Ui.text(a, Dlg.dateLabel(day), 14, Ui.ACCENT, true));
            boolean any = false;
            for (Planner.Lesson l : p.lessons(day)) {
                if (!l.live()) continue;
                any = true;
                String n = p.names(l);
                // Lessons without an alarm get spaces in place of the bell so their times roughly
                // line up.
                c.addView(Ui.text(a, (l.alarmAt != null ? "🔔 " : "      ")
                        + Dlg.range(l.start, l.minutes) + "  " + (n.isEmpty() ? l.title : n),
                        13, l.offDay ? Ui.DIM : Ui.TEXT, false));
            }
            // A dash marks days with no live lesson.
            if (!any) c.addView(Ui.text(a, "—", 13, Ui.DIM, false));
            col.addView(c, Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));
        }
        return col;
    }
}
