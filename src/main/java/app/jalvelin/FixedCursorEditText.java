package app.jalvelin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/**
 * An EditText whose text cursor does not blink: it is drawn as a solid
 * vertical bar instead of the default native blinking cursor. The bar is
 * drawn whenever the view has focus and no text is selected, and
 * disappears when the view loses focus.
 */
public class FixedCursorEditText extends EditText {

  private final Paint cursorPaint;

  public FixedCursorEditText(Context context) {
    super(context);
    // Hide the default blinking native cursor completely; we draw our own.
    setCursorVisible(false);
    cursorPaint = new Paint();
    // The bar starts in the current text color, and the setTextColor override keeps it in step
    // afterwards.
    cursorPaint.setColor(getCurrentTextColor());
  }

  @Override
  public void setTextColor(int color) {
    super.setTextColor(color);
    cursorPaint.setColor(color);
  }

  @Override
  protected void onSelectionChanged(int selectionStart, int selectionEnd) {
    super.onSelectionChanged(selectionStart, selectionEnd);
    // Redraw so the bar follows the caret to its new position.
    invalidate();
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction,
      Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    // Redraw so the bar appears on gaining focus and vanishes on losing it.
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    Layout layout = getLayout();
    int selectionStart = getSelectionStart();

    // We only draw the cursor if the view is focused and has a valid
    // cursor position.
    if (layout == null || !isFocused() || selectionStart < 0) {
      return;
    }

    boolean isCaret = (selectionStart == getSelectionEnd());
    if (!isCaret) {
      // A range is selected; no cursor bar then.
      return;
    }

    // Calculate position of the cursor
    int line = layout.getLineForOffset(selectionStart);
    // Layout coordinates are relative to the text area, so the view's padding, and vertically the
    // gravity's offset, are added to place the bar.
    float x = layout.getPrimaryHorizontal(selectionStart) + getCompoundPaddingLeft();
    float top = layout.getLineTop(line) + getTotalPaddingTop();
    float bottom = layout.getLineBottom(line) + getTotalPaddingTop();

    // Draw a solid vertical bar, at least 2px wide
    float cursorWidth = Math.max(2.0f, 2.0f * getResources().getDisplayMetrics().density);
    canvas.drawRect(x, top, x + cursorWidth, bottom, cursorPaint);
  }
}
