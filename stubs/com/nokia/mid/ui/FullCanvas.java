// Stand-in for the device library's FullCanvas (no registry serves it): a Canvas that takes the
// whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks the device class's soft-key constants such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
