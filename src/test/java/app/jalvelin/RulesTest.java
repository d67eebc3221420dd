/*
 * Checks the scheduling rules without any screen: Edits changes a Data document, Planner and Avail
 * read lessons and free time back from it per day, and Zones does the zone arithmetic. Each test
 * starts from a Data with Oslo as home zone and weekly slots from a fixed Monday. Planner and
 * Avail objects are built once and queried again after later edits, so the tests expect them to
 * read the current Data on each call.
 */
package app.jalvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.Test;

/** The rules behind the screens: Edits, Planner, Avail and Zones. */
public class RulesTest {

  private static final LocalDate MON = LocalDate.of(2026, 1, 5);
  private static final ZoneId OSLO = ZoneId.of("Europe/Oslo");

  private static Data data() {
    Data d = new Data();
    d.set.home = "Europe/Oslo";
    return d;
  }

  /**
   * start is a minute of the day (900 is 15:00) and minutes the length; no title or students,
   * running from MON.
   */
  private static Data.Slot slot(Data d, int dow, int start, int minutes) {
    return Edits.newWeekly(d, dow, start, minutes, "", List.of(), MON);
  }

  // ----- Edits ---------------------------------------------------------------------------

  @Test
  public void splittingAndEndingASeries() {
    Data d = data();
    Data.Slot s = slot(d, 1, 900, 45);
    Edits.cancelOnce(d, s, MON.plusDays(7));
    Edits.cancelOnce(d, s, MON.plusDays(21));
    // Split at the third Monday: the original ends the day before, and the new slot runs on
    // open-ended in the same series under a new id.
    Data.Slot later = Edits.splitFrom(d, s, MON.plusDays(14));
    assertEquals(MON.plusDays(13), s.until);
    assertEquals(MON.plusDays(14), later.from);
    assertNull(later.until);
    assertEquals(s.series, later.series);
    assertNotEquals(s.id, later.id);
    assertSame("already starts there", later, Edits.splitFrom(d, later, MON.plusDays(14)));

    // Ending later from its own first day deletes it, and the cancel at MON+21 goes too, leaving
    // only the MON+7 one.
    Edits.endFrom(d, later, MON.plusDays(14));
    assertFalse("a slot starting on that day is removed", d.slots.contains(later));
    assertEquals("overrides from that day on go", 1, d.excs.size());
    // Ending the original from MON+7 sets until to MON+6 and drops the override on that day.
    Edits.endFrom(d, s, MON.plusDays(7));
    assertEquals(MON.plusDays(6), s.until);
    assertTrue(d.excs.isEmpty());
  }

  @Test
  public void onceEditsKeepOnlyDifferences() {
    Data d = data();
    Data.Slot s = slot(d, 1, 900, 45);
    s.students.add("a");
    LocalDate day = MON.plusDays(7);
    Edits.rescheduleOnce(d, s, day, day, 900, 45);
    assertNull("no change, no override", d.exc(s.series, day));
    // Only the start differs (960 is 16:00), so the length stays -1 and newDate null, both meaning
    // unchanged.
    Edits.rescheduleOnce(d, s, day, day, 960, 45);
    assertEquals(960, d.exc(s.series, day).newStart);
    assertEquals(-1, d.exc(s.series, day).newMinutes);
    assertNull(d.exc(s.series, day).newDate);
    Edits.restoreOnce(d, s, day);
    assertNull(d.exc(s.series, day));

    Edits.addStudentOnce(d, s, day, "a");
    assertNull("already on the roster", d.exc(s.series, day));
    Edits.addStudentOnce(d, s, day, "b");
    Edits.removeStudentOnce(d, s, day, "b");
    assertNull("an undone add leaves nothing", d.exc(s.series, day));
    Edits.removeStudentOnce(d, s, day, "a");
    assertEquals(List.of("a"), d.exc(s.series, day).remove);
    // Splits the series at day: the new slot has no students, the original keeps its roster, and
    // the once-removal stays until addStudentFrom clears it.
    Edits.removeStudentFrom(d, s, day, "a");
    Data.Slot later = d.slotFor(s.series, day);
    assertTrue(later.students.isEmpty());
    assertEquals(List.of("a"), s.students);
    Edits.addStudentFrom(d, later, day, "a");
    assertNull("joining from a day clears that day's removal", d.exc(s.series, day));

    // An always change after a one-day override on the same day sets mode 2 on the slot and clears
    // that override.
    Edits.alarmOnce(d, later, day.plusDays(7), 1, -1);
    Edits.alarmAlways(d, later, day.plusDays(7), 2, 10);
    assertEquals(2, later.alarmMode);
    assertNull(d.exc(s.series, day.plusDays(7)));
  }

