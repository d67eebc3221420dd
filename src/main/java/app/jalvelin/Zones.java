/*
 * Provides stateless java.time helpers for zones. They parse zone ids, returning null for blank or
 * invalid ones, and convert a wall-clock date and minute from one zone to another. They also find
 * the next date for a day of the week, label a zone's UTC offset at an instant, and list the
 * region zone ids.
 */
package app.jalvelin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Time-zone helpers. */
final class Zones {
    private Zones() {
    }

    static ZoneId parse(String id) {
        // Returns null instead of throwing, so callers can treat a bad id the same as having no
        // zone.
        if (id == null || id.isEmpty()) return null;
        try {
            return ZoneId.of(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The wall-clock moment on `date` at `minutes` that is authored in `from`,
     * re-expressed in `to`.
     */
    static LocalDateTime convert(LocalDate date, int minutes, ZoneId from, ZoneId to) {
        // Minutes count from midnight, and values of 1440 or more roll into the next day: 1500
        // gives 01:00 on the following date.
        LocalDateTime naive = date.atStartOfDay().plusMinutes(minutes);
        // A null zone on either side, or two equal zones, means no conversion.
        if (from == null || to == null || from.equals(to)) {
            return naive;
        }
        // Example: 09:00 in UTC becomes 14:30 in Asia/Kolkata. For a time inside a daylight-saving
        // gap, atZone moves it forward by the gap length.
        return naive.atZone(from).withZoneSameInstant(to).toLocalDateTime();
    }

    static int minuteOfDay(LocalDateTime t) {
        return t.getHour() * 60 + t.getMinute();
    }

    /** First occurrence of the given day-of-week on or after `from`. */
    static LocalDate onOrAfter(LocalDate from, int dow) {
        // Example: from a Wednesday (3) with dow 1, (1 - 3 + 7) % 7 = 5, which gives the next
        // Monday. The same day gives 0 and returns from itself.
        int d = (dow - from.getDayOfWeek().getValue() + 7) % 7;
        return from.plusDays(d);
    }

    /** Offset label such as "UTC+5:30". */
    static String offsetLabel(ZoneId z, Instant at) {
        int total = z.getRules().getOffset(at).getTotalSeconds();
        if (total == 0) return "UTC";
        int sign = total < 0 ? -1 : 1;
        // Leftover seconds are dropped. For example, -19800 s gives 330 minutes, so h = 5 and m =
        // 30, producing "UTC-5:30".
        int abs = Math.abs(total) / 60;
        int h = abs / 60, m = abs % 60;
        return "UTC" + (sign < 0 ? "-" : "+") + h + (m == 0 ? "" : String.format(Locale.US, ":%02d", m));
    }

    /** Region zone ids, sorted. */
    static List<String> choosable() {
        List<String> out = new ArrayList<>();
        // Only ids under these prefixes are kept, so ids such as "UTC" or the "Etc/" ones are left
        // out.
        String[] regions = {"Africa/", "America/", "Antarctica/", "Arctic/", "Asia/",
                "Atlantic/", "Australia/", "Europe/", "Indian/", "Pacific/"};
        for (String id : ZoneId.getAvailableZoneIds()) {
            for (String r : regions) if (id.startsWith(r)) {
                out.add(id);
                break;
            }
        }
        Collections.sort(out);
        return out;
    }
}
