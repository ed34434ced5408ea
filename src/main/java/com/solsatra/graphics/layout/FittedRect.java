/*
 * Computes a pixel rectangle from a ViewportSpec and a screen size. Fractions are scaled by the
 * screen size and pixel offsets are added to get the raw box. With ratioByHeight or ratioByWidth,
 * the box is then reshaped to vp.aspectRatio around its centre, or centred on the screen instead
 * when the reshaped box would overflow it. A ratio mode with a nonpositive aspectRatio leaves
 * every field 0.
 */
package com.solsatra.graphics.layout;

public final class FittedRect {
  public float x;
  public float y;
  public float width;
  public float height;

  public FittedRect(ViewportSpec vp, int screenWidth, int screenHeight) {
    x = y = width = height = 0.f;

    if ((vp.ratioByHeight || vp.ratioByWidth) && (vp.aspectRatio <= 0.f)) return;
    {
      float no_margin_no_ratio_x1 = vp.left * (float)  screenWidth + vp.leftOffset;
      float no_margin_no_ratio_x2 = vp.right * (float)  screenWidth + vp.rightOffset;
      float no_margin_no_ratio_y1 = vp.top * (float) screenHeight + vp.topOffset;
      float no_margin_no_ratio_y2 = vp.bottom * (float) screenHeight + vp.bottomOffset;

      x = no_margin_no_ratio_x1;
      y = no_margin_no_ratio_y1;

      width = no_margin_no_ratio_x2 - no_margin_no_ratio_x1;
      height = no_margin_no_ratio_y2 - no_margin_no_ratio_y1;
    }

    if (vp.ratioByHeight == true) {
      // On a 1000 by 600 full screen with ratio 2, margin_y is 500, the centre is 300 and the top
      // 50; 50 plus 500 fits, so y becomes 50 and height 500.
      float margin_y = (1.f / vp.aspectRatio) * width;

      float center_y = y + (height / 2.f);
      float no_margin_y = Math.abs(center_y - (margin_y / 2.f));

      if ((int) (no_margin_y + margin_y) > screenHeight) {
        width = height * vp.aspectRatio;
        x = ((float) screenWidth - width) / 2.f;
      }
      else {
        height = margin_y;
        y = no_margin_y;
      }
    }

    else if (vp.ratioByWidth == true) {
      float margin_x = vp.aspectRatio * height;

      float center_x = x + (width / 2.f);
      float no_margin_x = Math.abs(center_x - (margin_x / 2.f));

      if ((int) (no_margin_x + margin_x) > screenWidth) {
        height = width / vp.aspectRatio;
        y = ((float) screenHeight - height) / 2.f;
        height = width / vp.aspectRatio;
      }
      else {
        width = margin_x;
        x = no_margin_x;
      }
    }
  }
};
