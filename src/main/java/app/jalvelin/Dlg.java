/*
 * Static helpers shared by the screens: a dark-themed dialog builder, minute and date formatting,
 * date and time pickers, choice and confirm prompts, timezone naming with a searchable zone
 * picker, and the student dialogs. Times are passed around as `int` minutes since midnight, and
 * pickers hand results back through callbacks. The student dialogs edit the `Data` object from
 * `Store.data` in place and call the activity's `dataChanged` after a save or delete. `pickMany`
 * and `pickOne` fall back to `editStudent` when there is nothing to choose from.
 */
package app.jalvelin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.icu.text.TimeZoneNames;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Dialog and formatting helpers, plus the student picker and editor. */
final class Dlg {
    private Dlg() {}

    static AlertDialog.Builder builder(Context c) {
        return new AlertDialog.Builder(c, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    }

    /** Minutes since midnight as HH:MM. */
    static String hm(int minutes) {
        // Hours wrap modulo 24, so an end past midnight reads as the next day's clock. For
        // example, start 1410 (23:30) plus 90 gives 1500, and 25 % 24 shows "01:00".
        return String.format(Locale.US, "%02d:%02d", (minutes / 60) % 24, minutes % 60);
    }

    static String range(int start, int minutes) {
        return hm(start) + "–" + hm(start + minutes);
    }

    static String dateLabel(LocalDate d) {
        // The year is added only when it differs from the current year, taken from `LocalDate.now`
        // in the system default zone.
        String pattern = d.getYear() == LocalDate.now().getYear() ? "EEE d MMM" : "EEE d MMM yyyy";
        return d.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()));
    }

    static String shortDate(LocalDate d) {
        String pattern = d.getYear() == LocalDate.now().getYear() ? "d MMM" : "d MMM yyyy";
        return d.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()));
    }

    static String dayName(int dow) {
        return DayOfWeek.of(dow).getDisplayName(TextStyle.SHORT, Locale.getDefault());
    }

    static String dayNameFull(int dow) {
        return DayOfWeek.of(dow).getDisplayName(TextStyle.FULL, Locale.getDefault());
    }

    static void pickDate(Context c, LocalDate init, Consumer<LocalDate> cb) {
        // `DatePickerDialog` uses 0-based months, hence the -1 going in and the +1 coming back.
        new DatePickerDialog(c, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                (v, y, m, d) -> cb.accept(LocalDate.of(y, m + 1, d)),
                init.getYear(), init.getMonthValue() - 1, init.getDayOfMonth()).show();
    }

    static void pickTime(Context c, int minutes, IntConsumer cb) {
        new TimePickerDialog(c, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                (v, h, m) -> cb.accept(h * 60 + m), minutes / 60, minutes % 60, true).show();
    }

    static void choose(Context c, CharSequence title, CharSequence[] items, IntConsumer cb) {
        builder(c).setTitle(title)
                .setItems(items, (d, which) -> cb.accept(which))
                .setNegativeButton(R.string.cancel, null).show();
    }

    static void confirm(Context c, CharSequence message, int okLabel, Runnable yes) {
        // The cancel button has no listener, so it only dismisses the dialog.
        builder(c).setMessage(message).setPositiveButton(okLabel, (d, w) -> yes.run())
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Two-choice scope prompt: just this once, or the given "always" option. */
    static void scope(Context c, CharSequence title, CharSequence alwaysLabel,
                      Runnable once, Runnable always) {
        // Index 0 runs `once`; any other choice runs `always`.
        choose(c, title, new CharSequence[]{c.getString(R.string.scope_once), alwaysLabel},
                i -> { if (i == 0) once.run(); else always.run(); });
    }

    static ScrollView scroll(Context c, View v) {
        ScrollView s = new ScrollView(c);
        s.addView(v);
        return s;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(Ui.dp(c, 20), Ui.dp(c, 8), Ui.dp(c, 20), Ui.dp(c, 8));
        return l;
    }

    static List<Data.Student> sorted(Data d) {
        // Sorts a copy so the stored student order is left unchanged; the comparison ignores case.
        List<Data.Student> l = new ArrayList<>(d.students);
        Collections.sort(l, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return l;
    }

    /** A timezone's city name in the current language, falling back to the last part of its id. */
    static String zoneName(String id) {
        if (id == null || id.isEmpty()) return "";
        // Any failure from the ICU lookup, including a `Throwable` from an unknown id, falls
        // through to the id-based name; e.g. "America/New_York" becomes "New York".
        try {
            String n = TimeZoneNames.getInstance(Locale.getDefault())
                    .getExemplarLocationName(id);
            if (n != null && !n.isEmpty()) return n;
        } catch (Throwable ignored) {
        }
        int i = id.lastIndexOf('/');
        return (i >= 0 ? id.substring(i + 1) : id).replace('_', ' ');
    }

    /** The zone's name, followed by its current offset when the id parses. */
    static String zoneLabel(String id) {
        ZoneId z = Zones.parse(id);
        // When `Zones.parse` gives null, only the name is shown, without an offset.
        return zoneName(id) + (z == null ? "" : "  ·  " + Zones.offsetLabel(z, Instant.now()));
    }

    /**
     * Searchable timezone picker over the choosable zones, with an optional pinned special
     * entry. Typing filters by city name or zone id; at most 80 matches are listed.
     * @param special shown first with an empty-string result, or null to omit
     */
    static void pickZone(Context c, CharSequence title, CharSequence special,
                         Consumer<String> cb) {
        // `ids`, `texts` and `keys` are parallel lists by index. Each offset is computed once,
        // using the single `now` taken when the picker opens.
        List<String> ids = Zones.choosable();
        List<String> texts = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        Instant now = Instant.now();
        for (String id : ids) {
            String n = zoneName(id);
            // Searchable by city name or zone id.
            texts.add(n + "  ·  " + id + "  ·  " + Zones.offsetLabel(ZoneId.of(id), now));
            // Keys are lower-cased with `Locale.ROOT`, as the filter is, so matching does not
            // depend on the device language.
            keys.add((n + " " + id).toLowerCase(Locale.ROOT));
        }

        LinearLayout col = column(c);
        FixedCursorEditText q = field(c, c.getString(R.string.tz_search), "", false);
        col.addView(q);
        ListView lv = new ListView(c);
        ArrayAdapter<String> ad = new ArrayAdapter<>(c,
                android.R.layout.simple_list_item_1, new ArrayList<>());
        lv.setAdapter(ad);
        col.addView(lv, Ui.lp(-1, Ui.dp(c, 320), 0));

        // `listed` mirrors the adapter row by row and maps a clicked position to its result; the
        // special row maps to the empty string.
        List<String> listed = new ArrayList<>();
        Runnable fill = () -> {
            String f = q.getText().toString().trim().toLowerCase(Locale.ROOT);
            ad.clear();
            listed.clear();
            // The special entry appears only while the search box is empty.
            if (special != null && f.isEmpty()) {
                ad.add(special.toString());
                listed.add("");
            }
            int count = 0;
            // The cap of 80 counts only zone rows, so with the special entry the list can hold 81
            // rows.
            for (int i = 0; i < ids.size() && count < 80; i++) {
                if (f.isEmpty() || keys.get(i).contains(f)) {
                    ad.add(texts.get(i));
                    listed.add(ids.get(i));
                    count++;
                }
            }
            ad.notifyDataSetChanged();
        };
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int cn) {}
            // Refilters on every keystroke by rebuilding both the adapter and `listed` together,
            // which keeps them aligned.
            public void onTextChanged(CharSequence s, int a, int b, int cn) { fill.run(); }
            public void afterTextChanged(Editable s) {}
        });
        // Initial fill so the list is populated before the user types.
        fill.run();

        AlertDialog dlg = builder(c).setTitle(title).setView(col)
                .setNegativeButton(R.string.cancel, null).create();
        lv.setOnItemClickListener((p, v, pos, id) -> {
            // The dialog is dismissed before the callback, so the callback may open another
            // dialog.
            dlg.dismiss();
            cb.accept(listed.get(pos));
        });
        dlg.show();
    }

    /** Edit (or, when {@code s} is null, create) a student, with delete when editing. */
    static void editStudent(MainActivity a, Data.Student s, Consumer<Data.Student> saved) {
        Data d = Store.data(a);
        LinearLayout col = column(a);
        FixedCursorEditText name = field(a, a.getString(R.string.st_name), s == null ? "" : s.name, false);
        FixedCursorEditText phone = field(a, a.getString(R.string.st_phone), s == null ? "" : s.phone, false);
        FixedCursorEditText notes = field(a, a.getString(R.string.st_notes), s == null ? "" : s.notes, true);
        col.addView(name);
        col.addView(phone);
        col.addView(notes);
        col.addView(Ui.note(a, a.getString(R.string.st_private)),
                Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));

        AlertDialog.Builder b = builder(a)
                .setTitle(s == null ? R.string.st_new : R.string.st_edit)
                .setView(scroll(a, col))
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null);
        if (s != null) b.setNeutralButton(R.string.delete, null);
        AlertDialog dlg = b.create();
        dlg.setOnShowListener(x -> {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String n = name.getText().toString().trim();
                // An empty name, after trimming, keeps the dialog open with an error on the field.
                if (n.isEmpty()) {
                    name.setError(a.getString(R.string.st_need_name));
                    return;
                }
                Data.Student t = s;
                // A new student is created and added only on a successful save, so cancelling a
                // creation leaves no entry.
                if (t == null) {
                    t = new Data.Student();
                    t.id = Data.newId();
                    d.students.add(t);
                }
                t.name = n;
                t.phone = phone.getText().toString().trim();
                t.notes = notes.getText().toString().trim();
                // `dataChanged` runs before dismissal and before the caller's callback, which then
                // receives the saved student.
                a.dataChanged();
                dlg.dismiss();
                if (saved != null) saved.accept(t);
            });
            if (s != null) {
                dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                        confirm(a, a.getString(R.string.st_delete_q, s.name), R.string.delete, () -> {
                            d.deleteStudent(s.id);
                            a.dataChanged();
                            dlg.dismiss();
                        }));
            }
        });
        dlg.show();
    }

    /** A themed text field. Multi-line ones are top-aligned and at least four lines tall. */
    static FixedCursorEditText field(Context c, String hint, String value, boolean multi) {
        FixedCursorEditText e = new FixedCursorEditText(c);
        e.setHint(hint);
        e.setText(value);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.DIM);
        e.setTextSize(Ui.scale * 15);
        if (multi) {
            e.setSingleLine(false);
            // Multi-line fields keep at least four lines and start text at the top.
            e.setMinLines(4);
            e.setGravity(Gravity.TOP);
        } else {
            e.setSingleLine(true);
        }
        return e;
    }

    /** Multi-select over existing students (with a new-student option); passes the chosen ids to {@code cb}. */
    static void pickMany(MainActivity a, List<String> current, Consumer<List<String>> cb) {
        Data d = Store.data(a);
        List<Data.Student> pool = sorted(d);
        // Works on a copy so cancelling leaves the caller's list untouched.
        List<String> chosen = new ArrayList<>(current);
        // With no students at all, goes straight to creating one and returns the current ids plus
        // the new one.
        if (pool.isEmpty()) {
            editStudent(a, null, t -> {
                chosen.add(t.id);
                cb.accept(chosen);
            });
            return;
        }
        CharSequence[] names = new CharSequence[pool.size()];
        boolean[] on = new boolean[pool.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = pool.get(i).name;
            on[i] = chosen.contains(pool.get(i).id);
        }
        builder(a).setTitle(R.string.pick_students)
                .setMultiChoiceItems(names, on, (dlg, which, checked) -> {
                    String id = pool.get(which).id;
                    if (checked) {
                        // The `contains` check keeps ids unique even if a box is toggled
                        // repeatedly.
                        if (!chosen.contains(id)) chosen.add(id);
                    } else chosen.remove(id);
                })
                .setPositiveButton(R.string.ok, (dlg, w) -> cb.accept(chosen))
                .setNeutralButton(R.string.st_new_short, (dlg, w) ->
                        editStudent(a, null, t -> {
                            chosen.add(t.id);
                            cb.accept(chosen);
                        }))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Pick a single student (excluding given ids), or create one. */
    static void pickOne(MainActivity a, List<String> exclude, Consumer<String> cb) {
        Data d = Store.data(a);
        List<Data.Student> pool = new ArrayList<>();
        // Students whose ids are in `exclude` are left out; if none remain, creation opens
        // directly.
        for (Data.Student s : sorted(d)) if (!exclude.contains(s.id)) pool.add(s);
        if (pool.isEmpty()) {
            editStudent(a, null, t -> cb.accept(t.id));
            return;
        }
        CharSequence[] items = new CharSequence[pool.size() + 1];
        for (int i = 0; i < pool.size(); i++) items[i] = pool.get(i).name;
        // The last item, one past the students, is the new-student option.
        items[pool.size()] = a.getString(R.string.st_new_short);
        choose(a, a.getString(R.string.pick_one_student), items, i -> {
            if (i < pool.size()) cb.accept(pool.get(i).id);
            else editStudent(a, null, t -> cb.accept(t.id));
        });
    }
}
