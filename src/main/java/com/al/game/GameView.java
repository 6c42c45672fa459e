package com.al.game;

import com.al.game.events.GameContext;
import com.al.game.events.HttpClient;
import com.nokia.mid.ui.DeviceControl;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Game canvas that runs the game loop, collects key events and queued messages,
 * dispatches them to its Scene layers and paints those layers.
 * <P>
 * Slot 0 holds the background layer, slot 1 the middle layer and slot 2 the
 * foreground layer; further layers are added after them.
 *
 * @see Scene
 */
public abstract class GameView extends GameCanvas implements Runnable {
  public static final int MODE_SHOW = 1;
  public static final int MODE_HIDE = 2;
  public static final int MODE_PAUSE = 3;
  public static final int MODE_RESUME = 4;
  public static final int MODE_STOP = 5;
  public static final int MODE_RESET = 6;
  public static final int COMMAND_STOP = 1;
  /**
   * A 0 numeric key
   */
  public static final int KEY_NUM0 = 48;
  /**
   * A 1 numeric key
   */
  public static final int KEY_NUM1 = 49;
  /**
   * A 2 numeric key
   */
  public static final int KEY_NUM2 = 50;
  /**
   * A 3 numeric key
   */
  public static final int KEY_NUM3 = 51;
  /**
   * A 4 numeric key
   */
  public static final int KEY_NUM4 = 52;
  /**
   * A 5 numeric key
   */
  public static final int KEY_NUM5 = 53;
  /**
   * A 6 numeric key
   */
  public static final int KEY_NUM6 = 54;
  /**
   * A 7 numeric key
   */
  public static final int KEY_NUM7 = 55;
  /**
   * A 8 numeric key
   */
  public static final int KEY_NUM8 = 56;
  /**
   * A 9 numeric key
   */
  public static final int KEY_NUM9 = 57;
  /**
   * A pound ( # ) key
   */
  public static final int KEY_POUND = 35;
  /**
   * A * key
   */
  public static final int KEY_STAR = 42;
  /**
   * A up key
   */
  public static final int UP = -1;
  /**
   * A down key
   */
  public static final int DOWN = -2;
  /**
   * A left key
   */
  public static final int LEFT = -3;
  /**
   * A right key
   */
  public static final int RIGHT = -4;
  /**
   * A fire key
   */
  public static final int FIRE = -5;
  /**
   * A softLeft key
   */
  public static final int SOFT_LEFT = -6;
  /**
   * A softRight key
   */
  public static final int SOFT_RIGHT = -7;
  /**
   * STATE_IDLE marks the pass that sends held states, not a key event.
   */
  private static final int STATE_IDLE = -1;
  private static final int STATE_PRESSED = 1;
  private static final int STATE_REPEATED = 2;
  private static final int STATE_RELEASED = 3;
  public static final int LAYER_BACKGROUND = 0;
  public static final int LAYER_MIDDLE = 1;
  public static final int LAYER_FOREGROUND = 2;
  public static final int TYPE_ACTOR = 0x03;
  public static final int TYPE_ITEM = 0x04;
  public static final int TYPE_ENEMY = 0x05;
  public static final int TYPE_EFFECT = 0x06;
  public static final int TYPE_TILE = 0x07;
  public static final int TYPE_HUD = 0x08;
  public static final int TYPE_MENU = 0x09;
  public static final int TYPE_TEXT = 0x0A;
  public static final int KEY_INDEX_STAR = 0x0B;
  public static final int TYPE_PARTICLE = 0x0C;
  public static final int TYPE_CAMERA = 0x0D;
  public static final int TYPE_TIMER = 0x0E;
  public static final int TYPE_SOUND = 0x0F;
  public static final int TYPE_BUTTON = 0x10;
  public static final int TYPE_CURSOR = 0x11;
  public static final int KEY_INDEX_SOFT_RIGHT = 0x12;
  private static final int KEY_INDEX_COUNT = 0x13;
  private static final int SOFT_LABEL_LIMIT = 10;
  private static final int SOFT_LABEL_SLOTS = 5;
  private static final int SOFT_LABEL_BASE = 0;
  private static final int SOFT_LABEL_LEFT = 1;
  private static final int SOFT_LABEL_MIDDLE = 2;
  private static final int SOFT_LABEL_RIGHT = 5;
  private static final int IDLE_TIMEOUT_MS = 15000;
  private final GameMidlet midlet;
  private long frameInterval = 50;
  /**
   * This holds MODE_SHOW before run starts and after it ends, and MODE_PAUSE until the first
   * paint. After that it is RESUME while painting and STOP for the rest of each tick.
   */
  private volatile int operation = GameView.MODE_SHOW;
  private volatile TimerTask lightsTask;
  /**
   * Key events recorded by the UI thread and drained once per tick, with room for 10.
   */
  private final int[] keyCodes = new int[10];
  private final int[] keyActions = new int[10];
  private final long[] keyTimes = new long[10];
  private int keyCount = 0;
  /**
   * Held state per key: 0 to 9 for digits, 10 pound, 11 star, 12 up, 13 down, 14 left, 15 right,
   * 16 fire, 17 left soft and 18 right soft.
   */
  private final boolean[] keyStates = new boolean[19];
  /**
   * These are stacks of label pairs with softLabelIndex as the top. It stays -1 until the first
   * push.
   */
  private final String[] softLabelsLeft = new String[5];
  private final String[] softLabelsRight = new String[5];
  private int softLabelIndex = -1;
  private boolean propagateEvents = true;
  private Font font = javax.microedition.lcdui.Font.getFont(64, 0, javax.microedition.lcdui.Font.SIZE_SMALL);
  private int labelPadding = 2;
  private int borderColor = 0x0;
  private int labelColor = 0xFFFFFF;
  private final Vector pendingMessages = new Vector();
  private final Vector pendingCommands = new Vector();
  /**
   * There are 8 slots: the three fixed ones plus at most 5 added layers. layerCount is the number
   * of slots in use.
   */
  private final Scene[] layers = new Scene[8];
  private int layerCount = 3;
  private Graphics cachedGraphics;
  private int backgroundColor = 0x0;

