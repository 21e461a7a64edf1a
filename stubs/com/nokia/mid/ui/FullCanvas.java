package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's full-screen canvas (a device API that no package registry serves):
 * a plain MIDP Canvas that switches to full-screen mode, which is all GameScreen2 uses of it.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
