package com.al.VGirl3.core;

import com.al.game.GameView;
import com.al.game.events.GameContext;
import com.game.VGirl3.EventHandler;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainMenuScreen;
import com.game.VGirl3.RoomMapScreen;

/** The steps every minigame test takes: ask for it as the story does, through its intro, to its end. */
public final class MiniGamePlay {

    private MiniGamePlay() {
    }

    /**
     * The minigame is asked for as the story does, the screen it came from is left as that screen does, the game is
     * loaded, and a date is set as the story's "Next Minigame Details" does (the game reports its result to it).
     */
    public static MiniGame request(final GameHarness game, int date, String id, final String name) throws Exception {
        EventHandler.handleEvent(new GameContext(2, "Request Minigame", id.getBytes(), null), null, game.canvas);
        game.canvas.resetLayerNamed(MainMenuScreen.menuName);
        game.canvas.resetLayerNamed(RoomMapScreen.screenName);
        game.waitFor(name, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                MiniGame mg = (MiniGame) game.layer(name);
                return mg != null && mg.getLoadingPercent() == 100 && mg.getState3() != GameView.MODE_SHOW;
            }
        });
        MiniGame mg = (MiniGame) game.layer(name);
        waitState(game, mg, 0);
        game.canvas.onTimer(date, 180L); // after the map's own "Next Minigame Details" answer
        return mg;
    }

    /**
     * Through the goal and keys boxes (first round only) and "Ready", to the play state. A countdown > 0 replaces the
     * round's own one (set at "Ready", before it starts) to keep the test short.
     */
    public static void toPlay(GameHarness game, final MiniGame mg, boolean intro, long countdown) throws Exception {
        if (intro) {
            pressUntil(game, mg, 1);
            game.press(GameHarness.FIRE);
        }
        waitState(game, mg, 4);
        if (countdown > 0) {
            mg.setFrameInterval(countdown);
        }
        game.press(GameHarness.FIRE);
        game.waitFor("play state of " + mg.getName2(), new GameHarness.Condition() {
            public boolean holds() {
                return mg.getState2() != 4 && mg.getState2() != 5;
            }
        });
    }

    /** Loses every life with a wrong key (each loss: "lost a life", then "Ready" and a key for the next try). */
    public static void loseLives(GameHarness game, MiniGame mg, int key) throws Exception {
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

    /** FIRE until the game shows that state (the first key may come before the loading screen has let go). */
    public static void pressUntil(GameHarness game, MiniGame mg, int state) throws Exception {
        for (int i = 0; i < 10 && mg.getState2() != state; i++) {
            game.press(GameHarness.FIRE);
            Thread.sleep(300);
        }
        waitState(game, mg, state);
    }

    public static void waitState(GameHarness game, final MiniGame mg, final int state) throws Exception {
        game.waitFor("state " + state + " of " + mg.getName2(), new GameHarness.Condition() {
            public boolean holds() {
                return mg.getState2() == state;
            }
        });
    }

    /**
     * Won: the result box, FIRE. Lost: the result box, FIRE, "Try again?" No. The layer closes and the answer to the
     * result request brings the map, or a movie whose right soft key leads to the map.
     */
    public static void finish(final GameHarness game, final MiniGame mg, boolean won) throws Exception {
        waitState(game, mg, 9);
        game.press(GameHarness.FIRE);
        if (!won) {
            waitState(game, mg, 15);
            game.press(GameHarness.SOFT_RIGHT);
        }
        game.waitFor(mg.getName2() + " closed", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.layer(mg.getName2()) == null;
            }
        });
        game.waitFor("map after " + mg.getName2(), new GameHarness.Condition() {
            public boolean holds() throws Exception {
                if (game.layer(RoomMapScreen.screenName) != null) {
                    return true;
                }
                game.press(GameHarness.SOFT_RIGHT); // the movie's action
                Thread.sleep(300);
                return false;
            }
        });
    }
}
