/*
 * Runs a rhythm mini-game in which kiss sprites spawn on a fixed schedule, slide right along one
 * lane, and must be answered with the matching key presses while they cross a hit window. In game
 * state 2, each update tick calls updateKissers to animate, spawn and remove sprites, moves them,
 * and then checkHitWindow picks the active sprite. judgeHit tests that sprite's type against the
 * input that keyPressed passes it. A hit sets hitRequested, which the next updateKissers consumes
 * to remove the sprite and start the heart effect. Score and the hit and miss streaks feed the
 * panel drawn by paintContent and the outcome reported by getResultMode and getScoreLevel.
 */
package com.al.VGirl3.collectmoney;

import com.game.VGirl3.MainCanvas;
import com.al.VGirl3.core.MiniGame;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds all round state in fields. restartGame resets the play counters but not the loaded images
 * or texts, which onStop drops.
 */
public class KissScene extends MiniGame {
	public String playIntroKey;

	public String keyIntroKey;

	public String winText;

	public String loseText;

	public String happinessText;// 幸福

	private TextRenderer font;

	/**
	 * Sizes the kissers, kisserTicks and kisserTypes arrays, so at most five sprites exist at
	 * once.
	 */
	private int maxKissers = 5;

	private Image backgroundImage;

	private Image kissImage;

	private Image hintImage;

	private Kisser[] kissers = new Kisser[maxKissers];

	private Image[] kisserImages = new Image[2];

	private Image spriteSheet;

	private Sprite effectSprite;// 喜爱标志精灵

	public static final int CHAR_ARIELLE = 0;// 亚丽耶的编号

	public static final int CHAR_BREE = 1;// 布雷的编号

	public static final int CHAR_CHLOE = 2;// 克洛伊的编号

	/**
	 * Frame sizes of the two kisser sheets: index 0 is the sheet painted normally, index 1 the one
	 * painted while in the hit window. frameWidths[0] is also reused as the spawn x.
	 */
	private final int[] frameWidths = { 22, 27 };

	private final int[] frameHeights = { 24, 26 };

	private final int initialY = 27;

	private final int[] kissPos = { 2, 257 };// UI界面飞吻的初始化坐标位置

	private final int[] lanePos = { 57, 263 };// 飞吻行走路线的初始化坐标位置

	private final int rightLimit = 163;

	private int[] hintPos = { 135, 190 };// 按键提示的初始化坐标位置

	private final int scoreX = 65;// 面板幸福值的初始化坐标位置x

	private final int initialState = 0;// 状态

	private int kisserTicksCount;

	private int characterIndex;

	private int loadingPercent;

	/**
	 * Subtracted from every fixed y coordinate; onStart sets it to 320 minus the layer height.
	 */
	private int scrollY;

	private int patternIndex;

	private int effectX;

	private int effectFrame;

	private int idleTicks;

	private int patternTick;

	private int activeType;

	/**
	 * comboCountA, B, C and D count presses of inputs 0, 2, 1 and 3 toward the multi-key types 4
	 * to 6. They are cleared when a combo completes or when an unfinished sprite leaves the
	 * window.
	 */
	private int comboCountA;

	private int comboCountB;

	private int comboCountC;

	private int comboCountD;

	/**
	 * Consecutive hits and misses judged by judgeHit; each one zeroes the other, and together they
	 * choose the kissImage quarter.
	 */
	private int hitStreak;

	private int missStreak;

	private int removedCount;

	private int hintBlinkTick;

	private int score;

	private final int highlightColor = 0x5196C7;

	private final int shadowColor = 0xFD760B;

	private final int[] scoreThresholds = { 150, 200, 300, 400 };// ABCD结局的阈值

	private final int[] scoreRewards = { 5, 10, 20 };// 接吻方式的积分

	private final int winScore = 150;// 胜利的阈值

	private final int comboStep = 10;// 计算幸福值变化需要的根据吻的次数

	private final int PATTERN_0 = 0;

	private final int PATTERN_1 = 1;

	private final int PATTERN_2 = 2;

	private final int PATTERN_3 = 3;

	private final int PATTERN_4 = 4;

	private final int PATTERN_5 = 5;

	private final int PATTERN_6 = 6;

