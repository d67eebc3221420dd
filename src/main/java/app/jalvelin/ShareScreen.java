/*
 * Builds a scrolling availability screen whose refresh empties and rebuilds every row from the
 * stored document: time-window cards, an on/off choice, a rendered preview, share and publish
 * buttons, a status line and the publishing settings. Every edit writes straight into the Data
 * object that Store holds and calls Store.save, and most then call refresh so the screen redraws
 * from that data. Publishing and removal go through Share, which runs them on a background thread
 * and calls back on the main thread to update the status line. Time windows are added or edited in
 * a dialog that keeps its state in small arrays shared by its lambdas and checks the input before
 * it replaces the old window.
 */
package app.jalvelin;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The availability screen: the time windows, the preview picture, sharing and
 * publishing it, and the publishing settings.
 */
final class ShareScreen extends LinearLayout {

  /**
   * The hosting activity, used as the context for every view, for the back action, and as the
   * Activity that Share needs to post results back to the main thread.
   */
  private final MainActivity a;
  /**
   * Created once in the constructor; refresh clears it and fills it again, so the screen stays
   * empty until refresh is first called.
   */
  private final LinearLayout col;
  /**
   * The bitmap last rendered by refresh, kept so share hands out the same picture and so it can be
   * recycled before the next one replaces it.
   */
  private Bitmap preview;
  private TextView status;   // shows progress and outcome of publish / unpublish

