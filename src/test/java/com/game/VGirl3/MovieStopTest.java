package com.game.VGirl3;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class MovieStopTest {

    /** The menu, then the movie's end (its load timed out), each come while the player is still being made: it is closed once made. */
    @Test
    public void aPlayerStillBeingMadeWhenTheMovieIsLeftIsClosedOnceMade() throws Exception {
        final GameHarness game = GameHarness.toFinalMovie();
        ContentPlayer movie = (ContentPlayer) game.layerOf(ContentPlayer.class);
        // The half second lets the movie start before its load is swapped for the late one.
        Thread.sleep(500);
        Vector calls = loadLate(movie);
        game.press(GameHarness.SOFT_LEFT); // Menu
        waitClosed(game, calls);
        game.waitFor("the in-game menu", new GameHarness.Condition() {
            public boolean holds() {
                return game.canvas.getMainMenu() != null;
            }
        });
        game.press(GameHarness.FIRE);
        PhoneSteps.waitRunning(game, movie.getName());

        calls = loadLate(movie);
        // With its load begun at 1 ms, the timeout has long passed, so the next update puts up the
        // error panel.
        movie.loadStartTime = 1L; // its stream began to load long ago: the error panel ends the movie
        waitClosed(game, calls);
    }

    /** A load still making its player: MicroEmulator hands out none, so this one makes it a second after it is asked for. */
    private static Vector loadLate(final ContentPlayer movie) {
        final Vector calls = new Vector();
        // Records each call's name and returns null, so only methods with a void or object result
        // may be called on it; a primitive result would throw.
        final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.addElement(method.getName());
                        return null;
                    }
                });
        // The player is set before loadThread is cleared, so once loadThread is null the player is
        // there to close.
        movie.loadThread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                movie.player = player;
                movie.loadThread = null;
            }
        };
        movie.loadThread.start();
        return calls;
    }

    private static void waitClosed(GameHarness game, final Vector calls) throws Exception {
        // Five seconds covers the one second the player takes to be made.
        game.waitFor("the player closed", new GameHarness.Condition() {
            public boolean holds() {
                return calls.contains("close");
            }
        }, 5000);
    }
}