  @Test
  public void shiftsAreKeptSixtyDays() {
    Data d = data();
    assertNull(Edits.shiftDay(d, MON, 0, 1440, 0));
    Edits.shiftDay(d, MON.minusDays(60), 0, 1440, 5);
    Edits.shiftDay(d, MON.minusDays(61), 0, 1440, 5);
    // Cutoff 60 days before MON: the shift exactly 60 days back stays, the one 61 days back goes.
    Edits.dropOldShifts(d, MON);
    assertEquals(1, d.shifts.size());
    assertEquals(MON.minusDays(60), d.shifts.get(0).date);
  }

  // ----- Planner -------------------------------------------------------------------------

  @Test
  public void movedAndCancelledLessons() {
    Data d = data();
    Data.Slot s = slot(d, 1, 900, 45);
    // Moves the first lesson to Wednesday at 1000 (16:40); both days list an entry with one shared
    // key, the Monday one not live.
    Edits.rescheduleOnce(d, s, MON, MON.plusDays(2), 1000, 45);
    Planner p = new Planner(d);
    Planner.Lesson away = p.lessons(MON).get(0);
    assertTrue(away.movedAway && !away.live());
    assertEquals(MON.plusDays(2), away.movedTo);
    assertEquals(1000, away.movedToStart);
    Planner.Lesson here = p.lessons(MON.plusDays(2)).get(0);
    assertTrue(here.movedHere && here.timeChanged);
    assertEquals(1000, here.start);
    assertEquals(away.key, here.key);

    Edits.cancelOnce(d, s, MON.plusDays(7));
    Planner.Lesson off = p.lessons(MON.plusDays(7)).get(0);
    assertTrue(off.cancelled);
    assertNull(off.alarmAt);
  }

  @Test
  public void shiftsAddUpAndStayOnTheDay() {
    Data d = data();
    slot(d, 1, 600, 45);
    slot(d, 1, 1400, 30);
    // Shifts of whole day +30, 1400 to 1440 +30 and 0 to 599 +10. The 600 lesson falls only in the
    // first, giving 630; the 1400 lesson falls in the first two, 1460, held at 1439 so it stays on
    // the day, and its shift reads 39.
    Edits.shiftDay(d, MON, 0, 1440, 30);
    Edits.shiftDay(d, MON, 1400, 1440, 30);
    Edits.shiftDay(d, MON, 0, 599, 10);
    List<Planner.Lesson> ls = new Planner(d).lessons(MON);
    assertEquals(630, ls.get(0).start);
    assertEquals(1439, ls.get(1).start);
    assertEquals(39, ls.get(1).shift);
    assertTrue(ls.get(1).timeChanged);
  }

  @Test
  public void alarmRules() {
    Data d = data();
    // Gap 30, lead 60. The 540 lesson ends at 600; b at 620 starts 20 minutes later, under the
    // gap, so it has no alarm of its own; b ends at 665 and c at 695 is a full 30 later, so c
    // alarms at 695 - 15 = 680, 11:20, with its own lead.
    d.set.gap = 30;
    d.set.lead = 60;
    slot(d, 1, 540, 60);
    Data.Slot b = slot(d, 1, 620, 45);
    Data.Slot c = slot(d, 1, 695, 45);
    c.alarmLead = 15;
    Planner p = new Planner(d);
    List<Planner.Lesson> ls = p.lessons(MON);
    assertEquals(MON.atTime(8, 0), ls.get(0).alarmAt);
    assertEquals("within the gap: no alarm", "rule", ls.get(1).why);
    assertEquals("a full gap: its own alarm, own lead", MON.atTime(11, 20), ls.get(2).alarmAt);
    b.alarmMode = Data.MODE_ON;
    assertEquals("forced", p.lessons(MON).get(1).why);

    Data.Off off = new Data.Off();
    off.from = off.to = MON;
    d.offs.add(off);
    for (Planner.Lesson l : p.lessons(MON)) assertTrue(l.offDay && l.alarmAt == null && l.why.equals("off"));
    d.set.alarmOn = false;
    assertNull(p.nextAlarm(MON.minusDays(1).atStartOfDay()));
  }

  @Test
  public void nextAlarmAndAlarmsAt() {
    Data d = data();
    d.set.lead = 45;
    // Tuesday 00:30 less a 45-minute lead gives Monday 23:45.
    slot(d, 2, 30, 45);
    Planner p = new Planner(d);
    assertEquals("the evening before", MON.atTime(23, 45), p.nextAlarm(MON.atTime(12, 0)).alarmAt);
    // From exactly 23:45 the next alarm is a week later, so nextAlarm looks strictly after the
    // time given; 23:45:30 still matches alarmsAt, 23:46 no longer does.
    assertEquals(MON.plusDays(7).atTime(23, 45), p.nextAlarm(MON.atTime(23, 45)).alarmAt);
    assertEquals(1, p.alarmsAt(MON.atTime(23, 45, 30)).size());
    assertTrue(p.alarmsAt(MON.atTime(23, 46)).isEmpty());
  }

