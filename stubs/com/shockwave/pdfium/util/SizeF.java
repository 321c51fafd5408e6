/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.util.SizeF (a scaled page size), as used by
 * the PDF viewer library.
 */
package com.shockwave.pdfium.util;

public class SizeF {
    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
