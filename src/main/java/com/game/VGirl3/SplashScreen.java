package com.game.VGirl3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.al.game.Scene;
import com.al.game.events.GameContext;

public class SplashScreen extends Scene {

	private GameContext nextScreen;

	private Image backgroundImage,copyrightImage;

	private boolean splashDone = false;

	private final int[] copyrightPos = {0, 250};

	public SplashScreen(String name, GameContext nextScreen) {
		super("Splash");
		try {
			backgroundImage = Image.createImage("/" + name);
			copyrightImage=Image.createImage("/splash_copyright.jpg");
		} catch (Exception e) {
		}
		this.nextScreen = nextScreen;

		startTime = System.currentTimeMillis();
	}

	public SplashScreen(byte[] data, GameContext nextScreen) {
		super("Splash");
		try {
			backgroundImage = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		this.nextScreen = nextScreen;

		startTime = System.currentTimeMillis();
	}

	public void onStop() {
		super.onStop();
		backgroundImage = null;
		copyrightImage = null;
		nextScreen = null;
		System.gc();
	}

	/**
	 * Any key, or the timed call from update, advances. While the handler returns anything other
	 * than 1, the splash stays up and update calls this again on every tick.
	 */
	public void keyPressed(int dummy, long when) {
		try {
			if (EventHandler.handleEvent(nextScreen, this,
					getStage()) == 1) {
				getStage().popSoftLabels();
				getStage().resetLayerNamed(getName());
			}
		} catch (Exception e) {
		}
	}

	public void paint(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage,
					(getStage().getWidth() - backgroundImage.getWidth()) / 2,
					(getStage().getHeight() - backgroundImage.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
			try {
				g.drawImage(copyrightImage,copyrightPos[0],copyrightPos[1], Graphics.LEFT | Graphics.TOP);
			} catch (Exception e) {
			}
		}
	}

	private long startTime;

	// leave the splash after five seconds
	public void update() {
		if (System.currentTimeMillis() - startTime > 5000L) {
			this.keyPressed('*', 0L);
		}
	}
}