  @Test
  public void otherZonesLandOnTheHomeDay() {
    Data d = data();
    // Monday 20:00 in New York is 6 hours behind Oslo in winter, so it lands at 02:00 Tuesday,
    // minute 120, on the home day; whereWeekly reports the same.
    Data.Slot s = Edits.newWeekly(d, 1, 20 * 60, 45, "", List.of(), MON, "America/New_York");
    Planner p = new Planner(d);
    assertTrue(p.lessons(MON).isEmpty());
    Planner.Lesson l = p.lessons(MON.plusDays(1)).get(0);
    assertEquals(120, l.start);
    assertTrue(l.foreign);
    assertEquals(20 * 60, l.zoneStart);
    assertEquals(MON, l.zoneDate);
    Planner.Where w = p.whereWeekly(s, MON);
    assertEquals(2, w.dow);
    assertEquals(120, w.start);
  }

  // ----- Avail ---------------------------------------------------------------------------

  private static Data week() {
    // One Monday frame with default bounds; the tests expect it to end at 1200, 20:00.
    Data d = data();
    Data.Frame f = new Data.Frame();
    f.dow = 1;
    d.frames.add(f);
    return d;
  }

  @Test
  public void busyBlocksAbsorbTheGapAndFreeTimeFitsALesson() {
    Data d = week();
    slot(d, 1, 900, 45);
    slot(d, 1, 960, 45);
    slot(d, 1, 1040, 45);
    Avail.Day day = new Avail(d).day(MON);
    // Lessons 900-945, 960-1005 and 1040-1085. The 15-minute gap is absorbed into one busy block;
    // the 35-minute one stays apart but holds no free time; free time starts at 1085 plus a
    // 30-minute gap, 1115, up to the frame end.
    assertEquals("BUSY900-1005;BUSY1040-1085;FREE1115-1200;", day.sig());
    assertEquals(1, day.blocks.get(1).pass);
    d.set.openNew = false;
    assertEquals("BUSY900-1005;BUSY1040-1085;", new Avail(d).day(MON).sig());
  }

  @Test
  public void changedAndOffDays() {
    Data d = week();
    Data.Slot s = slot(d, 1, 900, 45);
    Avail av = new Avail(d);
    // changed compares a day with its usual week; a cancel makes them differ, while usual still
    // shows the lesson.
    assertFalse(av.day(MON).changed);
    Edits.cancelOnce(d, s, MON);
    assertTrue(av.day(MON).changed);
    assertTrue(av.usual(MON).sig().contains("BUSY900-945"));

    Data.Off off = new Data.Off();
    off.from = off.to = MON.plusDays(7);
    d.offs.add(off);
    assertEquals("OFF;OFF0-1440;", av.day(MON.plusDays(7)).sig());
    assertFalse(av.usual(MON.plusDays(7)).off);

    Data.Frame one = new Data.Frame();
    one.date = MON;
    one.from = 19 * 60;
    one.to = 22 * 60;
    d.frames.add(one);
    // The dated 19:00-22:00 frame overlaps the weekly one and merges into one window; windows(day,
    // true) leaves dated frames out.
    assertEquals("frames merge", 1, av.windows(MON, false).size());
    assertEquals(22 * 60, av.windows(MON, false).get(0)[1]);
    assertEquals("a dated frame is not the usual week", 20 * 60, av.windows(MON, true).get(0)[1]);
  }

  // ----- Zones ---------------------------------------------------------------------------

  @Test
  public void zones() {
    assertNull(Zones.parse("Mars/Base"));
    assertNull(Zones.parse(""));
    // Minute 1500 is 25:00 and rolls into the next day as 01:00; a null source zone applies no
    // offset.
    assertEquals(MON.plusDays(1).atTime(1, 0), Zones.convert(MON, 1500, null, OSLO));
    // 150 is 02:30, which Oslo skips when clocks go forward; it becomes 03:30 summer time, which
    // is 01:30 UTC.
    assertEquals("a wall time in the spring gap moves forward", LocalDateTime.of(2026, 3, 29, 1, 30),
        Zones.convert(LocalDate.of(2026, 3, 29), 150, OSLO, ZoneId.of("UTC")));
    assertEquals(MON.plusDays(7), Zones.onOrAfter(MON.plusDays(2), 1));
    assertEquals(MON, Zones.onOrAfter(MON, 1));
    Instant winter = MON.atStartOfDay(OSLO).toInstant();
    assertEquals("UTC+5:30", Zones.offsetLabel(ZoneId.of("Asia/Kolkata"), winter));
    assertEquals("UTC-3:30", Zones.offsetLabel(ZoneId.of("America/St_Johns"), winter));
    assertEquals("UTC", Zones.offsetLabel(ZoneId.of("UTC"), winter));
    List<String> ids = Zones.choosable();
    assertTrue(ids.contains("Europe/Oslo") && !ids.contains("Etc/UTC"));
    assertTrue(ids.indexOf("Africa/Abidjan") < ids.indexOf("Europe/Oslo"));
  }
}
