/*
 * Runs a timed fighting minigame: holding one key charges the player's attack gauge and the fire
 * key releases a punch whose strength depends on that charge, while the opponent fills its own
 * gauge and strikes at randomly scheduled times. onStart reads twelve images and two sounds from
 * the pending GameContext in a fixed order, builds mirrored sprites and then calls initState;
 * onRoundStart and restartGame also reset the fight through initState. While getGameState() is 2,
 * the key handlers change playerState, animState and the two gauges, and updateGame advances the
 * counters, applies damage to health and stamina and sets the draw offsets. The paint methods draw
 * from that shared state, and getResultMode turns health, stamina and the clock into a result code
 * and round counters.
 */
package com.al.VGirl3.exboy;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.MainCanvas;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Each instance holds both the loaded assets and the per-fight state; onStop releases the images
 * and texts but leaves the fight fields and sprites as they are.
 */
public class ExBoyScene extends MiniGame {
	public TextRenderer font;
	
	public Image dodgeImage;
	public Image standImage;
	public Image punchImage;
	public Image backgroundImage;
	public Image bodyImage;
	public Image headImage;
	public Image hurtImage;
	public Image blockImage;
	public Image flashImage;
	public Image legImage;
	public Image armImage;
	public Image torsoImage;
	public Sprite[] sprites;
	public Sprite attackSprite;
	
	/**
	 * Indexed by getRepeatIndex() and passed to setFrameInterval, so the repeat index must stay
	 * within 0..2.
	 */
	public final int[] timeLimits = { 99000, 99000, 99000 };

	/**
	 * When a charged punch follows a stage-one strike and lastTime is at most this value, the hits
	 * needed for a knockback drop to one, so that punch completes the streak at once.
	 */
	public final int maxGap = 500;
	public static String[] imagePaths = { "/ex_boy_friend_1.png", "/ex_boy_friend_2.png", "/ex_boy_friend_3.png", "/ex_boy_friend_4.png", "/ex_boy_friend_5.png", "/ex_boy_friend_6.png", "/ex_boy_friend_7.png", "/ex_boy_friend_8.png", "/ex_boy_friend_9.png", "/ex_boy_friend_10.png", "/ex_boy_friend_11.png", "/ex_boy_friend_12.png", };
	/**
	 * Sound keys: index 0 plays when a player punch lands, index 1 when an opponent strike lands
	 * on an unblocked player.
	 */
	public static String[] soundPaths = { "/ex_boy_friend_1.mid", "/ex_boy_friend_2.mid" };
	
	public String playIntroText;
	public String keyIntroText;
	public String winText;
	public String loseText;
	
	/**
	 * Each array is an x,y pair drawn with anchor 20, which is Graphics.TOP | Graphics.LEFT.
	 */
	public int[] headPos = { 43, 233 };
	public int[] legPos = { 71, 119 };
	public int[] armPos = { 42, 159 };
	public int[] torsoPos = { 123, 114 };
	public int[] bodyPos = { 53, 106 };
	public int[] attackPos = { 83, 106 };
	/**
	 * Two pairs: the first places blockImage and the second places hurtImage.
	 */
	public int[] hurtPos = { 130, 153, 123, 152 };

	/**
	 * Width and height in pixels of each health or stamina bar; the gauge bars below them use
	 * two-thirds of the width.
	 */
	private final int[] barSize = { 90, 13 };

	public int offsetX = 32;
	/**
	 * Lower bound used when hitsPerRound is redrawn after a knockback: random % 3 + 2 gives 2..4,
	 * while initState gives 1..3.
	 */
	private final int minHits = 2;
	private final int hitLimit = 10;
	private final int comboStep = 5;
	private final int avatarSize = 31;
	private final int avatarMargin = 30;
	/**
	 * Gives the strike gap as (random % 3 + 3) * 1000, that is 3000, 4000 or 5000 ms.
	 */
	public final int[] randomRange = { 3, 3 };
	public final int enemyKinds = 3;
	private final int bonusStep = 5;
	public final int maxFlinches = 3;
	/**
	 * hitFrames reaching the second value (12) ends one opponent hit stage.
	 */
	private final int[] hitThresholds = { 6, 12 };
	
	/**
	 * Player poses: idle, block, light punch (stateHitA), heavy punch (stateHitB) and the
	 * four-beat stateAttack.
	 */
	public final byte stateIdle = 7;
	private final byte stateBlock = 8;
	private final byte stateHitA = 9;
	private final byte stateHitB = 10;
	private final byte stateAttack = 11;
	
	/**
	 * These values serve both as opponent animState values (neutral, knocked back, three hit
	 * stages) and as indexes into the key-state array in dispatchKeyStates, so changing them also
	 * changes which keys are read.
	 */
	public final byte keyBlock = 12;
	private final byte keyHold = 13;
	private final byte hitStage1 = 14;
	private final byte hitStage2 = 15;
	private final byte hitStage3 = 16;

