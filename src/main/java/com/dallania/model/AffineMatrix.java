/*
 * Holds a 2D affine transform as six component strings, set together through setComponents, and
 * turns them into a 3x3 float matrix when getMatrix is called. The parsed matrix is cached in
 * values. Index, opacity and the flags are plain fields that other code reads and writes directly.
 */
package com.dallania.model;

public final class AffineMatrix {
    public boolean hasMatrix;
    public float[] values;
    public int index;
    public boolean hasOpacity;
    public String scaleX = "";
    public String skewY = "";
    public String skewX = "";
    public String scaleY = "";
    public String translateX = "";
    public String translateY = "";
    public double opacity = 0.0d;
    public boolean enabled = true;

    public final synchronized void setComponents(String scaleX, String skewY, String skewX, String scaleY, String translateX, String translateY) {
        this.scaleX = scaleX;
        this.skewY = skewY;
        this.skewX = skewX;
        this.scaleY = scaleY;
        this.translateX = translateX;
        this.translateY = translateY;
    }

    /**
     * Fills values only while it is null, so setComponents calls made after the first getMatrix
     * leave the returned array unchanged. Empty strings become 0, and non-numeric text makes
     * Float.valueOf throw NumberFormatException.
     */
    public final float[] getMatrix() {
        if (this.values == null) {
            this.values = new float[9];
            // Row-major layout: row one is scaleX, skewX, translateX and row two is skewY, scaleY,
            // translateY, which differs from setComponents' argument order.
            this.values[0] = this.scaleX.equals("") ? 0.0f : Float.valueOf(this.scaleX).floatValue();
            this.values[1] = this.skewX.equals("") ? 0.0f : Float.valueOf(this.skewX).floatValue();
            this.values[2] = this.translateX.equals("") ? 0.0f : Float.valueOf(this.translateX).floatValue();
            this.values[3] = this.skewY.equals("") ? 0.0f : Float.valueOf(this.skewY).floatValue();
            this.values[4] = this.scaleY.equals("") ? 0.0f : Float.valueOf(this.scaleY).floatValue();
            this.values[5] = this.translateY.equals("") ? 0.0f : Float.valueOf(this.translateY).floatValue();
            this.values[6] = 0.0f;
            this.values[7] = 0.0f;
            this.values[8] = 1.0f;
        }
        return this.values;
    }

}
