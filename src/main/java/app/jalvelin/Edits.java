package app.jalvelin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The operations that change lessons – pure data work, no Android.
 *
 * The "…from this day" operations split a slot: the old slot ends the
 * day before, a copy of it in the same series carries on from that day.
 */
final class Edits {

  private Edits() {}

  // ---------------------------------------------------------------
  // Splitting: end one slot and continue seamlessly with a new one
  // ---------------------------------------------------------------

  /**
   * Ends a recurring lesson from {@code from} on. If it only starts on
   * or after {@code from}, it is removed entirely. Exceptions of the
   * series from {@code from} on are dropped.
   */
  static void endFrom(Data data, Data.Slot slot, LocalDate from) {
    // A null start means the slot has no first day, so it is trimmed: from on the 15th sets until
    // to the 14th.
    if (slot.from == null || slot.from.isBefore(from)) {
      slot.until = from.minusDays(1);
    } else {
      // Starting on or after from, the slot has no day left to keep.
      data.slots.remove(slot); // didn't exist on those days
    }
    // Iterate over a copy, because removing from data.excs while looping over it directly would
    // throw ConcurrentModificationException.
    for (Data.Exc e : new ArrayList<>(data.excs)) {
      // Exceptions are matched by series, not by slot. Those dated before from are kept.
      if (e.series.equals(slot.series) && !e.date.isBefore(from)) {
        data.excs.remove(e);
      }
    }
  }

  /**
   * A brand-new recurring lesson starting at {@code from} (and
   * running until changed), without a time zone.
   */
  static Data.Slot newWeekly(Data data, int dow, int start,
      int minutes, String title, List<String> students,
      LocalDate from) {
    return newWeekly(data, dow, start, minutes, title, students,
        from, "");
  }

  /** A brand-new weekly lesson with its time zone. */
  static Data.Slot newWeekly(Data data, int dow, int start,
      int minutes, String title, List<String> students,
      LocalDate from, String zone) {
    Data.Slot slot = new Data.Slot();
    // A null zone is stored as an empty string, so a slot made here never holds null.
    slot.zone = zone == null ? "" : zone;
    slot.id = Data.newId();
    // A fresh series, so no existing exception can match this lesson.
    slot.series = Data.newId();
    slot.dow = dow;
    slot.start = start;
    slot.minutes = minutes;
    slot.title = title;
    slot.students.addAll(students);
    slot.from = from;
    data.slots.add(slot);
    return slot;
  }

  /**
   * Returns the slot that covers orig onward. That is the slot itself if it already starts there
   * or later. Otherwise it is a copy with a new id that starts at orig, and the original ends the
   * day before. Callers edit the returned slot, so days before orig keep their old values.
   */
  static Data.Slot splitFrom(Data data, Data.Slot slot,
      LocalDate orig) {
    if (slot.from != null && !slot.from.isBefore(orig)) {
      return slot; // already starting there: nothing to sever
    }
    Data.Slot later = slot.copy();
    later.id = Data.newId();
    later.from = orig;
    // Only shortens: an until already before orig is left as it is.
    if (slot.until == null || !slot.until.isBefore(orig)) {
      slot.until = orig.minusDays(1);
    }
    data.slots.add(later);
    return later;
  }

  // ---------------------------------------------------------------
  // Cancel, reschedule, roster – one or from-this-day
  // ---------------------------------------------------------------

  static void cancelOnce(Data data, Data.Slot slot, LocalDate orig) {
    // Clearing the move fields lets a cancel replace any earlier reschedule of that day. The value
    // -1 means no override.
    Data.Exc e = data.excOrNew(slot.series, orig);
    e.cancelled = true;
    e.newDate = null;
    e.newStart = -1;
    e.newMinutes = -1;
  }

  static void restoreOnce(Data data, Data.Slot slot, LocalDate orig) {
    Data.Exc e = data.exc(slot.series, orig);
    // No exception means the day was never changed, so there is nothing to restore.
    if (e == null) {
      return;
    }
    e.cancelled = false;
    e.newDate = null;
    e.newStart = -1;
    e.newMinutes = -1;
    data.tidy(e);
  }

  /**
   * Moves one occurrence to a free time. {@code newDate == orig}
   * keeps the day.
   */
  static void rescheduleOnce(Data data, Data.Slot slot,
      LocalDate orig, LocalDate newDate, int start, int minutes) {
    Data.Exc e = data.excOrNew(slot.series, orig);
    e.cancelled = false;
    // Only differences are stored. A value equal to the slot's becomes null or -1, so the day
    // follows later edits of the slot. For example, a start of 900 with slot.start 900 stores -1.
    e.newDate = newDate.equals(orig) ? null : newDate;
    e.newStart = start == slot.start ? -1 : start;
    e.newMinutes = minutes == slot.minutes ? -1 : minutes;
    data.tidy(e);
  }

  /** Adds/removes a student for a single occurrence only. */
  static void addStudentOnce(Data data, Data.Slot slot,
      LocalDate orig, String student) {
    Data.Exc e = data.excOrNew(slot.series, orig);
    // A pending removal is dropped first. The student is then added only if not already on the
    // roster or in add, so add holds no duplicates.
    e.remove.remove(student);
    if (!slot.students.contains(student)
        && !e.add.contains(student)) {
      e.add.add(student);
    }
    data.tidy(e);
  }

