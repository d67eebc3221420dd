/*
 * Builds a scrollable list of student cards and rebuilds it from scratch on every refresh call.
 * The constructor only sets a vertical orientation, so nothing appears until refresh runs. Each
 * card shows the name, a count from weeklyCount for today, and the phone and notes when they are
 * non-empty. Tapping a card opens Dlg.editStudent for that student, and the add button opens it
 * with a null student.
 */
package app.jalvelin;

import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;

/** The directory of people being tutored — just a list, nothing more. */
final class StudentsScreen extends LinearLayout {

    private final MainActivity activity;

    StudentsScreen(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
    }

    void refresh() {
        // Drops the previous children so that repeated refreshes replace the list instead of
        // stacking a second copy under it.
        removeAllViews();
        Data d = Store.data(activity);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 4), Ui.dp(activity, 16), Ui.dp(activity, 16));
        col.addView(Ui.note(activity, activity.getString(R.string.st_note)));
        if (d.students.isEmpty()) {
            col.addView(Ui.text(activity, activity.getString(R.string.st_empty), 15, Ui.DIM, false),
                    Ui.lpMargin(activity, -1, -2, 0, 0, 16, 0, 0));
        }

        LocalDate today = Store.data(activity).today();
        for (final Data.Student s : Dlg.sorted(d)) {
            LinearLayout c = Ui.card(activity, Ui.CARD);
            c.setOnClickListener(v -> Dlg.editStudent(activity, s, null));
            c.addView(Ui.text(activity, s.name, 16, Ui.TEXT, true));
            int n = d.weeklyCount(s.id, today);
            // A count of zero shows st_in_none in the dim colour. Any other count is formatted
            // into st_in_n in the good colour, so a count of 3 fills 3 into that string.
            c.addView(Ui.text(activity, n == 0 ? activity.getString(R.string.st_in_none)
                            : activity.getString(R.string.st_in_n, n),
                    13, n == 0 ? Ui.DIM : Ui.GOOD, false));
            if (!s.phone.isEmpty()) c.addView(Ui.text(activity, s.phone, 13, Ui.DIM, false));
            if (!s.notes.isEmpty()) {
                TextView t = Ui.text(activity, s.notes, 13, Ui.DIM, false);
                // Notes are capped at two lines with a trailing ellipsis, so long notes cannot
                // stretch the card.
                t.setMaxLines(2);
                t.setEllipsize(TextUtils.TruncateAt.END);
                c.addView(t);
            }
            col.addView(c, Ui.lpMargin(activity, -1, -2, 0, 0, 6, 0, 0));
        }

        col.addView(Ui.button(activity, activity.getString(R.string.st_add), Ui.ACCENT, 0xFF000000,
                        v -> Dlg.editStudent(activity, null, null)),
                Ui.lpMargin(activity, -1, -2, 0, 0, 16, 0, 0));

        // The -1, -1 sizes are MATCH_PARENT, so the scroll view fills this screen.
        addView(Dlg.scroll(activity, col), new LayoutParams(-1, -1));
    }
}