	private int[] kisserTicks = new int[maxKissers]; // 飞吻变脸的延时计数

	/**
	 * Type 0 to 6 of the sprite in the same slot, copied from spawnPattern at spawn.
	 */
	private int[] kisserTypes = new int[maxKissers];

	/**
	 * Each row is {type, ticks to wait after the previous spawn}. For example {1, 10} spawns a
	 * type 1 sprite ten ticks after patternTick starts from zero; later rows space sprites 30 and
	 * then 25 ticks apart, which is 60 or 50 pixels at 2 pixels a tick.
	 */
	private int[][] spawnPattern = { { 1, 10 }, { 0, 30 }, { 0, 30 },
			{ 2, 30 }, { 1, 30 }, { 1, 30 }, { 0, 30 }, { 2, 30 }, { 0, 30 },
			{ 5, 30 }, { 1, 30 }, { 4, 30 }, { 0, 30 }, { 5, 30 }, { 1, 30 },
			{ 5, 25 }, { 0, 25 }, { 4, 25 }, { 2, 25 }, { 4, 25 }, { 5, 25 },
			{ 5, 25 }, { 0, 25 }, { 4, 25 }, { 5, 25 }, { 4, 25 }, { 5, 25 },
			{ 4, 25 }, { 2, 25 }, { 4, 25 }, { 4, 25 }, { 5, 25 }, { 4, 25 },
			{ 5, 25 }, { 6, 25 }, { 5, 25 }, { 6, 25 }, { 4, 25 }, { 6, 25 },
			{ 4, 25 }, { 6, 25 }, { 0, 25 }, { 4, 25 }, { 6, 25 }, { 4, 25 },
			{ 6, 25 }, { 6, 25 }, { 5, 25 }, { 0, 25 }, { 6, 25 }, { 4, 25 },
			{ 6, 25 }, { 0, 25 }, { 4, 25 }, { 6, 25 }, { 4, 25 }, { 6, 25 },
			{ 6, 25 }, { 5, 25 }, { 0, 25 }, { 5, 25 }, { 4, 25 }, { 5, 25 },
			{ 6, 25 }, { 5, 25 }, { 6, 25 }, { 4, 25 }, { 6, 25 }, { 4, 25 }

	};// 飞吻出现的周期，类型组合

	/**
	 * Recomputed by checkHitWindow every tick; keyPressed judges input only while it is true.
	 */
	private boolean inHitWindow;

	/**
	 * Set by a successful press and consumed by the next updateKissers; while it is set, no kisser
	 * is painted.
	 */
	private boolean hitRequested;

	private boolean missed;

	private boolean effectPlaying;

	/**
	 * Slot of the sprite last found in the hit window, or -1 before any is found. It is not
	 * cleared when that sprite leaves.
	 */
	private int activeIndex = -1;

	public static String[][] kissImagePaths = {
			{ "/kissing_arielle_1.png", "/kissing_arielle_2.png",
					"/kissing_arielle_3.png", "/kissing_arielle_4.png",
					"/kissing_arielle_5.png", "/kissing_arielle_6.png" },
			{ "/kissing_bree_1.png", "/kissing_bree_2.png",
					"/kissing_bree_3.png", "/kissing_bree_4.png",
					"/kissing_bree_5.png", "/kissing_bree_6.png" },
			{ "/kissing_chloe_1.png", "/kissing_chloe_2.png",
					"/kissing_chloe_3.png", "/kissing_chloe_4.png",
					"/kissing_chloe_5.png", "/kissing_chloe_6.png" }

	};

	/**
	 * The row is chosen by characterIndex: entry 0 plays on a hit and entry 1 on a miss. The same
	 * strings are passed to addSound and playSound, so they must match.
	 */
	public static String[][] kissSoundPaths = {
			{ "/kissing_arielle_1.mid", "/kissing_arielle_2.mid" },
			{ "/kissing_bree_1.mid", "/kissing_bree_2.mid" },
			{ "/kissing_chloe_1.mid", "/kissing_chloe_2.mid" } };

