/*
 * Lists the vacation ranges held in the shared Store data as cards sorted by start date, and opens
 * a dialog to add, edit or delete one. refresh rebuilds the whole view tree each time it runs. The
 * dialog writes straight into data.offs and then calls act.dataChanged, which saves, reschedules
 * alarms and refreshes every screen, this one included. Ranges that ended before today are dimmed,
 * and a range covering today gets a warning line.
 */
package app.jalvelin;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Days off (vacation ranges). */
final class OffScreen extends LinearLayout {

  private static final int FILL = LayoutParams.MATCH_PARENT;
  private static final int WRAP = LayoutParams.WRAP_CONTENT;

  private final MainActivity act;

  OffScreen(MainActivity act) {
    super(act);
    this.act = act;
    setOrientation(VERTICAL);
  }

  void refresh() {
    // All children are dropped first so that repeated refreshes replace the content instead of
    // stacking it.
    removeAllViews();
    Data data = Store.data(act);
    LocalDate today=Store.data(act).today();
    LinearLayout box = new LinearLayout(act);
    box.setOrientation(VERTICAL);
    box.setPadding(Ui.dp(act, 16), Ui.dp(act, 4), Ui.dp(act, 16), Ui.dp(act, 16));
    box.addView(Ui.note(act, act.getString(R.string.off_note)));
    List<Data.Off> list = new ArrayList<>(data.offs);
    // Sorting a copy leaves the stored order of data.offs untouched; ranges with equal start dates
    // keep their relative order because Collections.sort is stable.
    Collections.sort(list, (a, b) -> a.from.compareTo(b.from));
    if (list.isEmpty()) {
      box.addView(Ui.text(act, act.getString(R.string.off_empty), 15, Ui.DIM, false),
          Ui.lpMargin(act, FILL, WRAP, 0, 0, 16, 0, 0));
    }
    for (Data.Off o : list) {
      // A range counts as past only when its end is strictly before today, so a range ending today
      // is still drawn in full colour.
      boolean past = o.to.isBefore(today);
      LinearLayout card = Ui.card(act, past ? Ui.CARD_OFF : Ui.CARD);
      card.setOnClickListener(v -> edit(o));
      String range = o.from.equals(o.to)
          ? Dlg.dateLabel(o.from)
          : Dlg.shortDate(o.from) + " \u2013 " + Dlg.shortDate(o.to);
      card.addView(Ui.text(act, range, 16,
          past ? Ui.DIM : Ui.TEXT, true));
      card.addView(Ui.text(act, o.label.isEmpty()
          ? act.getString(R.string.off_noname) : o.label, 14, Ui.DIM, false));
      if (o.covers(today)) {
        card.addView(Ui.text(act, act.getString(R.string.off_now), 13, Ui.WARN, true));
      }
      box.addView(card, Ui.lpMargin(act, FILL, WRAP, 0, 0, 6, 0, 0));
    }
    box.addView(Ui.button(act, act.getString(R.string.off_add), Ui.ACCENT, 0xFF000000, v -> edit(null)),
        Ui.lpMargin(act, FILL, WRAP, 0, 0, 16, 0, 0));
    addView(Dlg.scroll(act, box), new LinearLayout.LayoutParams(FILL, FILL));
  }

  private void edit(Data.Off original) {
    Data data = Store.data(act);
    // Arrays so the date-picker callbacks can update the range.
    LocalDate[] rangeStart = { original == null
        ? Store.data(act).today() : original.from };
    LocalDate[] rangeEnd = { original == null
        ? Store.data(act).today().plusDays(6) : original.to };
    LinearLayout box = Dlg.column(act);
    FixedCursorEditText labelField = Dlg.field(act,
        act.getString(R.string.off_label), original == null
            ? "" : original.label, false);
    box.addView(labelField);
    TextView fromButton = Ui.button(act, "", Ui.BTN, Ui.TEXT, null);
    TextView endButton = Ui.button(act, "", Ui.BTN, Ui.TEXT, null);
    Runnable showRange = () -> {
      fromButton.setText(act.getString(R.string.off_from) + ":  "
          + Dlg.dateLabel(rangeStart[0]));
      endButton.setText(act.getString(R.string.off_to) + ":  "
          + Dlg.dateLabel(rangeEnd[0]));
    };
    // Choosing a start after the current end pulls the end along to the same day, and the end
    // picker below does the reverse, so start never ends up after end.
    fromButton.setOnClickListener(v -> Dlg.pickDate(act, rangeStart[0], d -> {
      rangeStart[0] = d;
      if (rangeEnd[0].isBefore(d)) {
        rangeEnd[0] = d;
      }
      showRange.run();
    }));
    endButton.setOnClickListener(v -> Dlg.pickDate(act, rangeEnd[0], d -> {
      rangeEnd[0] = d;
      if (d.isBefore(rangeStart[0])) {
        rangeStart[0] = d;
      }
      showRange.run();
    }));
    showRange.run();
    box.addView(fromButton, Ui.lpMargin(act, FILL, WRAP, 0, 0, 8, 0, 0));
    box.addView(endButton, Ui.lpMargin(act, FILL, WRAP, 0, 0, 8, 0, 0));
    AlertDialog.Builder b = Dlg.builder(act)
        .setTitle(original == null ? R.string.off_new : R.string.off_edit)
        .setView(Dlg.scroll(act, box))
        .setPositiveButton(R.string.save, null)
        .setNegativeButton(R.string.cancel, null);
    if (original != null) {
      b.setNeutralButton(R.string.delete, null);
    }
    AlertDialog d = b.create();
    // The Save and Delete buttons get their listeners only once the dialog is shown, because
    // getButton has no button before then; this also means the dialog closes only through the
    // explicit dismiss calls.
    d.setOnShowListener(x -> {
      d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        // A new range is added to data.offs before its fields are set. Its label is trimmed, and
        // an empty label is listed as off_noname.
        Data.Off o = original;
        if (o == null) {
          o = new Data.Off();
          o.id = Data.newId();
          data.offs.add(o);
        }
        o.label = labelField.getText().toString().trim();
        o.from = rangeStart[0];
        o.to = rangeEnd[0];
        act.dataChanged();
        d.dismiss();
      });
      if (original != null) {
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
          data.offs.remove(original);
          act.dataChanged();
          d.dismiss();
        });
      }
    });
    d.show();
  }
}
