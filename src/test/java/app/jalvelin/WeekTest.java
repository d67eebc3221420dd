/*
 * Adds and views weekly lessons through the screens: one entered in the week dialog starting a
 * week out, the week tab's listing with its end date and alarm state and with ended slots left
 * out, and a lesson entered in New York time shown at Oslo time.
 */
package app.jalvelin;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import java.time.LocalDate;

import org.junit.Test;

/** Adding a weekly lesson, the week tab, lessons in another zone. */
public class WeekTest extends UserSteps {

  @Test
  public void addWeeklyLesson() {
    start();
    LocalDate today = data().today(), from = today.plusDays(7);
    // Tomorrow's weekday, with from a week ahead, so tomorrow itself must stay empty and today + 8
    // has the lesson.
    int dow = today.plusDays(1).getDayOfWeek().getValue();
    tap(screen(), str(R.string.tab_week));
    tap(screen(), str(R.string.add_weekly));
    Dialog ed = dialog();
    type(view(ed), str(R.string.fld_title), "Maths");
    tap(view(ed), Dlg.dayName(dow));
    tap(view(ed), str(R.string.fld_from));
    pickDate(from);
    tap(view(ed), str(R.string.fld_start));
    pickTime(16 * 60);
    // Opens a second dialog for the student; its positive button takes the typed name, then the
    // lesson dialog is confirmed.
    tap(view(ed), str(R.string.choose_students));
    type(dialogView(), str(R.string.st_name), "Ann");
    press(BUTTON_POSITIVE);
    press(ed, BUTTON_POSITIVE);

    Data.Slot s = data().slots.get(0);
    assertEquals(dow, s.dow);
    assertEquals(from, s.from);
    assertTrue(shows(screen(), Dlg.dayNameFull(dow)));
    assertTrue(shows(screen(), "Maths · Ann"));
    assertTrue(shows(screen(), str(R.string.week_starts, Dlg.dateLabel(from))));
    tap(screen(), str(R.string.tab_day));
    a.showDay(today.plusDays(1));
    assertTrue("not before its from date", shows(screen(), str(R.string.no_lessons)));
    a.showDay(today.plusDays(8));
    // No length was set, so the 45-minute default gives 16:00–16:45.
    assertTrue(shows(screen(), "16:00–16:45"));
  }

  @Test
  public void weekTab() {
    Data d = stored();
    LocalDate tomorrow = d.today().plusDays(1);
    Data.Slot s = weekly(d, tomorrow, 9 * 60);
    s.title = "Chemistry";
    s.until = tomorrow.plusDays(14);
    s.alarmMode = Data.MODE_OFF;
    // Its until lies before today, so the week tab must not list it.
    Data.Slot ended = weekly(d, tomorrow, 11 * 60);
    ended.until = d.today().minusDays(1);
    start();
    tap(screen(), str(R.string.tab_week));
    assertTrue(shows(screen(), "09:00–09:45"));
    assertTrue(shows(screen(), str(R.string.week_ends, Dlg.dateLabel(s.until))));
    assertTrue(shows(screen(), str(R.string.alr_none)));
    assertTrue("ended slots are left out", !shows(screen(), "11:00–11:45"));

    tap(screen(), "Chemistry");
    assertTrue(shows(dialogView(), str(R.string.ed_edit_weekly)));
    press(BUTTON_POSITIVE);
    // The availability button opens the share view.
    tap(screen(), str(R.string.av_open_btn));
    assertEquals(View.VISIBLE, a.share.getVisibility());
  }

  @Test
  public void lessonInAnotherZone() {
    Data d = stored();
    d.set.home = "Europe/Oslo";
    d.set.other = "America/New_York";
    start();
    LocalDate today = data().today();
    tap(screen(), str(R.string.add_lesson));
    item(0);
    Dialog ed = dialog();
    tap(view(ed), Dlg.zoneName("America/New_York"));
    tap(view(ed), str(R.string.fld_start));
    pickTime(20 * 60);
    // onOrAfter with today's own weekday gives today, the New York date of the lesson; the
    // expected home range and date come from converting 20:00 there to Oslo.
    LocalDate there = Zones.onOrAfter(today, today.getDayOfWeek().getValue());
    java.time.LocalDateTime home = Zones.convert(there, 20 * 60, java.time.ZoneId.of("America/New_York"),
        java.time.ZoneId.of("Europe/Oslo"));
    String range = Dlg.range(Zones.minuteOfDay(home), 45);
    assertTrue(shows(view(ed), str(R.string.tz_conv, range, Dlg.dateLabel(home.toLocalDate()))));
    press(ed, BUTTON_POSITIVE);

    assertEquals("America/New_York", data().slots.get(0).zone);
    // The lesson appears on its home date at the converted range, with a note of the time as
    // entered.
    a.showDay(home.toLocalDate());
    assertTrue("shown at home time on the home day", shows(screen(), range));
    assertTrue(shows(screen(), str(R.string.tz_entered, "20:00–20:45", Dlg.zoneName("America/New_York"))));
  }
}
