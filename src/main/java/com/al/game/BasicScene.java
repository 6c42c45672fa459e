/*
 * A concrete Scene in which every overridden hook (start, update, paint, stop, hide) and the extra
 * render method do nothing; the priority setter ignores its argument and the getter always returns
 * 0.
 */
package com.al.game;

import javax.microedition.lcdui.Graphics;

public class BasicScene extends Scene {
    private int frameCount;

    @Override
    protected void onStart() {

    }

    @Override
    protected void update() {

    }

    @Override
    protected void paint(Graphics g) {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onHide() {

    }

    public void render(Graphics g) {

    }

    public final synchronized int getPriority() {
        return 0;
    }

    public final synchronized void setPriority(int arg0) {
    }
}