	/**
	 * The first int of the context goes to the superclass, and the context is then rewound so
	 * onStart can read it again from the start.
	 */
	public KissScene(String name, TextRenderer font, int character,
			GameContext pendingRequest) {
		super(name, "", "", 1, pendingRequest.readInt());
		this.font = font;
		characterIndex = character;
		setFrameInterval(75000L);
		this.pendingRequest = pendingRequest;
		this.pendingRequest.rewind();
		setScoreDeltas(new int[][] { { 10, 0, 0, 0, 0, 100 },
				{ 8, 0, 0, 0, 0, 100 }, { 6, 0, 0, 0, 0, 100 },
				{ 4, 0, 0, 0, 0, 100 }, { 2, 0, 0, 0, 0, 100 }, });
	}

	/**
	 * Any other index yields an empty string, so the intro text then starts with playIntroKey
	 * alone.
	 */
	public static String characterName(int idx) {
		if (idx == CHAR_ARIELLE) {
			return "Arielle";
		} else if (idx == CHAR_BREE) {
			return "Bree";
		} else if (idx == CHAR_CHLOE) {
			return "Chloe";
		}
		return "";
	}

	protected void loadStrings() {
		TextResource texts = getStage().getMidlet().getResourceLoader();
		try {
			// A failed load only prints the stack trace; getText is still called for every key.
			texts.load("-intro");
		} catch (IOException e) {
			e.printStackTrace();
		}
		playIntroKey = texts.getText("KISS_PLAYINTRO");
		keyIntroKey = texts.getText("KISS_KEYINTRO");
		winText = texts.getText("KISS_WIN");
		loseText = texts.getText("KISS_LOSE");
		happinessText = texts.getText("KISS_HAPPINESS");

		texts.unload();
	}

	protected void onStart() {
		loadStrings();
		// The intro text is the character name followed directly by the loaded play intro.
		setTextKeys(new StringBuffer().append(characterName(characterIndex))
				.append(playIntroKey).toString(), keyIntroKey);
		super.onStart();

		loadingPercent = 20;
		setResultTexts(winText, loseText);
		// Every read advances the context, so this order (an int, a skipped entry, another int,
		// then six images) must match its layout exactly.
		pendingRequest.readInt();
		pendingRequest.skip();
		pendingRequest.readInt();
		loadingPercent = 40;
		// 读取背景大图
		backgroundImage = toImage(pendingRequest.readContext());
		// 读取飞吻结果图
		kissImage = toImage(pendingRequest.readContext());
		// 按键提示
		hintImage = toImage(pendingRequest.readContext());
		loadingPercent = 60;
		// 爱心图片，变化的精灵
		spriteSheet = toImage(pendingRequest.readContext());
		// 飞吻的两组帧图
		kisserImages[0] = toImage(pendingRequest.readContext());
		kisserImages[1] = toImage(pendingRequest.readContext());

		// The heart sheet is cut into three equal-width frames, which are the frames 0 to 2 that
		// paintContent selects.
		loadingPercent = 80;

		// 创建爱心精灵
		effectSprite = new Sprite(this.spriteSheet,
				this.spriteSheet.getWidth() / 3, this.spriteSheet.getHeight());
		// For example, a layer height of 300 gives 20, so the lane at y 263 is drawn at 243.
		scrollY = 320 - getLayerHeight();// 界面上移的距离
		// One more int is discarded before the two sound blobs, which are registered under this
		// character's hit and miss paths.
		pendingRequest.readInt();
		// kissSoundPaths is indexed by characterIndex, so the character must be 0, 1 or 2.
		addSound(kissSoundPaths[characterIndex][0],
				getMessageBytes(pendingRequest.readContext()));
		addSound(kissSoundPaths[characterIndex][1],
				getMessageBytes(pendingRequest.readContext()));
		pendingRequest.rewind();
		loadingPercent = 100;
		// The context is dropped here, so onStart reads it only once per instance; a second call
		// would find it null.
		pendingRequest = null;

		// Bree's hint is drawn one pixel further right; the other characters keep x 135.
		if (characterIndex == CHAR_BREE) {
			hintPos[0] = 136;
		} else if (characterIndex == CHAR_CHLOE) {

		}

	}

