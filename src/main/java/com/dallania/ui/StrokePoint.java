/*
 * Serializable record of a scale, an index and a pivot copied into two floats, unaffected by later
 * PointF changes.
 */
package com.dallania.ui;

import android.graphics.PointF;

import java.io.Serializable;

public final class StrokePoint implements Serializable {
  float scale;
  private float pivotX;
  private float pivotY;
  int index;

  public StrokePoint(float scale, PointF pivot, int index) {
    this.scale = scale;
    pivotX = pivot.x;
    pivotY = pivot.y;
    this.index = index;
  }
}
