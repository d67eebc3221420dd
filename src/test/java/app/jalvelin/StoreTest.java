/*
 * Checks how the document is stored: the saved file with a .bak holding the previous save, a
 * damaged file read as far as it goes with an unchanged copy set aside, and Data's JSON written
 * and read back. The first test goes through the screens; the other two call Data.fromJson and
 * toJson directly.
 */
package app.jalvelin;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Test;

/** The stored document, its .bak, a damaged file; Data's JSON both ways. */
public class StoreTest extends UserSteps {

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  private void addStudent(String name) {
    tap(screen(), str(R.string.st_add));
    type(dialogView(), str(R.string.st_name), name);
    press(BUTTON_POSITIVE);
  }

  @Test
  public void savedWithBackupAndDamagedFileCopiedAside() throws Exception {
    start();
    tap(screen(), str(R.string.tab_students));
    addStudent("Ann");
    File doc = new File(a.getFilesDir(), Store.FILE);
    assertTrue(read(doc).contains("\"Ann\""));
    addStudent("Bo");
    String bak = read(new File(a.getFilesDir(), Store.FILE + ".bak"));
    assertTrue("the .bak holds the previous document", bak.contains("\"Ann\"") && !bak.contains("\"Bo\""));

    // Puts a number where the slots array expects an object, so reading fails part-way through.
    String damaged = read(doc).replace("\"slots\":[", "\"slots\":[1,");
    Files.write(doc.toPath(), damaged.getBytes(StandardCharsets.UTF_8));
    // Drops what Store holds, so the next start reads the file again.
    Store.resetForTest();
    start();
    tap(screen(), str(R.string.tab_students));
    assertTrue("what could be read is kept", shows(screen(), "Ann") && shows(screen(), "Bo"));
    // Exactly one copy, named with this prefix, holding the damaged text unchanged.
    File[] copies = a.getFilesDir().listFiles((dir, n) -> n.startsWith("jalvelin-damaged-"));
    assertEquals(1, copies.length);
    assertEquals(damaged, read(copies[0]));
  }

  @Test
  public void jsonRoundTrip() {
    // One of every kind of entry: settings, a student, a foreign-zone weekly slot with an end and
    // a forced alarm, a move, a once-removal, an extra, a shift, a dated frame and an off range.
    Data d = new Data();
    d.set.alarmOn = false;
    d.set.lead = 20;
    d.set.home = "Europe/Oslo";
    d.set.shareName = "Ms Berg";
    Data.Student s = student(d, "Ann");
    s.phone = "555";
    LocalDate mon = LocalDate.of(2026, 1, 5);
    Data.Slot slot = Edits.newWeekly(d, 1, 600, 60, "Maths", java.util.List.of(s.id), mon, "Asia/Tokyo");
    slot.until = mon.plusDays(70);
    slot.alarmMode = Data.MODE_ON;
    Edits.rescheduleOnce(d, slot, mon.plusDays(7), mon.plusDays(8), 700, 30);
    Edits.removeStudentOnce(d, slot, mon.plusDays(14), s.id);
    Data.Extra x = new Data.Extra();
    x.id = "x1";
    x.date = mon;
    x.students.add(s.id);
    d.extras.add(x);
    Edits.shiftDay(d, mon, 0, 1440, -15);
    Data.Frame f = new Data.Frame();
    f.date = mon;
    d.frames.add(f);
    Data.Off off = new Data.Off();
    off.from = mon;
    off.to = mon.plusDays(3);
    d.offs.add(off);
    String json = d.toJson();
    Data back = Data.fromJson(json);
    assertFalse(back.damaged);
    // Equal text after a round trip shows that nothing is lost or reordered.
    assertEquals(json, back.toJson());
  }

  @Test
  public void damagedAndIncompleteInput() {
    assertFalse("blank is a new document", Data.fromJson("  ").damaged);
    assertTrue(Data.fromJson("{\"students\":").damaged);
    // The 7 in extras is not an object, so the document is damaged, yet the students read before
    // it are kept.
    Data d = Data.fromJson("{\"students\":[{\"id\":\"a\",\"name\":\"Ann\"}],\"extras\":[{\"id\":\"x\"},7]}");
    assertTrue(d.damaged);
    assertEquals("parts before the fault are kept", "Ann", d.students.get(0).name);
    // Each entry lacks what gives it meaning: an override with no date, a frame from 600 to 600, a
    // shift of 0, an off with no end; they are dropped without marking damage.
    d = Data.fromJson("{\"excs\":[{\"series\":\"s\"}],\"frames\":[{\"from\":600,\"to\":600}],"
        + "\"shifts\":[{\"date\":\"2026-01-05\",\"delta\":0}],\"offs\":[{\"from\":\"2026-01-05\"}]}");
    assertFalse(d.damaged);
    assertTrue("entries that mean nothing are skipped",
        d.excs.isEmpty() && d.frames.isEmpty() && d.shifts.isEmpty() && d.offs.isEmpty());
  }
}
