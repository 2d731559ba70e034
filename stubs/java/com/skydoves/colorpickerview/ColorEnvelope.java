// Stand-in for com.github.skydoves:colorpickerview (ColorEnvelope), which no registry here serves:
// only the members the app calls, written from its callers.
package com.skydoves.colorpickerview;

/**
 * A picked colour: as an ARGB int, and as eight hex digits AARRGGBB without "#".
 */
public class ColorEnvelope {
    private final int color;

    public ColorEnvelope(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public String getHexCode() {
        return String.format("%08X", color);
    }
}