  ShareScreen(MainActivity ctx) {
    super(ctx);
    this.a = ctx;
    setOrientation(VERTICAL);
    setBackgroundColor(Ui.BG);

    LinearLayout head = new LinearLayout(ctx);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 8), Ui.dp(ctx, 8), 0);
    head.addView(Ui.iconButton(ctx, R.drawable.ic_back_arrow, 24, v -> a.onBackPressed()),
        Ui.lp(-2, -2, 0));
    head.addView(Ui.text(ctx, ctx.getString(R.string.av_title), 22, Ui.TEXT, true),
        Ui.lp(0, -2, 1));
    addView(head, new LayoutParams(-1, -2));

    ScrollView scroll = new ScrollView(ctx);
    col = new LinearLayout(ctx);
    col.setOrientation(VERTICAL);
    col.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), Ui.dp(ctx, 24));
    scroll.addView(col);
    // A height of 0 with weight 1 makes the scroll view take all the height left below the header
    // row.
    addView(scroll, new LayoutParams(-1, 0, 1));
  }

  /**
   * Rebuilds the whole column from the current data; the chips, the dialog and the delete action
   * call it again after saving, so the cards and chips always match what is stored.
   */
  void refresh() {
    col.removeAllViews();
    Data d = Store.data(a);

    col.addView(Ui.note(a, a.getString(R.string.av_note)), Ui.lpMargin(a, -1, -2, 0, 0, 4, 0, 0));

    // Time windows
    col.addView(Ui.heading(a, a.getString(R.string.av_frame)));
    col.addView(Ui.note(a, a.getString(R.string.av_frame_note)));
    // Sorting a copy leaves the stored order of d.frames untouched.
    List<Data.Frame> frames = new ArrayList<>(d.frames);
    // A weekly window (no date) maps to 0 and a dated one to 1, so weekly against dated gives 0 -
    // 1 = -1 and the weekly one comes first; two weekly windows on weekday 3 starting at 600 and
    // 540 give 60, so the 9:00 one sorts before the 10:00 one.
    Collections.sort(frames, (x, y) -> {
      // weekly windows first, then single dates by date; then by weekday and start time
      if ((x.date == null) != (y.date == null)) return (x.date == null ? 0 : 1) - (y.date == null ? 0 : 1);
      // Dated windows are all stored with weekday 1, so on the same date they fall through to
      // ordering by start time.
      if (x.date != null && !x.date.equals(y.date)) return x.date.compareTo(y.date);
      return x.dow != y.dow ? x.dow - y.dow : x.from - y.from;
    });
    if (frames.isEmpty())
      col.addView(Ui.text(a, a.getString(R.string.av_frame_empty), 14, Ui.DIM, false),
          Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
    for (Data.Frame fr : frames) {
      LinearLayout c = Ui.card(a, Ui.CARD);
      String day = fr.date != null ? Dlg.dateLabel(fr.date)
          : Dlg.dayNameFull(fr.dow);
      c.addView(Ui.text(a, day + "   " + Dlg.hm(fr.from) + "\u2013" + Dlg.hm(fr.to),
          16, Ui.TEXT, true));
      c.addView(Ui.text(a, a.getString(fr.date != null ? R.string.av_one_date : R.string.av_every_week),
          12, Ui.DIM, false));
      c.setOnClickListener(v -> windowDialog(fr));
      Ui.pressable(c, Ui.CARD, 10, a);
      col.addView(c, Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));
    }
    col.addView(Ui.button(a, a.getString(R.string.av_add_window), Ui.BTN, Ui.TEXT,
        v -> windowDialog(null)), Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));

    // Open new times: on / off
    col.addView(Ui.heading(a, a.getString(R.string.av_open_new)));
    col.addView(Ui.note(a, a.getString(R.string.av_open_new_note)));
    LinearLayout onoff = new LinearLayout(a);
    // Each chip sets the flag, saves, then refreshes so the highlighted chip moves.
    onoff.addView(Ui.chip(a, a.getString(R.string.on), d.set.openNew, v -> {
      d.set.openNew = true;
      Store.save(a);
      refresh();
    }), Ui.lpMargin(a, 0, -2, 1, 0, 0, 3, 0));
    onoff.addView(Ui.chip(a, a.getString(R.string.off), !d.set.openNew, v -> {
      d.set.openNew = false;
      Store.save(a);
      refresh();
    }), Ui.lpMargin(a, 0, -2, 1, 3, 0, 0, 0));
    col.addView(onoff, Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));

    // Preview: the same picture that is shared
    col.addView(Ui.heading(a, a.getString(R.string.av_preview)));
    // The ImageView that showed the old bitmap was already removed when the column was cleared, so
    // the bitmap is recycled before a new one is rendered from today.
    if (preview != null) preview.recycle();
    preview = AvailImage.render(a, d, Share.from(d));
    ImageView pv = new ImageView(a);
    pv.setImageBitmap(preview);
    pv.setAdjustViewBounds(true);
    pv.setScaleType(ImageView.ScaleType.FIT_CENTER);
    pv.setContentDescription(a.getString(R.string.av_preview));
    col.addView(pv, Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));

    LinearLayout row = new LinearLayout(a);
    row.addView(Ui.button(a, a.getString(R.string.av_share), Ui.BTN, Ui.TEXT, v -> share()),
        Ui.lpMargin(a, 0, -2, 1, 0, 0, 4, 0));
    row.addView(Ui.button(a, a.getString(R.string.av_publish), Ui.ACCENT, 0xFF000000, v -> publish()),
        Ui.lpMargin(a, 0, -2, 1, 4, 0, 0, 0));
    col.addView(row, Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));

    // A new status view is made on each refresh, so any publishing message shown earlier is gone
    // after a redraw; the callbacks read the field when they run and so write into the current
    // one.
    status = Ui.text(a, "", 14, Ui.DIM, false);
    col.addView(status, Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));
    col.addView(Ui.note(a, a.getString(R.string.av_pub_note)), Ui.lpMargin(a, -1, -2, 0, 0, 4, 0, 0));

    // Where to publish: name, address and key
    col.addView(Ui.heading(a, a.getString(R.string.av_where)));
    bind(a.getString(R.string.av_name), d.set.shareName, s -> d.set.shareName = s.trim());
    // The label differs when Cfg supplies a built-in address; a blank field then falls back to it
    // in Share.address, and a filled one takes its place.
    bind(a.getString(Cfg.shareUrl().isEmpty() ? R.string.av_address : R.string.av_address_built),
        d.set.shareUrl, s -> d.set.shareUrl = s.trim());
    bind(a.getString(Cfg.shareKey().isEmpty() ? R.string.av_key : R.string.av_key_built),
        d.set.shareKey, s -> d.set.shareKey = s.trim());

    col.addView(Ui.button(a, a.getString(R.string.av_see_others), Ui.BTN, Ui.TEXT, v -> {
      // The page is the publishing address itself, so it is empty only when neither the field nor
      // Cfg gives one.
      String page = Share.page(d);
      if (page.isEmpty()) Toast.makeText(a, R.string.av_no_folder, Toast.LENGTH_LONG).show();
      else Share.openPage(a, page);
    }), Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));
    col.addView(Ui.button(a, a.getString(R.string.av_unpublish), Ui.BTN, Ui.BAD, v -> unpublish()),
        Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
    col.addView(Ui.note(a, a.getString(R.string.av_unpublish_note)), Ui.lpMargin(a, -1, -2, 0, 0, 4, 0, 0));
  }

  /** After a confirmation, removes this person's published entry. */
  private void unpublish() {
    Data d = Store.data(a);
    // Checked before the confirmation, so no dialog is shown when there is nowhere to send the
    // removal.
    if (Share.address(d).isEmpty()) { Toast.makeText(a, R.string.av_no_address, Toast.LENGTH_LONG).show(); return; }
    Dlg.confirm(a, a.getString(R.string.av_unpublish_q), R.string.av_unpublish_ok, () -> {
      status.setTextColor(Ui.DIM);
      status.setText(R.string.av_publishing);
      Share.remove(a, d, r -> {
        if (status == null) return;
        status.setTextColor(r.ok ? Ui.GOOD : Ui.BAD);
        status.setText(r.ok ? a.getString(R.string.av_removed)
            : a.getString(R.string.av_publish_fail, r.error));
      });
    });
  }

  /** A text field that saves on every change. */
  private void bind(String hint, String value, Consumer<String> set) {
    // The field shows the stored text, and each change is trimmed before it is stored, then the
    // whole document is saved on every keystroke.
    FixedCursorEditText ed = Dlg.field(a, hint, value, false);
    ed.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int s0, int c, int n) { }
      @Override public void onTextChanged(CharSequence s, int s0, int b, int c) { }
      @Override public void afterTextChanged(Editable s) {
        set.accept(s.toString());
        Store.save(a);
      }
    });
    col.addView(ed, Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));
  }

  /** Hands the preview picture (rendered anew if missing) to another app. */
  private void share() {
    // Falls back to a fresh render when no preview exists; failures from writing the cache file or
    // starting the chooser are shown in a toast with the publish-failure text.
    try { Share.share(a, preview != null ? preview : AvailImage.render(a, Store.data(a), Share.from(Store.data(a)))); }
    catch (Exception e) { Toast.makeText(a, a.getString(R.string.av_publish_fail, String.valueOf(e.getMessage())),
        Toast.LENGTH_LONG).show(); }
  }

  /** Saves, then publishes in the background and shows the outcome in the status line. */
  private void publish() {
    Data d = Store.data(a);
    if (Share.address(d).isEmpty()) { Toast.makeText(a, R.string.av_no_address, Toast.LENGTH_LONG).show(); return; }
    // The id is made, then saved before the background thread starts, so the current settings and
    // the id that is published are on disk while the request runs.
    Share.id(d);
    Store.save(a);
    status.setTextColor(Ui.DIM);
    status.setText(R.string.av_publishing);
    // Share.publish fixes the first day as today before its thread starts.
    Share.publish(a, d, r -> {
      if (status == null) return;
      if (r.ok) {
        status.setTextColor(Ui.GOOD);
        status.setText(a.getString(R.string.av_published));
      } else {
        status.setTextColor(Ui.BAD);
        status.setText(a.getString(R.string.av_publish_fail, r.error));
      }
    });
  }

  /* --------------------------------------------------------------------- */
  /* Adding or editing a time window                                       */
  /* --------------------------------------------------------------------- */

  private void windowDialog(Data.Frame old) {
    Data d = Store.data(a);
    // Indexes 1 to 7 follow LocalDate's day-of-week values, Monday = 1, so index 0 is never used.
    boolean[] days = new boolean[8];
    // Minutes since midnight; a new window defaults to 14 * 60 = 840 (14:00) until 20 * 60 = 1200
    // (20:00).
    int[] t = { old != null ? old.from : 14 * 60, old != null ? old.to : 20 * 60 };
    final LocalDate[] pin = { old != null ? old.date : null };   // a single date, or null for weekly
    // A new window starts with today's weekday chosen.
    if (old != null) days[old.dow] = true; else days[LocalDate.now().getDayOfWeek().getValue()] = true;

    LinearLayout box = Dlg.column(a);
    // The holder lets the listeners built inside redraw call redraw itself, which a lambda cannot
    // do by its own name.
    final Runnable[] draw = new Runnable[1];
    Runnable redraw = () -> {
      box.removeAllViews();
      if (pin[0] == null) {   // weekly: choose the weekdays
        box.addView(Ui.text(a, a.getString(R.string.av_win_days), 13, Ui.DIM, false));
        LinearLayout r = new LinearLayout(a);
        for (int dow = 1; dow <= 7; dow++) {
          int idx = dow;
          r.addView(Ui.chip(a, Dlg.dayName(idx), days[idx], v -> {
            days[idx] = !days[idx];
            draw[0].run();
          }), Ui.lpMargin(a, 0, -2, 1, 1, 0, 1, 0));
        }
        box.addView(r, Ui.lpMargin(a, -1, -2, 0, 0, 4, 0, 0));
      }
      LinearLayout tr = new LinearLayout(a);
      tr.addView(Ui.button(a, a.getString(R.string.av_win_from) + "  " + Dlg.hm(t[0]),
          Ui.BTN, Ui.TEXT, v -> Dlg.pickTime(a, t[0], m -> { t[0] = m; draw[0].run(); })),
          Ui.lpMargin(a, 0, -2, 1, 0, 0, 4, 0));
      // Because midnight is stored as 1440, a window from 20:00 to 00:00 becomes 1200 to 1440 and
      // passes the end-after-start check.
      tr.addView(Ui.button(a, a.getString(R.string.av_win_to) + "  " + Dlg.hm(t[1]),
          Ui.BTN, Ui.TEXT, v -> Dlg.pickTime(a, t[1], m -> {
            t[1] = m == 0 ? 24 * 60 : m;   // an end at midnight means the end of the day, 24:00
            draw[0].run();
          })), Ui.lpMargin(a, 0, -2, 1, 4, 0, 0, 0));
      box.addView(tr, Ui.lpMargin(a, -1, -2, 0, 0, 10, 0, 0));
      if (pin[0] == null) {
        // Picking a date switches to single-date mode; the chosen weekdays stay in days but are
        // ignored when saving, and they come back if the user returns to weekly.
        box.addView(Ui.button(a, a.getString(R.string.av_win_one_date), Ui.BTN, Ui.TEXT,
            v -> Dlg.pickDate(a, d.today(), dt -> { pin[0] = dt; draw[0].run(); })),
            Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
      } else {
        box.addView(Ui.text(a, Dlg.dateLabel(pin[0]), 15, Ui.TEXT, true),
            Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
        box.addView(Ui.button(a, a.getString(R.string.av_win_every_week), Ui.BTN, Ui.TEXT, v -> {
          pin[0] = null;   // back to a weekly window
          draw[0].run();
        }), Ui.lpMargin(a, -1, -2, 0, 0, 6, 0, 0));
      }
    };
    draw[0] = redraw;
    redraw.run();

    // The positive button gets no listener here; the one set once the dialog is shown replaces it,
    // so the dialog only closes when the input passes the checks.
    AlertDialog.Builder b = Dlg.builder(a)
        .setTitle(old == null ? R.string.av_win_new : R.string.av_win_edit)
        .setView(Dlg.scroll(a, box))
        .setPositiveButton(R.string.save, null)
        .setNegativeButton(R.string.cancel, null);
    if (old != null)
      b.setNeutralButton(R.string.delete, (dlg, w) -> Dlg.confirm(a, a.getString(R.string.av_win_delete), R.string.delete,
          () -> {
            d.frames.remove(old);
            Store.save(a);
            refresh();
          }));
    AlertDialog dlg = b.create();
    // the save button validates first, so the dialog stays open on bad input
    dlg.setOnShowListener(di -> dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(v -> {
          // An end equal to or before the start is refused, for example 1200 to 840.
          if (t[1] <= t[0]) {
            Toast.makeText(a, R.string.av_win_bad, Toast.LENGTH_LONG).show();
            return;
          }
          // A pinned date counts as a choice on its own; otherwise at least one weekday must be
          // chosen.
          boolean any = pin[0] != null;
          for (int i = 1; i <= 7; i++) any |= days[i];
          if (!any) {
            Toast.makeText(a, R.string.av_win_bad, Toast.LENGTH_LONG).show();
            return;
          }
          // Editing removes the old frame and adds new ones, so one weekly window saved with
          // Monday, Wednesday and Friday becomes three separate frames, each with a new id.
          if (old != null) d.frames.remove(old);
          if (pin[0] != null) {
            add(d, 1, t, pin[0]);   // a single date is stored with weekday 1
          } else
            for (int i = 1; i <= 7; i++)
              if (days[i]) add(d, i, t, null);   // one weekly window per chosen weekday
          Store.save(a);
          dlg.dismiss();
          refresh();
        }));
    dlg.show();
  }

  /**
   * Copies the two times out of the dialog's array into a new frame with a fresh id, so later
   * changes to the array do not affect frames already added.
   */
  private static void add(Data d, int dow, int[] t, LocalDate date) {
    Data.Frame fr = new Data.Frame();
    fr.id = Data.newId();
    fr.dow = dow;
    fr.from = t[0];
    fr.to = t[1];
    fr.date = date;
    d.frames.add(fr);
  }
}
