package com.game.VGirl3;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.al.game.MidpSetup;
import com.al.game.GameView;
import com.al.game.Scene;

/**
 * Starts the game as the phone does, without a window, and plays it with
 * keys. Each test class runs in a JVM of its own (see the pom), since the
 * game keeps its state in statics.
 */
public final class GameHarness {

    /**
     * Negative key codes, as the display passes them on for keys with no character: the arrows,
     * fire and the two soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final VGirl3MIDlet midlet;
    public final MainCanvas canvas;
    private final MIDletAccess access;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * MidpSetup.init comes first, and the MIDlet is made current on the bridge before its access
     * is asked for and its game screen taken.
     */
    private GameHarness() throws Exception {
        MidpSetup.init();
        midlet = new VGirl3MIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        access = MIDletBridge.getMIDletAccess(midlet);
        canvas = (MainCanvas) midlet.getGameScreen();
    }

    /** Starts the MIDlet; the splash is up. */
    public static GameHarness start() throws Exception {
        GameHarness game = new GameHarness();
        game.access.startApp();
        return game;
    }

    /** Starts the MIDlet and waits for the main menu. */
    public static GameHarness toMainMenu() throws Exception {
        final GameHarness game = start();
        game.waitFor("main menu", new Condition() {
            public boolean holds() {
                return game.canvas.getMainMenu() != null;
            }
        });
        // The menu exists before it has settled; the half second lets the first key land on a menu
        // that takes it.
        Thread.sleep(500);
        return game;
    }

    /**
     * Starts the MIDlet on what an earlier run saved: Ann's game with that girl,
     * and the records given as key, value, key, value...; waits for the main menu.
     */
    public static GameHarness savedGame(int girl, String[] records) throws Exception {
        // The store is written and closed before the MIDlet is made, so its start reads these
        // records.
        MidpSetup.init();
        PersistentCache store = new PersistentCache("VGIRL3RMS");
        String[] game = { "UserId", "5", "UserName", "Ann", "SelectGirl", String.valueOf(girl), "isNewGame", "0" };
        // Pairs are read two at a time: an odd length runs past the end of the array.
        for (int i = 0; i < game.length; i += 2) {
            store.queueWrite(game[i], game[i + 1].getBytes());
        }
        // Written after the game's own pairs, so a record given here replaces one of them: toMap
        // passes "UserName", "Bob" in place of Ann.
        for (int i = 0; i < records.length; i += 2) {
            store.queueWrite(records[i], records[i + 1].getBytes());
        }
        // close writes what was queued; PersistentCacheTest shows no writer has to be started for
        // that.
        store.close();
        return toMainMenu();
    }

    /** Continues a saved game whose five dates are played: Start leads to the final movie. */
    public static GameHarness toFinalMovie() throws Exception {
        GameHarness game = savedGame(2, new String[] { "Date1Result", "-1", "Date2Result", "1", "Date3Result", "1",
                "Date4Result", "1", "Date5Result", "1" });
        game.press(FIRE);
        game.waitForLayerOf(ContentPlayer.class);
        return game;
    }

    /** Start on the main menu, then waits for the room map. */
    public void startToMap() throws Exception {
        press(FIRE);
        waitFor("the room map", new Condition() {
            public boolean holds() throws Exception {
                // The map layer can exist while the menu is still up, so both are checked.
                return layer(RoomMapScreen.screenName) != null && canvas.getMainMenu() == null;
            }
        });
    }