	/**
	 * Drops the loaded images and texts and then requests garbage collection; onStateEnter calls
	 * this directly on state 10.
	 */
	protected void onStop() {
		backgroundImage = null;
		kissImage = null;
		hintImage = null;
		kisserImages[0] = null;
		kisserImages[1] = null;
		spriteSheet = null;

		playIntroKey = null;
		keyIntroKey = null;
		winText = null;
		loseText = null;
		happinessText = null;

		System.gc();
	}

	protected void onShow() {
	}

	protected void onHide() {
	}

	protected void onPause() {
		getAnimation().pause();
	}

	protected void onResume() {
	}

	/**
	 * Keys are judged only in game state 2 and only while a sprite is in the hit window. Codes -4,
	 * -3, -2 and -1 map to inputs 2, 0, 3 and 1. The superclass still receives every key.
	 */
	protected void keyPressed(int timerIndex, long time) {
		if (getGameState() == 2) {// 读取按键值进行判定
			switch (timerIndex) {
			case -4:
				if ((inHitWindow) && (judgeHit(2))) {
					hitRequested = true;
				}
				break;

			case -3:
				if ((inHitWindow) && (judgeHit(0))) {
					hitRequested = true;
				}
				break;

			case -2:
				if ((inHitWindow) && (judgeHit(3))) {
					hitRequested = true;
				}
				break;

			case -1:
				if ((inHitWindow) && (judgeHit(1))) {
					hitRequested = true;
				}
				break;
			}

		}
		super.keyPressed(timerIndex, time);
	}

	protected void onStateEnter() {
		if (getGameState() == 10) {
			onStop();
		}
	}

	/**
	 * Order matters: sprites are removed or spawned, moved 2 pixels, and then the window is
	 * checked. A key pressed between ticks is therefore judged against the position after the last
	 * move.
	 */
	protected void updateGame() {
		if (getGameState() == 2) {
			updateKissers();
			moveKissers();

			checkHitWindow();
			if (effectPlaying) {
				effectFrame += 1;
				// effectFrame counts 1 to 9 while the heart plays and stops it on reaching 10, so
				// the effect lasts about ten ticks.
				if (effectFrame > 9) {
					effectFrame = 0;
					effectPlaying = false;
				}
			}

			if (score <= 0) {// 幸福值低于0，置为0
				score = 0;
				hintBlinkTick = 0;// 不闪烁
			} else if (score >= comboStep) {
				hintBlinkTick += 1;
				// 0-4时绘制提示图片，5-9时不绘制，这样就实现了图片的闪烁
				if (hintBlinkTick == 10) {
					hintBlinkTick = 0;
				}
			} else if (score > 0 && score < comboStep) {
				hintBlinkTick = 0;// 若幸福值小于10，不闪烁
			}
		}
	}

	/**
	 * The window spans x 144 to 182. Since x is 22 plus 2 per tick it only takes even values,
	 * giving each sprite 20 ticks in the window. The first slot found there becomes active and
	 * shows its second sheet, and the scan stops. A flipped sprite at 183 or beyond, which left
	 * without a hit, is unflipped and all combo counters reset, so partial presses do not carry
	 * over to the next sprite.
	 */
	private void checkHitWindow() {
		inHitWindow = false;
		for (int i = 0; i < kissers.length; i++) {
			if (kissers[i] != null) {
				if (kissers[i].getX() > 143
						&& kissers[i].getX() < 183) {
					inHitWindow = true;
					activeIndex = i;
					activeType = kisserTypes[i];
					kissers[i].setFlipped(true);
					return;
				}

				inHitWindow = false;
				if (kissers[i].getX() >= 183 && kissers[i].isFlipped()) {
					kissers[i].setFlipped(false);
					comboCountC = 0;
					comboCountA = 0;
					comboCountB = 0;
					comboCountD = 0;
				}
			}
		}
	}

