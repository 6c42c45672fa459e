package com.game.VGirl3;

import java.lang.reflect.Field;

import com.al.game.Scene;

/** Steps the phone and computer job tests share: a saved game's room map, its items, waiting for a screen. */
final class PhoneSteps {

    /**
     * Indexes of the room map's items.
     */
    static final int COMPUTER = 0, PHONE = 3, LOCKER = 8;

    /** Continues a saved game (Bree, nickname Bob) from the main menu: Start logs in and shows the room map. */
    static GameHarness toMap() throws Exception {
        GameHarness game = GameHarness.savedGame(2, new String[] { "UserName", "Bob" });
        // A static, cleared before Start so the map shows no first-visit hint.
        MainCanvas.mapHintPending = false; // no first-visit hint on the map
        game.press(GameHarness.FIRE);
        waitRunning(game, RoomMapScreen.screenName);
        return game;
    }

    /** Puts the map's finger on that item (as the arrows do, without the glide) and picks it until the screen named opens. */
    static void useItem(GameHarness game, int item, String screen) throws Exception {
        Scene map = game.layer(RoomMapScreen.screenName);
        Field focus = MapItemScreen.class.getDeclaredField("focusedItemIndex");
        focus.setAccessible(true);
        // Puts the finger in the middle of the item's box: a box at x 40 and 30 wide gives x 55.
        focus.setInt(map, item);
        Field finger = MapItemScreen.class.getDeclaredField("cursorPos");
        finger.setAccessible(true);
        int[] at = (int[]) finger.get(map);
        at[0] = ((MapItemScreen) map).roomPositions[item][0] + ((MapItemScreen) map).roomBounds[item][0] / 2;
        at[1] = ((MapItemScreen) map).roomPositions[item][1] + ((MapItemScreen) map).roomBounds[item][1] / 2;
        // Up to four FIREs half a second apart, enough for the tips a first visit puts in front of
        // the screen.
        for (int i = 0; i < 4 && !running(game, screen); i++) {
            game.press(GameHarness.FIRE); // a first-visit hint takes one more
            Thread.sleep(500);
        }
        waitRunning(game, screen);
    }

    static boolean running(GameHarness game, String name) throws Exception {
        Scene layer = game.layer(name);
        // A waiting layer counts too; isDrawable keeps out one that exists but is not shown yet.
        return layer != null && (layer.getState() == Scene.STATE_RUNNING || layer.getState() == Scene.STATE_WAITING)
                && layer.isDrawable();
    }

    static void waitRunning(final GameHarness game, final String name) throws Exception {
        game.waitFor(name, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return running(game, name);
            }
        });
        // The 300 ms let the screen take the next key.
        Thread.sleep(300);
    }
}
