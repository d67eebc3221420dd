/*
 * Drives the day tab. The tests browse days with the arrow, Today and the date picker, and check
 * how days off and cancellations show. They add a one-off lesson on the shown day, and change a
 * single occurrence (time, an added student, cancel and restore) without touching other weeks.
 * They also move a weekly series to another weekday and end it, and set alarm rules for a whole
 * series or one day. The remaining tests edit and delete a one-off, and shift a day's later
 * lessons and undo the shift.
 */
package app.jalvelin;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.time.LocalDate;

import org.junit.Test;

/** The day tab, its lesson sheets and their dialogs. */
public class DayTest extends UserSteps {

  @Test
  public void browseDays() {
    Data d = stored();
    LocalDate today = d.today(), tomorrow = today.plusDays(1);
    weekly(d, tomorrow, 15 * 60, student(d, "Ann"));
    start();
    // Today is empty, yet the line for the next alarm already names tomorrow's 14:00 alarm for the
    // 15:00 lesson.
    assertTrue(shows(screen(), str(R.string.no_lessons)));
    assertTrue(shows(screen(), str(R.string.next_alarm, Dlg.dateLabel(tomorrow) + " 14:00", "15:00 Ann")));

    tap(screen(), "›");
    assertEquals(tomorrow, a.shown);
    assertTrue(shows(screen(), "15:00–15:45"));
    assertTrue(shows(screen(), str(R.string.al_rings, "14:00")));
    assertTrue("the week strip marks the day", shows(screen(), tomorrow.getDayOfMonth() + " •"));
    tap(screen(), str(R.string.today));
    assertEquals(today, a.shown);
    tap(screen(), Dlg.dateLabel(today));
    pickDate(tomorrow);
    assertEquals(tomorrow, a.shown);

    Data.Off off = new Data.Off();
    off.from = off.to = tomorrow;
    off.label = "Holiday";
    d.offs.add(off);
    // Cancels only tomorrow's occurrence of the first slot; dataChanged redraws the day with both
    // the banner and the tag.
    Edits.cancelOnce(d, d.slots.get(0), tomorrow);
    a.dataChanged();
    assertTrue(shows(screen(), str(R.string.off_banner, "Holiday")));
    assertTrue(shows(screen(), str(R.string.tag_cancelled)));
  }

  @Test
  public void addOneOffOnShownDay() {
    start();
    tap(screen(), "›");
    tap(screen(), str(R.string.add_lesson));
    // Picks the second entry of the add list, which creates a one-off, as the Extra read below
    // shows.
    item(1);
    Dialog ed = dialog();
    type(view(ed), str(R.string.fld_title), "Exam prep");
    tap(view(ed), str(R.string.fld_start));
    pickTime(17 * 60);
    press(ed, BUTTON_POSITIVE);
    Data.Extra x = data().extras.get(0);
    // Dated on the shown day, tomorrow, not on today.
    assertEquals(data().today().plusDays(1), x.date);
    assertEquals(17 * 60, x.start);
    assertTrue(shows(screen(), "Exam prep"));
    assertTrue(shows(screen(), str(R.string.tag_extra)));
  }

  @Test
  public void changeOneOccurrence() {
    Data d = stored();
    LocalDate day = d.today().plusDays(1);
    weekly(d, day, 15 * 60, student(d, "Ann"));
    student(d, "Bo");
    start();
    a.showDay(day);

    tap(screen(), "15:00–15:45");
    tap(dialogView(), str(R.string.act_reschedule));
    Dialog r = dialog();
    tap(view(r), str(R.string.fld_start));
    pickTime(17 * 60);
    press(r, BUTTON_POSITIVE);
    // The 45-minute length is kept: 17:00–17:45.
    assertTrue(shows(screen(), "17:00–17:45"));
    assertTrue(shows(screen(), str(R.string.tag_time_changed)));

    tap(screen(), "17:00–17:45");
    tap(dialogView(), str(R.string.act_add_student));
    item(0);
    item(0);
    assertTrue(shows(screen(), "Ann, Bo"));
    a.showDay(day.plusDays(7));
    // A week later the lesson still has only Ann.
    assertEquals("added for this day only", "Ann", find(screen(), "Ann").getText().toString());
    a.showDay(day);

    tap(screen(), "17:00–17:45");
    tap(dialogView(), str(R.string.act_cancel));
    item(0);
    assertTrue(shows(screen(), str(R.string.tag_cancelled)));
    tap(screen(), str(R.string.tag_cancelled));
    tap(dialogView(), str(R.string.act_restore));
    // Restoring also brings back the original 15:00 time, so the earlier reschedule is undone too.
    assertTrue(shows(screen(), "15:00–15:45"));
    assertFalse(shows(screen(), str(R.string.tag_cancelled)));
  }