	/**
	 * Returns true when the press completes the active type's pattern, adding its reward and
	 * playing the hit sound. Types 0 to 3 need the single input equal to the type and score 5; any
	 * other input is a miss that zeroes hitStreak, raises missStreak and plays the miss sound.
	 * Type 4 needs inputs 0 and 2 and type 5 needs 1 and 3, each scoring 10; type 6 needs all four
	 * and scores 40. Presses for these may come in any order.
	 */
	private boolean judgeHit(int input) {

		switch (activeType) {
		case 0:
			if (input == 2 || input == 1 || input == 3) {
				missed = true;
				hitStreak = 0;
				missStreak += 1;
				playSound(kissSoundPaths[characterIndex][1]);
			} else {
				score += scoreRewards[0];
				playSound(kissSoundPaths[characterIndex][0]);
				hitStreak += 1;
				missStreak = 0;
				return true;
			}
			break;
		case 1:
			if (input == 0 || input == 2 || input == 3) {
				missed = true;
				hitStreak = 0;
				missStreak += 1;
				playSound(kissSoundPaths[characterIndex][1]);
			} else {
				score += scoreRewards[0];
				playSound(kissSoundPaths[characterIndex][0]);
				hitStreak += 1;
				missStreak = 0;
				return true;
			}
			break;
		case 2:
			if (input == 0 || input == 1 || input == 3) {
				missed = true;
				hitStreak = 0;
				missStreak += 1;
				playSound(kissSoundPaths[characterIndex][1]);
			} else {
				score += scoreRewards[0];
				playSound(kissSoundPaths[characterIndex][0]);
				hitStreak += 1;
				missStreak = 0;
				return true;
			}
			break;
		case 3:
			if (input == 2 || input == 1 || input == 0) {
				missed = true;
				hitStreak = 0;
				missStreak += 1;
				playSound(kissSoundPaths[characterIndex][1]);
			} else {
				score += scoreRewards[0];
				playSound(kissSoundPaths[characterIndex][0]);
				hitStreak += 1;
				missStreak = 0;
				return true;
			}
			break;
		case 4: // 需按下输入0和2
			if (input == 0) {
				// For type 4, input 3 is neither counted nor a miss.
				comboCountA += 1;
			} else if (input == 2) {
				comboCountB += 1;
			} else if (input == 1) {
				missed = true;
				hitStreak = 0;
				missStreak += 1;
				playSound(kissSoundPaths[characterIndex][1]);
			}
			if (comboCountA > 0 && comboCountB > 0) {
				comboCountA = 0;
				comboCountB = 0;
				score += scoreRewards[1];
				hitStreak += 1;
				missStreak = 0;
				playSound(kissSoundPaths[characterIndex][0]);
				return true;
			}
			break;
		case 5: // 需按下输入1和3
			if (input == 1) {
				comboCountC += 1;
			} else if (input == 3) {
				comboCountD += 1;
			} else if (input == 0 || input == 2) {
				missed = true;
				hitStreak = 0;
				missStreak += 1;
				playSound(kissSoundPaths[characterIndex][1]);
			}
			if (comboCountC > 0 && comboCountD > 0) {
				comboCountC = 0;
				comboCountD = 0;
				score += scoreRewards[1];
				hitStreak += 1;
				missStreak = 0;
				playSound(kissSoundPaths[characterIndex][0]);
				return true;
			}
			break;
		case 6: // 需按下全部四个输入
			// Type 6 has no wrong input; every press counts toward the set.
			if (input == 0) {
				comboCountA += 1;
			} else if (input == 1) {
				comboCountC += 1;
			} else if (input == 2) {
				comboCountB += 1;
			} else if (input == 3) {
				comboCountD += 1;
			}
			if (comboCountA > 0 && comboCountC > 0 && comboCountD > 0
					&& comboCountB > 0) {
				comboCountA = 0;
				comboCountC = 0;
				comboCountD = 0;
				comboCountB = 0;
				// 20 times 2 gives 40 for the four-key type.
				score += scoreRewards[2] * 2;
				hitStreak += 1;
				missStreak = 0;
				playSound(kissSoundPaths[characterIndex][0]);
				return true;
			}
			break;
		}
		if (input == activeType) {
			return true;
		}
		return false;
	}