  static void removeStudentOnce(Data data, Data.Slot slot,
      LocalDate orig, String student) {
    Data.Exc e = data.excOrNew(slot.series, orig);
    // Mirrors addStudentOnce: undo a per-day add, then list the student in remove only if on the
    // slot's own roster.
    e.add.remove(student);
    if (slot.students.contains(student)
        && !e.remove.contains(student)) {
      e.remove.add(student);
    }
    data.tidy(e);
  }

  static void alarmOnce(Data data, Data.Slot slot, LocalDate orig,
      int mode, int lead) {
    Data.Exc e = data.excOrNew(slot.series, orig);
    e.alarmMode = mode;
    e.alarmLead = lead;
    data.tidy(e);
  }

  /** Moves this lesson to another day and time from {@code orig} on. */
  static void rescheduleFrom(Data data, Data.Slot slot,
      LocalDate orig, int dow, int start, int minutes) {
    Data.Slot later = splitFrom(data, slot, orig);
    later.dow = dow;
    later.start = start;
    later.minutes = minutes;
    // The exception on orig described the old timing, so it is dropped. Exceptions on later dates
    // stay.
    dropExc(data, later.series, orig);
  }

  /** Student joins from this day on. */
  static void addStudentFrom(Data data, Data.Slot slot,
      LocalDate orig, String student) {
    Data.Slot later = splitFrom(data, slot, orig);
    if (!later.students.contains(student)) {
      later.students.add(student);
    }
    // A removal recorded for orig itself would hide the student on the first day. Later exceptions
    // are left as they are.
    Data.Exc e = data.exc(later.series, orig);
    if (e != null) {
      e.remove.remove(student);
      data.tidy(e);
    }
  }

  /** Student stays away from this day on. */
  static void removeStudentFrom(Data data, Data.Slot slot,
      LocalDate orig, String student) {
    Data.Slot later = splitFrom(data, slot, orig);
    later.students.remove(student);
    Data.Exc e = data.exc(later.series, orig);
    if (e != null) {
      e.add.remove(student);
      data.tidy(e);
    }
  }

  static void alarmAlways(Data data, Data.Slot slot, LocalDate orig,
      int mode, int lead) {
    // Unlike the from-this-day edits, the slot is not split, so the alarm applies to all of its
    // dates, including those before orig.
    slot.alarmMode = mode;
    slot.alarmLead = lead;
    // … and this day's own alarm override is cleared:
    Data.Exc e = data.exc(slot.series, orig);
    if (e != null) {
      e.alarmMode = -1;
      e.alarmLead = -1;
      data.tidy(e);
    }
  }

  // ---------------------------------------------------------------
  // Shifting lessons on a single day ("I ran late today…")
  // ---------------------------------------------------------------

  /**
   * Records a shift of the lessons on {@code date} between
   * {@code from} and {@code to} (minutes of the day) by
   * {@code delta} minutes. Returns null if {@code delta} is zero.
   */
  static Data.Shift shiftDay(Data data, LocalDate date,
      int from, int to, int delta) {
    if (delta == 0) {
      return null;
    }
    Data.Shift s = new Data.Shift();
    s.id = Data.newId();
    s.date = date;
    s.from = from;
    s.to = to;
    s.delta = delta;
    data.shifts.add(s);
    return s;
  }

  static void undoShift(Data data, Data.Shift s) {
    data.shifts.remove(s);
  }

  /** Removes shifts dated more than 60 days before {@code today}. */
  static void dropOldShifts(Data data, LocalDate today) {
    for (Data.Shift s : new ArrayList<>(data.shifts)) {
      // The cutoff is today minus 60 days. A shift dated exactly on it is kept, because isBefore
      // is strict.
      if (s.date.isBefore(today.minusDays(60))) {
        data.shifts.remove(s);
      }
    }
  }

  // ---------------------------------------------------------------
  // Whole-slot edit
  // ---------------------------------------------------------------

  private static void dropExc(Data data, String series,
      LocalDate date) {
    Data.Exc e = data.exc(series, date);
    if (e != null) {
      data.excs.remove(e);
    }
  }

  /**
   * Re-times and edits the lesson from {@code from} on (keeping
   * the current zone).
   */
  static void editFrom(Data data, Data.Slot slot, LocalDate from,
      int dow, int start, int minutes, String title,
      List<String> students, int alarmMode, int alarmLead) {
    editFrom(data, slot, from, dow, start, minutes, title, students,
        alarmMode, alarmLead, slot.zone);
  }

  /** Like {@link #editFrom} but also lets the time zone change. */
  static void editFrom(Data data, Data.Slot slot, LocalDate from,
      int dow, int start, int minutes, String title,
      List<String> students, int alarmMode, int alarmLead, String zone) {
    Data.Slot s = splitFrom(data, slot, from);
    s.zone = zone == null ? "" : zone;
    s.dow = dow;
    s.start = start;
    s.minutes = minutes;
    s.title = title;
    // The roster is replaced, not merged.
    s.students.clear();
    s.students.addAll(students);
    s.alarmMode = alarmMode;
    s.alarmLead = alarmLead;
  }
}
