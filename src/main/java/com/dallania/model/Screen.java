/*
 * Scene with frame count, frame rate, list index and a pointer flag, plus transforms kept with
 * their index values in a parallel list.
 */
package com.dallania.model;

import java.util.List;
import java.util.Vector;

public final class Screen extends Scene {
    public int frameCount = 0;
    public float frameRate = 0f;
    public int index;
    public boolean hasPointer = false;
    public Vector<AffineMatrix> transforms;
    public List<Integer> transformIds;

    /**
     * Both lists start null, so they must be assigned before this call or it throws
     * NullPointerException.
     */
    public final void addTransform(AffineMatrix transform) {
        transforms.add(transform);
        transformIds.add(transform.index);
    }

}
