/*
 * Keeps one pending RING broadcast (request code 0) aimed at the next lesson alarm the Planner
 * finds. Each reschedule replaces that broadcast, and it is cancelled when no alarm is left. When
 * RING fires, onReceive posts one notification per lesson due at that moment, using the hash of
 * the lesson key as the notification id, and then re-arms for the next alarm. Every notification
 * carries Snooze and Dismiss broadcasts. Snooze cancels the notification and sets a SHOW alarm ten
 * minutes out, which reposts the same text from the intent's extras.
 */
package app.jalvelin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.LocalDateTime;

/**
 * The lesson alarm: keeps one AlarmManager alarm set for the next lesson alarm, and when it fires
 * shows a notification per lesson, with Snooze and Dismiss.
 */
public class Alarms extends BroadcastReceiver {

  static final String CHANNEL = "alarms";
  static final String RING = "app.jalvelin.RING";
  static final String SNOOZE = "app.jalvelin.SNOOZE";
  static final String DISMISS = "app.jalvelin.DISMISS";
  /** A snoozed notification that is due again. */
  static final String SHOW = "app.jalvelin.SHOW";
  static final String EXTRA_AT = "at", EXTRA_ID = "id", EXTRA_TEXT = "text";
  /**
   * 10 × 60,000 ms = 600,000 ms, that is ten minutes.
   */
  static final long SNOOZE_MS = 10 * 60_000L;
  /**
   * A fixed id, so a second test notification replaces the first instead of stacking.
   */
  private static final int TEST_ID = 1;

  static void createChannel(Context c) {
    NotificationChannel ch = new NotificationChannel(CHANNEL, c.getString(R.string.chan_name),
        NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription(c.getString(R.string.chan_desc));
    c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
  }

  /** Sets the alarm for the next lesson alarm in place of the one set before, or none. */
  static void reschedule(Context c) {
    Data data = Store.data(c);
    Planner.Lesson next = new Planner(data).nextAlarm(data.now());
    AlarmManager am = c.getSystemService(AlarmManager.class);
    Intent ring = new Intent(c, Alarms.class).setAction(RING);
    // Cancelling matches the earlier PendingIntent by request code 0, action and component; extras
    // do not count in the match, so the bare ring intent is enough.
    if (next == null) {
      am.cancel(broadcast(c, 0, ring));
      return;
    }
    // The alarm time travels as ISO text so that RING can ask the Planner for exactly the lessons
    // due at that instant.
    ring.putExtra(EXTRA_AT, next.alarmAt.toString());
    set(c, next.alarmAt.atZone(data.home()).toInstant().toEpochMilli(), broadcast(c, 0, ring));
  }

  /** Shows what an alarm looks like, at once. */
  static void test(Activity a) {
    notify(a, TEST_ID, a.getString(R.string.note_test));
  }

  @Override
  public void onReceive(Context c, Intent in) {
    // String.valueOf turns a null action into "null", so the switch never sees null and falls
    // through to default.
    String action = String.valueOf(in.getAction());
    int id = in.getIntExtra(EXTRA_ID, 0);
    String text = in.getStringExtra(EXTRA_TEXT);
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    switch (action) {
      case DISMISS:
        nm.cancel(id);
        break;
      // The SHOW alarm uses the notification id as its request code, with a different action from
      // Snooze and Dismiss, so the three PendingIntents stay distinct. Snoozing the same id again
      // replaces the pending SHOW.
      case SNOOZE:
        nm.cancel(id);
        set(c, System.currentTimeMillis() + SNOOZE_MS, broadcast(c, id, button(c, SHOW, id, text)));
        break;
      case SHOW:
        notify(c, id, text);
        break;
      case RING:
        Planner p = new Planner(Store.data(c));
        for (Planner.Lesson l : p.alarmsAt(LocalDateTime.parse(in.getStringExtra(EXTRA_AT)))) {
          String names = p.names(l);
          // Falls back to the lesson title when no student names are found, e.g. "15:00 Ann" or
          // "15:00 Exam prep".
          notify(c, l.key.hashCode(), Dlg.hm(l.start) + " " + (names.isEmpty() ? l.title : names));
        }
        // Re-arming here keeps the single alarm moving on to the next lesson after each ring.
        reschedule(c);
        break;
      default:
        break;
    }
  }

  private static void set(Context c, long at, PendingIntent pi) {
    AlarmManager am = c.getSystemService(AlarmManager.class);
    // Below Android 12 no permission check is needed for exact alarms. From Android 12 on, a
    // missing permission falls back to an inexact alarm, which may ring somewhat late.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    } else {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }
  }

  /**
   * FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent, so a reused
   * id carries the newest text. FLAG_IMMUTABLE is required from Android 12.
   */
  private static PendingIntent broadcast(Context c, int code, Intent i) {
    return PendingIntent.getBroadcast(c, code, i,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static void notify(Context c, int id, String text) {
    // The content, Snooze and Dismiss intents all use id as the request code; they stay separate
    // because their targets or actions differ.
    Intent open = new Intent(c, MainActivity.class);
    Notification n = new Notification.Builder(c, CHANNEL)
        .setSmallIcon(R.drawable.ic_bell)
        .setContentTitle(c.getString(R.string.note_title))
        .setContentText(text)
        .setCategory(Notification.CATEGORY_ALARM)
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_IMMUTABLE))
        .addAction(new Notification.Action.Builder(null, c.getString(R.string.note_snooze),
            broadcast(c, id, button(c, SNOOZE, id, text))).build())
        .addAction(new Notification.Action.Builder(null, c.getString(R.string.note_dismiss),
            broadcast(c, id, button(c, DISMISS, id, text))).build())
        .build();
    c.getSystemService(NotificationManager.class).notify(id, n);
  }

  /**
   * Id and text ride in the intent, so SNOOZE, SHOW and DISMISS work without reading the Planner
   * again.
   */
  private static Intent button(Context c, String action, int id, String text) {
    return new Intent(c, Alarms.class).setAction(action).putExtra(EXTRA_ID, id).putExtra(EXTRA_TEXT, text);
  }
}