    public DisplayAccess display() {
        return access.getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game loop see it. */
    public void press(int key) throws Exception {
        // 120 ms held, then 120 ms for the game loop to take the key before the next one.
        tap(key, 120, 120);
    }

    /** Holds a key that long and waits after it that long: for games that take more keys a second than press gives. */
    public void tap(int key, long held, long after) throws Exception {
        display().keyPressed(key);
        Thread.sleep(held);
        display().keyReleased(key);
        Thread.sleep(after);
    }

    /** Types into the current form's field and gives the command of that type (Command.CANCEL, Command.OK...). */
    public void answerForm(String text, int commandType) throws Exception {
        Form form = (Form) display().getCurrent();
        ((TextField) form.get(0)).setString(text);
        // getCommands is not public on Displayable, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(form, new Object[0]);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getCommandType() == commandType) {
                display().commandAction(command, form);
                return;
            }
        }
        // The form offers no command of that type: the test fails here.
        throw new AssertionError("no command of type " + commandType);
    }

    public void pauseApp() {
        access.pauseApp();
        // The MIDlet is told first, then the canvas is hidden, as the phone does it; resumeApp
        // goes in the same order.
        canvas.hideNotify();
    }

    public void resumeApp() throws Exception {
        access.startApp();
        canvas.showNotify();
    }

    /** The layer of that name, if the game has it. */
    public Scene layer(String name) throws Exception {
        // findLayer is not public in GameView.
        Method find = GameView.class.getDeclaredMethod("findLayer", new Class[] { String.class });
        find.setAccessible(true);
        return (Scene) find.invoke(canvas, new Object[] { name });
    }

    /** The first layer of that class, if the game has one. */
    public Scene layerOf(Class type) throws Exception {
        Method info = GameView.class.getDeclaredMethod("getLayerInfo", new Class[0]);
        info.setAccessible(true);
        String[][] layers = (String[][]) info.invoke(canvas, new Object[0]);
        for (int i = 0; i < layers.length; i++) {
            // Rows of the layer table with no name are skipped; isInstance is false for null
            // anyway.
            Scene layer = layers[i][0] == null ? null : layer(layers[i][0]);
            if (type.isInstance(layer)) {
                return layer;
            }
        }
        return null;
    }

    public void waitForLayer(final String name) throws Exception {
        waitFor(name, new Condition() {
            public boolean holds() throws Exception {
                return layer(name) != null;
            }
        });
    }

    public void waitForLayerOf(final Class type) throws Exception {
        waitFor("a " + type.getName(), new Condition() {
            public boolean holds() throws Exception {
                return layerOf(type) != null;
            }
        });
    }

    /** A field the game keeps private, of o's class or of one it extends. */
    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    public static int getInt(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    private static Field field(Object o, String name) throws Exception {
        // Walks up the superclasses; the NoSuchFieldException is thrown only once a class with no
        // superclass lacks the field too.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Moves the room map's cursor with RIGHT until it rests on that item. */
    public void goToMapItem(int item) throws Exception {
        final Scene map = layer(RoomMapScreen.screenName);
        final Field focused = MapItemScreen.class.getDeclaredField("focusedItemIndex");
        final Field selected = MapItemScreen.class.getDeclaredField("selectedItemIndex");
        focused.setAccessible(true);
        selected.setAccessible(true);
        // The cursor is at rest once selected has caught up with focused; each RIGHT waits for
        // that first.
        Condition atRest = new Condition() {
            public boolean holds() throws Exception {
                return selected.getInt(map) == focused.getInt(map);
            }
        };
        // At most ITEM_COUNT presses, so an item the map lacks ends in the error below rather than
        // circling for ever.
        for (int i = 0; i < MapItemScreen.ITEM_COUNT && focused.getInt(map) != item; i++) {
            waitFor("the cursor at rest", atRest);
            press(RIGHT);
        }
        waitFor("the cursor on item " + item, atRest);
        if (selected.getInt(map) != item) {
            throw new AssertionError("no item " + item + " on the map");
        }
    }

    /** Runs the step while the game loop stands still, waiting for the canvas the step holds: as if it ran within one frame. */
    public void whileLoopWaits(Runnable step) throws Exception {
        Thread loop = null;
        // The game loop is the thread that has GameView.run on its stack.
        for (Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext() && loop == null;) {
            Map.Entry thread = (Map.Entry) i.next();
            StackTraceElement[] frames = (StackTraceElement[]) thread.getValue();
            for (int f = 0; f < frames.length; f++) {
                if (frames[f].getClassName().equals(GameView.class.getName()) && frames[f].getMethodName().equals("run")) {
                    loop = (Thread) thread.getKey();
                }
            }
        }
        // Holding the canvas lock, this waits until the loop is blocked on a lock this thread
        // owns; only then does the loop stand still between frames while the step runs.
        synchronized (canvas) {
            while (ManagementFactory.getThreadMXBean().getThreadInfo(loop.getId()).getLockOwnerId() != Thread.currentThread().getId()) {
                Thread.sleep(5);
            }
            step.run();
        }
    }

    public void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    public void waitFor(String what, Condition condition, long millis) throws Exception {
        // Polls every 50 ms. An exception from the condition counts as not yet and is shown only
        // if the wait times out.
        long end = System.currentTimeMillis() + millis;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + (last == null ? "" : ": " + last));
    }

    /** The colour the phone shows at x, y now. */
    public int pixel(int x, int y) {
        // 240 by 320 is the screen size; the alpha byte is masked off, so the colour is compared
        // as 0xRRGGBB.
        Image image = Image.createImage(240, 320);
        display().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
