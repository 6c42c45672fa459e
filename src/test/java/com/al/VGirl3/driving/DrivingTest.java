package com.al.VGirl3.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import com.al.VGirl3.core.MiniGame;
import com.al.VGirl3.core.MiniGamePlay;
import com.al.game.GameView;
import com.al.game.Scene;
import com.game.VGirl3.ContentPlayer;
import com.game.VGirl3.GameHarness;
import com.game.VGirl3.MainCanvas;
import com.game.VGirl3.RoomMapScreen;

public class DrivingTest {

    /** The game keeps its state in statics: it is started once for both tests, each ends on the map. */
    private static GameHarness game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHarness.toMainMenu();
    }

    /**
     * Date 1 driven to its check points in time (Good result: stats up, the "on time" scene), date 2 run out of time
     * (Bad result: stats down, the "late" scene), then the same drive from the Arcade: back to the map, no score.
     */
    @Test
    public void dateOnTimeDateLateAndArcade() throws Exception {
        // Read once for the whole test. Expected: +10 after the Good date, back to this value
        // after the Bad one, and unchanged after the Arcade drive.
        int stat = MainCanvas.tamaStatValues[0];

        GameScene date = request(game, "1", "Driving");
        // A countdown of 0 keeps the date's own; state 2 is play.
        MiniGamePlay.fireTo(game, date, true, 0, 2, 30000);
        lap(game, date);
        assertEquals(1, date.getResultMode());
        // Answers the result box. A win has no "Try again?".
        game.press(GameHarness.FIRE);
        assertEquals("on time", stat + 10, MainCanvas.tamaStatValues[0]);
        assertTrue(closeMovie(game).indexOf("on time") >= 0); // ResponseFactory's answer to the Good result of date 1
        // closeMovie has reset the movie; by then the drive's layer must be gone too.
        assertNull(game.layer("Driving"));

        date = request(game, "2", "Driving");
        MiniGamePlay.fireTo(game, date, true, 300, 9, 30000); // the date's countdown cut from 60 s, so time runs out at once
        assertEquals(-1, date.getResultMode());
        assertEquals(GameScene.loseMessage, date.getResultText());
        MiniGamePlay.result(game, date, false, 30000); // "Try again?" No
        assertEquals("late", stat, MainCanvas.tamaStatValues[0]);
        assertTrue(closeMovie(game).indexOf("late") >= 0);

        // Set before the request, so this drive runs as the Arcade's and the stat must not change.
        MainCanvas.pendingNewMinigame = true; // as the Arcade room of the map asks for it
        GameScene arcade = request(game, "1", "Driving");
        MiniGamePlay.fireTo(game, arcade, true, 0, 2, 30000);
        lap(game, arcade);
        game.press(GameHarness.FIRE);
        toMap(game, "Driving");
        assertEquals("no score", stat, MainCanvas.tamaStatValues[0]);
    }

    /**
     * A lap of the ring road through all 10 racing points, steering at each corner (Good result: stats up, back to the
     * map), then a race where the clock runs out before the first point (Bad result: stats down, back to the map).
     */
    @Test
    public void lapWonThenTimeRunsOut() throws Exception {
        int stat = MainCanvas.tamaStatValues[0];
        // Set before the first race. For the second race it is set again after the request.
        game.canvas.setNextEvent(1, 180L); // the date the story's "Next Minigame Details" sets

        GameScene race = request(game, "21", "Racing");
        MiniGamePlay.fireTo(game, race, true, 0, 2, 30000);
        lap(game, race);
        assertEquals(1, race.getResultMode());
        game.press(GameHarness.FIRE);
        toMap(game, "Racing");
        assertEquals("won", stat + 10, MainCanvas.tamaStatValues[0]);
        // The Good result, to date 1.
        assertEquals(1, MainCanvas.dateResultValues[0]);

        race = request(game, "21", "Racing");
        game.canvas.setNextEvent(1, 180L); // each game here reports to date 1, not the one the map's answer moved on to (dates: com.game.VGirl3.DateRulesTest)
        MiniGamePlay.fireTo(game, race, true, 300, 9, 30000); // the first 10 s cut, so time runs out at once
        assertEquals(-1, race.getResultMode());
        MiniGamePlay.result(game, race, false, 30000); // "Try again?" No
        toMap(game, "Racing");
        assertEquals("lost", stat, MainCanvas.tamaStatValues[0]);
        assertEquals(-1, MainCanvas.dateResultValues[0]); // the Bad result, to date 1
    }

    /**
     * A practice drive whose check points all lie under the parked car: the compass, asked with the car right on the
     * last one, keeps its frame; at "Go" each point is reached in turn and the drive is won.
     */
    @Test
    public void checkPointsUnderTheParkedCar() throws Exception {
        MainCanvas.pendingNewMinigame = true; // as the Arcade room of the map asks for it
        final GameScene drive = request(game, "1", "Driving");
        final MazeLevel track = (MazeLevel) GameHarness.get(drive, "track");
        // Each target is replaced with {x, y, x + 24, y + 12} from the car's position. For
        // example, a car at (40, 80) gives {40, 80, 64, 92}.
        int[] at = ((Car) GameHarness.get(drive, "car")).getPosition();
        int[][] points = (int[][]) GameHarness.get(track, "targets");
        for (int i = 0; i < points.length; i++) {
            // The array read from the track is changed in place, so the track holds the new
            // points.
            points[i] = new int[] { at[0], at[1], at[0] + 24, at[1] + 12 };
        }
        game.whileLoopWaits(new Runnable() {
            public void run() {
                track.updateCompass();
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (drive.getGameState() != 9 && System.currentTimeMillis() < end) {
            int state = drive.getGameState();
            // No key is pressed in play, so the car never moves. The points are reached only
            // because they lie under it.
            if (state == 0 || state == 1 || state == 4 || state == 11) {
                game.press(GameHarness.FIRE); // the intro boxes, "Ready" and each "Checkpoint" box
            }
            Thread.sleep(50);
        }
        // Checked after the loop, so a 30 s timeout fails here.
        assertEquals(1, drive.getResultMode());
        game.press(GameHarness.FIRE);
        toMap(game, "Driving");
    }

    static void toMap(final GameHarness game, final String name) throws Exception {
        game.waitFor("map", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // running(), not just non-null, so the map found has been started and can be
                // closed later.
                return game.layer(name) == null && running(game.layer(RoomMapScreen.screenName));
            }
        });
    }

    /**
     * Drives clockwise round the ring road until the result is shown: UP held (speed up), FIRE on each "Checkpoint"
     * box, and where the car stops at the grass of a corner, RIGHT twice (a quarter turn) before going on.
     */
    static void lap(GameHarness game, GameScene scene) throws Exception {
        Car car = (Car) GameHarness.get(scene, "car");
        long end = System.currentTimeMillis() + 60000;
        int stoppedAt = -1;
        // Held through the whole lap. It is released only to turn.
        game.display().keyPressed(GameHarness.UP);
        while (scene.getGameState() != 9 && System.currentTimeMillis() < end) {
            if (scene.getGameState() == 11) {
                game.press(GameHarness.FIRE);
            } else if (scene.getGameState() == 2 && car.getSpeed() == 0) {
                if (stoppedAt < 0) {
                    // The tick when the car was first seen standing still.
                    stoppedAt = GameHarness.getInt(scene, "elapsedTicks");
                } else if (GameHarness.getInt(scene, "elapsedTicks") - stoppedAt >= 3) { // UP held for 3 ticks and no speed: at the grass
                    game.display().keyReleased(GameHarness.UP);
                    game.press(GameHarness.RIGHT);
                    game.press(GameHarness.RIGHT);
                    game.display().keyPressed(GameHarness.UP);
                    stoppedAt = -1;
                }
            } else {
                // Moving again, or in another state: the stop count starts anew.
                stoppedAt = -1;
            }
            Thread.sleep(50);
        }
        // Released so the held key does not carry into the next drive or test.
        game.display().keyReleased(GameHarness.UP);
        // If the loop ended on its 60 s limit, this waits 30 s more and then fails.
        MiniGamePlay.waitState(game, scene, 9, 30000);
    }

    /** Asked for as the story does; the screen it came from is left as that screen does; loaded. */
    static GameScene request(final GameHarness game, String id, String name) throws Exception {
        MiniGamePlay.ask(game, id);
        GameScene g = (GameScene) MiniGamePlay.waitLayer(game, name, new MiniGamePlay.Ready() {
            public boolean holds(MiniGame mg) throws Exception {
                // loaded and running, and the loading screen (which takes the keys while it is up) gone
                return mg.getLoadingPercent() == 100 && running(mg) && game.layer("Loading").getState() == Scene.STATE_READY;
            }
        });
        // The intro (state 0), after the loading screen has let go.
        MiniGamePlay.waitState(game, g, 0, 30000);
        return g;
    }

    /** Started and ticking: a layer is closed (reset) only then, or its slot is never freed. */
    static boolean running(Scene layer) {
        // Strictly between DONE and STOPPED: a layer that is done or stopped does not count.
        return layer != null && layer.getState() > Scene.STATE_DONE && layer.getState() < Scene.STATE_STOPPED;
    }

    /** Waits for the scene ResponseFactory answers a date's result with, closes it and returns its text. */
    static String closeMovie(final GameHarness game) throws Exception {
        // Looked up on GameView and opened by reflection. Its rows hold each layer's name in
        // column 0.
        final Method info = GameView.class.getDeclaredMethod("getLayerInfo", new Class[0]);
        info.setAccessible(true);
        final Scene[] movie = new Scene[1];
        game.waitFor("movie", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                String[][] layers = (String[][]) info.invoke(game.canvas, new Object[0]);
                for (int i = 0; i < layers.length; i++) {
                    // A row with no name is skipped.
                    Scene layer = layers[i][0] == null ? null : game.layer(layers[i][0]);
                    // The first enabled, running ContentPlayer in the listed order is taken.
                    if (layer instanceof ContentPlayer && layer.isEnabled() && running(layer)) {
                        movie[0] = layer;
                        return true;
                    }
                }
                return false;
            }
        });
        // Read before the reset that closes the movie.
        String s = (String) GameHarness.get(movie[0], "messages");
        game.canvas.resetLayerNamed(movie[0].getName());
        return s;
    }
}
