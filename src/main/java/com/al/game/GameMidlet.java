package com.al.game;

import com.al.game.events.HttpClient;
import com.al.game.events.SoundManager;
import com.al.game.events.TextResource;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Keeps track of the MIDlet state and notifies the game view when the state
 * changes.
 */
public abstract class GameMidlet extends MIDlet {
	public static final int STATE_NEW = 0, STATE_ACTIVE = 1, STATE_PAUSED = 2,
			STATE_DESTROYED = 3;
	/**
	 * Starting as DESTROYED makes pauseApp before the first startApp do nothing. startApp then
	 * moves straight to ACTIVE.
	 */
	private volatile int prevState = STATE_DESTROYED;
	private volatile int state = STATE_DESTROYED;
	private GameView gameScreen;
	private TextResource resourceLoader;
	private HttpClient listener;
	private SoundManager soundManager;

	/**
	 * Allocate all shared resources during the setup process.
	 */
	protected GameMidlet() {
		initResources();
	}

	/**
	 * Initialize resources that should stay in memory all the time.
	 */
	private synchronized final void initResources() {
		// Each part is created only while it is null, so startApp can call this again to retry
		// what failed. A throw skips the remaining parts until the next call.
		try {
			if (this.resourceLoader == null) {
				this.resourceLoader = createResourceLoader();
			}
			if (this.listener == null) {
				this.listener = createListener();
				if (this.listener != null) {
					// The listener gets this MIDlet before the game view is created.
					this.listener.setListener(this);
				}
			}
			if (this.gameScreen == null) this.gameScreen = createGameScreen();
		} catch (Throwable ex) {
			System.err.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Clears all resources.
	 */
	private synchronized final void clearResources() {
		this.gameScreen = null;
		this.listener = null;
		this.soundManager = null;
		this.resourceLoader = null;
	}

	/**
	 * Returns MIDlet state.
	 */
	public final int getCurrentState() {
		return state;
	}

	public final int getPreviousState() {
		return prevState;
	}

	/**
	 * Returns the game view.
	 */
	public final synchronized GameView getGameScreen() {
		return gameScreen;
	}

	/**
	 * Returns the string resource loader.
	 */
	public final synchronized TextResource getResourceLoader() {
		return resourceLoader;
	}

	/**
	 * Creates the string resource loader.
	 */
	protected abstract TextResource createResourceLoader();

	/**
	 * Creates game view on startup.
	 */
	protected abstract GameView createGameScreen();

	/**
	 * Returns the listener.
	 */
	public synchronized HttpClient getListener() {
		return listener;
	}

	public final synchronized void setListener(HttpClient listener) {
		this.listener = listener;
	}

	/**
	 * Creates the listener. Override it to change the default null value.
	 */
	protected HttpClient createListener() {
		return null;
	}

	/**
	 * Returns the sound manager, creating it on first use.
	 */
	public final synchronized SoundManager getSoundManager() {
		// Created on first request, not in initResources.
		if (this.soundManager == null) {
			this.soundManager = new SoundManager();
		}
		return this.soundManager;
	}

	/**
	 * Starts a game and shows the game view.
	 */
	public void startApp() throws MIDletStateChangeException {
		// The state changes under the lock, and the view calls below run outside it. A second
		// startApp while active does nothing.
		synchronized (this) {
			if (this.state == STATE_ACTIVE) {
				return;
			} else if (this.state == STATE_PAUSED) {
				// Layers are resumed only when coming back from a pause.
				if (this.gameScreen != null) this.gameScreen.resumeAllLayers();
			}
			this.prevState = this.state;
			this.state = STATE_ACTIVE;
		}

		try {
			initResources();
			// the phone answers setting the shown view again with a late hideNotify, which would pause the game at once
			if (Display.getDisplay(this).getCurrent() != this.gameScreen) Display.getDisplay(this).setCurrent(this.gameScreen);
			// If the view could not be created, this throws, and the exception is only logged.
			this.gameScreen.start();
			onStart();
		} catch (Throwable ex) {
			System.err.println(ex);
			ex.printStackTrace();
		}
	}

  protected void onStart() throws MIDletStateChangeException {
  }

	/**
	 * Pauses the game and notifies the game view.
	 */
	public void pauseApp() {
		synchronized (this) {
			// Repeated pauses and pauses after destroy return early without touching the view.
			if (this.state == STATE_PAUSED || this.state == STATE_DESTROYED) {
				return;
			}
			this.prevState = this.state;
			this.state = STATE_PAUSED;
		}

		try {
			if (this.gameScreen != null) this.gameScreen.stop();
		} catch (Throwable ex) {
			System.err.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Destroys this game, notify game screen and the custom listener if exists
	 * to clean up.
	 */
	public void destroyApp(boolean onPrompt)
			throws MIDletStateChangeException {
		synchronized (this) {
			// Destroy runs once. Resources stay referenced afterwards.
			if (this.state == STATE_DESTROYED) return;
			this.prevState = this.state;
			this.state = STATE_DESTROYED;
		}

		try {
			if (this.gameScreen != null) this.gameScreen.stop();
			if (this.listener != null) this.listener.stop();
		} catch (Throwable ex) {
			System.err.println(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Sends a key to current game view for customized processing.
	 */
	public final void sendKey(int key) {
		// Keys and commands are dropped while there is no game view.
		if (this.gameScreen != null) this.gameScreen.onLayerEvent(key);
	}

	/**
	 * Sends a command to current game view for customized processing.
	 */
	public final void sendCommand(String key) {
		if (this.gameScreen != null) this.gameScreen.onTextEvent(key);
	}
}
