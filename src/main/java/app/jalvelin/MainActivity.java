package app.jalvelin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.LocalDate;

/**
 * The single activity: top bar, four root tabs (day, week, students,
 * vacation), the settings and share screens as full-screen overlays.
 */
public class MainActivity extends Activity {

  private static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
  private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

  /** The currently shown date (day tab). */
  LocalDate shown = LocalDate.now();
  /** Set on a tablet with at least 720dp of width (side-by-side layout). */
  boolean wide;

  // ===================================================================
  //  Scaffold
  // ===================================================================

  private FrameLayout root;
  private LocalDate lastStartDay = LocalDate.now();
  private TextView title;
  private FrameLayout body;
  private int tab;
  private final TextView[] tabViews = new TextView[4];

  DayScreen day;
  WeeklyScreen weekly;
  StudentsScreen students;
  OffScreen off;
  SettingsScreen settings;
  ShareScreen share;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
    // Both start at the stored today, so the first onStart sees no day change and keeps shown.
    shown = lastStartDay = Store.data(this).today();
    Alarms.createChannel(this);
    createViews();
    build();
    registerBackGesture();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Checks for a newer release.
    UpdateCheck.auto(this);
    Data data = Store.data(this);
    // The day tab jumps back to today only when the date has moved since the last start. Otherwise
    // the day being browsed stays.
    if (!data.today().equals(lastStartDay)) { // the day changed since the last start
      lastStartDay = data.today();
      shown = lastStartDay;
    }
    // This runs on every start so old shifts do not pile up. Alarms are then rebuilt from the
    // pruned data.
    Edits.dropOldShifts(data, data.today());
    Alarms.reschedule(this);
    refreshAll();
    askForNotifications();
  }

  @Override
  public void onConfigurationChanged(Configuration c) {
    super.onConfigurationChanged(c);
    // The screen objects survive, and only the layout around them is rebuilt, which also
    // re-evaluates wide.
    build(); // rebuild for the new size
  }

  /**
   * Alarms can only be delivered with the notification
   * permission from Tiramisu on – asked once.
   */
  private void askForNotifications() {
    // Below Tiramisu, notifications need no runtime permission. After one request the stored flag
    // stops further requests, even if permission was denied.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || Store.askedNotifications(this)) {
      return;
    }
    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // The flag is set before asking, so a dismissed prompt is not shown again.
    Store.setAskedNotifications(this);
    requestPermissions(
        new String[] { Manifest.permission.POST_NOTIFICATIONS }, 11);
  }

  /** Tablet layout (default: from the short side 600dp, user may override). */
  boolean isTablet() {
    String mode = Store.screen(this);
    if (mode.equals("tablet")) {
      return true;
    }
    if (mode.equals("phone")) {
      return false;
    }
    // auto: 600dp and more along the short side counts as a tablet.
    return getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  private void createViews() {
    Ui.scale = isTablet() ? 1.15f : 1f;
    day = new DayScreen(this);
    weekly = new WeeklyScreen(this);
    students = new StudentsScreen(this);
    off = new OffScreen(this);
    settings = new SettingsScreen(this);
    settings.setVisibility(View.GONE);
    share = new ShareScreen(this);
    share.setVisibility(View.GONE);
  }

  /**
   * A view still inside its old parent cannot be added to a new one; addView would throw.
   */
  private static void detach(View v) {
    if (v != null && v.getParent() instanceof ViewGroup) {
      ((ViewGroup) v.getParent()).removeView(v);
    }
  }

  void build() {
    // Overlays keep their visibility across a rebuild (rotation);
    // the screens are moved from their old parent -- a view may
    // only ever sit in one layout.
    boolean settingsShown = settings.getVisibility() == View.VISIBLE;
    boolean shareShown = share.getVisibility() == View.VISIBLE;
    detach(day);
    detach(weekly);
    detach(students);
    detach(off);
    detach(settings);
    detach(share);
    // Side by side only if the device counts as a tablet AND there is
    // actually room here.
    wide = isTablet()
        && getResources().getConfiguration().screenWidthDp >= 720;
    root = new FrameLayout(this);
    root.setBackgroundColor(Ui.BG);
    // Keep content clear of status bar, navigation bar, display
    // cutouts and the keyboard.
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout()
          | WindowInsetsCompat.Type.ime());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      // The insets are consumed here, so children do not pad themselves again.
      return WindowInsetsCompat.CONSUMED;
    });
    setContentView(root);
    // A new root after a rebuild needs the insets dispatched again to get its padding.
    ViewCompat.requestApplyInsets(root);

    LinearLayout tabs = new LinearLayout(this);
    tabs.setOrientation(LinearLayout.VERTICAL);

    // top bar
    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 8), 0);
    title = Ui.text(this, "", 22, Ui.TEXT, true);
    top.addView(title, Ui.lp(0, WRAP, 1));
    top.addView(Ui.iconButton(this, R.drawable.ic_settings, 24,
        v -> showSettings(true)), Ui.lp(WRAP, WRAP, 0));
    tabs.addView(top, new LinearLayout.LayoutParams(FILL, WRAP));

    body = new FrameLayout(this);
    tabs.addView(body, new LinearLayout.LayoutParams(FILL, 0, 1));

    // bottom nav
    LinearLayout nav = new LinearLayout(this);
    nav.setBackgroundColor(Ui.CARD);
    int[] names = { R.string.tab_day, R.string.tab_week,
        R.string.tab_students, R.string.tab_off };
    for (int i = 0; i < 4; i++) {
      final int idx = i;
      TextView tabText = Ui.text(this, getString(names[i]), 13, Ui.DIM, true);
      tabText.setGravity(Gravity.CENTER);
      tabText.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
      tabText.setOnClickListener(v -> selectTab(idx));
      Ui.pressable(tabText, Ui.CARD, 0, this);
      tabViews[i] = tabText;
      nav.addView(tabText, Ui.lp(0, WRAP, 1));
    }
    tabs.addView(nav, new LinearLayout.LayoutParams(FILL, WRAP));
    root.addView(tabs, new FrameLayout.LayoutParams(FILL, FILL));

    // All four screens stay in body, and selectTab shows one and hides the rest.
    for (View v : new View[] { day, weekly, students, off }) {
      body.addView(v, new FrameLayout.LayoutParams(FILL, FILL));
    }
    // Overlays are added after the tabs so they draw on top of them.
    root.addView(settings, new FrameLayout.LayoutParams(FILL, FILL));
    settings.setVisibility(settingsShown ? View.VISIBLE : View.GONE);
    root.addView(share, new FrameLayout.LayoutParams(FILL, FILL));
    share.setVisibility(shareShown ? View.VISIBLE : View.GONE);
    // Restores the tab chosen before the rebuild. On the first build tab is 0, the day tab.
    selectTab(tab);
    refreshAll();
  }

  void selectTab(int i) {
    tab = i;
    // This order must match the nav order in build, because i indexes views, titles and tabViews
    // alike.
    View[] views = { day, weekly, students, off };
    int[] names = { R.string.tab_day_title, R.string.tab_week_title,
        R.string.tab_students_title, R.string.tab_off_title };
    for (int k = 0; k < 4; k++) {
      views[k].setVisibility(k == i ? View.VISIBLE : View.GONE);
      tabViews[k].setTextColor(k == i ? Ui.ACCENT : Ui.DIM);
    }
    title.setText(names[i]);
  }

  void showSettings(boolean show) {
    settings.setVisibility(show ? View.VISIBLE : View.GONE);
    if (show) {
      settings.refresh();
    }
  }

  void showShare(boolean show) {
    share.setVisibility(show ? View.VISIBLE : View.GONE);
    if (show) {
      share.refresh();
    }
  }

  void dataChanged() {
    // Save first, then rebuild alarms, then redraw, so both alarms and screens reflect the stored
    // data.
    Store.save(this);
    Alarms.reschedule(this);
    refreshAll();
  }

  void refreshAll() {
    day.refresh();
    weekly.refresh();
    students.refresh();
    off.refresh();
  }

  /** Jumps to another day. */
  void showDay(LocalDate date) {
    shown = date;
    day.refresh();
  }

  @Override
  public void onBackPressed() {
    // Back closes the topmost overlay first, then returns to the day tab, and only after that
    // leaves.
    if (share.getVisibility() == View.VISIBLE) {
      showShare(false);
    } else if (settings.getVisibility() == View.VISIBLE) {
      showSettings(false);
    } else if (tab != 0) {
      selectTab(0);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Registers the back callback on Android 13+. On older versions
   * onBackPressed() gets called automatically.
   */
  private void registerBackGesture() {
    // From Tiramisu on, back arrives through this dispatcher. Older versions call onBackPressed
    // directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          this::onBackPressed);
    }
  }
}
