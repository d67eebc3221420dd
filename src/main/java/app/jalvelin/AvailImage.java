/*
 * Builds a shareable picture of a week's availability from two seven-day lists that Avail computes
 * from the given date: one with exceptions applied and one from the weekly pattern alone. render
 * first asks hours for an hour range common to both lists, so both charts share one vertical
 * scale, and sizes the bitmap from it. It then draws the title lines, calls grid twice and legend
 * once, and carries the running y position from each step to the next. One Paint is reused
 * throughout, so every routine sets its own colour, typeface, size and alignment before drawing.
 */
package app.jalvelin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Renders two availability charts - "this week's plan" and the usual
 * week - into one coloured bitmap: days as columns, hours as height,
 * one colour per schedule pass.
 */
final class AvailImage {

    static final int W = 1080;
    private static final int MARGIN = 24;
    /**
     * Left strip kept for hour labels; the grid starts at MARGIN + AXIS.
     */
    private static final int AXIS = 64;
    /**
     * Pixels per hour, so one minute is HOUR/60 px and a 90-minute block is 66 px tall.
     */
    private static final int HOUR = 44;

    /**
     * Busy blocks pick a colour by pass modulo the array length, so a day's fifth busy block
     * reuses the first colour.
     */
    static final int[] PASS = {
            Color.rgb(0x3B, 0x7D, 0xDD), Color.rgb(0x8E, 0x5B, 0xD9),
            Color.rgb(0x1F, 0x9F, 0xA8), Color.rgb(0xC0, 0x50, 0x8C)};
    static final int FREE_C = Color.rgb(0x3D, 0xBE, 0x6B);
    static final int OFF_C = Color.rgb(0x8A, 0x8F, 0x98);
    static final int CHANGED_C = Color.rgb(0xFF, 0xC4, 0x5C);
    private static final int INK = Color.rgb(0x1F, 0x29, 0x37);
    private static final int DIM = Color.rgb(0x6B, 0x72, 0x80);
    private static final int LINE = Color.rgb(0xD5, 0xD9, 0xE0);
    private static final int HEAD = Color.rgb(0xE9, 0xEC, 0xF1);

    private AvailImage() {}

    /** Hour range covering both charts (start floored, end ceiled). */
    static int[] hours(List<Avail.Day> a, List<Avail.Day> b) {
        // lo starts at midnight's end and hi at zero so the first real block sets both; OFF blocks
        // are skipped because they span 0–1440 and would force a full-day range.
        int lo = 24 * 60, hi = 0;
        for (List<Avail.Day> week : Arrays.asList(a, b))
            for (Avail.Day d : week) for (Avail.Block bl : d.blocks) {
                if (bl.kind.equals(Avail.OFF)) continue;
                lo = Math.min(lo, bl.start);
                hi = Math.max(hi, bl.end);
            }
        // No timed blocks in either week falls back to 9:00–18:00.
        if (hi <= lo) { lo = 9 * 60; hi = 18 * 60; }
        int h0 = Math.max(0, lo / 60);
        int h1 = Math.min(24, (hi + 59) / 60);
        // Worked example: lo=570, hi=1010 gives h0=9 and h1=(1010+59)/60=17, which is kept. A
        // range of 10:00–12:00 is widened to 10–16. A range of 21:00–24:00 gives h1=min(24,27)=24
        // and h0=18, so the minimum of six hours is reached by growing upward first and then
        // downward.
        if (h1 - h0 < 6) { h1 = Math.min(24, h0 + 6); h0 = Math.max(0, h1 - 6); }
        return new int[]{h0, h1};
    }

