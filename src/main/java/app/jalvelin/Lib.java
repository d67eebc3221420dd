package app.jalvelin;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared background executor and main thread handler. */
final class Lib {

  private Lib() {}

  /** Shared background executor. */
  static final ExecutorService BG = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "jalvelin-bg");
    t.setDaemon(true);
    return t;
  });
  static final Handler MAIN = new Handler(Looper.getMainLooper());
}