	private final int comboMin = 6;
	/**
	 * An opponent strike lands on the tick after hitFrames passes this count; before that the
	 * block image is shown.
	 */
	private final int comboLimit = 6;
	private final int gaugeStep = 5;
	/**
	 * The three thresholds split a 0..100 gauge into four bands: below 20, 20..59, 60..89 and 90
	 * or more, each with its own punch strength or hit stage and bar color.
	 */
	private final int threshold1 = 20;
	private final int threshold2 = 60;
	private final int threshold3 = 90;
	private final int gaugeMax = 100;
	private final int gaugeColor = 0xB4B5B5;
	/**
	 * Used both as the number zero and as the color black in setColor.
	 */
	private final int zeroValue = 0;
	private final int warnColor = 0x2AFF85;
	private final int whiteColor = 0xFFFFFF;
	private final int yellowColor = 0xFFFD32;
	private final int limeColor = 0xBFFF6D;
	private final int redColor = 0xFF5555;

	private byte playerState;
	/**
	 * Opponent animation state, one of keyBlock, keyHold or hitStage1..3.
	 */
	private byte animState;
	private byte previousHitStage;

	/**
	 * The next opponent strike is due at nextAttackTime minus nextAttackGap on the animation
	 * clock, compared in 100 ms steps; each strike moves nextAttackTime down by the gap, so the
	 * clock is read as counting down.
	 */
	private long nextAttackTime = 0;
	private long lastTime;

	public int loadPercent;
	/**
	 * The player's value, drawn in the right bar; opponent strikes lower it.
	 */
	private int stamina = 100;
	/**
	 * The opponent's value, drawn in the left bar; landed punches lower it.
	 */
	private int health = 100;
	/**
	 * The player's charge, 0..100, raised one step per key-state dispatch while the hold key is
	 * down.
	 */
	private int attackCharge = 0;
	/**
	 * The opponent's charge, 0..100, raised one step per idle tick; its band picks the hit stage
	 * when a strike is due.
	 */
	private int counterGauge = 0;
	private int bobY;
	private int frameCounter = 0;
	/**
	 * Ticks spent in the current opponent hit stage, reset to 0 at 12.
	 */
	private int hitFrames = 0;
	/**
	 * Ticks spent in the current player punch; the punch resolves at 6 (light or heavy) or 12
	 * (stateAttack).
	 */
	private int attackFrames = 0;
	private int nextAttackGap = 0;
	private int shakeX;
	/**
	 * Number of charged punches needed before the opponent is knocked back; hitCount counts them.
	 */
	private int hitsPerRound;
	private int hitCount = 0;
	private int flinchCount = 0;
	private int barTop;
	private int vibrateStart;
	
	/**
	 * roundStage counts wins and roundTurn counts losses; each is raised at most to 2 and sets how
	 * many hearts are drawn on its side.
	 */
	protected int roundStage;
	protected int roundTurn;
	
	public int playerOffsetX;
	
	/**
	 * True from the start of an opponent strike until the stage-one strike ends; while set, the
	 * fire key releases no punch.
	 */
	private boolean counterReady;
	private boolean pendingHit;
	private boolean flashing;
	private boolean attackQueued;
	/**
	 * Set while the hold key charges and cleared when key code -2 is released; while set, the
	 * block pose cannot be entered.
	 */
	private boolean blocking;
	private boolean showTimer;
	/**
	 * True only for the key press that released a punch, since every keyPressed clears it first;
	 * it keeps the block pose from starting in that same press.
	 */
	private boolean attackHeld;
	
	private String enemyName;
	
	/**
	 * Reads the level from the context, keeps the context for onStart and rewinds it; score row 0
	 * gives +10 and row 1 gives -10, with column 5 filled later by getScoreLevel.
	 */
	public ExBoyScene(String name, TextRenderer font, GameContext gameContext) {
		super(name, "", "", 3, gameContext.readInt());
		this.font = font;
		this.setFrameInterval(this.timeLimits[getRepeatIndex()]);
		this.pendingRequest = gameContext;
		this.pendingRequest.rewind();
		MiniGame.setScoreDeltas(new int[][] { { 10, 10, 10, 10, 10, 0 }, { -10, -10, -10, -10, -10, 0 } });
	}
	
	/**
	 * Unlike the other constructor, this one assigns neither font nor pendingRequest, and onStart
	 * and initState read both.
	 */
	public ExBoyScene(String name, String textKey, String failTextKey, int level) {
		super(name, textKey, failTextKey, 3, level);
	}
	
	/**
	 * Resets the fight for a new round but keeps roundStage and roundTurn, which restartGame
	 * clears.
	 */
	public void onRoundStart() {
		this.setFrameInterval(this.timeLimits[getRepeatIndex()]);
		this.initState();
	}
	