    static Bitmap render(Context ctx, Data d, LocalDate from) {
        Avail av = new Avail(d);
        List<Avail.Day> now = av.days(from, 7, false);
        List<Avail.Day> usual = av.days(from, 7, true);
        int[] hr = hours(now, usual);
        // Pixel height of one chart's hour area, for example 8 hours × 44 = 352.
        int grid = (hr[1] - hr[0]) * HOUR;
        int top = 120, section = 52, head = 66, gap = 26, legend = 90;
        // Total height: header band, two charts each made of title band, day-header band and grid,
        // the gap between them, then the legend.
        int height = top + MARGIN + (section + head + grid) * 2 + gap + legend + MARGIN;

        Bitmap bmp = Bitmap.createBitmap(W, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // When the trimmed share name is empty, only the localized title is drawn.
        String who = d.set.shareName.trim();
        p.setColor(INK); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(44);
        cv.drawText(who.isEmpty() ? ctx.getString(R.string.av_img_title)
                : who + "" + ctx.getString(R.string.av_img_title), MARGIN, 72, p);
        p.setTypeface(Typeface.DEFAULT); p.setTextSize(24); p.setColor(DIM);
        // Subtitle: the zone note filled with the home zone's name, followed by the label of the
        // first date.
        cv.drawText(ctx.getString(R.string.av_zone_note,
                        Dlg.zoneName(d.home().getId())) + ""
                        + Dlg.dateLabel(from), MARGIN, 114, p);

        int y = top + MARGIN;
        // grid returns the bottom of its hour area, and the second chart starts gap pixels below
        // it; only this first chart passes true for the changed flags.
        y = grid(cv, p, ctx.getString(R.string.av_now_title), now, hr, y,
                true, section, head, grid);
        y += gap;
        y = grid(cv, p, ctx.getString(R.string.av_usual_title), usual, hr, y,
                false, section, head, grid);
        legend(cv, p, y + MARGIN);
        return bmp;
    }

    private static int grid(Canvas cv, Paint p, String title, List<Avail.Day> days,
                            int[] hr, int top, boolean showFlags,
                            int section, int head, int grid) {
        p.setColor(INK); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(30);
        p.setTextAlign(Paint.Align.LEFT);
        cv.drawText(title, MARGIN, top + 34, p);

        // gy is the top of the hour area, below the title band and the day-header band.
        int gy = top + section + head, gx = MARGIN + AXIS;
        // Seven equal columns across the rest of the width: (1080 − 88 − 24) / 7 ≈ 138.3 px.
        float colW = (W - gx - MARGIN) / 7f;
        p.setTypeface(Typeface.DEFAULT); p.setTextSize(19);
        // horizontal hour lines + labels
        for (int h = hr[0]; h <= hr[1]; h++) {
            float yy = gy + (h - hr[0]) * HOUR;
            p.setColor(LINE); p.setStrokeWidth(1);
            cv.drawLine(gx, yy, W - MARGIN, yy, p);
            p.setColor(DIM); p.setTextAlign(Paint.Align.RIGHT);
            cv.drawText(String.format(Locale.US, "", h % 24),
                    gx - 10, yy + 7, p);
        }
        p.setTextAlign(Paint.Align.CENTER);
        // Reads exactly seven days; render always passes lists of seven.
        for (int i = 0; i < 7; i++) {
            Avail.Day day = days.get(i);
            float x = gx + i * colW;
            RectF hd = new RectF(x + 2, gy - head, x + colW - 2, gy - 4);
            // A header is highlighted only when flags are shown and the day differs from the usual
            // week.
            p.setColor(showFlags && day.changed ? CHANGED_C : HEAD);
            cv.drawRoundRect(hd, 8, 8, p);
            p.setColor(INK); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(22);
            cv.drawText(Dlg.dayName(day.date.getDayOfWeek().getValue())
                            + " " + day.date.getDayOfMonth(), x + colW / 2, gy - 39, p);
            if (showFlags && day.changed) {
                p.setTextSize(15);
                cv.drawText("CHANGED", x + colW / 2, gy - 15, p);
            }
            // Blocks are painted in list order, and Avail leaves them sorted by start.
            for (Avail.Block bl : day.blocks)
                block(cv, p, bl, x, colW, gy, hr[0], hr[1]);
        }
        p.setTextAlign(Paint.Align.LEFT);
        return gy + grid;
    }

    private static void block(Canvas cv, Paint p, Avail.Block bl, float x,
                              float colW, int gy, int h0, int h1) {
        // Clips the block to the visible hours in minutes. A block from 8:30 to 10:00 with h0=9
        // becomes a=540, b=600 and is drawn from gy to gy+44.
        int a = Math.max(bl.start, h0 * 60), b = Math.min(bl.end, h1 * 60);
        if (b <= a) return;
        float t = gy + (a - h0 * 60) * HOUR / 60f;
        float bt = gy + (b - h0 * 60) * HOUR / 60f;
        RectF r = new RectF(x + 3, t + 1, x + colW - 3, bt - 1);
        // The 1 px inset on top and bottom can collapse a very short block to nothing; such a
        // block is skipped.
        if (r.bottom <= r.top) return;
        int c = bl.kind.equals(Avail.FREE) ? FREE_C
                : bl.kind.equals(Avail.OFF) ? OFF_C : PASS[bl.pass % PASS.length];
        p.setColor(c);
        cv.drawRoundRect(r, 8, 8, p);
        float hgt = r.height();
        // Labels need 26 px, about 39 minutes at 44 px per hour; shorter blocks get only colour.
        if (hgt < 26) return;
        p.setColor(bl.kind.equals(Avail.FREE) ? INK : Color.WHITE);
        p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(24);
        float cy = r.centerY();
        // An OFF block covers the whole visible day, so its label is placed at most 80 px below
        // its top and does not fall to the middle of a tall column.
        if (bl.kind.equals(Avail.OFF)) cy = r.top + Math.min(hgt / 2, 80);
        // A second line with the time range needs 78 px, about 110 minutes. It shows the clipped a
        // and b, so a block that crosses the chart edge shows only its visible part.
        boolean two = hgt >= 78 && !bl.kind.equals(Avail.OFF);
        cv.drawText(bl.kind, r.centerX(), two ? cy - 4 : cy + 8, p);
        if (two) {
            p.setTypeface(Typeface.DEFAULT); p.setTextSize(18);
            cv.drawText(Dlg.hm(a) + "" + Dlg.hm(b),
                    r.centerX(), cy + 22, p);
        }
    }

    /**
     * Swatches and names go in one row; x advances by the measured text width plus the 36 px
     * swatch and spacing and a 40 px gap, with no wrapping.
     */
    private static void legend(Canvas cv, Paint p, int y) {
        String[] names = {"BUSY", "BUSY (other pass)", "FREE", "OFF", "CHANGED"};
        int[] colors = {PASS[0], PASS[1], FREE_C, OFF_C, CHANGED_C};
        float x = MARGIN;
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT); p.setTextSize(22);
        for (int i = 0; i < names.length; i++) {
            p.setColor(colors[i]);
            cv.drawRoundRect(new RectF(x, y, x + 30, y + 30), 6, 6, p);
            p.setColor(INK);
            cv.drawText(names[i], x + 40, y + 24, p);
            x += p.measureText(names[i]) + 36 + 40;
        }
    }
}
