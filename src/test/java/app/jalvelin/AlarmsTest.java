/*
 * Runs the lesson alarm end to end against Robolectric's shadow alarm and notification managers.
 * One weekly lesson tomorrow at 15:00 must set a single alarm at 14:00 home time. Firing it must
 * post "15:00 Ann" with Snooze as the first action. Snooze clears the notification and sets an
 * alarm about ten minutes out, and Dismiss clears it again. Turning alarms off must leave none
 * set, and a boot broadcast must re-arm. A second test posts the test notification from Settings.
 */
package app.jalvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The next lesson alarm, its notification, snooze and dismiss, and re-arming. */
public class AlarmsTest extends UserSteps {

  private ShadowAlarmManager alarms() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
  }

  private List<Notification> notes() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
        .getAllNotifications();
  }

  private static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void ringSnoozeDismissAndRearm() throws Exception {
    Data d = stored();
    LocalDate tomorrow = d.today().plusDays(1);
    weekly(d, tomorrow, 15 * 60, student(d, "Ann"));
    start();

    List<ScheduledAlarm> set = alarms().getScheduledAlarms();
    assertEquals(1, set.size());
    // The lesson starts at 15:00, and the alarm is expected an hour earlier, at 14:00 in the
    // data's home zone.
    long due = tomorrow.atTime(14, 0).atZone(d.home()).toInstant().toEpochMilli();
    assertEquals(due, set.get(0).getTriggerAtMs());

    alarms().fireAlarm(set.get(0));
    idle();
    assertEquals(1, notes().size());
    Notification n = notes().get(0);
    assertEquals(str(R.string.note_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("15:00 Ann", text(n));
    assertEquals(str(R.string.note_snooze), n.actions[0].title.toString());

    n.actions[0].actionIntent.send();
    idle();
    assertTrue("snoozed", notes().isEmpty());
    ScheduledAlarm again = alarms().peekNextScheduledAlarm();
    long inTen = System.currentTimeMillis() + Alarms.SNOOZE_MS;
    // A one-minute tolerance, since the clock is read after the snooze alarm was set.
    assertTrue(Math.abs(again.getTriggerAtMs() - inTen) < 60_000);
    alarms().fireAlarm(again);
    idle();
    assertEquals("15:00 Ann", text(notes().get(0)));

    // Action 1 is Dismiss, the second action on the notification.
    notes().get(0).actions[1].actionIntent.send();
    idle();
    assertTrue("dismissed", notes().isEmpty());

    a.showSettings(true);
    tap(screen(), str(R.string.off));
    assertTrue("alarms off: none set", alarms().getScheduledAlarms().isEmpty());

    // Turns alarms back on in the data object directly, so only the boot broadcast can set the
    // alarm again.
    d.set.alarmOn = true;
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    assertEquals(due, alarms().peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void testAlarmFromSettings() {
    start();
    a.showSettings(true);
    tap(screen(), str(R.string.set_test));
    assertEquals(str(R.string.note_test), text(notes().get(0)));
  }
}
