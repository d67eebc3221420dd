package app.jalvelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sharing the free times: publishing them as JSON to the configured address,
 * or handing the rendered picture to another app.
 */
final class Share {
  private Share() { }

  /** The address to publish to: the user's own, else the one from Cfg, always ending in "/". */
  static String address(Data d) {
    String a = d.set.shareUrl.trim();
    if (a.isEmpty()) a = Cfg.shareUrl();
    // The slash is added only to a non-empty address, so callers can still test for "none set"
    // with isEmpty(), and send() can append "publish" or "remove" directly.
    if (!a.isEmpty() && !a.endsWith("/")) a = a + "/";
    return a;
  }

  /** The key sent along: the user's own, else the one from Cfg. */
  static String key(Data d) {
    String k = d.set.shareKey.trim();
    return k.isEmpty() ? Cfg.shareKey() : k;
  }

  /** The page showing everyone's times is the publishing address itself. */
  static String page(Data d) { return address(d); }

  /** This person's id.  Made once and kept in the settings. */
  static String id(Data d) {
    // The id is two newId() values joined. It is stored only in d.set, so it outlives this run
    // only once the settings are saved.
    if (d.set.shareId.isEmpty()) d.set.shareId = Data.newId() + Data.newId();
    return d.set.shareId;
  }

  /** The first day shown: today. */
  static LocalDate from(Data d) { return d.today(); }

  /** The picture as PNG bytes. */
  static byte[] png(Bitmap b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument of 100 has no effect.
    b.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** The JSON that is published: key, label, id, time zone and seven days in two versions. */
  static String body(Data d, LocalDate weekStart) throws JSONException {
    Avail av = new Avail(d);
    JSONObject o = new JSONObject();
    o.put("v", 2);
    o.put("key", key(d));
    o.put("label", d.set.shareName.trim());
    o.put("id", id(d));
    o.put("zone", d.home().getId());
    JSONObject w = new JSONObject();
    // Both versions cover the same seven days from weekStart and differ only in the flag passed to
    // Avail.days.
    w.put("now", days(av.days(weekStart, 7, false)));
    w.put("usual", days(av.days(weekStart, 7, true)));
    o.put("days", w);
    return o.toString();
  }

  /**
   * One object per day: the ISO date, the off and changed flags, and its blocks with the short
   * keys k, s, e and p.
   */
  private static JSONArray days(List<Avail.Day> src) throws JSONException {
    JSONArray days = new JSONArray();
    for (Avail.Day day : src) {
      JSONObject e = new JSONObject().put("date", day.date.toString())
          .put("off", day.off).put("changed", day.changed);
      JSONArray bs = new JSONArray();
      for (Avail.Block b : day.blocks)
        bs.put(new JSONObject().put("k", b.kind).put("s", b.start).put("e", b.end).put("p", b.pass));
      e.put("blocks", bs);
      days.put(e);
    }
    return days;
  }

  /** The outcome of one request: whether it succeeded, and if not, why. */
  static final class Result { boolean ok; String error = ""; }

  /** Publishes the days starting at weekStart.  Goes to the network, so call it off the main thread. */
  static Result publishNow(Data d, LocalDate weekStart) {
    try {
      return send(d, "publish", body(d, weekStart));
    } catch (JSONException e) {
      Result r = new Result();
      // getMessage() may be null; String.valueOf turns that into the text "null" rather than
      // failing.
      r.error = String.valueOf(e.getMessage());
      return r;
    }
  }

  /** Removes this person's entry.  Goes to the network, so call it off the main thread. */
  static Result removeNow(Data d) {
    try {
      return send(d, "remove", new JSONObject().put("key", key(d)).put("id", id(d)).toString());
    } catch (JSONException e) {
      Result r = new Result();
      r.error = String.valueOf(e.getMessage());
      return r;
    }
  }

  /** Posts the JSON to address + path and reads { ok, error } from the answer. */
  private static Result send(Data d, String path, String json) {
    Result r = new Result();
    String page = address(d);
    if (page.isEmpty()) { r.error = "no address"; return r; }
    try {
      // The answer is trimmed first, so surrounding whitespace or a trailing newline does not
      // break parsing. Non-JSON answers land in the catch below.
      JSONObject back = new JSONObject(Net.post(page + path, json).trim());
      // A missing "ok" counts as failure, and a refusal without "error" is reported as "refused".
      r.ok = back.optBoolean("ok", false);
      if (!r.ok) r.error = back.optString("error", "refused");
    } catch (IOException | JSONException e) {
      // Falls back to the class name, so a failed request always carries a non-empty error to
      // show.
      r.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
    return r;
  }

  /** Called on the main thread with the result. */
  interface Done { void done(Result r); }

  /** Publishes on a thread of its own and reports back on the main thread. */
  static void publish(Activity a, Data d, Done done) {
    LocalDate from = from(d);   // taken now, not when the thread runs
    background(a, () -> publishNow(d, from), done);
  }

  /** Removes on a thread of its own and reports back on the main thread. */
  static void remove(Activity a, Data d, Done done) {
    background(a, () -> removeNow(d), done);
  }

  /** Runs the job off the main thread and delivers its result on it. */
  private static void background(Activity a, Supplier<Result> job, Done done) {
    new Thread(() -> {
      Result r = job.get();
      a.runOnUiThread(() -> done.done(r));
    }, "jalvelin-share").start();
  }

  /** Writes the picture to the app's cache so it can be handed out through the FileProvider. */
  static File save(Context c, Bitmap bit) throws IOException {
    File dir = new File(c.getCacheDir(), "share");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no folder");
    File f = new File(dir, "tutor-schedule.png");    // one name: each save replaces the last
    try (FileOutputStream out = new FileOutputStream(f)) {
      bit.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return f;
  }

  /** Hands the picture to the system chooser with read permission on its URI. */
  static void share(Activity a, Bitmap bit) throws IOException {
    File f = save(a, bit);
    // The authority must match the FileProvider declared as package name + ".files". The file must
    // also lie under a path that provider exposes, or getUriForFile throws.
    Uri u = FileProvider.getUriForFile(a, a.getPackageName() + ".files", f);
    Intent send = new Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, u)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The read grant is set on the chooser intent too, since the chooser is what actually gets
    // started.
    a.startActivity(Intent.createChooser(send, a.getString(R.string.av_share_title))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
  }

  /** Opens the page in the browser; shows a message if nothing can open it. */
  static void openPage(Activity a, String page) {
    // Any failure here, such as no app able to open the URI, ends in the same message.
    try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page))); }
    catch (Exception e) { Toast.makeText(a, R.string.av_no_folder, Toast.LENGTH_LONG).show(); }
  }
}
