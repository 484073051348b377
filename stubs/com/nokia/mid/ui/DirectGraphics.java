// Stand-in for the device library's DirectGraphics (no registry serves it). MIDP Graphics has no
// alpha, so setARGBColor sets the RGB part only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A class here; the device library declares DirectGraphics as an interface.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }
}
