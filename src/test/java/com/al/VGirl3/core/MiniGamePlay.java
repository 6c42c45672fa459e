package com.al.VGirl3.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.al.game.GameView;
import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.game.VGirl3.EventHandler;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.MainMenuScreen;
import com.game.VGirl3.RoomMapScreen;

/** The steps the minigame tests take: ask for one as the story does, through its intro, to its end. */
public final class MiniGamePlay {

    /** What a test waits for in a minigame's layer. */
    public interface Ready {
        boolean holds(MiniGame mg) throws Exception;
    }

    private MiniGamePlay() {
    }

    /** The game with date 1 on, as the story's "Next Minigame Details" sets it when a date's minigame is played. */
    public static GameHarness toDate() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        // The date is set once the main menu is up. Tests built on this read its result back from
        // MainCanvas.dateResultValues[0].
        game.canvas.setNextEvent(1, 180L);
        return game;
    }

    /** Asks for the minigame as the story does and leaves the screen it came from as the menu and the map do. */
    public static int ask(GameHarness game, String id) throws Exception {
        // Waited for before the request, since the menu and the map are reset right after it.
        waitRunning(game, RoomMapScreen.screenName);
        // The ids are digit strings, so getBytes() gives the same bytes in any platform charset.
        int handled = EventHandler.handleEvent(new GameContext(2, "Request Minigame", id.getBytes(), null), null, game.canvas);
        // Both are reset, whichever one the request came from. The handled count is returned
        // unchecked, so callers assert it themselves.
        game.canvas.resetLayerNamed(MainMenuScreen.menuName);
        game.canvas.resetLayerNamed(RoomMapScreen.screenName);
        return handled;
    }

    /** Waits until that screen, if it is there, runs (as it must to take a key): closed sooner, it is never stopped. */
    public static void waitRunning(final GameHarness game, final String name) throws Exception {
        game.waitFor(name + " running", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                Scene layer = game.layer(name);
                // No layer of that name ends the wait as well, so a screen already gone never
                // blocks.
                return layer == null || layer.getState() > Scene.STATE_DONE;
            }
        });
    }

    /** Waits until the minigame's layer is there and holds that, and returns it. */
    public static MiniGame waitLayer(final GameHarness game, final String name, final Ready ready) throws Exception {
        game.waitFor(name, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                MiniGame mg = (MiniGame) game.layer(name);
                // A null casts without error, but a layer of that name that is no MiniGame throws
                // here instead of being waited on.
                return mg != null && ready.holds(mg);
            }
        });
        // Read again rather than kept from the condition, so it is the layer present when the wait
        // ended.
        return (MiniGame) game.layer(name);
    }

    /**
     * The minigame is asked for as the story does, the screen it came from is left as that screen does, the game is
     * loaded, and a date is set as the story's "Next Minigame Details" does (the game reports its result to it).
     */
    public static MiniGame request(GameHarness game, int date, String id, String name) throws Exception {
        ask(game, id);
        MiniGame mg = waitLayer(game, name, new Ready() {
            public boolean holds(MiniGame mg) {
                return mg.getLoadingPercent() == 100 && mg.getState() != GameView.MODE_SHOW;
            }
        });
        waitState(game, mg, 0);
        game.canvas.setNextEvent(date, 180L); // after the map's own "Next Minigame Details" answer
        return mg;
    }

    /** Asked for as the story does; waits for its intro and the loading screen gone (while it runs, it takes the keys). */
    public static MiniGame requestIntro(final GameHarness game, String id, String name) throws Exception {
        ask(game, id);
        return waitLayer(game, name, new Ready() {
            public boolean holds(MiniGame mg) {
                Scene loading = game.canvas.getLoadingScreen();
                return mg.getGameState() == 0 && mg.getState() >= Scene.STATE_RUNNING && loading.getState() == Scene.STATE_READY;
            }
        });
    }

    /** Asked for as the story does; once loaded, FIRE through its two intro boxes. */
    public static MiniGame requestPastIntro(GameHarness game, String id, String name) throws Exception {
        // Fails at once, before any wait, if the request is not handled exactly once.
        assertEquals(1, ask(game, id));
        MiniGame mg = waitLayer(game, name, new Ready() {
            public boolean holds(MiniGame mg) {
                return mg.getLoadingPercent() == 100;
            }
        });
        // Up to 20 FIREs with no pause until the keys box (1). The next FIRE must bring state 3 at
        // once, since that is asserted with no wait.
        fireUntil(game, mg, 1, 20, 0);
        game.press(GameHarness.FIRE);
        assertEquals(3, mg.getGameState());
        return mg;
    }

    /**
     * Asked for from that screen as the story does (a handled request closes it); once a new layer of that type shows
     * its intro, FIRE through it and "Ready" to "Go".
     */
    public static MiniGame requestFrom(GameHarness game, String from, String id, String name, final Class type,
            final MiniGame old) throws Exception {
        waitRunning(game, from);
        // Handled with the screen it came from. Only a handled request pops the soft labels and
        // closes that screen; an unhandled one leaves the screen as it was.
        if (EventHandler.handleEvent(new GameContext(2, "Request Minigame", id.getBytes(), null), game.layer(from), game.canvas) == 1) {
            game.canvas.popSoftLabels();
            game.canvas.resetLayerNamed(from);
        }
        MiniGame mg = waitLayer(game, name, new Ready() {
            public boolean holds(MiniGame mg) {
                // mg != old skips the last game's layer still open under the same name. The type
                // check skips a layer of another class with that name.
                return mg != old && type.isInstance(mg) && mg.isDrawable()
                        && (mg.getState() == Scene.STATE_RUNNING || mg.getState() == Scene.STATE_WAITING);
            }
        });
        assertEquals(0, mg.getGameState());
        fireUntil(game, mg, 1, 5, 400); // the first frames after loading may miss a key
        assertEquals(1, mg.getGameState()); // the keys
        game.press(GameHarness.FIRE);
        waitState(game, mg, 4, 3000); // level 1, then "Ready"
        game.press(GameHarness.FIRE);
        waitState(game, mg, 2, 3000); // "Go"
        return mg;
    }

    /** Asked for from the menu or the last game's Score screen (closed first); waits until it stops at its intro. */
    public static MiniGame requestStopped(GameHarness game, String id, String name) throws Exception {
        // Closed before asking, so a Score screen left by the last round's toScore does not stay
        // above the new game.
        game.canvas.resetLayerNamed("Score");
        ask(game, id);
        MiniGame mg = waitLayer(game, name, new Ready() {
            public boolean holds(MiniGame mg) {
                // Waits only for MODE_STOP, not for the loading to end. The intro state is
                // asserted next.
                return mg.getState() == GameView.MODE_STOP;
            }
        });
        assertEquals("play intro", 0, mg.getGameState());
        return mg;
    }

    /**
     * Through the goal and keys boxes (first round only) and "Ready", to the play state. A countdown > 0 replaces the
     * round's own one (set at "Ready", before it starts) to keep the test short.
     */
    public static void toPlay(GameHarness game, final MiniGame mg, boolean intro, long countdown) throws Exception {
        if (intro) {
            fireUntil(game, mg, 1, 10, 300); // the first key may come before the loading screen has let go
            waitState(game, mg, 1);
            game.press(GameHarness.FIRE);
        }
        waitState(game, mg, 4);
        // Set after state 4 shows and before the FIRE that leaves it. Set earlier, it would be
        // overwritten by the round's own countdown, which is set at "Ready".
        if (countdown > 0) {
            mg.setFrameInterval(countdown);
        }
        game.press(GameHarness.FIRE);
        game.waitFor("play state of " + mg.getName(), new GameHarness.Condition() {
            public boolean holds() {
                // Play is taken as any state other than "Ready" (4) and "Go" (5), so the caller
                // need not know each game's play number.
                return mg.getGameState() != 4 && mg.getGameState() != 5;
            }
        });
    }

    /**
     * FIRE at each box, waiting for it (within millis): the goal and keys boxes (first round only), "Ready", then that
     * state. A countdown > 0 replaces the round's own one at "Ready", to keep the test short.
     */
    public static void fireTo(GameHarness game, MiniGame mg, boolean intro, long countdown, int state, long millis) throws Exception {
        if (intro) {
            fireUntil(game, mg, 1, 10, 300); // as in toPlay: the first key may come before the game takes keys
            waitState(game, mg, 1, millis);
            game.press(GameHarness.FIRE);
        }
        waitState(game, mg, 4, millis);
        if (countdown > 0) {
            mg.setFrameInterval(countdown);
        }
        game.press(GameHarness.FIRE);
        waitState(game, mg, state, millis);
    }

    /** Play intro, key intro, "Ready": FIRE each (again if the loading screen took it); then waits for "GO" to end. */
    public static void fireThrough(GameHarness game, MiniGame mg) throws Exception {
        // The state each FIRE must bring: the keys box (1), "Ready" (4), "Go" (5). Each gets up to
        // 10 presses, 200 ms apart.
        int[] states = { 1, 4, 5 };
        for (int i = 0; i < states.length; i++) {
            fireUntil(game, mg, states[i], 10, 200);
            // Checked after the tries, so a key never taken fails here, showing the state the game
            // stuck in.
            assertEquals(states[i], mg.getGameState());
        }
        waitState(game, mg, 2);
    }

    /** Loses every life with a wrong key (each loss: "lost a life", then "Ready" and a key for the next try). */
    public static void loseLives(GameHarness game, MiniGame mg, int key) throws Exception {
        // Counts down from the lives left now. The last loss leads to the result with no "Ready"
        // (13) to answer.
        for (int life = mg.getCurrentCount(); life > 0; life--) {
            waitState(game, mg, 2);
            game.press(key);
            waitState(game, mg, 12);
            if (life > 1) {
                waitState(game, mg, 13);
                game.press(GameHarness.FIRE);
            }
        }
    }

    /**
     * Asked for from the menu at a date and lost with no key but FIRE at each "Ready" after a lost life, within millis;
     * "Try again?" No: the date gets the Bad result, the stat 10 less, and the map shows.
     */
    public static MiniGame loseUntouched(GameHarness game, String id, String name, Class type, long millis) throws Exception {
        // A copy, taken before play, so the check below compares with the stats as they were.
        int[] stats = (int[]) MainCanvas.tamaStatValues.clone();
        MiniGame lost = requestFrom(game, MainMenuScreen.menuName, id, name, type, null);
        long end = System.currentTimeMillis() + millis;
        // Polled every 50 ms. FIRE is pressed only in state 13, so no other box is answered here.
        while (lost.getGameState() != 9 && System.currentTimeMillis() < end) {
            if (lost.getGameState() == 13) {
                game.press(GameHarness.FIRE); // "Ready" after a lost life
            }
            Thread.sleep(50);
        }
        assertEquals(9, lost.getGameState());
        result(game, lost, false, 5000); // the result, then "retry?" No
        waitMap(game);
        assertEquals(-1, MainCanvas.dateResultValues[0]); // Bad Minigame Result, to date 1 (the map has moved the story on)
        // The stat never goes below 0: a stat of 4 is expected to end at 0, one of 25 at 15.
        assertEquals(Math.max(0, stats[0] - 10), MainCanvas.tamaStatValues[0]);
        return lost;
    }

    /** FIRE, that long apart, until the game shows that state or that many keys are pressed. */
    public static void fireUntil(GameHarness game, MiniGame mg, int state, int tries, long millis) throws Exception {
        // The state is checked before each press, so nothing is pressed if the state is already
        // there, and nothing at all with tries 0.
        for (int i = 0; i < tries && mg.getGameState() != state; i++) {
            game.press(GameHarness.FIRE);
            Thread.sleep(millis);
        }
    }

    public static void waitState(GameHarness game, MiniGame mg, int state) throws Exception {
        // 20 s is the default limit for every state wait.
        waitState(game, mg, state, 20000);
    }

    public static void waitState(GameHarness game, final MiniGame mg, final int state, long millis) throws Exception {
        game.waitFor("state " + state + " of " + mg.getName(), new GameHarness.Condition() {
            public boolean holds() {
                return mg.getGameState() == state;
            }
        }, millis);
    }

    /** The result box (within millis), FIRE; after a loss, "Try again?" (within millis) and No. */
    public static void result(GameHarness game, MiniGame mg, boolean won, long millis) throws Exception {
        waitState(game, mg, 9, millis);
        game.press(GameHarness.FIRE);
        // Only a loss brings "Try again?" (15); SOFT_RIGHT answers No.
        if (!won) {
            waitState(game, mg, 15, millis);
            game.press(GameHarness.SOFT_RIGHT);
        }
    }

    /** The result box is up: FIRE; after a loss, "Try again?" at once, and No. */
    public static void resultNow(GameHarness game, MiniGame mg, boolean won) throws Exception {
        game.press(GameHarness.FIRE);
        if (!won) {
            // Asserted with no wait: the FIRE above must already have brought the box.
            assertEquals("Try again?", 15, mg.getGameState());
            game.press(GameHarness.SOFT_RIGHT);
        }
    }

    /**
     * Won: the result box, FIRE. Lost: the result box, FIRE, "Try again?" No. The layer closes and the answer to the
     * result request brings the map, or a movie whose right soft key leads to the map.
     */
    public static void finish(final GameHarness game, MiniGame mg, boolean won) throws Exception {
        result(game, mg, won, 20000);
        waitClosed(game, mg);
        game.waitFor("map after " + mg.getName(), new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Each check without the map presses SOFT_RIGHT and sleeps 300 ms, so the movie's
                // key is pressed again until the map shows.
                if (game.layer(RoomMapScreen.screenName) != null) {
                    return true;
                }
                game.press(GameHarness.SOFT_RIGHT); // the movie's action
                Thread.sleep(300);
                return false;
            }
        });
    }

    /** The result box is up: it is answered, the layer closes and no minigame is left active. */
    public static void close(GameHarness game, MiniGame mg, boolean won) throws Exception {
        resultNow(game, mg, won);
        waitClosed(game, mg);
        // Checked only after the layer is gone.
        assertFalse(game.canvas.hasActiveMinigame());
    }

    /** The result box, answered; the Score screen comes, the layer is gone. */
    public static void toScore(GameHarness game, MiniGame mg, boolean won) throws Exception {
        waitState(game, mg, 9);
        resultNow(game, mg, won);
        game.waitForLayer("Score");
        waitClosed(game, mg); // its layer may close a frame after the Score answer shows
    }

    public static void waitClosed(final GameHarness game, final MiniGame mg) throws Exception {
        game.waitFor(mg.getName() + " closed", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(mg.getName()) == null;
            }
        });
    }

    /** The game closes its layer and the answer to its result request brings the map. */
    public static void toMap(final GameHarness game, final MiniGame mg) throws Exception {
        game.waitFor("map after " + mg.getName(), new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(mg.getName()) == null && game.layer(RoomMapScreen.screenName) != null;
            }
        });
    }

    /** No minigame active any more, and the map. */
    public static void waitMap(final GameHarness game) throws Exception {
        game.waitFor("the map", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Requires that no minigame is active as well as the map, unlike toMap, which
                // checks only layer names.
                return game.canvas.activeMinigame == null && game.layer(RoomMapScreen.screenName) != null;
            }
        });
    }

    /** The right soft key, at most that many times that long apart, until the map shows. */
    public static void softRightToMap(GameHarness game, int tries, long millis) throws Exception {
        for (int i = 0; i < tries && game.layer(RoomMapScreen.screenName) == null; i++) {
            game.press(GameHarness.SOFT_RIGHT);
            Thread.sleep(millis);
        }
        // Fails here if the tries ran out before the map showed.
        assertNotNull(game.layer(RoomMapScreen.screenName));
    }
}
