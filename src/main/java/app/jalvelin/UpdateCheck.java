package app.jalvelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Looks for a newer release in the release feed (Cfg.feed(), a small JSON document): on start at
 * most once a day, and on demand from Settings. The check runs on Lib.BG and reports on Lib.MAIN.
 */
final class UpdateCheck {

  private UpdateCheck() {}

  /** The notification icon for the after-update notice. */
  static int SMALL_ICON = R.drawable.ic_bell;

  private static final long DAY_MS = 24 * 3600_000L;
  private static final String CHECKED = "checkedAt", CODE = "newestCode", NAME = "newestName",
      URL = "newestUrl";

  /** Called with the newest release found, or null and why none could be read. */
  private interface Done { void done(JSONObject release, String error); }

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("update", Context.MODE_PRIVATE);
  }

  static void auto(Activity a) {
    if (Cfg.feed().isEmpty()
        || System.currentTimeMillis() - prefs(a).getLong(CHECKED, 0) < DAY_MS) {
      return;
    }
    check(a, (release, error) -> { });
  }

  static String label(Context c) {
    return newer(c) ? "Update available: " + prefs(c).getString(NAME, "") : "Check for updates";
  }

  static String versionLine(Context c) {
    return "Version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
  }

  /** Checks now, then says what was found, offering the download when it is newer. */
  static void status(Activity a) {
    if (Cfg.feed().isEmpty()) {
      show(a, "This build has no release feed to check.");
      return;
    }
    check(a, (release, error) -> {
      if (release == null) {
        show(a, "The release feed could not be read: " + error);
      } else {
        show(a, "Newest: " + release.optString("versionName") + " ("
            + release.optInt("versionCode") + ")");
      }
    });
  }

  /** After the app was updated: forgets a release that is no longer newer, and says so. */
  static void afterReplaced(Context c) {
    if (!newer(c)) {
      prefs(c).edit().remove(CODE).remove(NAME).remove(URL).apply();
    }
    Alarms.createChannel(c);
    Notification n = new Notification.Builder(c, Alarms.CHANNEL)
        .setSmallIcon(SMALL_ICON)
        .setContentTitle(c.getString(R.string.app_name))
        .setContentText("Updated to version " + BuildConfig.VERSION_NAME)
        .setAutoCancel(true)
        .build();
    c.getSystemService(NotificationManager.class).notify(2, n);
  }

  private static boolean newer(Context c) {
    return prefs(c).getInt(CODE, 0) > BuildConfig.VERSION_CODE;
  }

  private static void check(Context c, Done done) {
    Context app = c.getApplicationContext();
    String feed = Cfg.feed();
    Lib.BG.execute(() -> {
      JSONObject release = null;
      String error = "";
      try {
        release = new JSONObject(Net.get(feed).trim());
        prefs(app).edit().putLong(CHECKED, System.currentTimeMillis())
            .putInt(CODE, release.getInt("versionCode"))
            .putString(NAME, release.optString("versionName"))
            .putString(URL, release.optString("url")).apply();
      } catch (Exception e) {
        release = null;
        error = String.valueOf(e.getMessage());
      }
      JSONObject found = release;
      String why = error;
      Lib.MAIN.post(() -> done.done(found, why));
    });
  }

  private static void show(Activity a, String found) {
    AlertDialog.Builder b = Dlg.builder(a).setTitle("Updates")
        .setMessage("Installed: " + versionLine(a) + "\n" + found)
        .setNegativeButton(R.string.close, null);
    String url = prefs(a).getString(URL, "");
    if (newer(a) && !url.isEmpty()) {
      b.setPositiveButton("Download", (d, w) -> Share.openPage(a, url));
    }
    b.show();
  }
}
