package com.al.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.al.game.events.GameContext;
import com.al.game.events.TextResource;

/**
 * A GameView of a MIDlet of its own with no game on it and no game loop
 * running, for the framework's tests.
 */
final class BareView extends GameView {

    private BareView(GameMidlet midlet) {
        super(midlet);
    }

    static BareView create() {
        MidpSetup.init();
        // getGameScreen returns what createGameScreen builds, so the cast to BareView holds.
        return (BareView) new GameMidlet() {
            protected TextResource createResourceLoader() {
                return new TextResource(1);
            }

            protected GameView createGameScreen() {
                return new BareView(this);
            }
        }.getGameScreen();
    }

    /**
     * No game runs on this view, so messages and responses are dropped.
     */
    protected void handleMessage(GameContext event) {
    }

    protected void handleResponse(GameContext event) {
    }

    /** A running layer that fills the screen with its colour and keeps the keys it is given. */
    static class Layer extends Scene {
        final int color;
        final Vector keys = new Vector();

        Layer(String name, int color) {
            super(name);
            this.color = color;
            // Starts in the running state, so it takes keys and paints without first being ticked.
            setState(STATE_RUNNING);
        }

        protected void update() {
        }

        protected void paint(Graphics g) {
            g.setColor(color);
            // Fills a fixed 240 × 320 area, which is taken as the whole screen.
            g.fillRect(0, 0, 240, 320);
        }

        protected void keyPressed(int key, long time) {
            // Boxed, since a Vector holds only objects.
            keys.addElement(new Integer(key));
        }
    }
}
