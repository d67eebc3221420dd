/*
 * Covers the students tab and the days-off tab. students checks each student's lesson count, that
 * an empty name is refused, that the list sorts by name regardless of case, that notes can be
 * edited, and that deleting a student takes it off its lessons. daysOff checks that a new break
 * runs seven days from today, blocks tomorrow's lesson and its alarm, shows a placeholder when its
 * label is cleared, and can be deleted.
 */
package app.jalvelin;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Students and days off. */
public class PeopleTest extends UserSteps {

  @Test
  public void students() {
    Data d = stored();
    Data.Student cy = student(d, "Cy");
    // The lowercase name checks that sorting ignores case: ann, Bo, Cy.
    student(d, "ann");
    Data.Slot s = weekly(d, d.today(), 9 * 60, cy);
    start();
    tap(screen(), str(R.string.tab_students));
    // Cy is on one weekly lesson.
    assertTrue(shows(screen(), str(R.string.st_in_n, 1)));

    tap(screen(), str(R.string.st_add));
    Dialog ed = dialog();
    press(ed, BUTTON_POSITIVE);
    assertTrue("an empty name is refused", ed.isShowing());
    assertEquals(2, data().students.size());
    type(view(ed), str(R.string.st_name), "Bo");
    type(view(ed), str(R.string.st_phone), "555 123");
    press(ed, BUTTON_POSITIVE);
    assertTrue(shows(screen(), "555 123"));
    List<String> shown = new ArrayList<>();
    for (TextView t : texts(screen())) shown.add(t.getText().toString());
    assertTrue("sorted by name", shown.indexOf("ann") < shown.indexOf("Bo") && shown.indexOf("Bo") < shown.indexOf("Cy"));

    tap(screen(), "Cy");
    type(dialogView(), str(R.string.st_notes), "Grade 9");
    press(BUTTON_POSITIVE);
    assertTrue(shows(screen(), "Grade 9"));

    tap(screen(), "Cy");
    press(BUTTON_NEUTRAL);
    press(BUTTON_POSITIVE);
    assertFalse(shows(screen(), "Cy"));
    assertTrue("taken off every lesson", s.students.isEmpty());
  }

  @Test
  public void daysOff() {
    Data d = stored();
    LocalDate today = d.today();
    weekly(d, today.plusDays(1), 15 * 60);
    start();
    tap(screen(), str(R.string.tab_off));
    tap(screen(), str(R.string.off_add));
    type(dialogView(), str(R.string.off_label), "Winter break");
    press(BUTTON_POSITIVE);
    Data.Off off = data().offs.get(0);
    assertEquals(today, off.from);
    // From today to today plus 6 is seven days, both ends included.
    assertEquals(today.plusDays(6), off.to);
    assertTrue(shows(screen(), "Winter break"));
    assertTrue(shows(screen(), str(R.string.off_now)));

    tap(screen(), str(R.string.tab_day));
    a.showDay(today.plusDays(1));
    assertTrue(shows(screen(), str(R.string.off_banner, "Winter break")));
    assertTrue("no alarm on a day off", shows(screen(), str(R.string.al_off)));

    tap(screen(), str(R.string.tab_off));
    tap(screen(), "Winter break");
    type(dialogView(), str(R.string.off_label), "");
    press(BUTTON_POSITIVE);
    assertTrue(shows(screen(), str(R.string.off_noname)));
    // With the label emptied, the break is opened by its start date.
    tap(screen(), Dlg.shortDate(today));
    // Here neutral alone deletes; deleting a student above also needed positive.
    press(BUTTON_NEUTRAL);
    assertTrue(data().offs.isEmpty());
    assertTrue(shows(screen(), str(R.string.off_empty)));
  }
}