  // Key state indices of the number keys 4, 6, 2, 8 and 5 paired with the indices of
  // the direction and fire keys they stand for on resizable layers.
  private final static int[][] directionKeyMap = {{4, 14}, {6, 15}, {2, 12}, {8, 13}, {5, 16}};

  private boolean paused = false;

  /**
   * The last time this view received a key event.
   */
  private long lastInputTime;
  private long lastLightsTime;

  private int[][] flushRegions = null;

  protected GameView(final GameMidlet midlet) {
    // Passing false keeps keyPressed, keyRepeated and keyReleased being called for this canvas.
    super(false);
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  /**
   * Returns the MIDlet of this canvas.
   * 
   * @return The MIDlet for this Display
   */
  public final GameMidlet getMidlet() {
    return midlet;
  }

  /**
   * Sets the minimum time of one game loop tick. When a tick ends early the loop
   * sleeps for the rest of the interval.
   * 
   * @param interval Number of milliseconds a tick should take at least.
   */
  protected final void setFrameInterval(final long interval) {
    this.frameInterval = interval;
  }

  /**
   * Only the three recorded actions are valid here.
   */
  private static final boolean isKeyActive(final int operation) {
    switch (operation) {
      case GameView.STATE_PRESSED:
        return true;
      case GameView.STATE_REPEATED:
        return true;
      case GameView.STATE_RELEASED:
        return false;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * When true (the default) key events are given only to the first layer that takes them;
   * the background layer always ends the dispatch.
   * 
   * @param yes The new setting
   */
  public final void setPropagateEvents(final boolean yes) {
    this.propagateEvents = yes;
  }

  /**
   * Hands one key event or the key states to a layer. Resizable layers get number keys
   * mapped to direction keys; soft key presses are sent with the current soft label.
   * 
   * @param view The layer to receive the event
   * @param operation The kind of event
   * @param keyCode Key to dispatch
   * @param keyTime Time the key event was recorded
   * @param STATE_SCREEN The key states, or null for single key events
   */
  protected void dispatchToLayer(final Scene view, final int operation, int keyCode, final long keyTime, boolean[] STATE_SCREEN) {
    // Remapping happens before the soft key check. Soft key codes are never remapped.
    if (view.isResizable()) {
      if (STATE_SCREEN != null) {
        STATE_SCREEN = remapKeys(STATE_SCREEN);
      } else {
        keyCode = mapKeyCode(keyCode);
      }
    }
    // While a label pair is set, a soft key press goes only to onSoftKey with its label, not to
    // keyPressed. Repeats and releases still go the usual way.
    if (operation == GameView.STATE_PRESSED && softLabelIndex >= 0) {
      switch (keyCode) {
        case GameView.SOFT_RIGHT:
          view.onSoftKey(keyCode, softLabelsRight[softLabelIndex]);
          return;
        case GameView.SOFT_LEFT:
          view.onSoftKey(keyCode, softLabelsLeft[softLabelIndex]);
          return;
      }
    }
    switch (operation) {
      case GameView.STATE_IDLE:
        view.dispatchKeyStates(STATE_SCREEN);
        break;
      case GameView.STATE_PRESSED:
        view.keyPressed(keyCode, keyTime);
        break;
      case GameView.STATE_REPEATED:
        view.keyRepeated(keyCode, keyTime);
        break;
      case GameView.STATE_RELEASED:
        view.keyReleased(keyCode, keyTime);
        break;
    }
  }

  private final void dispatchKeys(final int operation, final int[] keys, final long[] times, final int keyCount, final boolean[] STATE_SCREEN) {
    // With 8 slots, n runs 1 to 8 and c runs 1 to 7 and then 0. Slots 1 and 2 are skipped, so the
    // order is 3, 4, 5, 6, 7 and then 0.
    for (int n = 1; n <= layers.length; ++n) {
      // the added layers come first, the background layer in slot 0 last
      final int c = n % layers.length;
      if (c != GameView.LAYER_MIDDLE && c != GameView.LAYER_FOREGROUND) {
        final Scene layer = layers[c];
        // A READY layer gets no keys. With propagateEvents true, only the first eligible layer
        // receives them.
        if (layer != null && layer.isEnabled() && layer.getState() != Scene.STATE_READY) {
          if (operation == GameView.STATE_IDLE) {
            dispatchToLayer(layer, operation, Integer.MIN_VALUE, Long.MIN_VALUE, STATE_SCREEN);
          } else {
            for (int i = 0; i < keyCount; ++i) {
              dispatchToLayer(layer, operation, keys[i], times[i], STATE_SCREEN);
            }
          }
          if (propagateEvents || layer.isExclusive() || c == GameView.LAYER_BACKGROUND) {
            break;
          }
        }
      }
    }
  }

  /**
   * When a key is pressed the Scene receives this message.
   * 
   * @param keyCodes Key codes to dispatch to Scene
   * @param keyTimes The time these keys were pressed
   * @param numKeys The number of valid entries in the arrays
   */
  protected void onKeysPressed(final int[] keyCodes, final long[] keyTimes, final int numKeys) {
    dispatchKeys(GameView.STATE_PRESSED, keyCodes, keyTimes, numKeys, null);
  }

  /**
   * When a key is repeated the Scene receives this message.
   * 
   * @param keyCodes Key codes to dispatch to Scene
   * @param keyTimes The time these keys were repeated
   * @param numKeys The number of valid entries in the arrays
   */
  protected void onKeysRepeated(final int[] keyCodes, final long[] keyTimes, final int numKeys) {
    dispatchKeys(GameView.STATE_REPEATED, keyCodes, keyTimes, numKeys, null);
  }

  /**
   * When a key is released the Scene receives this message.
   * 
   * @param keyCodes Key codes to dispatch to Scene
   * @param keyTimes The time these keys were released
   * @param numKeys The number of valid entries in the arrays
   */
  protected void onKeysReleased(final int[] keyCodes, final long[] keyTimes, final int numKeys) {
    dispatchKeys(GameView.STATE_RELEASED, keyCodes, keyTimes, numKeys, null);
  }

  /**
   * Sends the current key states to the layers.
   */
  protected void dispatchKeyStates(final boolean STATE_SCREEN[]) {
    dispatchKeys(GameView.STATE_IDLE, null, null, 0, STATE_SCREEN);
  }

  /**
   * MODE_SHOW routes to onResponse or handleResponse, and MODE_HIDE to onMessage or handleMessage.
   * A message goes to the layer named by its next tag, or to this view when no layer matches.
   */
  private final void dispatchMessages(final int operation, final GameContext[] messages) {
    for (int c = 0; c < messages.length; ++c) {
      final String tag = messages[c].nextTag();
      System.out.println("");
      messages[c].getTags();
      if (tag != null && tag.length() > 0) {
        final Scene view = findLayer(tag);
        if (view == null) {
          switch (operation) {
            case GameView.MODE_SHOW:
              handleResponse(messages[c]);
              break;
            case GameView.MODE_HIDE:
              handleMessage(messages[c]);
              break;
          }
        } else {
          switch (operation) {
            case GameView.MODE_SHOW:
              view.onResponse(messages[c]);
              break;
            case GameView.MODE_HIDE:
              view.onMessage(messages[c]);
              break;
          }
        }
      } else {
        switch (operation) {
          case GameView.MODE_SHOW:
            handleResponse(messages[c]);
            break;
          case GameView.MODE_HIDE:
            handleMessage(messages[c]);
            break;
        }
      }
      // Each slot is cleared once its message is handled.
      messages[c] = null;
    }
  }

  private final void dispatchPostedMessages(final GameContext[] messages) {
    dispatchMessages(GameView.MODE_HIDE, messages);
  }

  private final void dispatchResponses(final GameContext[] messages) {
    dispatchMessages(GameView.MODE_SHOW, messages);
  }

  protected abstract void handleMessage(GameContext event);

  protected abstract void handleResponse(GameContext event);

  public final synchronized boolean isKeyPressed(final int keyCode) {
    switch (keyCode) {
      case KEY_NUM0:
        return keyStates[0];
      case KEY_NUM1:
        return keyStates[1];
      case KEY_NUM2:
        return keyStates[2];
      case KEY_NUM3:
        return keyStates[3];
      case KEY_NUM4:
        return keyStates[4];
      case KEY_NUM5:
        return keyStates[5];
      case KEY_NUM6:
        return keyStates[6];
      case KEY_NUM7:
        return keyStates[7];
      case KEY_NUM8:
        return keyStates[8];
      case KEY_NUM9:
        return keyStates[9];
      case KEY_POUND:
        return keyStates[10];
      case KEY_STAR:
        return keyStates[11];
      case LEFT:
        return keyStates[14];
      case UP:
        return keyStates[12];
      case RIGHT:
        return keyStates[15];
      case DOWN:
        return keyStates[13];
      case FIRE:
        return keyStates[16];
      case SOFT_LEFT:
        return keyStates[17];
      case SOFT_RIGHT:
        return keyStates[18];
      default:
        return false;
    }
  }

  /**
   * Find the index of a named Scene; a layer being reset is found only when no
   * other layer has the name
   * 
   * @return The index &gt;= 0 if OK else -1
   */
  public final int findLayerIndex(String name) {
    // Only the first layerCount slots are searched. A locked layer is one reset by resetLayer.
    int found = -1;
    for (int c = 0; c < layerCount; ++c) {
      final Scene layer = layers[c];
      if (layer != null && layer.getName().equals(name)) {
        if (!layer.isLocked()) {
          return c;
        }
        if (found < 0) {
          found = c;
        }
      }
    }
    return found;
  }

  /**
   * Add a Scene after the existing layers.
   * 
   * @param layer The new Scene
   * @return Always true
   */
  public final boolean addLayer(Scene layer) {
    // When all 8 slots are in use, this throws ArrayIndexOutOfBoundsException.
    layers[layerCount++] = layer;
    layer.setStage(this);
    return true;
  }

  private final boolean resetLayer(int layerIndex) {
    // Only slots below layerCount are accepted. An empty slot returns false.
    if (layerIndex >= layerCount) {
      throw new ArrayIndexOutOfBoundsException();
    }
    final Scene layer = layers[layerIndex];
    if (layer == null) {
      return false;
    }
    // Interactive, clickable and locked let the end-of-tick passes hide, stop and remove this
    // layer. The cleared flags keep it from being started, shown, updated, given keys or painted
    // meanwhile.
    layer.setVisible(false);
    layer.setActive(false);
    layer.setSuspended(false);
    layer.setEnabled(false);
    layer.setDrawable(false);
    layer.setModal(false);
    layer.setInteractive(true);
    layer.setClickable(true);
    layer.setLocked(true);
    return true;
  }

  /**
   * Force reset of named layer.
   */
  public final boolean resetLayerNamed(String name) {
    final int layerIndex = findLayerIndex(name);
    if (layerIndex < 0) {
      return false;
    }
    return resetLayer(layerIndex);
  }

  /**
   * Resets every layer after the foreground layer. Layers no longer visible, active, enabled or drawable.
   */
  public final void resetAllLayers() {
    // Slots 0 to 2 are kept as they are.
    for (int c = LAYER_FOREGROUND + 1; c < layerCount; ++c) {
      resetLayer(c);
    }
  }

  /**
   * Makes the named Scene visible and active.
   * 
   * @return The layer or null if no layer has this name
   */
  public final Scene showLayer(String name) {
    final Scene layer = findLayer(name);
    if (layer == null) {
      return null;
    }
    // Clearing interactive and clickable keeps hideLayers and stopLayers off this layer. Clearing
    // modal and suspended keeps pauseLayers and resumeLayers off it.
    layer.setVisible(true);
    layer.setActive(true);
    layer.setSuspended(false);
    layer.setModal(false);
    layer.setInteractive(false);
    layer.setClickable(false);
    return layer;
  }

  /**
   * Makes the named Scene invisible and inactive.
   * 
   * @return The layer or null if no layer has this name
   */
  public final Scene hideLayer(String name) {
    final Scene layer = findLayer(name);
    if (layer == null) {
      return null;
    }
    // Interactive and clickable let the end-of-tick passes call onHide and onStop and bring the
    // layer back to READY. While inactive, showLayers does not restart it.
    layer.setVisible(false);
    layer.setActive(false);
    layer.setSuspended(false);
    layer.setModal(false);
    layer.setInteractive(true);
    layer.setClickable(true);
    return layer;
  }

  /**
   * Resumes the named Scene with the flags it had before its pause.
   * 
   * @param name
   * @return The layer or null if no layer has this name
   */
  public final Scene resumeLayer(String name) {
    final Scene layer = findLayer(name);
    if (layer == null) {
      return null;
    }
    layer.requestResume();
    return layer;
  }

  /**
   * Pauses the named Scene, which saves its flags first.
   * 
   * @param name
   * @return The layer or null if no layer has this name
   */
  public final Scene pauseLayer(String name) {
    final Scene layer = findLayer(name);
    if (layer == null) {
      return null;
    }
    layer.requestPause();
    return layer;
  }

  /**
   * Find any matching layer by name
   */
  protected final Scene findLayer(final String name) {
    final int index = findLayerIndex(name);
    if (index >= 0) {
      return layers[index];
    }
    return null;
  }

  /**
   * Return the nth view or null.
   */
  protected final Scene getLayerAt(final int index) {
    // Bounded by the slot count, not layerCount.
    if (index >= 0 && index < layers.length) {
      return layers[index];
    }
    return null;
  }

  /**
   * Puts a Scene in a fixed slot, stopping the one that was there
   */
  private final void setLayer(final int index, final Scene layer) {
    // The old occupant gets onHide and onStop at once, whatever its state.
    if (layers[index] != null) {
      layers[index].onHide();
      layers[index].onStop();
    }
    layers[index] = layer;
    if (layer != null) {
      layer.setStage(this);
    }
  }

  private final void runLayerThreads() {
    for (int c = 0; c < layerCount; ++c) {
      final Scene layer = layers[c];
      // Clearing visible first means each shown READY layer gets one runner thread, not one per
      // tick.
      if (layer != null && layer.getState() == Scene.STATE_READY && layer.isVisible()) {
        layer.setVisible(false);
        final Scene.SceneRunner runner = new Scene.SceneRunner(layer);
        final Thread displayThread = new Thread(runner);
        displayThread.start();
      }
    }
  }

  private final void stopLayers() {
    for (int c = 0; c < layerCount; ++c) {
      final Scene layer = layers[c];
      // Paused layers are stopped here too, but only when clickable.
      if (layer != null && (layer.getState() == Scene.STATE_STOPPED || layer.getState() == Scene.STATE_PAUSED) && layer.isClickable()) {
        layer.onStop();
        layer.setState(Scene.STATE_READY);
      }
    }
  }

  private final void removeDeadLayers() {
    for (int c = layerCount - 1; c > GameView.LAYER_FOREGROUND; --c) {
      // Walks down from the top so that shifting later slots left never skips a layer not yet
      // checked. Slots 0 to 2 are never removed.
      if ((layers[c].getState() == Scene.STATE_READY || layers[c].getState() == Scene.STATE_PAUSED) && layers[c].isLocked()) {
        layers[c] = null;
        for (int i = c; i < layers.length - 1; ++i) {
          layers[i] = layers[i + 1];
        }
        --layerCount;
      }
    }
  }

  private final void showLayers() {
    for (int c = 0; c < layerCount; ++c) {
      final Scene layer = layers[c];
      if (layer != null && layer.isActive()) {
        // Only DONE and STOPPED layers start. onShow runs before the state becomes STARTING.
        switch (layer.getState()) {
          case Scene.STATE_DONE:
          case Scene.STATE_STOPPED:
            layer.onShow();
            layer.setState(Scene.STATE_STARTING);
            break;
        }
      }
    }
  }

  /**
   * Returns name and state of every layer slot; empty slots stay null.
   */
  protected String[][] getLayerInfo() {
    // One row for every one of the 8 slots, with the state as a decimal string.
    final String[][] result = new String[layers.length][2];
    for (int c = 0; c < result.length; ++c) {
      final Scene layer = layers[c];
      if (layer != null) {
        result[c][0] = layer.getName();
        result[c][1] = "" + layer.getState();
      }
    }
    return result;
  }

  private final void hideLayers() {
    for (int c = 0; c < layerCount; ++c) {
      final Scene layer = layers[c];
      if (layer != null && layer.isInteractive()) {
        switch (layer.getState()) {
          case Scene.STATE_STARTING:
          case Scene.STATE_RUNNING:
          case Scene.STATE_WAITING:
          case Scene.STATE_PAUSED:
            layer.onHide();
            layer.setState(Scene.STATE_STOPPED);
            break;
        }
      }
    }
  }

  public final void resumeLayers() {
    for (int c = 0; c < layerCount; ++c) {
      final Scene layer = layers[c];
      if (layer != null && layer.isSuspended()) {
        switch (layer.getState()) {
          case Scene.STATE_PAUSED:
            layer.onResume();
            // revertState brings back the state the layer had before its pause. Clearing suspended
            // makes this happen once.
            layer.revertState();
            layer.setSuspended(false);
            break;
        }
      }
    }
  }

  public final void pauseLayers() {
    for (int c = 0; c < layerCount; ++c) {
      final Scene layer = layers[c];
      if (layer != null && layer.isModal()) {
        switch (layer.getState()) {
          case Scene.STATE_STARTING:
          case Scene.STATE_RUNNING:
          case Scene.STATE_WAITING:
            layer.onPause();
            layer.setState(Scene.STATE_PAUSED);
            // Clearing modal makes each pause request act once.
            layer.setModal(false);
            break;
        }
      }
    }
  }

  /**
   * Updates every enabled layer once per tick. Stops after the background layer
   * when that one is updated; it comes last.
   * 
   * @see Scene
   */
  protected void tickLayers() {
    for (int n = 1; n <= layerCount; ++n) {
      // layerCount never drops below 3, because removeDeadLayers stops at slot 3, so this modulo
      // never divides by zero. With 5 layers the order is 1, 2, 3, 4, 0.
      final int c = n % layerCount;
      final Scene layer = layers[c];
      if (layer != null && layer.isEnabled()) {
        switch (layer.getState()) {
          case Scene.STATE_STARTING:
          case Scene.STATE_RUNNING:
          case Scene.STATE_WAITING:
            layer.update();
            layer.setState(Scene.STATE_RUNNING);
            // The background layer is visited last, so returning after it only ends the pass.
            if (c == GameView.LAYER_BACKGROUND) {
              return;
            }
            break;
        }
      }
    }
  }

  private final void paintLayer(final Graphics graphics, Scene layer) {
    if (layer == null) {
      return;
    }
    if (!layer.isDrawable()) {
      return;
    }
    switch (layer.getState()) {
      // Painting moves RUNNING to WAITING, and the next update moves it back to RUNNING.
      case Scene.STATE_RUNNING:
      case Scene.STATE_WAITING:
        layer.paint(graphics);
        layer.setState(Scene.STATE_WAITING);
        break;
    }
  }

  protected void paintFrame(final Graphics graphics) {
    // Fill the background.
    graphics.setColor(backgroundColor);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    // The cached context keeps the last translation, so the origin is reset before the background
    // and added layers.
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    final Scene bgLayer = layers[GameView.LAYER_BACKGROUND];
    final Scene midLayer = layers[GameView.LAYER_MIDDLE];
    final Scene fgLayer = layers[GameView.LAYER_FOREGROUND];
    if (midLayer != null) {
      // Background and added layers are drawn below the middle layer. For example, a 20 pixel
      // middle layer puts their origin at y 20.
      graphics.translate(0, midLayer.getLayerHeight());
    }
    paintLayer(graphics, bgLayer);
    // Added layers are painted over it in order of their depth value 0 to 10
    for (int i = 0; i <= 10; ++i) {
      // Added layers with a depth outside 0 to 10 are never painted. Equal depths paint in slot
      // order.
      for (int c = GameView.LAYER_FOREGROUND + 1; c < layerCount; ++c) {
        if (layers[c] != null && layers[c].getDepth() == i) {
          paintLayer(graphics, layers[c]);
        }
      }
    }
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    paintLayer(graphics, midLayer);
    final int fontHeight = font.getHeight();
    if (fgLayer != null) {
      // Align the foreground view at the bottom
      graphics.translate(0, getHeight() - fgLayer.getLayerHeight());
      paintLayer(graphics, fgLayer);
      // The soft key labels go on it
      final int labelHeight = Math.max(fgLayer.getLayerHeight(), fontHeight);
      drawSoftLabel(graphics, SOFT_LEFT, labelHeight);
      drawSoftLabel(graphics, SOFT_RIGHT, labelHeight);
    }
  }

  /**
   * Return the view in the background layer
   * 
   * @return The background Scene
   */
  public final Scene getBackgroundLayer() {
    return layers[GameView.LAYER_BACKGROUND];
  }

  /**
   * Set the view of the background layer, stopping the previous one.
   * 
   * @param view The background view or <code>null</code>
   */
  public final void setBackgroundLayer(final Scene view) {
    setLayer(GameView.LAYER_BACKGROUND, view);
  }

  /**
   * Return the view in the middle layer
   * 
   * @return The middle view or <code>null</code>
   */
  public final Scene getMiddleLayer() {
    return layers[GameView.LAYER_MIDDLE];
  }

  /**
   * Set the view of the middle layer, stopping the previous one.
   * 
   * @param view The middle view or <code>null</code>
   */
  public final void setMiddleLayer(final Scene view) {
    setLayer(GameView.LAYER_MIDDLE, view);
  }

  /**
   * Return the view in the foreground layer
   * 
   * @return The foreground view or <code>null</code>
   */
  public final Scene getForegroundLayer() {
    return layers[GameView.LAYER_FOREGROUND];
  }

  /**
   * Set the view of the foreground layer, stopping the previous one.
   * 
   * @param view The foreground view or <code>null</code>
   */
  public final void setForegroundLayer(final Scene view) {
    setLayer(GameView.LAYER_FOREGROUND, view);
  }

  /**
   * Return the current soft label for the provided key code.
   */
  public final String getSoftLabel(final int keyCode) {
    final String[] softLabels;
    switch (keyCode) {
      case SOFT_RIGHT:
        softLabels = softLabelsRight;
        break;
      case SOFT_LEFT:
        softLabels = softLabelsLeft;
        break;
      default:
        // Only the two soft key codes are accepted.
        throw new IllegalArgumentException();
    }
    if (softLabelIndex >= 0 && softLabels[softLabelIndex] != null) {
      return softLabels[softLabelIndex];
    }
    return "";
  }

  /**
   * Push a new pair of soft key labels.
   */
  public final void pushSoftLabels(final String left, final String right) {
    // More than 5 pushes without a pop throw ArrayIndexOutOfBoundsException.
    ++softLabelIndex;
    softLabelsLeft[softLabelIndex] = left;
    softLabelsRight[softLabelIndex] = right;
  }

  /**
   * Restore labels
   */
  public final void popSoftLabels() {
    // The index stops at 0. Once labels were pushed, the bottom pair stays in effect and the view
    // never returns to having no labels.
    --softLabelIndex;
    if (softLabelIndex < 0) {
      softLabelIndex = 0;
    }
  }

  /**
   * Set the font used for soft key labels
   */
  protected final void setFont(final Font font) {
    this.font = font;
  }

  /**
   * Set the border color used for soft key labels.
   */
  protected final void setBorderColor(final int borderColor) {
    this.borderColor = borderColor;
  }

  /**
   * Set the fill color used for soft key labels.
   */
  protected final void setLabelColor(final int labelColor) {
    this.labelColor = labelColor;
  }

  /**
   * Calls pauseLayer for every layer.
   */
  public void pauseAllLayers() {
    for (int c = 0; c < layerCount; ++c) {
      final Scene layer = layers[c];
      if (layer != null) {
        pauseLayer(layer.getName());
      }
    }
  }

  /**
   * Calls resumeLayer for every layer.
   */
  public void resumeAllLayers() {
    for (int c = 0; c < layerCount; ++c) {
      final Scene layer = layers[c];
      if (layer != null) {
        resumeLayer(layer.getName());
      }
    }
  }

  public final void run() {
    operation = GameView.MODE_HIDE;
    operation = GameView.MODE_PAUSE;
    int startCallbacks = 0;
    int repeatCallbacks = 0;
    int stopCallbacks = 0;
    final int[] startCodes = new int[10];
    final int[] repeatCodes = new int[10];
    final int[] stopCodes = new int[10];
    final long[] startTimes = new long[10];
    final long[] repeatTimes = new long[10];
    final long[] stopTimes = new long[10];
    final boolean[] keyStates = new boolean[19];
    try {
      gameLoop:
      while (true) {
        try {
          final long runTime = System.currentTimeMillis();
          final int[] commands;
          synchronized (this) {
            // Commands are taken under the lock. Any posted during this tick wait for the next
            // one.
            commands = new int[pendingCommands.size()];
            int c = 0;
            final Enumeration e = pendingCommands.elements();
            while (e.hasMoreElements()) {
              commands[c++] = ((Integer) e.nextElement()).intValue();
            }
            pendingCommands.removeAllElements();
          }
          for (int c = 0; c < commands.length; ++c) {
            switch (commands[c]) {
              case GameView.COMMAND_STOP:
                // When the MIDlet is paused, the layers are paused instead of stopped. MODE_RESET
                // makes the finally block return before stopLayers and removeDeadLayers.
                if (midlet.getCurrentState() == GameMidlet.STATE_PAUSED) {
                  pauseAllLayers();
                  pauseLayers();
                  operation = GameView.MODE_RESET;
                }
                // Command 1 ends the game loop
                break gameLoop;
              default:
                // An unknown command is caught by the per-tick handler and the loop goes on.
                // Commands after it in this batch were already dequeued and are lost.
                throw new IllegalArgumentException();
            }
          }
          // lastLightsTime starts at 0, so the first tick turns the lights on. After that they are
          // turned on every 15000 ms, whatever the input.
          if (System.currentTimeMillis() - lastLightsTime >= IDLE_TIMEOUT_MS) {
            lastLightsTime = System.currentTimeMillis();
            setLightsOn();
          }
          runLayerThreads();
          showLayers();
          resumeLayers();
          startCallbacks = repeatCallbacks = stopCallbacks = 0;
          synchronized (this) {
            // Events are sorted by action in arrival order. The last event of a key in a tick
            // decides its held state, so a press and a release in one tick leave it released.
            for (int c = 0; c < keyCount; ++c) {
              switch (keyActions[c]) {
                case STATE_PRESSED:
                  startCodes[startCallbacks] = keyCodes[c];
                  startTimes[startCallbacks++] = keyTimes[c];
                  break;
                case STATE_REPEATED:
                  repeatCodes[repeatCallbacks] = keyCodes[c];
                  repeatTimes[repeatCallbacks++] = keyTimes[c];
                  break;
                case STATE_RELEASED:
                  stopCodes[stopCallbacks] = keyCodes[c];
                  stopTimes[stopCallbacks++] = keyTimes[c];
                  break;
              }
              switch (keyCodes[c]) {
                case KEY_NUM0:
                  this.keyStates[0] = isKeyActive(keyActions[c]);
                  break;
                case KEY_NUM1:
                  this.keyStates[1] = isKeyActive(keyActions[c]);
                  break;
                case KEY_NUM2:
                  this.keyStates[2] = isKeyActive(keyActions[c]);
                  break;
                case KEY_NUM3:
                  this.keyStates[3] = isKeyActive(keyActions[c]);
                  break;
                case KEY_NUM4:
                  this.keyStates[4] = isKeyActive(keyActions[c]);
                  break;
                case KEY_NUM5:
                  this.keyStates[5] = isKeyActive(keyActions[c]);
                  break;
                case KEY_NUM6:
                  this.keyStates[6] = isKeyActive(keyActions[c]);
                  break;
                case KEY_NUM7:
                  this.keyStates[7] = isKeyActive(keyActions[c]);
                  break;
                case KEY_NUM8:
                  this.keyStates[8] = isKeyActive(keyActions[c]);
                  break;
                case KEY_NUM9:
                  this.keyStates[9] = isKeyActive(keyActions[c]);
                  break;
                case KEY_POUND:
                  this.keyStates[10] = isKeyActive(keyActions[c]);
                  break;
                case KEY_STAR:
                  this.keyStates[11] = isKeyActive(keyActions[c]);
                  break;
                case UP:
                  this.keyStates[12] = isKeyActive(keyActions[c]);
                  break;
                case DOWN:
                  this.keyStates[13] = isKeyActive(keyActions[c]);
                  break;
                case LEFT:
                  this.keyStates[14] = isKeyActive(keyActions[c]);
                  break;
                case RIGHT:
                  this.keyStates[15] = isKeyActive(keyActions[c]);
                  break;
                case FIRE:
                  this.keyStates[16] = isKeyActive(keyActions[c]);
                  break;
                case SOFT_LEFT:
                  this.keyStates[17] = isKeyActive(keyActions[c]);
                  break;
                case SOFT_RIGHT:
                  this.keyStates[18] = isKeyActive(keyActions[c]);
                  break;
              }
            }
            // Layers get a copy taken under the lock, so clearKeys on another thread cannot change
            // the states while they are being dispatched.
            System.arraycopy(this.keyStates, 0, keyStates, 0, keyStates.length);
            // The queue is emptied while still holding the lock, so no event recorded after the
            // copy is lost or handled twice.
            keyCount = 0;
          }
          if (startCallbacks > 0) {
            onKeysPressed(startCodes, startTimes, startCallbacks);
          }
          if (repeatCallbacks > 0) {
            onKeysRepeated(repeatCodes, repeatTimes, repeatCallbacks);
          }
          if (stopCallbacks > 0) {
            onKeysReleased(stopCodes, stopTimes, stopCallbacks);
          }
          dispatchKeyStates(keyStates);
          final GameContext[] messages;
          synchronized (this) {
            // Messages are taken under the lock and handled outside it. Any posted while handling
            // wait for the next tick.
            messages = new GameContext[pendingMessages.size()];
            pendingMessages.copyInto(messages);
            pendingMessages.removeAllElements();
          }
          if (messages.length > 0) {
            dispatchPostedMessages(messages);
          }
          final HttpClient listener = midlet.getListener();
          if (listener != null) {
            // HttpClient responses are drained every tick and delivered after posted messages.
            final GameContext[] listenerEvents = listener.drainResponses();
            if (listenerEvents.length > 0) {
              dispatchResponses(listenerEvents);
            }
          }
          tickLayers();
          operation = GameView.MODE_RESUME;
          if (flushRegions != null) {
            // Each row is {x, y, width, height}, and only these areas reach the screen. For
            // example, {{0, 0, 240, 20}} updates a 240 by 20 strip at the top.
            paintFrame(getGraphics());
            for (int i = 0; i < flushRegions.length; i++) {
              flushGraphics(flushRegions[i][0], flushRegions[i][1], flushRegions[i][2], flushRegions[i][3]);
            }
          } else {
            paintFrame(getGraphics());
            flushGraphics();
          }
          operation = GameView.MODE_STOP;
          // These passes run in this order so that a reset layer that was running is hidden to
          // STOPPED, stopped to READY and then removed, all in the same tick.
          pauseLayers();
          hideLayers();
          stopLayers();
          removeDeadLayers();
          final long endTime = System.currentTimeMillis();
          try {
            // With the default 50 ms interval, a tick that took 30 ms sleeps 20 ms. One that took
            // 50 ms or more only yields.
            if (endTime - runTime < frameInterval) {
              Thread.sleep(frameInterval - (endTime - runTime));
            } else {
              Thread.yield();
            }
          } catch (final InterruptedException e) {
            System.err.println(e);
          }
        } catch (final Throwable t) {
          System.err.println(t);
          t.printStackTrace();
        }
      }
    } catch (final Throwable t) {
    } finally {
      synchronized (this) {
        // A stop while the MIDlet was paused already set MODE_RESET. Returning here leaves the
        // paused layers in place.
        if (operation == GameView.MODE_RESET) {
          return;
        }
        operation = GameView.MODE_RESET;
        // Wakes any thread waiting on this view once the loop has ended.
        notifyAll();
      }
      stopLayers();
      removeDeadLayers();
      operation = GameView.MODE_SHOW;
    }
  }

  /**
   * Starts the game loop in a new thread.
   */
  public final void start() {
    final Thread t = new Thread(this);
    t.start();
  }

  /**
   * Posts command 1, which ends the game loop at its next tick.
   * 
   * @see #run
   */
  public final void stop() {
    postCommand(GameView.COMMAND_STOP);
  }

  private final void drawSoftLabel(final Graphics graphics, final int keyCode, final int height) {
    final String label = getSoftLabel(keyCode);
    // Nothing is drawn for an empty label, which includes the case where no labels were pushed.
    if (label.length() <= 0) {
      return;
    }
    // The label is a key looked up through the resource loader, not the text shown.
    final String labelText = midlet.getResourceLoader().getText(label);
    int x = 0;
    int y = 0;
    // For example, text 40 pixels wide with padding 2 gives a 44 pixel box, placed flush with the
    // right edge for the right soft key.
    final int width = font.stringWidth(labelText) + labelPadding * 2;
    switch (keyCode) {
      case SOFT_RIGHT:
        x = getWidth() - width;
        y = 0;
        break;
      case SOFT_LEFT:
        x = 0;
        y = 0;
        break;
    }
    graphics.setColor(labelColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(borderColor);
    graphics.drawRect(x, y, width, height);
    graphics.setFont(font);
    graphics.drawString(labelText, x + labelPadding, y + labelPadding, Graphics.TOP | Graphics.LEFT);
  }

  private final synchronized void recordKey(final int keyCode, final int action) {
    lastInputTime = System.currentTimeMillis();
    // The queue holds 10 events between ticks. An 11th throws ArrayIndexOutOfBoundsException,
    // which the key callbacks print, and that event is dropped.
    keyCodes[keyCount] = keyCode;
    keyActions[keyCount] = action;
    keyTimes[keyCount] = System.currentTimeMillis();
    ++keyCount;
  }

  public final synchronized void clearKeys() {
    keyCount = 0;
    for (int c = 0; c < keyStates.length; ++c) {
      keyStates[c] = false;
    }
  }

  protected final void keyPressed(final int keyCode) {
    try {
      recordKey(keyCode, STATE_PRESSED);
    } catch (final Throwable t) {
      System.err.println(t);
      t.printStackTrace();
    }
  }

  protected final void keyRepeated(final int keyCode) {
    try {
      recordKey(keyCode, STATE_REPEATED);
    } catch (final Throwable t) {
      System.err.println(t);
      t.printStackTrace();
    }
  }

  protected final void keyReleased(final int keyCode) {
    try {
      recordKey(keyCode, STATE_RELEASED);
    } catch (final Throwable t) {
      System.err.println(t);
      t.printStackTrace();
    }
  }

  public final synchronized void postMessage(final GameContext message) {
    pendingMessages.addElement(message);
  }

  public final synchronized void postCommand(final int command) {
    pendingCommands.addElement(new Integer(command));
  }

  /**
   * Called when the canvas is shown again after being hidden; resumes the MIDlet
   * and clears the key states.
   * 
   * @see GameMidlet#startApp
   * @see GameMidlet#pauseApp
   */
  public void showNotify() {
    synchronized (this) {
      // Only a show after hideNotify resumes the MIDlet, so the first show returns here.
      if (!paused) {
        return;
      }
      paused = false;
    }
    if (lightsTask != null) {
      lightsTask.cancel();
      lightsTask = null;
    }
    try {
      midlet.startApp();
    } catch (final MIDletStateChangeException e) {
      e.printStackTrace();
    }
    // Drops key events and held states left from before the canvas was hidden.
    clearKeys();
  }

  /**
   * Called when the canvas is hidden; pauses the MIDlet.
   * 
   * @see GameMidlet#startApp
   * @see GameMidlet#pauseApp
   */
  public void hideNotify() {
    synchronized (this) {
      paused = true;
    }
    midlet.pauseApp();
  }

  /**
   * Returns the state of the game loop.
   * 
   * @return The current state variable of this view
   */
  public final int getState() {
    return operation;
  }

  /**
   * Returns the graphics context of this canvas, fetched once and then cached.
   */
  protected final Graphics getGraphics() {
    if (cachedGraphics == null) {
      // GameCanvas.getGraphics returns a new object on each call. Caching keeps one context, so
      // its translation carries over between frames.
      cachedGraphics = super.getGraphics();
    }
    return cachedGraphics;
  }

  /**
   * Returns the current width of this canvas.
   * 
   * @return The current width
   */
  public final int getWidth() {
    return super.getWidth();
  }

  /**
   * Returns the current height of this canvas.
   * 
   * @return The current height
   */
  public final int getHeight() {
    return super.getHeight();
  }

  /**
   * Return the current background color
   * 
   * @return The current background color
   */
  public int getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Set the background to a certain color
   * 
   * @param color The background fill color
   */
  public void setBackgroundColor(final int color) {
    backgroundColor = color;
  }

  /**
   * Sets device light 0 to level 100; failures are ignored.
   */
  public static void setLightsOn() {
    try {
      DeviceControl.setLights(0, 100);
    } catch (final Exception ex) {
      // Not supported.
    }
  }

  /**
   * Empty call that has no action
   */
  public static void doNothing() {
  }

  public void onLayerEvent(int type) {
  }

  public void onTextEvent(String substring) {
  }

  public void setFlushRegions(int[][] flushRegions) {
    this.flushRegions = flushRegions;
  }

  /**
   * Number keys 2, 8, 4, 6 and 5 become up, down, left, right and fire. Other codes pass through
   * unchanged.
   */
  private int mapKeyCode(final int keyCode) {
    int newKeyCode = keyCode;
    switch (keyCode) {
      case KEY_NUM2:
        newKeyCode = UP;
        break;
      case KEY_NUM8:
        newKeyCode = DOWN;
        break;
      case KEY_NUM4:
        newKeyCode = LEFT;
        break;
      case KEY_NUM6:
        newKeyCode = RIGHT;
        break;
      case KEY_NUM5:
        newKeyCode = FIRE;
        break;
    }
    return newKeyCode;
  }

  private boolean[] remapKeys(final boolean[] keyStates) {
    // A copy is changed so the shared states stay unmapped for other layers. For example, with key
    // 2 held, index 2 becomes false and index 12 (up) true.
    final boolean[] STATE_SCREEN = new boolean[keyStates.length];
    System.arraycopy(keyStates, 0, STATE_SCREEN, 0, keyStates.length);
    for (int c = 0; c < directionKeyMap.length; ++c) {
      if (keyStates[directionKeyMap[c][0]]) {
        STATE_SCREEN[directionKeyMap[c][1]] = true;
        STATE_SCREEN[directionKeyMap[c][0]] = false;
      }
    }
    return STATE_SCREEN;
  }
}