	/**
	 * Loads the text bundle, copies the four strings and unloads it; if loading throws, the trace
	 * is printed and the strings are still requested.
	 */
	protected void loadTexts() {
		TextResource texts = this.getStage().getMidlet().getResourceLoader();
		
		try {
			texts.load("-girlc");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		playIntroText = texts.getText("EXBOY_PLAYINTRO");
		keyIntroText = texts.getText("EXBOY_KEYINTRO");
		winText = texts.getText("EXBOY_WIN");
		loseText = texts.getText("EXBOY_LOSE");
		
		texts.unload();
	}
	
	/**
	 * Texts must be loaded before setTextKeys and super.onStart; loadPercent advances in steps
	 * that getLoadingPercent reports.
	 */
	protected void onStart() {
		this.loadTexts();
		this.setTextKeys(playIntroText, keyIntroText);
		loadPercent = 10;
		super.onStart();
		if (isArcadeMode()) {
			this.setResultAltTexts(winText, loseText);
		} else {
			this.setResultTexts(winText, loseText);
		}
		loadPercent = 30;
		
		// The reads here discard header values; every later read must match the data layout order,
		// or each image would receive the wrong entry.
		this.pendingRequest.readInt();
		this.pendingRequest.skip();
		this.pendingRequest.readInt();
		this.dodgeImage = MiniGame.toImage(this.pendingRequest.readContext());
		this.standImage = MiniGame.toImage(this.pendingRequest.readContext());
		this.punchImage = MiniGame.toImage(this.pendingRequest.readContext());
		loadPercent = 50;
		
		this.backgroundImage = MiniGame.toImage(this.pendingRequest.readContext());
		this.bodyImage = MiniGame.toImage(this.pendingRequest.readContext());
		loadPercent = 70;
		
		this.headImage = MiniGame.toImage(this.pendingRequest.readContext());
		this.hurtImage = MiniGame.toImage(this.pendingRequest.readContext());
		this.blockImage = MiniGame.toImage(this.pendingRequest.readContext());
		loadPercent = 80;
		
		this.flashImage = MiniGame.toImage(this.pendingRequest.readContext());
		this.legImage = MiniGame.toImage(this.pendingRequest.readContext());
		loadPercent = 100;
		
		this.armImage = MiniGame.toImage(this.pendingRequest.readContext());
		this.torsoImage = MiniGame.toImage(this.pendingRequest.readContext());
		
		// Sprites 0, 1 and 2 are single-frame stand, dodge and punch poses, each mirrored
		// horizontally so they face the unmirrored copies drawn on the right.
		sprites = new Sprite[3];
		sprites[0] = new Sprite(standImage, standImage.getWidth(), standImage.getHeight());
		sprites[1] = new Sprite(dodgeImage, dodgeImage.getWidth(), dodgeImage.getHeight());
		sprites[2] = new Sprite(punchImage, punchImage.getWidth(), punchImage.getHeight());
		sprites[0].setTransform(Sprite.TRANS_MIRROR);
		sprites[1].setTransform(Sprite.TRANS_MIRROR);
		sprites[2].setTransform(Sprite.TRANS_MIRROR);
		
		attackSprite = new Sprite(bodyImage, bodyImage.getWidth(), bodyImage.getHeight());
		attackSprite.setTransform(Sprite.TRANS_MIRROR);
		
		// Skips one more value to reach the two sound entries.
		this.pendingRequest.readInt();
		
		this.addSound(soundPaths[0], MiniGame.getMessageBytes(this.pendingRequest.readContext()));
		this.addSound(soundPaths[1], MiniGame.getMessageBytes(this.pendingRequest.readContext()));
				
		// pendingRequest is dropped afterwards, so the assets cannot be read again from this
		// instance.
		this.pendingRequest.rewind();
		this.pendingRequest = null;
		
		// Default label; setName must be called after onStart, or this line overwrites it.
		enemyName = "Enemy";
		playerOffsetX = 0;
		this.initState();
	}
	
	/**
	 * Schedules the first strike 3–5 seconds from the current clock value and refills both bars;
	 * for example, a clock of 99000 and a gap of 4000 put the strike at 95000.
	 */
	public void initState() {
		barTop = font.getHeight() + 2;
		this.nextAttackTime = this.getAnimation().getElapsedMillis();
		this.playerState = stateIdle;
		this.animState = keyBlock;
		this.health = 100;
		this.counterGauge = zeroValue;
		this.stamina = 100;
		this.attackCharge = zeroValue;
		this.attackQueued = false;
		this.pendingHit = false;
		this.counterReady = false;
		this.flashing = false;
		this.blocking = false;
		this.attackHeld = false;
		this.showTimer = true;
		this.nextAttackGap = (Math.abs(MiniGame.random.nextInt()) % randomRange[0] + randomRange[1]) * 1000;
		this.hitsPerRound = Math.abs(MiniGame.random.nextInt()) % enemyKinds + 1;
		this.flinchCount = Math.abs(MiniGame.random.nextInt()) % maxFlinches + 1;
		this.hitCount = 0;
	}
	
	/**
	 * Runs only the base-class start, without reading this scene's assets from the context.
	 */
	protected void loadBaseResources() {
		super.onStart();
	}
	
	/**
	 * Reached from onStateEnter in game state 10; the sprites and sounds keep their references.
	 */
	protected void onStop() {
		this.dodgeImage = null;
		this.standImage = null;
		this.punchImage = null;
		this.backgroundImage = null;
		this.bodyImage = null;
		this.headImage = null;
		this.hurtImage = null;
		this.blockImage = null;
		this.flashImage = null;
		this.legImage = null;
		this.armImage = null;
		this.torsoImage = null;
		this.playIntroText = null;
		this.keyIntroText = null;
		this.winText = null;
		this.loseText = null;
		
		System.gc();
	}
	
	protected void onShow() {
	}
	
	protected void onHide() {
	}
	
	protected void onPause() {
		this.getAnimation().pause();
	}
	
	/**
	 * Returns a blocking player to idle and clears blocking, so dispatchKeyStates may again enter
	 * the block pose.
	 */
	protected void onResume() {
		if (this.playerState == stateBlock) {
			this.playerState = stateIdle;
		}
		this.blocking = false;
	}
	
	/**
	 * Key handling runs only in game state 2, and super.keyPressed is always called at the end.
	 */
	protected void keyPressed(int keyCode, long time) {
		if (this.getGameState() == 2) {
			this.attackHeld = false;
			switch (keyCode) {
				case -5:
					// Fire key releases the charged punch; its strength depends on the charge level
					if (!this.counterReady && this.playerState != stateHitA && this.playerState != stateHitB && this.playerState != stateAttack && this.playerState != stateBlock && attackCharge > 0) {
						this.attackHeld = true;
						if (attackCharge < threshold1) {
							this.playerState = stateIdle;
						} else if (attackCharge >= threshold1 && attackCharge < threshold2) {
							this.playerState = stateHitA;
						} else if (attackCharge >= threshold2 && attackCharge < threshold3) {
							this.playerState = stateHitB;
						} else if (attackCharge >= threshold3) {
							this.playerState = stateAttack;
						}
						// Only punches of charge 20 or more count toward the streak; the punch
						// that completes it sets keyHold, so updateGame skips its damage and
						// shifts the opponent instead, and a new target of 2..4 is drawn.
						if (attackCharge >= threshold1) {
							hitCount++;
							if (previousHitStage == hitStage1) {
								lastTime -= this.getAnimation().getElapsedMillis();
								if (lastTime <= maxGap) {
									hitsPerRound = 1;
									hitCount = 1;
								}
								previousHitStage = keyBlock;
							}
							if (hitCount == hitsPerRound) {
								hitCount = 0;
								animState = keyHold;
								hitsPerRound = Math.abs(MiniGame.random.nextInt()) % enemyKinds + minHits;
							}
						}
						attackCharge = 0;
					}
					break;
				default:
					break;
			}
		}
		super.keyPressed(keyCode, time);
	}
	
	/**
	 * Blocking takes priority: with both keys down and no charge in progress, the block pose wins;
	 * otherwise holding keyHold adds one charge per call, capped at 100, so reaching 90 takes 90
	 * calls.
	 */
	protected void dispatchKeyStates(boolean[] keyState) {
		if (this.getGameState() == 2) {
			if (keyState[keyBlock] && !this.blocking && !this.attackHeld && this.playerState != stateHitA && this.playerState != stateHitB && this.playerState != stateAttack) {
				if (this.playerState != stateHitA && this.playerState != stateHitB && this.playerState != stateAttack) {
					this.playerState = stateBlock;
				}
			} else if (keyState[keyHold]) {
				this.blocking = true;
				if (this.playerState != stateHitA && this.playerState != stateHitB && this.playerState != stateAttack && attackCharge < gaugeMax) {
					attackCharge++;
				}
				if (attackCharge >= gaugeMax) {
					attackCharge = gaugeMax;
				}
			}
		}
	}
	
	/**
	 * Releasing -2 ends charging; releasing -1 leaves the block pose.
	 */
	protected void keyReleased(int keyCode, long param2) {
		if (this.getGameState() == 2) {
			if (keyCode == -2) {
				this.blocking = false;
			}
			if (keyCode == -1 && this.playerState == stateBlock) {
				this.playerState = stateIdle;
				return;
			}
		}
	}
	
	public int getLoadingPercent() {
		return loadPercent;
	}
	
	/**
	 * Runs once per tick in game state 2; the order matters, because the strike check reads
	 * counterGauge and animState before the hit-stage and punch steps update them.
	 */
	protected void updateGame() {
		if (this.getGameState() == 2) {
			frameCounter++;
			
			// The opponent stays still while either fighter is in an action; an active hit stage
			// also empties its gauge.
			if (this.playerState != stateIdle && this.playerState != stateBlock || animState == hitStage1 || animState == hitStage2 || animState == hitStage3) {
				if (animState == hitStage1 || animState == hitStage2 || animState == hitStage3) {
					counterGauge = zeroValue;
				}
				bobY = 0;
			} else {
				// The opponent stops bobbing in the five 100 ms steps above the strike time and
				// otherwise alternates between -3 on every third frame and 1.
				if (((this.getAnimation().getElapsedMillis() / 100L < (this.nextAttackTime - this.nextAttackGap) / 100L) || (this.getAnimation().getElapsedMillis() / 100L > (this.nextAttackTime - this.nextAttackGap) / 100L + 5L))) {
					if (frameCounter % 3 == 0) {
						bobY = -3;
						frameCounter = 0;
					} else {
						bobY = 1;
					}
				} else {
					bobY = 0;
				}
				if (counterGauge < gaugeMax) {
					counterGauge++;
				}
			}
			
			// The enemy strikes when the clock reaches the scheduled attack time
			if ((this.getAnimation().getElapsedMillis() / 100L >= (this.nextAttackTime - this.nextAttackGap) / 100L - 5L) && (this.getAnimation().getElapsedMillis() / 100L <= (this.nextAttackTime - this.nextAttackGap) / 100L + 5L) && this.playerState != stateHitA && this.playerState != stateHitB && this.playerState != stateAttack && animState == keyBlock) {
				// A gauge below 20 skips this strike and only reschedules it; for example, a gauge
				// of 65 starts hitStage2, which then steps down through stage 1 for two landed
				// hits.
				if (counterGauge < threshold1) {
					animState = keyBlock;
					counterReady = false;
					this.nextAttackTime -= this.nextAttackGap;
					this.nextAttackGap = (Math.abs(MiniGame.random.nextInt()) % randomRange[0] + randomRange[1]) * 1000;
				} else if (counterGauge >= threshold1 && counterGauge < threshold2) {
					animState = hitStage1;
				} else if (counterGauge >= threshold2 && counterGauge < threshold3) {
					animState = hitStage2;
				} else if (counterGauge >= threshold3) {
					animState = hitStage3;
				}
				if (counterGauge >= threshold1) {
					counterReady = true;
					counterGauge = 0;
					this.nextAttackTime -= this.nextAttackGap;
					this.nextAttackGap = (Math.abs(MiniGame.random.nextInt()) % randomRange[0] + randomRange[1]) * 1000;
				}
			} else if (this.playerState == stateHitA || this.playerState == stateHitB || this.playerState == stateAttack) {
				// A strike due during a player punch is moved to the current clock minus 1000 ms.
				if (this.getAnimation().getElapsedMillis() / 100L == (this.nextAttackTime - this.nextAttackGap) / 100L) {
					this.nextAttackGap = 1000;
					this.nextAttackTime = (int) this.getAnimation().getElapsedMillis();
					counterReady = false;
				}
			}
			
			if (animState == hitStage1 || animState == hitStage2 || animState == hitStage3) {
				hitFrames++;
				// Each stage lands once, on tick 7: unblocked, it costs 5 stamina, starts the
				// flash, vibrates if enabled and plays sound 1; blocked, it costs 2.
				if (this.playerState != stateBlock && hitFrames > comboLimit) {
					if (hitFrames == (comboLimit + 1)) {
						stamina -= comboStep;
						flashing = true;
						vibrateStart = (int) this.getAnimation().getElapsedMillis();
						if (MainCanvas.isVibrateOn)
							Display.getDisplay(this.getStage().getMidlet()).vibrate(500);
						this.playSound(soundPaths[1]);
					}
				} else if (this.playerState == stateBlock && hitFrames > hitThresholds[0] && hitFrames == (comboLimit + 1)) {
					stamina -= 2;
				}
				
				// At tick 12 the stage drops one level, so hitStage3 lands three times over 36
				// ticks; leaving stage 1 records the time and clears counterReady.
				if (hitFrames == hitThresholds[1]) {
					hitFrames = 0;
					if (animState == hitStage1) {
						previousHitStage = animState;
						animState = keyBlock;
						counterReady = false;
						lastTime = this.getAnimation().getElapsedMillis();
						flinchCount = Math.abs(MiniGame.random.nextInt()) % maxFlinches + 1;
					} else if (animState == hitStage2) {
						animState = hitStage1;
					} else if (animState == hitStage3) {
						animState = hitStage2;
					}
				}
			}
			
			// Light and heavy punches resolve on tick 6 for 5 or 10 damage and halve the
			// opponent's gauge; a knockback punch deals no damage and returns the opponent to
			// neutral.
			if (this.playerState == stateHitA || this.playerState == stateHitB) {
				attackFrames++;
				if (attackFrames == 6) {
					this.playSound(soundPaths[0]);
					if (animState != keyHold) {
						if (this.playerState == stateHitB) {
							health -= 10;
							if (MainCanvas.isVibrateOn)
								Display.getDisplay(this.getStage().getMidlet()).vibrate(500);
							counterGauge /= 2;
						} else {
							health -= 5;
							if (MainCanvas.isVibrateOn)
								Display.getDisplay(this.getStage().getMidlet()).vibrate(500);
							counterGauge /= 2;
						}
					}
					attackFrames = 0;
					this.playerState = stateIdle;
					if (animState == keyHold) {
						animState = keyBlock;
					}
				}
			} else if (this.playerState == stateAttack) {
				// stateAttack plays a sound on ticks 3, 6, 9 and 12 but deals its 25 damage only
				// on tick 12.
				attackFrames++;
				if (attackFrames == 3 || attackFrames == 6 || attackFrames == 9 || attackFrames == 12) {
					this.playSound(soundPaths[0]);
					if (attackFrames == 12) {
						if (animState != keyHold) {
							health -= 25;
							if (MainCanvas.isVibrateOn)
								Display.getDisplay(this.getStage().getMidlet()).vibrate(500);
						}
						this.playerState = stateIdle;
						attackFrames = 0;
						if (animState == keyHold && this.playerState != stateHitA && this.playerState != stateHitB && this.playerState != stateAttack) {
							animState = keyBlock;
						}
					} else {
						this.playerState = stateAttack;
					}
				}
			}
			
			// Knockback shifts the opponent 60 pixels right for heavy or four-beat punches and 60
			// pixels left for light ones; neutral resets the shift.
			if (animState == keyBlock) {
				shakeX = 0;
				if (!counterReady) {
					animState = keyBlock;
				}
			} else if (this.playerState == stateHitB || this.playerState == stateAttack) {
				if (animState == keyHold) {
					shakeX = 60;
				}
			} else if (this.playerState == stateHitA && animState == keyHold) {
				shakeX = -60;
			}
			
			if (flashing && vibrateStart - (int) this.getAnimation().getElapsedMillis() >= 500) {
				flashing = false;
			}
			
			// Blink the timer during the last ten seconds
			if (this.getAnimation().getElapsedMillis() / 1000L <= 10L) {
				// While blinking, the timer is shown on one tick in three.
				if (frameCounter % 3 == 0) {
					showTimer = true;
				} else {
					showTimer = false;
				}
			} else {
				showTimer = true;
			}
		}
	}
	
	/**
	 * Entering game state 10 releases the assets.
	 */
	protected void onStateEnter() {
		if (this.getGameState() == 10) {
			this.onStop();
		}
	}
	
	public void setName(String name) {
		enemyName = name;
	}
	
	/**
	 * Draw order sets the overlap: background and top bar first, the player last, so the player
	 * and the flash cover the opponent.
	 */
	protected void paintContent(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 20);
		((MainCanvas) this.getStage()).drawTopBar(graphics);
		this.paintBoyfriend(graphics);
		paintBars(graphics);
		paintInfo(graphics);
		font.setColor(MainCanvas.softKeyColors[0]);
		font.drawString(graphics, "You", this.getWidth2() - 10 - (font.stringWidth("You")), ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2), 20);
		font.drawString(graphics, this.enemyName, 10, ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2), 20);
		this.paintPlayer(graphics);
	}
	
	/**
	 * Health drains from the left: with health 60, the empty part is 86 * 40 / 100 = 34, so the
	 * fill starts at x 46 and is 52 pixels wide; stamina fills rightward from the left edge of the
	 * right bar.
	 */
	private void paintBars(Graphics graphics) {
		graphics.setColor(gaugeColor);
		graphics.fillRoundRect(10, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2), barSize[0], barSize[1], 5, 5);
		graphics.fillRoundRect(this.getWidth2() - 10 - barSize[0], this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) , barSize[0], barSize[1], 5, 5);
		graphics.setColor(zeroValue);
		graphics.fillRoundRect(10 + 2, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + 2, barSize[0] - 4, barSize[1] - 4, 5, 5);
		graphics.fillRoundRect(this.getWidth2() - 10 - barSize[0] + 2, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + 2, barSize[0] - 4, barSize[1] - 4, 5, 5);
		graphics.setColor(warnColor);
		graphics.fillRoundRect(10 + 2 + (barSize[0] - 4) * (100 - health) / 100, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + 2, barSize[0] - 4 - (barSize[0] - 4) * (100 - health) / 100,
				barSize[1] - 4, 5, 5);
		graphics.fillRoundRect(this.getWidth2() - 10 - barSize[0] + 2, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + 2, (barSize[0] - 4) * stamina / 100, barSize[1] - 4, 5, 5);
		graphics.setColor(gaugeColor);
		
		graphics.fillRoundRect(10 + barSize[0] / 3, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + barSize[1] + 4, barSize[0] * 2 / 3, barSize[1], 5, 5);
		graphics.fillRoundRect(this.getWidth2() - 10 - barSize[0], this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + barSize[1] + 4, barSize[0] * 2 / 3, barSize[1], 5, 5);
		graphics.setColor(zeroValue);
		graphics.fillRoundRect(10 + barSize[0] / 3 + 2, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + barSize[1] + 4 + 2, barSize[0] * 2 / 3 - 4, barSize[1] - 4, 5, 5);
		graphics.fillRoundRect(this.getWidth2() - 10 - barSize[0] + 2, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + barSize[1] + 6, barSize[0] * 2 / 3 - 4, barSize[1] - 4, 5, 5);
		
		if (counterGauge < threshold1) {
			graphics.setColor(whiteColor);
		} else if (counterGauge >= threshold1 && counterGauge < threshold2) {
			graphics.setColor(yellowColor);
		} else if (counterGauge >= threshold2 && counterGauge < threshold3) {
			graphics.setColor(limeColor);
		} else if (counterGauge >= threshold3) {
			graphics.setColor(redColor);
		}
		// The opponent gauge grows leftward from a fixed right end at x 98: at 50 it starts at 8 +
		// 90 - 28 = 70 and is 28 pixels wide.
		graphics.fillRoundRect(8 + (barSize[0] - (barSize[0] * 2 / 3 - 4) * counterGauge / 100), this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + barSize[1] + 4 + 2, (barSize[0] * 2 / 3 - 4) * counterGauge / 100, barSize[1] - 4, 5, 5);
		if (attackCharge < threshold1) {
			graphics.setColor(whiteColor);
		} else if (attackCharge >= threshold1 && attackCharge < threshold2) {
			graphics.setColor(yellowColor);
		} else if (attackCharge >= threshold2 && attackCharge < threshold3) {
			graphics.setColor(limeColor);
		} else if (attackCharge >= threshold3) {
			graphics.setColor(redColor);
		}
		
		graphics.fillRoundRect(this.getWidth2() - 10 - barSize[0] + 2, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + barSize[1] + 6, (barSize[0] * 2 / 3 - 4) * attackCharge / 100, barSize[1] - 4, 5, 5);
		// Hearts show the remaining chances: a counter of 0 draws two, 1 draws one, and 2 draws
		// none.
		if (roundTurn == 0) {
			graphics.drawImage(heartImage, this.getWidth2() - 10 - barSize[0], ((MainCanvas) this.getStage()).getTopBarHeight(), 20);
			graphics.drawImage(heartImage, this.getWidth2() - 10 - barSize[0] + heartImage.getWidth(), ((MainCanvas) this.getStage()).getTopBarHeight(), 20);
		} else if (roundTurn == 1) {
			graphics.drawImage(heartImage, this.getWidth2() - 10 - barSize[0], ((MainCanvas) this.getStage()).getTopBarHeight(), 20);
		}
		if (roundStage == 0) {
			graphics.drawImage(heartImage, 10 + barSize[0] - heartImage.getWidth(), ((MainCanvas) this.getStage()).getTopBarHeight(), 20);
			graphics.drawImage(heartImage, 10 + barSize[0] - heartImage.getWidth() * 2, ((MainCanvas) this.getStage()).getTopBarHeight(), 20);
		} else if (roundStage == 1) {
			graphics.drawImage(heartImage, 10 + barSize[0] - heartImage.getWidth(), ((MainCanvas) this.getStage()).getTopBarHeight(), 20);
		}
	}
	
	/**
	 * Draws a centered 31-pixel box with a black border, gray ring and black inside, and the clock
	 * in whole seconds centered within it.
	 */
	protected void paintInfo(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRoundRect((this.getWidth2() - avatarSize) / 2, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2), avatarSize, avatarSize, 5, 5);
		graphics.setColor(gaugeColor);
		graphics.fillRoundRect((this.getWidth2() - avatarSize) / 2 + 1, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + 1, avatarSize - 2, avatarSize - 2, 5, 5);
		graphics.setColor(zeroValue);
		graphics.fillRoundRect((this.getWidth2() - avatarSize) / 2 + 2, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + 2, avatarSize - 4, avatarSize - 4, 5, 5);
		if (showTimer) {
			font.setColor(MainCanvas.softKeyColors[0]);
			font.drawString(graphics, Long.toString(this.getAnimation().getElapsedMillis() / 1000L), (this.getWidth2() - font.stringWidth(Long.toString(this.getAnimation().getElapsedMillis() / 1000L))) / 2, this.barTop + ((((MainCanvas) this.getStage()).getTopBarHeight() + (barSize[1] * 3))/2) + 2 + (avatarSize - font.getHeight()) / 2, 20);
		}
	}
	
	/**
	 * Head, leg and arm follow shakeX and bobY, while the hit images stay at fixed positions:
	 * block for the first six stage ticks, hurt after that.
	 */
	private void paintBoyfriend(Graphics graphics) {
		graphics.drawImage(headImage, headPos[0] + shakeX, headPos[1] - bobY, 20);
		graphics.drawImage(legImage, legPos[0] + shakeX, legPos[1] - bobY, 20);
		graphics.drawImage(armImage, armPos[0] + shakeX, armPos[1] - bobY, 20);
		if (animState == keyBlock || animState == keyHold) {
			graphics.drawImage(torsoImage, torsoPos[0] + shakeX, torsoPos[1] - bobY, 20);
		}
		if (animState == hitStage1 || animState == hitStage2 || animState == hitStage3) {
			if (hitFrames < comboLimit) {
				graphics.drawImage(blockImage, hurtPos[0], hurtPos[1], 20);
			} else {
				graphics.drawImage(hurtImage, hurtPos[2], hurtPos[3], 20);
			}
		}
		
		if (animState != keyHold) {
			if (this.playerState == stateHitA || this.playerState == stateHitB) {
				graphics.drawImage(bodyImage, bodyPos[0], bodyPos[1], 20);
			} else if (this.playerState == stateAttack) {
				// During stateAttack, the punch sprite shows on ticks 3–5 and 9–11 and the body
				// image shows otherwise.
				if (attackFrames >= 3 && (attackFrames < 6 || attackFrames >= 9)) {
					if (attackFrames >= 3 && attackFrames < 12 || attackFrames >= 9) {
						if (attackSprite == null) {
							graphics.drawImage(bodyImage, bodyPos[0], bodyPos[1], 20);
						} else {
							this.attackSprite.setPosition(attackPos[0], attackPos[1]);
							attackSprite.paint(graphics);
						}
					}
				} else {
					graphics.drawImage(bodyImage, bodyPos[0], bodyPos[1], 20);
				}
			}
		}
	}
	
	/**
	 * Each pose pairs a mirrored sprite on the left with an unmirrored image on the right; idle
	 * poses sit 30 pixels lower.
	 */
	private void paintPlayer(Graphics graphics) {
		if (this.playerState == stateIdle) {
			graphics.drawImage(standImage, this.getWidth2() - standImage.getWidth(), this.getLayerHeight() - standImage.getHeight(), 20);
			this.sprites[0].setPosition(0, this.getLayerHeight() - standImage.getHeight() + 30);
			sprites[0].paint(graphics);
		} else if (this.playerState == stateBlock) {
			graphics.drawImage(dodgeImage, this.getWidth2() / 2, this.getLayerHeight() - dodgeImage.getHeight(), 20);
			this.sprites[1].setPosition(this.getWidth2() / 2 - dodgeImage.getWidth(), this.getLayerHeight() - dodgeImage.getHeight());
			sprites[1].paint(graphics);
		} else if (this.playerState == stateHitA) {
			this.sprites[0].setPosition(0, this.getLayerHeight() - standImage.getHeight() + 30);
			sprites[0].paint(graphics);
			if (attackFrames < comboLimit) {
				graphics.drawImage(punchImage, this.getWidth2() - punchImage.getWidth() + playerOffsetX, this.getLayerHeight() - punchImage.getHeight(), 20);
			}
		} else if (this.playerState == stateHitB) {
			if (attackFrames < comboLimit) {
				this.sprites[2].setPosition(0 - offsetX, this.getLayerHeight() - this.sprites[2].getHeight());
				sprites[2].paint(graphics);
				graphics.drawImage(punchImage, this.getWidth2() - punchImage.getWidth() + playerOffsetX, this.getLayerHeight() - punchImage.getHeight(), 20);
			}
		} else if (this.playerState == stateAttack) {
			// Alternate between punch frames every three ticks
			if (attackFrames >= 3 && (attackFrames < 6 || attackFrames >= 9)) {
				if (attackFrames >= 3 && attackFrames < 6 || attackFrames >= 9) {
					this.sprites[2].setPosition(0 - offsetX, this.getLayerHeight() - this.sprites[2].getHeight());
					sprites[2].paint(graphics);
					graphics.drawImage(standImage, this.getWidth2() - standImage.getWidth() + playerOffsetX, this.getLayerHeight() - standImage.getHeight() + 30, 20);
				}
			} else {
				this.sprites[0].setPosition(0, this.getLayerHeight() - standImage.getHeight() + 30);
				sprites[0].paint(graphics);
				graphics.drawImage(punchImage, this.getWidth2() - punchImage.getWidth() + playerOffsetX, this.getLayerHeight() - punchImage.getHeight(), 20);
			}
		}
		// Tiles flashImage down the screen; height / imageHeight + 1 copies cover any remainder.
		if (flashing) {
			for (int i = 0; i < this.getLayerHeight() / flashImage.getHeight() + 1; i++) {
				graphics.drawImage(flashImage, 0, i * flashImage.getHeight(), 20);
			}
		}
	}
	
	/**
	 * Returns 1 for a win, 0 while the fight continues, and -1 or -2 for a loss; a tie at clock 0
	 * counts as a loss. Counters rise only in game state 2, so calls made after play do not count
	 * again.
	 */
	public int getResultMode() {
		if (((this.health <= 0 && this.stamina > 0) || (this.getAnimation().getElapsedMillis() == 0L && this.stamina > this.health))) {
			if ((roundStage == 0 || roundStage == 1) && this.getGameState() == 2) {
				roundStage++;
			}
			
			// Outside repeat index 0, and except for index 1 with roundStage 1, a win sets the
			// repeat count to 2.
			if ((this.getRepeatIndex() != 1 || roundStage != 1) && this.getRepeatIndex() != 0) {
				this.setRepeatCount(2);
			}
			return 1;
		} else if (this.stamina > 0 && (this.getAnimation().getElapsedMillis() != 0L || this.stamina > this.health)) {
			return 0;
		} else {
			if ((roundTurn == 0 || roundTurn == 1) && this.getGameState() == 2) {
				roundTurn++;
			}
			
			// Returns -2 at repeat index 0, or at index 1 after one win; otherwise it sets the
			// repeat count and returns -1.
			if ((this.getRepeatIndex() == 1 && roundStage == 1) || this.getRepeatIndex() == 0) {
				return -2;
			}
			this.setRepeatCount(2);
			return -1;
		}
	}
	
	protected void onTimeout() {
		this.setGameState(7);
	}
	
	/**
	 * Picks score row 0 on a win and 1 otherwise, and writes the reward into column 5; for
	 * example, roundStage 2 with roundTurn 0 reads rewardLevels[3].
	 */
	protected int getScoreLevel() {
		int index = 1;
		if (this.getResultMode() == 1) {
			index = 0;
		}
		MiniGame.scoreDeltas[index][5] = this.rewardLevels[roundStage + (roundTurn == 0 ? 1 : 0)];
		return index;
	}
	
	/**
	 * Like onRoundStart, but also clears both round counters, so all hearts come back.
	 */
	public void restartGame() {
		this.setFrameInterval(this.timeLimits[getRepeatIndex()]);
		this.initState();
		roundStage = 0;
		roundTurn = 0;
	}
}
