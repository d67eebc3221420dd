/*
 * Covers the availability screen. A window is added through its dialog, and an end before the
 * start is refused. The window then feeds a preview image and a shared PNG before it is removed.
 * Publishing runs against a local stub process on a free port. The test checks the missing-address
 * toast, the published page text, the key written to the store file, a wrong-key failure after a
 * restart, and that unpublishing removes the name from the page.
 */
package app.jalvelin;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The availability screen. */
public class AvailabilityTest extends UserSteps {

  @Test
  public void windowsPreviewAndShare() throws Exception {
    start();
    a.showShare(true);
    int dow = LocalDate.now().getDayOfWeek().getValue();
    tap(screen(), str(R.string.av_add_window));
    Dialog w = dialog();
    tap(view(w), str(R.string.av_win_to));
    // 13:00 lies before the dialog's start, which the later row shows as 14:00, so saving is
    // refused and the dialog stays open.
    pickTime(13 * 60);
    press(w, BUTTON_POSITIVE);
    assertEquals(str(R.string.av_win_bad), ShadowToast.getTextOfLatestToast());
    assertTrue("an end before the start is refused", w.isShowing() && data().frames.isEmpty());
    tap(view(w), str(R.string.av_win_to));
    pickTime(18 * 60);
    press(w, BUTTON_POSITIVE);
    // A row reads as the full day name, three spaces, then the range with an en dash.
    assertTrue(shows(screen(), Dlg.dayNameFull(dow) + "   14:00–18:00"));

    ArrayList<View> found = new ArrayList<>();
    a.share.findViewsWithText(found, str(R.string.av_preview), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    ImageView preview = (ImageView) found.get(0);
    assertEquals(AvailImage.W, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

    tap(screen(), str(R.string.av_share));
    Intent chooser = shadowOf(a).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The PNG is shared through a content URI with authority app.jalvelin.files and decodes back
    // to the preview's width.
    assertEquals("app.jalvelin.files", png.getAuthority());
    assertEquals(AvailImage.W, BitmapFactory.decodeStream(a.getContentResolver().openInputStream(png)).getWidth());

    tap(screen(), "14:00–18:00");
    // Neutral then positive removes the window, as the empty frames list confirms.
    press(BUTTON_NEUTRAL);
    press(BUTTON_POSITIVE);
    assertTrue(data().frames.isEmpty());
  }

  @Test
  public void publishAndUnpublishAgainstTheStandIn() throws Exception {
    int port = freePort();
    Process server = stub(port, "sekret");
    try {
      Data d = stored();
      LocalDate today = d.today();
      Data.Frame f = new Data.Frame();
      f.dow = today.getDayOfWeek().getValue();
      d.frames.add(f);
      weekly(d, today, 15 * 60, student(d, "Ann"));
      start();
      a.showShare(true);
      tap(screen(), str(R.string.av_publish));
      // With no address set, publishing only shows a toast.
      assertEquals(str(R.string.av_no_address), ShadowToast.getTextOfLatestToast());

      String base = "http://127.0.0.1:" + port + "/free/";
      type(screen(), str(R.string.av_name), "Ms Berg");
      type(screen(), str(R.string.av_address), base);
      type(screen(), str(R.string.av_key), "sekret");
      tap(screen(), str(R.string.av_publish));
      await(() -> shows(screen(), str(R.string.av_published)));
      String page = Net.get(base);
      assertTrue(page, page.contains("Ms Berg (" + d.home().getId() + ")"));
      // The lesson ends at 15:45 and the free time starts at 16:15, 30 minutes later, up to 20:00.
      assertTrue(page, page.contains(today + ": BUSY 15:00-15:45 FREE 16:15-20:00"));
      String saved = new String(Files.readAllBytes(new File(a.getFilesDir(), Store.FILE).toPath()));
      assertEquals("sekret", Data.fromJson(saved).set.shareKey);

      tap(screen(), str(R.string.av_see_others));
      assertEquals(base, shadowOf(a).getNextStartedActivity().getDataString());

      // After a full teardown and store reset, only the key is typed again, so the name and
      // address must come back from the saved file.
      ctl.pause().stop().destroy();
      Store.resetForTest();
      start();
      a.showShare(true);
      type(screen(), str(R.string.av_key), "wrong");
      tap(screen(), str(R.string.av_publish));
      await(() -> shows(screen(), str(R.string.av_publish_fail, "wrong key")));
      type(screen(), str(R.string.av_key), "sekret");
      tap(screen(), str(R.string.av_unpublish));
      press(BUTTON_POSITIVE);
      await(() -> shows(screen(), str(R.string.av_removed)));
      assertFalse(Net.get(base).contains("Ms Berg"));
    } finally {
      // Stops the stub process even when an assertion fails.
      server.destroy();
    }
  }
}
