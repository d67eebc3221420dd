/*
 * Base for the screen tests, run under Robolectric: it resets Store and Cfg before each test,
 * starts MainActivity, and finds views by their visible text, hint or icon to tap, type into and
 * answer dialogs. Each click helper runs the main looper afterwards, so the screen is up to date
 * before the next assertion. Other helpers seed the stored document before start and launch a
 * local server process.
 */
package app.jalvelin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user does: MainActivity started, buttons tapped, fields typed, dialogs answered. */
@RunWith(RobolectricTestRunner.class)
public abstract class UserSteps {

  /**
   * Set by start() and used by the screen helpers; null until then.
   */
  ActivityController<MainActivity> ctl;
  MainActivity a;

  @Before
  public void freshApp() {
    Store.resetForTest();
    Cfg.setForTest(null, null, null, null, null);
    Cfg.setShareForTest(null, null);
  }

  MainActivity start() {
    // setup() takes the activity through create, start and resume, so the screen is built before
    // any lookup.
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    a = ctl.get();
    return a;
  }

  Data data() {
    return Store.data(a);
  }

  static void idle() {
    // Runs everything queued on the main looper, so posted UI work happens before the test looks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  View screen() {
    return a.getWindow().getDecorView();
  }

  static Dialog dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    assertNotNull("no dialog open", d);
    return d;
  }

  static View dialogView() {
    return dialog().getWindow().getDecorView();
  }

  /** The visible text views under root, in drawing order. */
  static List<TextView> texts(View root) {
    List<TextView> out = new ArrayList<>();
    collect(root, out);
    return out;
  }

  private static void collect(View v, List<TextView> out) {
    // An invisible or gone view hides its whole subtree.
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }

  static boolean shows(View root, String text) {
    for (TextView t : texts(root)) if (t.getText().toString().contains(text)) return true;
    return false;
  }

  /** The first view showing exactly this text, else the first that contains it. */
  static TextView find(View root, String text) {
    for (TextView t : texts(root)) if (t.getText().toString().equals(text)) return t;
    for (TextView t : texts(root)) if (t.getText().toString().contains(text)) return t;
    throw new AssertionError("not shown: " + text);
  }

  /** Taps the text (or the card holding it). */
  static void tap(View root, String text) {
    // Climbs to the nearest view with a click listener, so tapping a label inside a card clicks
    // the card.
    View v = find(root, text);
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    v.performClick();
    idle();
  }

  void tapIcon(int drawable) {
    List<View> all = new ArrayList<>();
    all.add(screen());
    // Breadth-first walk over a growing list; only visible views are checked, the match is an
    // image made from this drawable resource, and its parent gets the click.
    for (int i = 0; i < all.size(); i++) {
      View v = all.get(i);
      if (v.getVisibility() != View.VISIBLE) continue;
      if (v instanceof ImageView && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
        ((View) v.getParent()).performClick();
        idle();
        return;
      }
      if (v instanceof ViewGroup)
        for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) all.add(((ViewGroup) v).getChildAt(k));
    }
    throw new AssertionError("no icon " + drawable);
  }

  static void type(View root, String hint, String text) {
    for (TextView t : texts(root))
      if (t instanceof EditText && String.valueOf(t.getHint()).equals(hint)) {
        t.setText(text);
        return;
      }
    throw new AssertionError("no field " + hint);
  }

  static void press(int which) {
    press(dialog(), which);
  }

  static void press(Dialog d, int which) {
    ((AlertDialog) d).getButton(which).performClick();
    idle();
  }

  static View view(Dialog d) {
    return d.getWindow().getDecorView();
  }

  static void item(int index) {
    shadowOf((AlertDialog) dialog()).clickOnItem(index);
    idle();
  }

  static void pickDate(LocalDate d) {
    DatePickerDialog p = (DatePickerDialog) dialog();
    // DatePicker months count from 0, hence the - 1.
    p.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
    press(AlertDialog.BUTTON_POSITIVE);
  }

  static void pickTime(int minutes) {
    TimePickerDialog p = (TimePickerDialog) dialog();
    // For example, 960 minutes becomes 16:00.
    p.updateTime(minutes / 60, minutes % 60);
    press(AlertDialog.BUTTON_POSITIVE);
  }

  /** The stored document before the app starts, for setting up what a test begins with. */
  static Data stored() {
    // Store's document before any activity exists; changes made to it here are what start() finds.
    return Store.data(RuntimeEnvironment.getApplication());
  }

  static Data.Student student(Data d, String name) {
    Data.Student s = new Data.Student();
    s.id = Data.newId();
    s.name = name;
    d.students.add(s);
    return s;
  }

  static Data.Slot weekly(Data d, LocalDate day, int start, Data.Student... who) {
    List<String> ids = new ArrayList<>();
    for (Data.Student s : who) ids.add(s.id);
    // Runs weekly on that day's weekday, 45 minutes long, from today, so day only picks the
    // weekday.
    return Edits.newWeekly(d, day.getDayOfWeek().getValue(), start, 45, "", ids, d.today());
  }

  /** Starts the stand-in server as README says, on a free port of this machine. */
  static Process stub(int port, String... args) throws Exception {
    // Runs the server source file with this JVM's own java launcher, the port first, then args.
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "stubs/PublishServer.java", String.valueOf(port)));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Blocks until the server prints its first line, so the test goes on only after it has
    // started.
    new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    return p;
  }

  static int freePort() throws Exception {
    // Port 0 lets the system pick a free port; the socket is closed again so the server can bind
    // it.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Lets work on other threads finish and report back on the main thread. */
  static void await(BooleanSupplier done) throws Exception {
    // Polls up to 300 times every 20 ms, about 6 seconds, running the main looper each time so
    // results posted back are handled.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  String str(int id, Object... args) {
    return a.getString(id, args);
  }
}
