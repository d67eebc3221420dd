/*
 * Builds MainActivity through Robolectric's full setup, draws the decor view with native graphics
 * into target/launch.png, and prints the visible non-empty texts of the view tree. It asserts
 * nothing.
 */
package app.jalvelin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens MainActivity as Android would, draws its window to target/launch.png and
 * prints the title and the tab labels it shows. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

  @Test
  public void launch() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = a.getWindow().getDecorView();
    // The size comes from the layout done in setup; createBitmap throws on a zero width or height.
    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
      // PNG is lossless, so the quality value 100 has no effect.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    StringBuilder shown = new StringBuilder();
    texts(root, shown);
    System.out.println("Shown on screen:\n" + shown);
  }

  private static void texts(View v, StringBuilder out) {
    // A view that is not visible skips its whole subtree.
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      out.append("  ").append(((TextView) v).getText()).append('\n');
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
  }
}
