/*
 * A base for game scenes. It stores a name, a depth, the GameView it is placed on, a set of
 * independent boolean flags and an integer lifecycle state, and it supplies empty lifecycle,
 * message and key hooks for subclasses, with update and paint left abstract. The state starts at
 * STATE_READY. setState remembers the state held before a pause so that revertState can restore
 * it, and it ignores changes while paused. SceneRunner runs onStart and then asks for STATE_DONE.
 * requestPause and requestResume save and restore some of the flags for modal display, and
 * getLayerHeight sizes the scene against the stage's other layers.
 */
package com.al.game;

import com.al.game.events.GameContext;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base for game scenes. Holds visible, active, suspended, enabled,
 * drawable, modal, interactive, clickable, locked and resizable flags.
 * Contains default empty implementations of the lifecycle and event methods.
 */
public abstract class Scene {

    // --- Name ---
    private String name;
    /**
     * Null until the package-private setStage is called, and until then the size queries return 0.
     */
    private GameView stage;
    private boolean visible = true;
    private boolean active = true;
    private boolean suspended = false;
    private boolean enabled = true;
    private boolean drawable = true;
    private boolean modal = false;
    private boolean interactive = true;
    private boolean clickable = true;
    private boolean locked = false;
    private boolean exclusive = false;

    // --- State machine ---
    public static final int STATE_READY = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_STARTING = 3;
    public static final int STATE_RUNNING = 4;
    public static final int STATE_WAITING = 5;
    public static final int STATE_STOPPED = 6;
    public static final int STATE_PAUSED = 7;
    public static final int STATE_ERROR = 10;

    /**
     * Declared volatile so that a state written on one thread is seen by reads on another.
     */
    private volatile int state;

    protected Scene() {
        // The default name is the simple class name: for com.al.game.BasicScene the last dot comes
        // before BasicScene, so the name is "BasicScene". A class with no dot in its name keeps
        // the full name.
        String fullName = getClass().getName();
        int dot = fullName.lastIndexOf('.');
        this.name = dot >= 0 ? fullName.substring(dot + 1) : fullName;
        state = STATE_READY;
    }

    public Scene(String name) {
        state = STATE_READY;
        this.name = name;
    }

    // =========================================================================
    // Name
    // =========================================================================

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    /**
     * A stored value only, which Scene itself never reads.
     */
    private int depth;
    public int getDepth() {
        return depth;
    }
    public void setDepth(int depth) {
        this.depth = depth;
    }


    // =========================================================================
    // Boolean flags
    // =========================================================================

    public boolean isVisible()              { return visible; }
    public void setVisible(boolean v)       { visible = v; }

    public boolean isActive()               { return active; }
    public void setActive(boolean v)        { active = v; }

    public boolean isSuspended()            { return suspended; }
    public void setSuspended(boolean v)     { this.suspended = v; }

    public boolean isEnabled()              { return enabled; }
    public void setEnabled(boolean v)       { enabled = v; }

    public boolean isDrawable()             { return drawable; }
    public void setDrawable(boolean v)      { drawable = v; }

    public boolean isModal()                { return modal; }
    public void setModal(boolean v)         { this.modal = v; }

    public boolean isInteractive()          { return interactive; }
    public void setInteractive(boolean v)   { interactive = v; }

    public boolean isClickable()            { return clickable; }
    public void setClickable(boolean v)     { clickable = v; }

    /**
     * Package-private, so only classes in com.al.game can lock a scene or query the lock.
     */
    boolean isLocked()                      { return locked; }
    void setLocked(boolean v)               { locked = v; }

    /** An exclusive scene takes the key events alone. */
    public boolean isExclusive()            { return exclusive; }
    public void setExclusive(boolean v)     { exclusive = v; }

    // =========================================================================
    // Lifecycle (override what you need)
    // =========================================================================

    protected void onStart()    {}
    protected void onStop()     {}
    protected void onShow()     {}
    protected void onHide()     {}
    protected void onResume()   {}
    protected void onPause()    {}
    protected void refresh()    {}

    // =========================================================================
    // Update cycle
    // =========================================================================

    protected abstract void update();

    /**
     * Paints this scene.
     */
    protected abstract void paint(Graphics g);

