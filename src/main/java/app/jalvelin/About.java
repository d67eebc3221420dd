/*
 * Builds the About dialog as a centered, scrolling column with the icon, name, an optional version
 * line, the tagline and the contact email. A Swish button and a Vipps button are added only when
 * Pay reports each one available. Each button tap hands off to Pay and passes Pay's integer answer
 * to result, which shows a toast only when the handoff failed.
 */
package app.jalvelin;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Toast;

/** The About dialog, with the payment handoff (Pay) when a Swish or Vipps number is configured. */
final class About {

  private About() {}

  static void show(Activity a, String icon, String name, String version, String tagline) {
    LinearLayout col = Dlg.column(a);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.addView(Ui.text(a, icon, 48, Ui.TEXT, false), Ui.lp(-2, -2, 0));
    col.addView(Ui.text(a, name, 20, Ui.TEXT, true), Ui.lp(-2, -2, 0));
    // An empty version drops the whole line instead of showing a bare "Version ".
    if (!version.isEmpty()) {
      col.addView(Ui.text(a, "Version " + version, 14, Ui.DIM, false), Ui.lp(-2, -2, 0));
    }
    col.addView(Ui.text(a, tagline, 14, Ui.TEXT, false), Ui.lpMargin(a, -2, -2, 0, 0, 8, 0, 0));
    col.addView(Ui.text(a, a.getString(R.string.contact_email), 14, Ui.ACCENT, false),
        Ui.lpMargin(a, -2, -2, 0, 0, 8, 0, 0));
    if (Pay.swishAvailable()) {
      col.addView(Ui.button(a, "Pay with Swish", Ui.BTN, Ui.TEXT,
          v -> result(a, Pay.openSwish(a, name))), Ui.lpMargin(a, -1, -2, 0, 0, 12, 0, 0));
    }
    if (Pay.vippsAvailable()) {
      col.addView(Ui.button(a, "Pay with Vipps / MobilePay", Ui.BTN, Ui.TEXT,
          v -> result(a, Pay.openVipps(a))), Ui.lpMargin(a, -1, -2, 0, 0, 8, 0, 0));
    }
    Dlg.builder(a).setView(Dlg.scroll(a, col)).setPositiveButton(R.string.close, null).show();
  }

  /** Pay's answer: 0 started, 1 app not installed, 2 could not open. */
  private static void result(Activity a, int r) {
    // Any other code shows no toast.
    if (r == 1) {
      Toast.makeText(a, "The app is not installed", Toast.LENGTH_LONG).show();
    } else if (r == 2) {
      Toast.makeText(a, "The app could not be opened", Toast.LENGTH_LONG).show();
    }
  }
}