  @Test
  public void changeWeeklyFromADay() {
    Data d = stored();
    LocalDate day = d.today().plusDays(1), later = day.plusDays(1);
    weekly(d, day, 15 * 60);
    start();
    a.showDay(day);

    tap(screen(), "15:00–15:45");
    tap(dialogView(), str(R.string.act_reschedule));
    Dialog r = dialog();
    // With the "always" scope, choosing the next weekday moves the whole series, which leaves this
    // day empty.
    tap(view(r), str(R.string.scope_always_short));
    tap(view(r), Dlg.dayName(later.getDayOfWeek().getValue()));
    press(r, BUTTON_POSITIVE);
    assertTrue(shows(screen(), str(R.string.no_lessons)));
    a.showDay(later);
    assertTrue(shows(screen(), "15:00–15:45"));

    tap(screen(), "15:00–15:45");
    tap(dialogView(), str(R.string.act_edit_weekly));
    // Neutral then positive in the weekly editor ends the series, which clears both this day and
    // the following week.
    press(BUTTON_NEUTRAL);
    press(BUTTON_POSITIVE);
    assertTrue(shows(screen(), str(R.string.no_lessons)));
    a.showDay(later.plusDays(7));
    assertTrue("the series ended", shows(screen(), str(R.string.no_lessons)));
  }

  @Test
  public void lessonAlarmRule() {
    Data d = stored();
    LocalDate day = d.today().plusDays(1);
    Data.Slot s = weekly(d, day, 15 * 60);
    start();
    a.showDay(day);

    tap(screen(), "15:00–15:45");
    tap(dialogView(), str(R.string.act_alarm));
    Dialog al = dialog();
    tap(view(al), str(R.string.alr_none));
    tap(view(al), str(R.string.scope_always_short));
    press(al, BUTTON_POSITIVE);
    // "None" with the "always" scope is stored on the slot as mode 1.
    assertEquals(1, s.alarmMode);
    assertTrue(shows(screen(), str(R.string.al_user)));

    tap(screen(), "15:00–15:45");
    tap(dialogView(), str(R.string.act_alarm));
    tap(dialogView(), str(R.string.alr_always));
    press(BUTTON_POSITIVE);
    // Without the "always" scope, "always ring" lands in that day's exception as mode 2, and the
    // slot keeps mode 1.
    assertEquals("once: an override for this day", 2, d.exc(s.series, day).alarmMode);
    // It rings at 14:00, an hour before the 15:00 start.
    assertTrue(shows(screen(), str(R.string.al_rings, "14:00")));
  }

  @Test
  public void oneOffSheet() {
    Data d = stored();
    Data.Extra x = new Data.Extra();
    x.id = Data.newId();
    x.date = d.today().plusDays(1);
    x.students.add(student(d, "Ann").id);
    d.extras.add(x);
    start();
    a.showDay(x.date);

    tap(screen(), "Ann");
    tap(dialogView(), str(R.string.act_edit_oneoff));
    type(dialogView(), str(R.string.fld_title), "Mock exam");
    press(BUTTON_POSITIVE);
    // The title and the student are joined with " · ".
    assertTrue(shows(screen(), "Mock exam · Ann"));

    tap(screen(), "Mock exam");
    tap(dialogView(), str(R.string.act_remove_student));
    item(0);
    assertTrue(x.students.isEmpty());

    tap(screen(), "Mock exam");
    tap(dialogView(), str(R.string.act_alarm));
    tap(dialogView(), str(R.string.alr_none));
    press(BUTTON_POSITIVE);
    // A one-off stores "none" as the same mode 1 that series use.
    assertEquals(1, x.alarmMode);

    tap(screen(), "Mock exam");
    tap(dialogView(), str(R.string.act_delete_oneoff));
    press(BUTTON_POSITIVE);
    assertTrue(d.extras.isEmpty());
    assertTrue(shows(screen(), str(R.string.no_lessons)));
  }

  @Test
  public void shiftTheDay() {
    Data d = stored();
    LocalDate day = d.today().plusDays(1);
    weekly(d, day, 15 * 60);
    weekly(d, day, 16 * 60);
    start();
    a.showDay(day);

    tap(screen(), "16:00–16:45");
    tap(dialogView(), str(R.string.act_shift));
    press(BUTTON_POSITIVE);
    assertTrue(shows(screen(), "15:00–15:45"));
    // Shifting from the 16:00 lesson moves it by +30 min while the earlier 15:00 lesson stays put.
    assertTrue(shows(screen(), "16:30–17:15"));
    String line = str(R.string.shift_line, "+30 min", str(R.string.shift_what_from, "16:00"));
    assertTrue(shows(screen(), line));
    assertTrue(shows(screen(), str(R.string.tag_shifted, "+30 min")));

    tap(screen(), str(R.string.shift_undo));
    // Undo removes the shift record and puts the lesson back at 16:00.
    assertTrue(d.shifts.isEmpty());
    assertTrue(shows(screen(), "16:00–16:45"));
  }

}