	/**
	 * Only types 4 to 6 animate, driven by a per-slot tick counter. Type 4 runs 1 to 5 unmirrored
	 * and 6 to 11 mirrored, then wraps to 0, an 11-tick cycle. Type 6 steps through frame 1, frame
	 * 2, frame 0 and mirrored frame 0 over 23 ticks. Types 0 to 3 keep their spawn look.
	 */
	private void updateKissers() {
		patternTick += 1;

		for (int i = 0; i < kissers.length; i++) {// 设置: 延时指定几拍transform走起来

			if (kissers[i] != null) {
				switch (kisserTypes[i]) {
				case 4:
					kisserTicks[i] += 1;
					if (kisserTicks[i] < 6) {
						kissers[i].setTransform(Sprite.TRANS_NONE);
					} else if (kisserTicks[i] >= 6 && kisserTicks[i] < 12) {
						kissers[i].setTransform(Sprite.TRANS_MIRROR);
						if (kisserTicks[i] == 11) {
							kisserTicks[i] = 0;
						}
					}
					break;

				case 5:
					kisserTicks[i] += 1;
					if (kisserTicks[i] < 6) {
						kissers[i].setFrame(1);
					} else if (kisserTicks[i] >= 6 && kisserTicks[i] < 12) {
						kissers[i].setFrame(2);
						if (kisserTicks[i] == 11) {
							kisserTicks[i] = 0;
						}
					}
					break;
				case 6:
					kisserTicks[i] += 1;
					if (kisserTicks[i] < 6) {
						kissers[i].setTransform(Sprite.TRANS_NONE);
						kissers[i].setFrame(1);
					} else if (kisserTicks[i] >= 6 && kisserTicks[i] < 12) {
						kissers[i].setTransform(Sprite.TRANS_NONE);
						kissers[i].setFrame(2);
					} else if (kisserTicks[i] >= 12 && kisserTicks[i] < 18) {
						kissers[i].setTransform(Sprite.TRANS_NONE);
						kissers[i].setFrame(0);
					} else if (kisserTicks[i] >= 18 && kisserTicks[i] < 24) {
						kissers[i].setTransform(Sprite.TRANS_MIRROR);
						kissers[i].setFrame(0);
						if (kisserTicks[i] == 23) {
							kisserTicks[i] = 0;
						}
					}
					break;
				}
			}
		}
		// 到达间隔拍数时生成下一个飞吻
		if (patternIndex < spawnPattern.length
				&& patternTick == spawnPattern[patternIndex][1]) {
			// patternIndex advances even when spawnKisser finds no free slot, so that row is lost.
			// Once past the last row, no more sprites appear.
			spawnKisser(patternIndex);
			patternIndex += 1;
			patternTick = 0;
		}
		// A sprite leaves when it passes getWidth2(), or when it is the active one and a hit was
		// requested; the hit also places the heart at that sprite's x.
		for (int i = 0; i < kissers.length; i++) {
			if ((kissers[i] != null)
					&& ((kissers[i].getX() > getWidth2()) || ((this.hitRequested) && (i == this.activeIndex)))) {
				removedCount += 1;

				if (hitRequested) {
					this.hitRequested = false;
					this.effectPlaying = true;// 开启爱心显示
					this.effectX = kissers[i].getX();// 设置爱心显示位置
				}
				// 命中或移出屏幕的飞吻直接移除
				kissers[i].release();
				kissers[i] = null;
				// Resetting the counter makes the next sprite in this slot start its animation
				// cycle from the beginning.
				kisserTicks[i] = 0;
			}
		}

	}

	private void moveKissers() {
		for (int i = 0; i < kissers.length; i++) {
			if (kissers[i] != null) {
				kissers[i].moveRight();
			}
		}
	}

	/**
	 * Fills the first empty slot and places the sprite at x 22 on the lane y. Type 2 starts
	 * mirrored on frame 0, while type 6 keeps the Sprite defaults until updateKissers sets them.
	 */
	private void spawnKisser(int idx) {
		for (int i = 0; i < kissers.length; i++) {
			if (kissers[i] == null) {
				kissers[i] = new Kisser(kisserImages, frameWidths, frameHeights);
				// 设置初始化x与y的位置
				kissers[i].setPosition(frameWidths[0], lanePos[1] - scrollY);
				// 设置飞吻类型
				kisserTypes[i] = spawnPattern[idx][0];
				// 按飞吻类型设置初始帧与变换

				switch (spawnPattern[idx][0]) {
				case PATTERN_0:
					kissers[i].setFrame(0);
					break;
				case PATTERN_1:
					kissers[i].setFrame(1);
					break;
				case PATTERN_2:
					kissers[i].setTransform(Sprite.TRANS_MIRROR);
					kissers[i].setFrame(0);
					break;
				case PATTERN_3:
					kissers[i].setFrame(2);
					break;
				case PATTERN_4:
					kissers[i].setFrame(0);
					break;
				case PATTERN_5:
					kissers[i].setFrame(1);
					break;
				case PATTERN_6:

					break;
				}
				return;
			}
		}
	}

