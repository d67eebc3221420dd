/*
 * Builds the settings screen as a fixed header with a back button above a scrolling column that
 * refresh() empties and rebuilds from the stored data. The constructor only builds this frame, so
 * refresh() has to be called before anything shows. Each control writes into the shared Data's
 * settings, calls activity.dataChanged() and then redraws the whole column or just the
 * upcoming-alarms list. That list comes from a fresh Planner over the current data, so lead, gap
 * and length changes show at once. Zone changes also reset the activity's shown day, and a layout
 * choice recreates the activity.
 */
package app.jalvelin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Settings as a full screen: alarm options, the short upcoming list, time
 *  zones, which screen layout to use, updates and the help/legal/about row. */
final class SettingsScreen extends LinearLayout {
    /** The values the screen setting can hold. */
    private static final String[] SCREENS = {"auto", "phone", "tablet"};

    private final MainActivity activity;
    /**
     * The scrolling column's content; refresh() clears it and refills it in full each time.
     */
    private final LinearLayout col;

    SettingsScreen(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 8),
                Ui.dp(activity, 8), 0);
        // In these layout params -2 is wrap-content and -1 match-parent; the title gets width 0
        // with weight 1 so it takes the width left beside the back button.
        head.addView(Ui.iconButton(activity, R.drawable.ic_back_arrow, 24,
                v -> activity.onBackPressed()), Ui.lp(-2, -2, 0));
        head.addView(Ui.text(activity, activity.getString(R.string.settings),
                22, Ui.TEXT, true), Ui.lp(0, -2, 1));
        addView(head, new LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(activity);
        col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16),
                Ui.dp(activity, 24));
        sv.addView(col);
        // Height 0 with weight 1 makes the scroll view fill everything below the header.
        addView(sv, new LayoutParams(-1, 0, 1));
    }

    /**
     * Every click handler built here captures this call's Data and ends by calling refresh() again
     * (or fillUpcoming), so the view always reflects the saved state.
     */
    void refresh() {
        col.removeAllViews();
        Data d = Store.data(activity);
        String min = activity.getString(R.string.fmt_min);

        col.addView(Ui.heading(activity, activity.getString(R.string.set_alarm)));
        col.addView(Ui.note(activity, activity.getString(R.string.set_alarm_note)));
        LinearLayout onoff = new LinearLayout(activity);
        // Exactly one chip is marked chosen, from alarmOn; redrawing after the save moves the
        // highlight.
        onoff.addView(Ui.chip(activity, activity.getString(R.string.on), d.set.alarmOn,
                v -> {
                    d.set.alarmOn = true;
                    activity.dataChanged();
                    refresh();
                }), Ui.lpMargin(activity, 0, -2, 1, 0, 0, 3, 0));
        onoff.addView(Ui.chip(activity, activity.getString(R.string.off), !d.set.alarmOn,
                v -> {
                    d.set.alarmOn = false;
                    activity.dataChanged();
                    refresh();
                }), Ui.lpMargin(activity, 0, -2, 1, 3, 0, 0, 0));
        col.addView(onoff, Ui.lpMargin(activity, -1, -2, 0, 0, 8, 0, 0));

        LinearLayout upcoming = new LinearLayout(activity);
        upcoming.setOrientation(VERTICAL);
        // The Runnable reads the array when a stepper changes, not when it is created, so it sees
        // all three steppers and copies all three values together.
        Ui.Stepper[] st = new Ui.Stepper[3];
        Runnable changed = () -> {
            d.set.lead = st[0].value;
            d.set.gap = st[1].value;
            d.set.len = st[2].value;
            activity.dataChanged();
            // Only the upcoming box is redrawn here, not the whole column, so the steppers are not
            // rebuilt while being used.
            fillUpcoming(upcoming);
        };
        // Ranges in minutes with step 5: lead 0 to 720 (twelve hours), gap 0 to 240, length 5 to
        // 240, so a lesson can never be set to zero length.
        st[0] = new Ui.Stepper(activity, activity.getString(R.string.set_lead), d.set.lead,
                0, 720, 5, min, changed);
        st[1] = new Ui.Stepper(activity, activity.getString(R.string.set_gap), d.set.gap,
                0, 240, 5, min, changed);
        st[2] = new Ui.Stepper(activity, activity.getString(R.string.set_len), d.set.len,
                5, 240, 5, min, changed);
        col.addView(st[0], Ui.lpMargin(activity, -1, -2, 0, 0, 10, 0, 0));
        col.addView(Ui.note(activity, activity.getString(R.string.set_lead_note)));
        col.addView(st[1], Ui.lpMargin(activity, -1, -2, 0, 0, 10, 0, 0));
        col.addView(Ui.note(activity, activity.getString(R.string.set_gap_note)));
        col.addView(st[2], Ui.lpMargin(activity, -1, -2, 0, 0, 10, 0, 0));

        col.addView(Ui.button(activity, activity.getString(R.string.set_test),
                Ui.BTN, Ui.TEXT, v -> Alarms.test(activity)),
                Ui.lpMargin(activity, -1, -2, 0, 0, 12, 0, 0));
        // Notifications need a runtime grant only from Android 13 onward; on older versions, or
        // once granted, the note and button are left out. The request code passed is 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            col.addView(Ui.note(activity, activity.getString(R.string.set_notif_note)),
                    Ui.lpMargin(activity, -1, -2, 0, 0, 8, 0, 0));
            col.addView(Ui.button(activity, activity.getString(R.string.set_notif),
                    Ui.WARN, 0xFF000000,
                    v -> activity.requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 12)),
                    Ui.lpMargin(activity, -1, -2, 0, 0, 6, 0, 0));
        }

        col.addView(Ui.heading(activity, activity.getString(R.string.set_upcoming)));
        col.addView(upcoming);
        // Filled once here and again by each stepper change.
        fillUpcoming(upcoming);

        // Time zones: which zone is "mine" and which other zone to compare.
        col.addView(Ui.heading(activity, activity.getString(R.string.tz_title)));
        col.addView(Ui.note(activity, activity.getString(R.string.tz_note)));
        // The zone shown is whatever d.home() returns; an empty home setting only adds the
        // from-phone suffix to the label.
        col.addView(Ui.button(activity,
                activity.getString(R.string.tz_mine) + ":  "
                        + Dlg.zoneLabel(d.home().getId())
                        + (d.set.home.isEmpty() ? "  " + activity.getString(R.string.tz_from_phone) : ""),
                Ui.BTN, Ui.TEXT, v -> Dlg.pickZone(activity,
                        activity.getString(R.string.tz_mine), activity.getString(R.string.tz_phone),
                        id -> {
                            d.set.home = id;
                            zoneChanged(d);
                        })),
                Ui.lpMargin(activity, -1, -2, 0, 0, 8, 0, 0));
        // An empty other-zone setting shows the none label instead of a zone.
        col.addView(Ui.button(activity,
                activity.getString(R.string.tz_other) + ":  "
                        + (d.set.other.isEmpty()
                                ? activity.getString(R.string.tz_none)
                                : Dlg.zoneLabel(d.set.other)),
                Ui.BTN, Ui.TEXT, v -> Dlg.pickZone(activity,
                        activity.getString(R.string.tz_other), activity.getString(R.string.tz_none),
                        id -> {
                            d.set.other = id;
                            zoneChanged(d);
                        })),
                Ui.lpMargin(activity, -1, -2, 0, 0, 8, 0, 0));
        // Shows the current time in both zones.
        ZoneId otherZone = Zones.parse(d.set.other);
        // Shown only when the other zone parses to a non-null zone different from home; the other
        // zone's time goes first in tz_now, then home's, both as 24-hour HH:mm.
        if (otherZone != null && !otherZone.equals(d.home())) {
            DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
            Instant now = Instant.now();
            col.addView(Ui.note(activity, activity.getString(R.string.tz_now,
                            now.atZone(otherZone).format(hhmm),
                            now.atZone(d.home()).format(hhmm))),
                    Ui.lpMargin(activity, -1, -2, 0, 0, 4, 0, 0));
        }

        col.addView(Ui.heading(activity, activity.getString(R.string.screen_title)));
        col.addView(Ui.note(activity, activity.getString(R.string.screen_note)));
        // Indexed in step with SCREENS: auto, phone, tablet.
        int[] scn = {R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet};
        LinearLayout sc = new LinearLayout(activity);
        for (int i = 0; i < SCREENS.length; i++) {
            // Copied per pass so the click lambda captures this entry's value.
            String v = SCREENS[i];
            sc.addView(Ui.chip(activity, activity.getString(scn[i]),
                    Store.screen(activity).equals(v), x -> {
                        Store.setScreen(activity, v);
                        // The layout choice is saved through Store, not Data, and the activity is
                        // recreated so it takes effect.
                        activity.recreate();
                    }), Ui.lpMargin(activity, 0, -2, 1, i == 0 ? 0 : 3, 0,
                    i == SCREENS.length - 1 ? 0 : 3, 0));
        }
        col.addView(sc, Ui.lpMargin(activity, -1, -2, 0, 0, 8, 0, 0));

        // Updates: the button shows the update state and version.
        col.addView(Ui.heading(activity, activity.getString(R.string.set_update_title)));
        col.addView(Ui.note(activity, activity.getString(R.string.set_update_note)));
        col.addView(Ui.button(activity,
                UpdateCheck.label(activity) + " \u00b7 " + UpdateCheck.versionLine(activity),
                Ui.BTN, Ui.TEXT, v -> UpdateCheck.status(activity)),
                Ui.lpMargin(activity, -1, -2, 0, 0, 8, 0, 0));

        col.addView(Ui.heading(activity, activity.getString(R.string.help_title)));
        LinearLayout hb = new LinearLayout(activity);
        hb.addView(Ui.button(activity, activity.getString(R.string.help),
                        Ui.BTN, Ui.TEXT, v -> helpDialog()),
                Ui.lpMargin(activity, 0, -2, 1, 0, 0, 4, 0));
        hb.addView(Ui.button(activity, activity.getString(R.string.terms),
                        Ui.BTN, Ui.TEXT,
                        v -> License.show(activity)),
                Ui.lpMargin(activity, 0, -2, 1, 4, 0, 4, 0));
        hb.addView(Ui.button(activity, activity.getString(R.string.about),
                        Ui.BTN, Ui.TEXT, v -> {
                            // The version stays empty if the package lookup throws; the about
                            // dialog still opens.
                            String ver = "";
                            try {
                                ver = activity.getPackageManager()
                                        .getPackageInfo(activity.getPackageName(), 0)
                                        .versionName;
                            } catch (Exception ignored) {}
                            About.show(activity, "\uD83D\uDD14", activity.getString(R.string.app_name),
                                    ver, activity.getString(R.string.about_tagline));
                        }),
                Ui.lpMargin(activity, 0, -2, 1, 4, 0, 0, 0));
        col.addView(hb, Ui.lpMargin(activity, -1, -2, 0, 0, 8, 0, 0));
    }

    /** A zone setting changed: "today" may now be a different date. */
    private void zoneChanged(Data d) {
        // Resetting the shown day matters because the same instant can fall on another date in the
        // new zone; the screen then saves and rebuilds so labels use the new zone.
        activity.shown = d.today();
        activity.dataChanged();
        refresh();
    }

    private void fillUpcoming(LinearLayout box) {
        box.removeAllViews();
        Data d = Store.data(activity);
        Planner p = new Planner(d);
        // Up to six lessons from now; when none come back, the message tells whether alarms are
        // off or there is simply nothing ahead.
        List<Planner.Lesson> next = p.upcoming(d.now(), 6);
        if (next.isEmpty())
            box.addView(Ui.note(activity, activity.getString(
                    d.set.alarmOn ? R.string.next_none : R.string.next_off)));
        for (Planner.Lesson l : next) {
            String names = p.names(l);
            // Dlg.hm takes minutes since midnight, so the alarm time is converted: 07:45 becomes 7
            // * 60 + 45 = 465. The line reads alarm date and time, an arrow, then the lesson
            // start, then any student names.
            String when = Dlg.dateLabel(l.alarmAt.toLocalDate()) + " "
                    + Dlg.hm(l.alarmAt.getHour() * 60 + l.alarmAt.getMinute());
            box.addView(Ui.text(activity, when + "  →  " + Dlg.hm(l.start)
                    + (names.isEmpty() ? "" : "  " + names), 14, Ui.TEXT, false),
                    Ui.lpMargin(activity, -1, -2, 0, 0, 4, 0, 0));
        }
    }

    private void helpDialog() {
        // The text is selectable and wrapped in a scroll view so long help can be read and copied;
        // the close button has no listener and only dismisses.
        TextView t = Ui.text(activity, activity.getString(R.string.help_text),
                14, Ui.TEXT, false);
        t.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 12),
                Ui.dp(activity, 20), Ui.dp(activity, 12));
        t.setTextIsSelectable(true);
        ScrollView s = new ScrollView(activity);
        s.addView(t);
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.help).setView(s)
                .setPositiveButton(R.string.close, null).show();
    }
}
