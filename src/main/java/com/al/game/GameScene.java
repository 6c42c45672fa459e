/*
 * An abstract Scene base that keeps a level layout DataStore, one LayerManager created with the
 * scene, and a Vector of AnimatedSprites that subclasses fill through addSprite and removeSprite.
 * It declares all six lifecycle hooks abstract again, so a concrete subclass must implement
 * onStart, onStop, onShow, onHide, onResume and onPause, where Scene gave empty defaults. update
 * and paint stay abstract from Scene.
 */
package com.al.game;

import java.util.Vector;

import javax.microedition.lcdui.game.LayerManager;

/**
 * GameScene is a {@link Scene} specialisation holding a {@link DataStore},
 * a {@link LayerManager} and a list of {@link AnimatedSprite}s.
 */
public abstract class GameScene extends Scene {

    // =========================================================================
    // Fields
    // =========================================================================

    private DataStore layout;
    /**
     * Created with the scene and final, so getLayers always hands back the same manager.
     */
    private final LayerManager layers = new LayerManager();
    /**
     * Raw Vector with no duplicate check, so the same sprite can be held more than once.
     */
    private final Vector sprites = new Vector();

    // =========================================================================
    // Constructors
    // =========================================================================

    protected GameScene() {
        // Uses the fixed name "Game" instead of the class-name default of Scene's no-argument
        // constructor.
        super("Game");
    }

    protected GameScene(String name) {
        super(name);
    }

    // =========================================================================
    // Level layout
    // =========================================================================

    protected final DataStore getLayout() {
        // Null until setLayout is called, since no layout is created here.
        return layout;
    }

    protected final void setLayout(DataStore layout) {
        this.layout = layout;
    }

    // =========================================================================
    // Layers
    // =========================================================================

    protected final LayerManager getLayers() {
        return layers;
    }

    // =========================================================================
    // AnimatedSprite helpers
    // =========================================================================

    protected final boolean addSprite(AnimatedSprite sprite) {
        sprites.addElement(sprite);
        // Vector.addElement accepts any element, null included, so this always reports true.
        return true;
    }

    protected final boolean removeSprite(AnimatedSprite sprite) {
        // Removes only the first entry equal to the sprite, and returns false when none is held.
        return sprites.removeElement(sprite);
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    protected abstract void onStart();

    @Override
    protected abstract void onStop();

    @Override
    protected abstract void onShow();

    @Override
    protected abstract void onHide();

    @Override
    protected abstract void onResume();

    @Override
    protected abstract void onPause();
}