	/**
	 * Draws the background below the top bar, the label and score centred vertically in the bar,
	 * and the streak portrait. The hint is drawn when the score's tens digit is odd, for example
	 * 15 or 37 but not 25, and the sprites and heart are drawn last.
	 */
	protected void paintContent(Graphics g) {

		g.drawImage(backgroundImage, 0, ((MainCanvas) getStage()).getTopBarHeight()
				- scrollY, 20);

		((MainCanvas) getStage()).drawTopBar(g);

		paintInfo(g);

		font.setColor(MainCanvas.softKeyColors[0]);
		font.drawString(g, happinessText, scoreX,
				(((MainCanvas) getStage()).getTopBarHeight() - font.getHeight()) / 2, 20);
		font
				.setColor(MainCanvas.softKeyColors[0]);
		font.drawString(g, "" + score,
				scoreX + font.stringWidth(happinessText) + 10,
				(((MainCanvas) getStage()).getTopBarHeight() - font.getHeight()) / 2, 20);

		paintKissImage(g);// 绘制飞吻

		if ((score / comboStep) % 2 == 1) {// 幸福值的十位为奇数时绘制按键提示
			paintHint(g);
		}
		for (int i = 0; i < kissers.length; i++) {
			// Sprites stay hidden until x reaches 57, which is 18 moves after spawning.
			if ((kissers[i] != null) && (!hitRequested)
					&& (kissers[i].getX() >= lanePos[0])) {
				if (!hitRequested) {
					kissers[i].paint(g);
				}
			}

			if (this.effectPlaying) {// 绘制喜爱标志
				this.effectSprite.setPosition(this.effectX, this.lanePos[1]
						- this.scrollY);// 设置在飞吻命中位置

				// Frame 0 shows while effectFrame is below 3, frame 1 from 3 and frame 2 from 6.
				// Because setFrame follows paint, each change shows on the next paint.
				if (effectFrame < 9) {
					effectSprite.paint(g);

					if (effectFrame < 3) {
						effectSprite.setFrame(0);
					} else if (effectFrame == 3) {
						effectSprite.setFrame(1);
					} else if (effectFrame == 6) {
						effectSprite.setFrame(2);
					}
				}
			}
		}
	}

	// 按连续命中或连续失误的次数选取图中的四分之一区域
	private void paintKissImage(Graphics g) {
		// Quarters from the left: hitStreak 0 to 2 with missStreak under 3, hits 3 to 5, hits 6 or
		// more, and misses 3 or more. Hit streaks are tested first. With a 200-pixel image,
		// hitStreak 4 draws x 50 to 99.
		if (hitStreak >= 3 && hitStreak < 6) {
			g.drawRegion(kissImage, (kissImage.getWidth() / 4), 0,
					(kissImage.getWidth() / 4), kissImage.getHeight(), 0,
					kissPos[0], kissPos[1] - scrollY, 20);
		} else if (hitStreak >= 6) {
			g.drawRegion(kissImage, (kissImage.getWidth() / 2), 0,
					(kissImage.getWidth() / 4), kissImage.getHeight(), 0,
					kissPos[0], kissPos[1] - scrollY, 20);
		} else if (missStreak >= 3) {
			g.drawRegion(kissImage, 3 * (kissImage.getWidth() / 4), 0,
					(kissImage.getWidth() / 4), kissImage.getHeight(), 0,
					kissPos[0], kissPos[1]
							- scrollY, 20);
		} else if (hitStreak < 3) {
			g.drawRegion(kissImage, 0, 0, (kissImage.getWidth() / 4),
					kissImage.getHeight(), 0, kissPos[0], kissPos[1] - scrollY,
					20);
		}
	}

