/*
 * Drives the About dialog through Settings on Robolectric. Payment numbers are set with
 * Cfg.setForTest, and payment apps are faked in the shadow package manager. Without numbers no
 * payment button appears. With them, Swish opens a view intent carrying the normalized number and
 * the encoded app name as message, and an app removed before the tap gives a toast. Vipps must
 * launch the app's launcher activity with the number on the clipboard. Pay's number and message
 * rules are also checked directly.
 */
package app.jalvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** About, and the payment handoff it offers. */
public class AboutTest extends UserSteps {

  private static ShadowPackageManager apps() {
    return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
  }

  /**
   * Registers a package in the shadow package manager by its name alone.
   */
  private static void install(String pkg) {
    PackageInfo p = new PackageInfo();
    p.packageName = pkg;
    apps().installPackage(p);
  }

  /**
   * Starts the activity each time, opens Settings and taps About, then returns the dialog's
   * content view.
   */
  private View about() {
    start();
    a.showSettings(true);
    tap(screen(), str(R.string.about));
    return dialogView();
  }

  @Test
  public void aboutWithoutPayment() {
    View v = about();
    assertTrue(shows(v, "🔔"));
    assertTrue(shows(v, str(R.string.app_name)));
    assertTrue(shows(v, "Version 1.4"));
    assertTrue(shows(v, str(R.string.about_tagline)));
    assertTrue(shows(v, str(R.string.contact_email)));
    assertFalse(shows(v, "Swish"));
    assertFalse(shows(v, "Vipps"));
  }

  @Test
  public void swishOpensWithNumberAndMessage() {
    Cfg.setForTest(null, "070-123 45 67", null, null, null);
    install(Pay.SWISH_PKG);
    View v = about();
    tap(v, "Pay with Swish");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals(Pay.SWISH_PKG, i.getPackage());
    // "070-123 45 67" becomes 46701234567: separators are dropped and the leading 0 becomes 46.
    // The app name is percent-encoded as the message, with the space as %20.
    assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Lesson%20planner", i.getDataString());

    // The dialog stays open while the app is removed, so the tap itself must find the app missing
    // even though the button was already built.
    apps().deletePackage(Pay.SWISH_PKG);
    tap(v, "Pay with Swish");
    assertEquals("The app is not installed", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void vippsLaunchesWithNumberOnClipboard() {
    Cfg.setForTest(null, null, "+46 70 123 45 67", null, null);
    install("dk.danskebank.mobilepay");
    // The Vipps handoff starts the package's launcher activity, so the test registers one that
    // resolves for it.
    ResolveInfo launcher = new ResolveInfo();
    launcher.activityInfo = new ActivityInfo();
    launcher.activityInfo.packageName = "dk.danskebank.mobilepay";
    launcher.activityInfo.name = "Main";
    apps().addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage("dk.danskebank.mobilepay"), launcher);
    tap(about(), "Pay with Vipps");
    assertEquals("dk.danskebank.mobilepay", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    ClipboardManager cm = a.getSystemService(ClipboardManager.class);
    assertEquals("+46701234567", cm.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void payNumberAndMessageRules() {
    // Local, spaced +46, 0046-prefixed and bare 46 forms all normalize to 46701234567.
    for (String ok : new String[] {"0701234567", "+46 70 123 45 67", "0046701234567", "46701234567"})
      assertEquals(ok, "46701234567", Pay.swishNumber(ok));
    // Empty, too short, another country code (+45), too long and null all give "".
    for (String bad : new String[] {"", "12345", "+45 12 34 56 78", "07012345678901", null})
      assertEquals(String.valueOf(bad), "", Pay.swishNumber(bad));
    assertEquals("", Pay.vippsNumber("12345"));
    assertEquals("", Pay.swishUrl("12345", "x"));
    // Trims the text and drops <, > and double quotes.
    assertEquals("Lesson 3: thanks!", Pay.cleanMessage("  Lesson <3>: \"thanks!\"  "));
    // Longer messages are cut to 50 characters.
    assertEquals(50, Pay.cleanMessage("x".repeat(80)).length());
    // "<>" cleans to nothing, and the expected data URL holds only the payee, with no message
    // field.
    assertEquals("swish://payment?data=" + android.net.Uri.encode(
        "{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false}}"),
        Pay.swishDataUrl("0701234567", "<>"));
  }
}
