/*
 * Frame layout that draws its content clipped to a rounded rectangle covering its full size.
 * onSizeChanged rebuilds the path, and onDraw applies it before children draw.
 */
package jp.co.syrodex.secondscreen.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class ClippingFrameLayout extends FrameLayout {

  /**
   * Null until the first layout pass, when onDraw skips clipping.
   */
  Path mClipPath;

  @SuppressLint("NewApi")
  public ClippingFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init();
  }

  public ClippingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public ClippingFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ClippingFrameLayout(Context context) {
    super(context);
    init();
  }

  private void init() {
    // Software rendering makes the path clip take effect; older hardware-accelerated pipelines do
    // not support clipping to arbitrary paths.
    setLayerType(LAYER_TYPE_SOFTWARE, null);
    // A view group skips onDraw unless told otherwise, and onDraw sets the clip.
    setWillNotDraw(false);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    mClipPath = new Path();
    // Corner radius is 10 dp in pixels, e.g. 20 px at density 2.0 or 30 px at 3.0.
    int radius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,getResources().getDisplayMetrics());
    mClipPath.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mClipPath!=null)
      canvas.clipPath(mClipPath);
    super.onDraw(canvas);
  }

}