	// 0-4时绘制图片，5-9时不绘制，形成闪烁的感觉。
	private void paintHint(Graphics g) {
		if (hintBlinkTick < 5) {
			g.drawImage(hintImage, hintPos[0], hintPos[1] - scrollY, 20);
		}
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}

	protected void onTimeout() {
		missed = false;
	}

	protected void onRoundStart() {
	}

	/**
	 * Returns 0 while the animation's elapsed millis is nonzero. Once it is 0, a score of at least
	 * 150 returns 1 and anything lower returns -1.
	 */
	public int getResultMode() {
		if (getAnimation().getElapsedMillis() == 0) {
			if (score < winScore) {
				return -1;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * A winning score maps to level 3 for 150 to 199, 2 for 200 to 299, 1 for 300 to 399 and 0 for
	 * 400 and up; for example 250 gives 2. Any other result mode keeps 4.
	 */
	protected int getScoreLevel() {
		int i = 4;
		if (getResultMode() == 1) {
			if ((score >= scoreThresholds[0])
					&& (score < scoreThresholds[1])) {
				i = 3;
			} else if ((score >= scoreThresholds[1])
					&& (score < scoreThresholds[2])) {
				i = 2;
			} else if ((score >= scoreThresholds[2])
					&& (score < scoreThresholds[3])) {
				i = 1;
			} else if (score >= scoreThresholds[3]) {
				i = 0;
			}
		}
		return i;
	}

	/**
	 * Resets scoring, streaks, flags and the schedule so spawning restarts from the first row; the
	 * loaded assets are untouched.
	 */
	public void restartGame() {

		setFrameInterval(75000L);

		patternIndex = 0;
		effectX = 0; // 爱心开始显示的位置
		effectFrame = 0;
		idleTicks = 0;
		patternTick = 0;
		activeIndex = -1; // 命中标志
		activeType = initialState;
		comboCountA = 0;
		comboCountB = 0;
		comboCountC = 0;
		comboCountD = 0;
		hitStreak = 0;
		missStreak = 0;
		removedCount = 0;
		hintBlinkTick = 0;
		score = 0;

		inHitWindow = false;
		hitRequested = false;
		missed = false;
		effectPlaying = false;
	}

	/**
	 * Pairs two sprites from different sheets at one position: frames[0] is painted normally and
	 * frames[1] while flipped in the hit window. Frame and transform calls go to both sprites, so
	 * switching sheets keeps the animation state.
	 */
	public class Kisser {
		Sprite[] frames = new Sprite[2];

		int x;

		int y;

		boolean flipped = false;

		public Kisser(Image[] images, int[] frameWidths, int[] frameHeights) {
			// 用传进来的images，实现自己内部的frames
			frames[0] = new Sprite(images[0], frameWidths[0], frameHeights[0]);
			frames[1] = new Sprite(images[1], frameWidths[1], frameHeights[1]);

		}

		public void nextFrame() {
			frames[0].nextFrame();
			frames[1].nextFrame();
		}

		/**
		 * Both sheets must hold at least three frames, because indices 0 to 2 are used.
		 */
		public void setFrame(int sequenceIndex) {
			frames[0].setFrame(sequenceIndex);
			frames[1].setFrame(sequenceIndex);
		}

		public void paint(Graphics g) {
			if (!flipped) {
				frames[0].paint(g);
			} else {
				frames[1].paint(g);
			}
		}

		public void setTransform(int transform) {
			frames[0].setTransform(transform);
			frames[1].setTransform(transform);

		}

		public void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
			frames[0].setPosition(x, y);
			frames[1].setPosition(x, y);

		}

		public void moveRight() {

			// Moves 2 pixels per update tick; the hit window bounds assume this step.
			x += 2;
			frames[0].setPosition(x, y);
			frames[1].setPosition(x, y);
		}

		public int getX() {
			return x;
		}

		/**
		 * After release the sprites are gone, so the caller clears its slot at once.
		 */
		public void release() {
			frames[0] = null;
			frames[1] = null;
			System.gc();
		}

		public void setFlipped(boolean flipped) {
			this.flipped = flipped;
		}

		public boolean isFlipped() {
			return flipped;
		}

	}
}
