/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
 * A full-screen Canvas; the soft keys reach keyPressed as -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
