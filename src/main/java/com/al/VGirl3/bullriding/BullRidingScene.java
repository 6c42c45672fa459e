/*
 * Draws a bull-riding scene on top of SurfingBase. The constructor keeps a request stream and sets
 * a score-delta table. onStart then reads texts, images and music from that stream in a fixed
 * order, and paintContent draws each frame from the inherited balance value and zone tables. The
 * balance position picks a mirrored bull, an unmirrored bull or a side view with rider, and it
 * also picks either dust or one clipped fence window with an overlay sprite. onStop drops most of
 * the loaded images, and getScoreLevel picks a score slot after a result and fills its last
 * column.
 */
package com.al.VGirl3.bullriding;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.MainCanvas;
import com.al.game.events.TextResource;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public class BullRidingScene extends SurfingBase {

	public static String[] bullFrameNames = { 
			"/bull_riding_1.png", 
			"/bull_riding_2.png", 
			"/bull_riding_3.png", 
			"/bull_riding_4.png", 
			"/bull_riding_5.png",
			"/bull_riding_6.png", 
			"/bull_riding_7.png", 
			"/bull_riding_8.png", 
			"/bull_riding_9.png", 
			"/bull_riding_10.png", 
			"/bull_riding_11.png", 
			"/bull_riding_12.png", 
			"/bull_riding_13.png" };

	/**
	 * Entry 0 is both the bgmPath and the name passed to addMusic in onStart, so the two refer to
	 * the same track name.
	 */
	public static String[] bgMusicNames = {
			"/bull_riding_1_background.mid" };

	private TextRenderer resourceLoader;
	/**
	 * Set to 10, 30, 50, 60, 80 and 100 at fixed points in onStart and returned by
	 * getLoadingPercent.
	 */
	private int loadingPercent;

	private final byte idleState = 0;
	private final byte riseState = 1;
	private final byte rideState = 2;
	private final byte fallState = 3;
	private final byte hitState = 4;
	private final byte winState = 5;
	private final byte loseState = 6;
	
	
	public String introText;
	public String keyIntroText;
	public String winText;
	public String loseText;

	private final byte introFrames = 3;
	private final byte keyFrames = 3;

	private final int frameDelay = 20;

	/**
	 * Added to the y of every image and sprite drawn in paintContent, so the scene sits 29 pixels
	 * lower than the coordinates below; the top bar, info and hearts calls do not use it.
	 */
	private int screenY = 29;

	/**
	 * Layout coordinates in pixels before screenY is added. paintContent pairs them with sprites
	 * by where they are used, not by their names; for example, tailSprite is placed at hornLeftX,
	 * hornLeftY.
	 */
	private int leftArmX = 68;
	private int leftArmY = 50;
	private int rightArmX = 36;
	private int rightArmY = 146;
	private int hatX = 135;
	private int hatY =146;
	private int riderLeftX = 53;
	private int riderLeftY = 139;
	private int legLeftX = 24;
	private int legLeftY = 169;
	private int bullHeadX = 94;
	private int bullHeadY = 129;
	/**
	 * Derived fields use fields declared above them, which Java initializes first in text order;
	 * here riderFlipY = 139 + 42 = 181.
	 */
	private int riderFlipX = riderLeftX;
	private int riderFlipY = riderLeftY+42;
	/**
	 * legFlipX = 53 + 53 = 106 and legFlipY = 139 + 10 = 149.
	 */
	private int legFlipX = riderLeftX + 53;
	private int legFlipY = riderLeftY + 10;
	private int bullX = 91;
	private int bullY = 142;
	private int hornLeftX = 76;
	private int hornLeftY = 130;
	private int hornRightX = 166;
	private int hornRightY = 169;
	/**
	 * tailX = 91 - 20 + 10 = 81 and tailY = 142 + 12 - 4 = 150; tailFlipX and tailFlipY follow as
	 * 134 and 183.
	 */
	private int tailX = bullX - 20 + 10;
	private int tailY = bullY + 12 - 4;
	private int tailFlipX = bullX + 43;
	private int tailFlipY = bullY + 41;
	private int dustX = 0;
	private int dustY = 140;
	private int dustRightX = 72;
	private int dustRightY = 140;
	private int gateX = 43;
	private int gateY = 59;
	private int gateFrontX = 82;
	private int gateFrontY = 99;
	private int fenceX = 28;
	private int fenceY = 56;
	private int fenceFrontX = 69;
	private int fenceFrontY = 78;
	private int clipX = 13;
	private int clipY = 56;
	private int rearX = 58;
	private int rearY = 56;
	private int pitX = 141;
	private int pitY = 59;
	private int pitFrontX = 60;
	private int pitFrontY = 100;
	private int sideClipX = 145;
	private int sideClipY = 59;
	private int sideX = 100;
	private int sideY = 80;
	private int topClipX = 139;
	private int topClipY = 57;
	private int topX = 128;
	private int topY = 59;
	private int shakeX = 0;
	/**
	 * clipWidth, clipSpan and maskWidth serve as the window widths and fence offsets of the zone
	 * cases in paintContent.
	 */
	private int clipWidth = 44;
	private int clipHeightX = 43;
	private int clipSpan = 55;
	private int maskX = 98;
	private int maskWidth = 72;

	private Image backgroundImage;
	private Image bullSideImage;
	private Sprite bullBodySprite;
	private Image riderImage;
	private Sprite riderSprite;
	private Sprite hornSprite;
	private Sprite tailSprite;
	private Sprite fenceSprite;
	private Sprite gateSprite;
	private Sprite sideSprite;
	private Sprite topSprite;
	private Sprite dustSprite;
	
	private Sprite legSprite;
	private Sprite legBackSprite;

	/**
	 * frameStep scales the shake distance; frameSkip is recomputed on every paint, so its 3 is
	 * only a starting value.
	 */
	private int frameStep = 2;
	private int frameSkip = 3;

	/**
	 * Reads an int from the request for the base constructor, then keeps the request and rewinds
	 * it so onStart reads it from the start. In the table passed to setScoreDeltas, row 0 adds 10
	 * and row 1 subtracts 10 in the first five columns, and the sixth column starts at 0 for
	 * getScoreLevel to fill.
	 */
	public BullRidingScene(String id, TextRenderer loader, GameContext params) {
		super((loader), (id), "", "", (params.readInt()));
		(this.pendingRequest) = (params);
		this.pendingRequest.rewind();
		MiniGame.setScoreDeltas(new int[][] {
				{10,10,10,10,10,0},
				{-10,-10,-10,-10,-10,0}
		});

	}

	/**
	 * Loads a text set, copies four strings into fields and unloads it, so the strings outlive the
	 * resource. An IOException is only printed, and the four getText calls still run afterwards.
	 */
	private void loadTexts()
	{
		TextResource textManager = getStage().getMidlet().getResourceLoader();
		try {
			textManager.load("-girlc");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		introText = textManager.getText("BULL_PLAYINTRO");
		keyIntroText = textManager.getText("BULL_KEYINTRO");
		winText = textManager.getText("BULL_WIN");
		loseText = textManager.getText("BULL_LOSE");
		textManager.unload();
	}

	
	
	/**
	 * Reads the request strictly in order: three strings, two plain images, eleven more image
	 * entries, one string, then music bytes. The order must match how the request was written,
	 * because adding or removing a read shifts every later asset.
	 */
	protected void onStart() {

		// Runs first because setTextKeys and the result text calls below take these strings.
		loadTexts();
		setTextKeys(introText, keyIntroText);

		bgmPath = bgMusicNames[0];
		loadingPercent = 10;
		super.onStart();

		// Arcade mode sends the win and lose strings through setResultAltTexts; otherwise they go
		// through setResultTexts.
		if (isArcadeMode()) {
			setResultAltTexts(winText, loseText);
		} else {
			setResultTexts(winText, loseText);
		}

		loadingPercent = 30;

		// entries read here are not used
		pendingRequest.readString();
		pendingRequest.readString();
		pendingRequest.readString();

		// Kept as plain Images because paintContent draws them with drawImage, not as sprites.
		backgroundImage = MiniGame.toImage((pendingRequest
				.readContext()));

		bullSideImage = (MiniGame.toImage(pendingRequest
				.readContext()));

		loadingPercent = 50;
		// Bull Body
		bullBodySprite = new Sprite(MiniGame.toImage(pendingRequest
				.readContext()));

		// Rider
		riderImage = (MiniGame.toImage(pendingRequest
				.readContext()));
		// riderImage is drawn directly in the side view, and riderSprite, built on the same image,
		// is drawn mirrored beside it.
		riderSprite = new Sprite(riderImage);

		// Horn
		hornSprite = new Sprite(MiniGame.toImage(pendingRequest
				.readContext()));

		loadingPercent = 60;
		// Tail
		tailSprite = new Sprite(MiniGame.toImage(pendingRequest
				.readContext()));

		// Fence
		fenceSprite = new Sprite(MiniGame.toImage(pendingRequest
				.readContext()));
		loadingPercent = 80;

		// Gate
		gateSprite = new Sprite(MiniGame.toImage(pendingRequest
				.readContext()));

		// Side
		sideSprite = new Sprite(MiniGame.toImage(pendingRequest
				.readContext()));
		loadingPercent = 100;

		// Top
		topSprite = new Sprite(MiniGame.toImage(pendingRequest
				.readContext()));

		// Dust
		dustSprite = new Sprite(MiniGame.toImage(pendingRequest
				.readContext()));
		
		// Leg front
		legSprite = new Sprite(MiniGame.toImage(pendingRequest
				.readContext()));

		// Leg back
		legBackSprite = new Sprite(MiniGame.toImage(pendingRequest
				.readContext()));

		// Skips the one string entry that comes before the music data.
		pendingRequest.readString();
		// Registered under bgMusicNames[0], the same name given to bgmPath above.
		addMusic(bgMusicNames[0], MiniGame.getMessageBytes(pendingRequest
				.readContext()));

		// Rewinds before dropping the reference, which leaves the caller's request at its start;
		// after this line the field no longer points at the request.
		pendingRequest.rewind();
		pendingRequest = null;
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}

	/**
	 * Drops the references to the images and most sprites, then requests a collection with
	 * System.gc().
	 */
	protected void onStop() {
		backgroundImage = null;
		bullSideImage = null;
		bullBodySprite = null;
		riderImage = null;
		hornSprite = null;
		tailSprite = null;
		fenceSprite = null;
		gateSprite = null;
		sideSprite = null;
		topSprite = null;

		riderSprite = null;
		System.gc();
	}

	protected void onHide() {
	}

	/**
	 * Draws back to front: background, bull group, then dust or one fence window with its overlay.
	 * The top bar, info and hearts come last so they sit above the scene.
	 */
	protected void paintContent(Graphics graphics) {
		// The time units left index a column of zoneTypes for the current repeat, and the value
		// there sets both how often and how far the scene shakes.
		int balanceValue = getTimeUnitsLeft();

		// Integer division: a zone type of 2 gives 3, and 4 to 6 give 1, so the scene shakes every
		// frame. Zone types must lie from 1 to 6, because 0 fails this division and 7 or more
		// gives 0, which fails the modulo below.
		frameSkip = (5 + 1) / zoneTypes[getRepeatIndex()][balanceValue];
		int shakeOffset = 0;
		// Shakes only on frames that are multiples of frameSkip. For example, zone type 2 with
		// frameStep 2 moves everything but the background and dust down 2*2+1 = 5 pixels on every
		// third frame and 0 on the others.
		if ((frame % frameSkip) == 0) {
			shakeOffset = zoneTypes[getRepeatIndex()][balanceValue]
					* frameStep + 1;
		}

		graphics.drawImage(backgroundImage, 0, 0 + screenY , Graphics.TOP | Graphics.LEFT);

		// bull side
		if (balance > zoneBounds[3][1]) {
			// Balance is above zone 3 here, so the bull parts are mirrored, and the legs are added
			// only while balance stays within the top of zone 6.
			if (balance <= zoneBounds[6][1]) {
				// back leg
				legBackSprite.setTransform(Sprite.TRANS_MIRROR);
				((Layer) legBackSprite).setPosition(tailX, screenY
						+ tailY + shakeOffset);
				legBackSprite.paint(graphics);

				// front leg
				legSprite.setTransform(Sprite.TRANS_MIRROR);
				((Layer) legSprite).setPosition(tailFlipX, screenY
						+ tailFlipY + shakeOffset);
				legSprite.paint(graphics);
			}
			
			// body
			bullBodySprite.setTransform(Sprite.TRANS_MIRROR);
			((Layer) bullBodySprite).setPosition(bullX, screenY + bullY
					+ shakeOffset);
			bullBodySprite.paint(graphics);

			// tail
			tailSprite.setTransform(Sprite.TRANS_MIRROR);
			((Layer) tailSprite).setPosition(hornLeftX, screenY
					+ hornLeftY + shakeOffset);
			tailSprite.paint(graphics);

			// horn
			hornSprite.setTransform(Sprite.TRANS_MIRROR);
			((Layer) hornSprite).setPosition(hornRightX, screenY
					+ hornRightY + shakeOffset);
			hornSprite.paint(graphics);
		} else if (balance < zoneBounds[3][0]) {
			// Balance is below zone 3 here, so the parts are unmirrored, with legs only while
			// balance is at or above the bottom of zone 0. Each transform is set on every frame
			// because the other branch leaves the same sprites mirrored.
			if (balance >= zoneBounds[0][0]) {
				// back leg
				legSprite.setTransform(Sprite.TRANS_NONE);
				((Layer) legSprite).setPosition(riderFlipX, screenY
						+ riderFlipY + shakeOffset);
				legSprite.paint(graphics);

				// front leg
				legBackSprite.setTransform(Sprite.TRANS_NONE);
				((Layer) legBackSprite).setPosition(legFlipX, screenY
						+ legFlipY + shakeOffset);
				legBackSprite.paint(graphics);
			}
			
			
			// body
			bullBodySprite.setTransform(Sprite.TRANS_NONE);
			((Layer) bullBodySprite).setPosition(riderLeftX, screenY
					+ riderLeftY + shakeOffset);
			bullBodySprite.paint(graphics);

			// horn
			hornSprite.setTransform(Sprite.TRANS_NONE);
			((Layer) hornSprite).setPosition(legLeftX, screenY + legLeftY
					+ shakeOffset);
			hornSprite.paint(graphics);

			// tail
			tailSprite.setTransform(Sprite.TRANS_NONE);
			((Layer) tailSprite).setPosition(bullHeadX, screenY
					+ bullHeadY + shakeOffset);
			tailSprite.paint(graphics);
		} else {
			// Balance lies inside zone 3: the side image and rider image are drawn as they are and
			// the rider sprite mirrored, with no bull sprites.
			graphics
					.drawImage(bullSideImage, leftArmX, screenY + leftArmY
							+ shakeOffset, Graphics.TOP | Graphics.LEFT);
			
			graphics.drawImage(riderImage, rightArmX, screenY + rightArmY
					+ shakeOffset, Graphics.TOP | Graphics.LEFT);
			
			// rider
			riderSprite.setTransform(Sprite.TRANS_MIRROR);

			((Layer) riderSprite).setPosition(hatX, screenY + hatY
					+ shakeOffset);
			riderSprite.paint(graphics);
		}

		// Dust appears only outside the zone range and is never shaken: on the left and unmirrored
		// below zone 0, on the right and mirrored above zone 6.
		if (balance < zoneBounds[0][0]) {
			dustSprite.setTransform(Sprite.TRANS_NONE);
			((Layer) dustSprite).setPosition(dustX, screenY + dustY);
			dustSprite.paint(graphics);
		} else if ((balance > zoneBounds[6][1])) {
			dustSprite.setTransform(Sprite.TRANS_MIRROR);
			((Layer) dustSprite).setPosition(dustRightX, screenY
					+ dustRightY);
			dustSprite.paint(graphics);
		}

		else if (zoneBounds[0][0] <= balance
				&& balance <= zoneBounds[0][1]) {
			// Zone 0: the clip shows a 72-pixel-wide window from x 13, and the fence is shifted to
			// 13 - 55 - 44 = -86 so only a slice of it lands in the window.
			graphics.setClip(clipX, screenY + clipY + shakeOffset, maskWidth,
					((Layer) fenceSprite).getHeight());
			fenceSprite.setTransform(Sprite.TRANS_NONE);
			((Layer) fenceSprite).setPosition(clipX - clipSpan - clipWidth,
					screenY + clipY + shakeOffset);
			fenceSprite.paint(graphics);

			// Restores the full-layer clip before the overlay sprite, so the overlay and
			// everything drawn later, including the top bar, are not cut to the fence window.
			graphics.setClip(0, 0, getWidth2(), getLayerHeight());
			topSprite.setTransform(Sprite.TRANS_NONE);
			((Layer) topSprite).setPosition(rearX, screenY + rearY
					+ shakeOffset);
			topSprite.paint(graphics);

		} else if (zoneBounds[1][0] <= balance
				&& balance <= zoneBounds[1][1]) {
			// Zone 1: a 55-pixel window at x 28, with the fence at 28 - 44 = -16.
			graphics.setClip(fenceX, screenY + fenceY + shakeOffset, clipSpan,
					((Layer) fenceSprite).getHeight());
			fenceSprite.setTransform(Sprite.TRANS_NONE);
			((Layer) fenceSprite).setPosition(fenceX - clipWidth, screenY
					+ fenceY + shakeOffset);
			fenceSprite.paint(graphics);

			graphics.setClip(0, 0, getWidth2(), getLayerHeight());
			sideSprite.setTransform(Sprite.TRANS_NONE);
			((Layer) sideSprite).setPosition(fenceFrontX, screenY
					+ fenceFrontY + shakeOffset);
			sideSprite.paint(graphics);

		} else if (zoneBounds[2][0] <= balance
				&& balance <= zoneBounds[2][1]) {

			// Zone 2: a 44-pixel window at x 43, with the fence placed at the window's own x.
			graphics.setClip(gateX, screenY + gateY + shakeOffset, clipWidth,
					((Layer) fenceSprite).getHeight());
			fenceSprite.setTransform(Sprite.TRANS_NONE);
			((Layer) fenceSprite).setPosition(gateX, screenY + gateY
					+ shakeOffset);
			fenceSprite.paint(graphics);

			graphics.setClip(0, 0, getWidth2(), getLayerHeight());
			gateSprite.setTransform(Sprite.TRANS_NONE);
			((Layer) gateSprite).setPosition(gateFrontX, screenY
					+ gateFrontY + shakeOffset);
			gateSprite.paint(graphics);

		} else if (zoneBounds[4][0] <= balance
				&& balance <= zoneBounds[4][1]) {

			// Zone 4: the mirrored fence sits at 141 - 55 - 72 = 14 and is seen through a 44-pixel
			// window at x 141. Zone 3 has no case in this chain, so a balance inside it draws no
			// fence and no dust.
			graphics.setClip(pitX, screenY + pitY + shakeOffset, clipWidth,
					((Layer) fenceSprite).getHeight());
			fenceSprite.setTransform(Sprite.TRANS_MIRROR);
			((Layer) fenceSprite).setPosition(pitX - clipSpan - maskWidth,
					screenY + pitY + shakeOffset);
			fenceSprite.paint(graphics);

			graphics.setClip(0, 0, getWidth2(), getLayerHeight());
			gateSprite.setTransform(Sprite.TRANS_MIRROR);
			((Layer) gateSprite).setPosition(pitFrontX, screenY + pitFrontY
					+ shakeOffset);
			gateSprite.paint(graphics);

		} else if (zoneBounds[5][0] <= balance
				&& balance <= zoneBounds[5][1]) {

			// Zone 5: the mirrored fence sits at 145 - 72 = 73, seen through a 55-pixel window at
			// x 145.
			graphics.setClip(sideClipX, screenY + sideClipY + shakeOffset,
					clipSpan, ((Layer) fenceSprite).getHeight());
			fenceSprite.setTransform(Sprite.TRANS_MIRROR);
			((Layer) fenceSprite).setPosition(sideClipX - maskWidth,
					screenY + sideClipY + shakeOffset);
			fenceSprite.paint(graphics);

			graphics.setClip(0, 0, getWidth2(), getLayerHeight());
			sideSprite.setTransform(Sprite.TRANS_MIRROR);
			((Layer) sideSprite)
					.setPosition(sideX, screenY + sideY + shakeOffset);
			sideSprite.paint(graphics);

		} else if (zoneBounds[6][0] <= balance
				&& balance <= zoneBounds[6][1]) {

			// Zone 6: a 72-pixel window at x 139 over the mirrored fence placed at the same x.
			graphics.setClip(topClipX, screenY + topClipY + shakeOffset,
					maskWidth, ((Layer) fenceSprite).getHeight());
			fenceSprite.setTransform(Sprite.TRANS_MIRROR);
			((Layer) fenceSprite).setPosition(topClipX, screenY
					+ topClipY + shakeOffset);
			fenceSprite.paint(graphics);

			graphics.setClip(0, 0, getWidth2(), getLayerHeight());
			topSprite.setTransform(Sprite.TRANS_MIRROR);
			((Layer) topSprite)
					.setPosition(topX, screenY + topY + shakeOffset);
			topSprite.paint(graphics);

		}

		((MainCanvas) getStage()).drawTopBar(graphics);
		paintInfo(graphics);
		paintHearts(graphics);
	}

	// choose a slot for player based on result
	protected int getScoreLevel() {
		// Slot 1 is the default, and result mode 1 selects slot 0.
		int scoreSlot = 1;
		if (getResultMode() == 1) {
			scoreSlot = 0;
		}
		// Fills column 5 of the chosen slot from rewardLevels, one index further on for result
		// mode 1. For example, repeat index 2 puts rewardLevels[3] into slot 0 in mode 1, or
		// rewardLevels[2] into slot 1 otherwise; each call writes the shared static table.
		MiniGame.scoreDeltas[scoreSlot][5] = rewardLevels[getRepeatIndex()
				+ (getResultMode() == 1 ? 1 : 0)];
		return scoreSlot;
	}

}
