/*
 * Drives the settings overlay as a user would, from a stored lesson for tomorrow at 15:00, through
 * the alarm lead, the alarm switch, the notification permission, both zone pickers and the help
 * and terms dialogs.
 */
package app.jalvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;

/** The settings screen. */
public class SettingsTest extends UserSteps {

  /**
   * Types into the zone dialog's search field and picks the first row the search leaves.
   */
  private static void pickZone(String search) {
    type(dialogView(), "Search a city or zone", search);
    ListView list = listIn(dialogView());
    list.performItemClick(null, 0, 0);
    idle();
  }

  /**
   * Depth-first search for the first ListView under v, or null if there is none.
   */
  private static ListView listIn(View v) {
    if (v instanceof ListView) return (ListView) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        ListView l = listIn(((ViewGroup) v).getChildAt(i));
        if (l != null) return l;
      }
    return null;
  }

  @Test
  public void settingsScreen() {
    Data d = stored();
    weekly(d, d.today().plusDays(1), 15 * 60, student(d, "Ann"));
    start();
    // Start asks for a permission with request code 11; the notification button below asks again
    // with 12.
    assertEquals("asked once on start", 11, shadowOf(a).getLastRequestedPermission().requestCode);
    tapIcon(R.drawable.ic_settings);

    // With the default lead the alarm shows an hour before the 15:00 lesson; + adds 5 minutes, 60
    // to 65, and the list moves to 13:55.
    assertTrue(shows(screen(), "14:00  →  15:00  Ann"));
    tap(screen(), "+");
    assertEquals(65, data().set.lead);
    assertTrue("the upcoming list follows", shows(screen(), "13:55  →  15:00  Ann"));
    tap(screen(), str(R.string.off));
    assertFalse(data().set.alarmOn);
    assertTrue(shows(screen(), str(R.string.next_off)));

    tap(screen(), str(R.string.set_notif));
    assertEquals(12, shadowOf(a).getLastRequestedPermission().requestCode);

    tap(screen(), str(R.string.tz_mine));
    pickZone("Oslo");
    assertEquals("Europe/Oslo", data().set.home);
    tap(screen(), str(R.string.tz_other));
    pickZone("Tokyo");
    assertEquals("Asia/Tokyo", data().set.other);
    assertTrue("both clocks", shows(screen(), " there, "));

    tap(screen(), str(R.string.help));
    assertTrue(shows(dialogView(), str(R.string.help_text)));
    tap(screen(), str(R.string.terms));
    assertTrue(shows(dialogView(), "Questions: " + str(R.string.contact_email)));
  }
}
