// Stand-in for the device library's DirectUtils (no registry serves it).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Offers only getDirectGraphics; the device class also creates images.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
