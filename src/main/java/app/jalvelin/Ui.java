package app.jalvelin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Small view helpers and the app's colours. No dependencies beyond Android. */
final class Ui {

    // Calm, high-contrast dark palette.
    static final int BG = 0xFF0F1419;
    static final int CARD = 0xFF1B232C;
    static final int CARD_OFF = 0xFF151B22;
    static final int BTN = 0xFF2A3440;
    static final int TEXT = 0xFFE8EAED;
    static final int DIM = 0xFF9AA5B1;
    static final int ACCENT = 0xFF64B5F6;
    static final int GOOD = 0xFF4CD98A;
    static final int WARN = 0xFFFFB300;
    static final int BAD = 0xFFFF7A7A;

    /** Scale factor applied to dp sizes and text sizes. */
    static float scale = 1f;

    private Ui() {
    }

    static int dp(Context c, float v) {
        // Multiplied by scale. For example, scale = 1.2, density 2 and v = 16 give round(38.4) = 38 px.
        return Math.round(scale * v * c.getResources().getDisplayMetrics().density);
    }

    /** dp without the scale factor — for fixed-size elements. */
    static int dpFixed(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // Corner radii use the unscaled size, so changing scale alters padding and text but not how
        // rounded the shapes look.
        d.setCornerRadius(dpFixed(c, radiusDp));
        return d;
    }

    static View pressable(View v, int color, float radiusDp, Context c) {
        // A subtle ripple over the button's own rounded shape.
        RippleDrawable r = new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF),
                round(color, radiusDp, c), null);
        v.setBackground(r);
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // setTextSize takes sp, so system font scaling applies on top of scale.
        t.setTextSize(scale * sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        p.setMargins(dp(c, left), dp(c, top), dp(c, right), dp(c, bottom));
        return p;
    }

    static TextView button(Context c, CharSequence s, int bg, int fg, View.OnClickListener ok) {
        TextView b = text(c, s, 15, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 10, c);
        b.setOnClickListener(ok);
        return b;
    }

    /** Stroke icons, drawn in one colour so they read as part of the interface. */
    static ImageView icon(Context c, int drawableRes, int color) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(drawableRes);
        // SRC_IN repaints every opaque pixel of the drawable in the one colour and keeps its
        // transparency.
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return iv;
    }

    /** A button that shows a line icon instead of a word. */
    static LinearLayout iconButton(Context c, int drawableRes, int sizeDp, View.OnClickListener ok) {
        LinearLayout b = new LinearLayout(c);
        b.setGravity(Gravity.CENTER);
        b.addView(icon(c, drawableRes, TEXT),
                new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        // Colour 0 is fully transparent, so only the ripple shows when pressed.
        pressable(b, 0, 22, c);
        b.setOnClickListener(ok);
        // Keeps a touch target of at least 44 dp even for small icons.
        b.setMinimumWidth(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        return b;
    }

    static TextView chip(Context c, CharSequence s, boolean selected, View.OnClickListener ok) {
        // A selected chip uses black bold text on the accent colour. An unselected one uses normal
        // text on the button grey.
        TextView t = text(c, s, 14, selected ? 0xFF000000 : TEXT, selected);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, selected ? ACCENT : BTN, 20, c);
        t.setOnClickListener(ok);
        return t;
    }

    static LinearLayout card(Context c, int color) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        pressable(l, color, 12, c);
        return l;
    }

    static TextView heading(Context c, CharSequence s) {
        TextView t = text(c, s, 16, ACCENT, true);
        t.setPadding(0, dp(c, 18), 0, dp(c, 4));
        return t;
    }

    static TextView note(Context c, CharSequence s) {
        return text(c, s, 13, DIM, false);
    }

    /** − value + row. Stops silently at the bounds. Value is shown with the unit you give. */
    static final class Stepper extends LinearLayout {
        /**
         * Callers read this for the current choice. It changes only through the buttons, and
         * constructing the stepper does not clamp it.
         */
        int value;
        private final int min, max, step;
        private final String unit;
        private final TextView val;
        private final Runnable onChange;

        Stepper(Context c, CharSequence label, int value, int min, int max, int step,
                String unit, Runnable onChange) {
            super(c);
            this.value = value;
            this.min = min;
            this.max = max;
            this.step = step;
            this.unit = unit;
            this.onChange = onChange;
            setGravity(Gravity.CENTER_VERTICAL);

            addView(text(c, label, 15, TEXT, false), lp(0, -2, 1f));
            // The label is the minus sign character, not a hyphen.
            addView(button(c, "−", BTN, TEXT, v -> change(-step)), lp(dp(c, 48), -2, 0f));
            val = text(c, "", 15, TEXT, true);
            val.setGravity(Gravity.CENTER);
            addView(val, lp(dp(c, 84), -2, 0f));
            addView(button(c, "+", BTN, TEXT, v -> change(step)), lp(dp(c, 48), -2, 0f));
            show();
        }

        private void change(int by) {
            // Clamps to the range. With min 0, max 120, step 15 and value 110, a press of + gives
            // 120. A second press leaves it at 120 and returns early, so onChange does not run
            // again.
            int v = Math.max(min, Math.min(max, value + by));
            if (v == value) return;
            value = v;
            show();
            if (onChange != null) onChange.run();
        }

        private void show() {
            // The unit is a format pattern that receives the value, so "%d min" shows "45 min". A
            // pattern without a specifier never shows the number.
            val.setText(String.format(Locale.getDefault(), unit, value));
        }
    }
}
