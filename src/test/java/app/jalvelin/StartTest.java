/*
 * Starts MainActivity and moves around it: the four tabs, the settings overlay across a rotation,
 * the back key unwinding overlay, then tab, then activity, and the tablet layout with its phone
 * setting.
 */
package app.jalvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Start and move around. */
public class StartTest extends UserSteps {

  @Test
  public void tabsOverlaysAndBack() {
    start();
    for (int tab : new int[] {R.string.tab_day, R.string.tab_week, R.string.tab_students, R.string.tab_off})
      assertTrue(shows(screen(), str(tab)));
    assertTrue(shows(screen(), str(R.string.tab_day_title)));
    assertTrue(shows(screen(), str(R.string.add_lesson)));

    tap(screen(), str(R.string.tab_students));
    assertTrue(shows(screen(), str(R.string.st_add)));
    tap(screen(), str(R.string.tab_week));
    assertTrue(shows(screen(), str(R.string.tab_week_title)));

    tapIcon(R.drawable.ic_settings);
    assertEquals(View.VISIBLE, a.settings.getVisibility());
    // A landscape configuration change rebuilds the screen; the settings overlay must still be
    // open afterwards.
    Configuration turned = new Configuration(a.getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    ctl.configurationChange(turned);
    assertEquals("the overlay survives a rebuild", View.VISIBLE, a.settings.getVisibility());

    // Back first closes the overlay, then returns from the week tab to the day tab, and only on
    // the day tab finishes the activity.
    a.onBackPressed();
    assertEquals(View.GONE, a.settings.getVisibility());
    assertTrue(shows(screen(), str(R.string.tab_week_title)));
    a.onBackPressed();
    assertTrue(shows(screen(), str(R.string.tab_day_title)));
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  @Config(qualifiers = "w800dp-h1000dp")
  public void tabletLayoutSetting() {
    start();
    assertTrue("a wide tablet shows the week beside the day", a.wide);
    assertTrue(shows(screen(), str(R.string.this_week)));

    a.showSettings(true);
    tap(screen(), str(R.string.screen_phone));
    assertEquals("phone", data().set.screen);
    // Read again from the controller after the screen setting changes, and expected no longer to
    // be wide.
    MainActivity again = ctl.get();
    assertFalse(again.wide);
    assertFalse(shows(again.getWindow().getDecorView(), str(R.string.this_week)));
  }
}
