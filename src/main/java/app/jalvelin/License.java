package app.jalvelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the license text (assets/LICENSE.txt, plain text) in a
 * scrollable dialog. The {CONTACT} placeholder is filled from the
 * contact_email string resource.
 */
final class License {

  private License() {}

  /** The license text, or empty if the asset cannot be read. */
  static String text(Context ctx) {
    try {
      try (InputStream in = ctx.getAssets().open("LICENSE.txt")) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0;) {
          out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8)
            .replace("{CONTACT}", ctx.getString(R.string.contact_email));
      }
    } catch (Exception e) {
      return "";
    }
  }

  /** Shows the license in a scrollable dialog (terms of use). */
  static void show(Activity act) {
    TextView body = new TextView(act);
    body.setText(text(act));
    body.setTextSize(15);
    body.setTextColor(Color.parseColor("#E0E0E0"));
    body.setLineSpacing(0, 1.15f);
    body.setTextIsSelectable(true);
    // This is 20dp in pixels: a density of 2 gives 40px at the sides and 20px at the top and
    // bottom.
    int p = Math.round(20 * act.getResources().getDisplayMetrics().density);
    body.setPadding(p, p / 2, p, p / 2);
    ScrollView scroll = new ScrollView(act);
    scroll.addView(body);
    // A null listener on OK just closes the dialog.
    new AlertDialog.Builder(act, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle("Terms of use")
        .setView(scroll)
        .setPositiveButton(act.getString(android.R.string.ok), null)
        .show();
  }
}