    // =========================================================================
    // State machine
    // =========================================================================

    public int getState() {
        return state;
    }

    protected void setState(int state) {
        // Once paused, every setState call is ignored, including SceneRunner's STATE_DONE. Only
        // revertState leaves the paused state.
        if (this.state == STATE_PAUSED) return;  // can't change state while paused
        // previousState is written only when the scene enters a pause. For example, RUNNING (4)
        // then PAUSED (7), followed by revertState, gives 4 again.
        if (state == STATE_PAUSED && this.state != STATE_PAUSED) {
            previousState = this.state;  // save state before pausing
        }
        this.state = state;
    }

    /**
     * Starts at 0, which matches no STATE_ constant, so calling revertState before any pause sets
     * the state to 0.
     */
    private int previousState;  // saved when paused

    protected void revertState() {
        // Writes the field directly instead of going through setState, so it works while paused
        // and leaves previousState as it was.
        state = previousState;
    }

    // =========================================================================
    // Input events
    // =========================================================================

    protected void onMessage(GameContext ctx) {}
    protected void onResponse(GameContext ctx) {}
    protected void keyPressed(int keyCode, long time) {}
    protected void keyRepeated(int keyCode, long time) {}
    protected void keyReleased(int keyCode, long time) {}
    protected void dispatchKeyStates(boolean[] keys) {}
    protected void onSoftKey(int keyCode, String label) {}

    // =========================================================================
    // Size
    // =========================================================================

    protected int getWidth2() {
        if (stage == null) return 0;
        return stage.getWidth();
    }

    /**
     * Stage height minus the heights of the other middle and foreground layers.
     * The foreground layer leaves the middle one out, as that one counts it.
     */
    protected int getLayerHeight() {
        // The foreground layer subtracts nothing, the middle layer subtracts the foreground's
        // height, and any other scene subtracts both. With a 320-pixel stage, the foreground gets
        // 320, the middle gets 320-320=0 and the others get 320-0-320=0. The recursion stops
        // because each layer, asked about itself, skips itself.
        if (stage == null) return 0;
        int height = stage.getHeight();
        Scene mid = stage.getMiddleLayer();
        Scene fg = stage.getForegroundLayer();
        if (mid != null && mid != this && fg != this) height -= mid.getLayerHeight();
        if (fg != null && fg != this) height -= fg.getLayerHeight();
        return height;
    }

    public GameView getStage() {
        return stage;
    }

    void setStage(GameView stage) {
        this.stage = stage;
    }

    // =========================================================================
    // SceneRunner
    // =========================================================================

    static final class SceneRunner implements Runnable {
        private final Scene scene;

        SceneRunner(Scene scene) {
            this.scene = scene;
        }

        /**
         * Any Throwable from onStart is printed and swallowed, so STATE_DONE is still requested,
         * though a paused scene ignores it.
         */
        public final void run() {
            try   {
                scene.onStart();
            } catch (Throwable ex)  {
                System.err.println(ex);
                ex.printStackTrace();
            }
            scene.setState(STATE_DONE);
        }
    }

    // =========================================================================
    // Layer stage — save/reset for modality
    // =========================================================================

    private boolean savedVisible = true;
    private boolean savedActive = true;
    private boolean savedInteractive = false;
    private boolean savedClickable = false;
    private boolean resizable = true;

    /**
     * Saves only visible, active, interactive and clickable. Suspended and modal are set outright
     * and are not saved. A second call in a row overwrites the saved values with the already
     * cleared flags.
     */
    protected void requestPause() {
        savedVisible = visible;
        savedActive = active;
        savedInteractive = interactive;
        savedClickable = clickable;
        setVisible(false);
        setActive(false);
        setSuspended(false);
        setModal(true);
        setInteractive(false);
        setClickable(false);
    }

    /**
     * Restores the four saved flags. Before any requestPause, the saved values are true for
     * visible and active and false for interactive and clickable.
     */
    protected void requestResume() {
        setVisible(savedVisible);
        setActive(savedActive);
        setSuspended(true);
        setModal(false);
        setInteractive(savedInteractive);
        setClickable(savedClickable);
    }

    public boolean isResizable() {
        return resizable;
    }

    protected void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}
