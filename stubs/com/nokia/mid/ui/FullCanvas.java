// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
// It only puts the canvas into full-screen mode, so that the game draws on the whole screen and
// the soft keys (-6, -7) reach keyPressed; the game calls no other member of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
