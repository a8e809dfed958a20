/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. It holds only what GameCanvas uses: a Canvas that takes the whole screen, so that the
 * soft keys (-6 left, -7 right) reach keyPressed and keyReleased instead of the host's command
 * bar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand and setCommandListener; this
 * stub keeps Canvas's versions.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
