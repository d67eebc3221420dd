/*
 * Checks the update check: a local feed server reports a newer release, the dialog offers its
 * download, a dead server gives an error, a build with no feed says so, and a package-replaced
 * broadcast posts a notice.
 */
package app.jalvelin;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The update check against the stand-in's release feed. */
public class UpdateTest extends UserSteps {

  /**
   * Waits for an empty task on Lib.BG, then runs what the main looper has queued, so results
   * posted back from the background are handled.
   */
  private static void backgroundDone() throws Exception {
    Lib.BG.submit(() -> { }).get();
    idle();
  }

  @Test
  public void newerReleaseInTheFeed() throws Exception {
    int port = freePort();
    Process server = stub(port, "key", "stubs/feed.json");
    try {
      // Points the build's feed at the local server; the other settings stay null.
      Cfg.setForTest("http://127.0.0.1:" + port + "/feed", null, null, null, null);
      start();
      backgroundDone();
      a.showSettings(true);
      tap(screen(), "Update available: 1.5 · Version 1.4 (5)");
      backgroundDone();
      assertTrue(shows(dialogView(), "Newest: 1.5 (6)"));
      press(BUTTON_POSITIVE);
      Intent download = shadowOf(a).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, download.getAction());
      assertEquals("https://downloads.example.org/lesson-planner-1.5.apk", download.getDataString());

      // With the server gone, a new check has to fail to read the feed.
      server.destroy();
      server.waitFor();
      tap(screen(), "Update available");
      backgroundDone();
      assertTrue(shows(dialogView(), "The release feed could not be read"));
    } finally {
      server.destroy();
    }
  }

  @Test
  public void noFeedInThisBuild() throws Exception {
    start();
    a.showSettings(true);
    tap(screen(), "Check for updates · Version 1.4 (5)");
    assertTrue(shows(dialogView(), "This build has no release feed to check."));
  }

  @Test
  public void notifiesAfterAnUpdate() {
    // The system sends this broadcast after the app is updated; the notice names the current
    // version.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    idle();
    Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
        .getAllNotifications().get(0);
    assertEquals("Updated to version 1.4", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }
}
