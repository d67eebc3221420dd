package app.jalvelin;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Loads and saves the app's single JSON document, plus a few preferences. */

final class Store {

  static final String FILE = "jalvelin.json";
  private Store() { }

  /**
   * The one loaded document, shared by every caller and reached only through the synchronized
   * methods.
   */
  private static Data data;

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("jalvelin", Context.MODE_PRIVATE);
  }

  /* --------------------------------------------------------------------- */
  /* Reading and writing                                                   */
  /* --------------------------------------------------------------------- */

  /** The document, read from disk on first use.  A damaged file is copied aside before it is replaced. */
  static synchronized Data data(Context c) {
    if (data == null) {
      // A missing file leaves raw empty, and it is parsed as such; an unreadable one is also
      // treated as damaged, so it is copied aside before a save replaces it.
      String raw = "";
      boolean unreadable = false;
      try {
        File f = new File(c.getFilesDir(), FILE);
        if (f.exists())
          raw = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
      } catch (Exception e) { unreadable = true; }
      data = Data.fromJson(raw);
      if (data.damaged || unreadable) {
        // keep a copy of the damaged file
        try {
          File f = new File(c.getFilesDir(), FILE);
          // The timestamp in the name keeps earlier damaged copies from being overwritten. The
          // copy is made before any save can replace the file.
          Files.copy(f.toPath(),
              new File(c.getFilesDir(), FILE.replace(".json", "-damaged-" + System.currentTimeMillis() + ".json")).toPath());
        } catch (Exception ignored) { }
        // Cleared so the copy is made only once for this load.
        data.damaged = false;
      }
    }
    return data;
  }

  /** Writes a temp file, keeps the previous file as .bak, then moves the temp file into place.
   * Failures are ignored. */
  static synchronized void save(Context c) {
    if (data == null) return;   // nothing loaded, nothing to save
    try {
      File dir = c.getFilesDir();
      File tmp = new File(dir, FILE + ".tmp");
      // Writing to a temp file first means a failed write leaves the existing document untouched.
      Files.write(tmp.toPath(), data.toJson().getBytes(StandardCharsets.UTF_8));
      File f = new File(dir, FILE);
      if (f.exists())
        Files.copy(f.toPath(), new File(dir, FILE + ".bak").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception ignored) { }
  }

  /** Forgets the loaded document so tests start fresh. */
  static synchronized void resetForTest() {
    data = null;
  }

  /* --------------------------------------------------------------------- */
  /* Small settings                                                        */
  /* --------------------------------------------------------------------- */

  /** The screen that was last shown. */
  static String screen(Context c) {
    return data(c).set.screen;
  }
  static void setScreen(Context c, String s) {
    data(c).set.screen = s;
    save(c);
  }

  /** Whether the notification permission was already asked for. */
  static boolean askedNotifications(Context c) {
    return prefs(c).getBoolean("askedNotif", false);
  }
  static void setAskedNotifications(Context c) {
    // apply() writes in the background; the in-memory value changes at once.
    prefs(c).edit().putBoolean("askedNotif", true).apply();
  }
}
