/*
 * Runs a balance-keeping minigame on one signed balance value. Each updateGame tick either lets
 * the balance drift away from zero, at a rate set by the current time slot's zone type, or applies
 * the push queued by keyPressed (±20) or dispatchKeyStates (±2). It then clears the push, so a
 * tick uses at most one push. A push that brings the balance back near the centre restarts the
 * drift on a random side. The seven bands in zoneBounds drive the bar colour, the result check and
 * the pictures SurfingScreen draws.
 */
package com.al.VGirl3.bullriding;

import com.game.VGirl3.MainCanvas;
import com.al.VGirl3.core.MiniGame;
import com.al.game.events.SoundManager;
import com.al.game.events.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class SurfingBase extends MiniGame {
    protected TextRenderer renderer;
    /**
     * Counts updateGame calls; SurfingScreen uses it to step its animation frames.
     */
    protected int frame;
    protected int lastDelta;
    /**
     * Push queued by the key handlers for the next updateGame, negative meaning left; it is reset
     * to 0 at the end of every tick.
     */
    protected int pushImpulse;
    /*
     * [-70,-51],[-50,-31],[-30,-11],[-10,10],[11,30],[31,50],[51,70]
     */
    protected int[][] zoneBounds = { { -70, -51 }, { -50, -31 }, { -30, -11 },
            { -10, 10 }, { 11, 30 }, { 31, 50 }, { 51, 70 } };
    /**
     * Signed offset from the centre; getResultMode treats anything inside [-70,70] as still
     * riding.
     */
    protected int balance;
    protected int stepSize = 2; // balance += 2 / -2 when try to balance
    /**
     * +1 or -1 for the side the balance is on, recomputed before each step; restartGame sets it to
     * 0.
     */
    protected int direction;
    protected int mark;

    /**
     * The round is set up here with onRoundStart, which can already read levelDurations because
     * field initializers run right after super returns.
     */
    public SurfingBase(TextRenderer textRenderer, String name,
            String playIntroText, String keyIntroText, int level) {
        super(name, playIntroText, keyIntroText, 3, level);
        renderer = textRenderer;
        onRoundStart();
    }

    public void onPause() {
        getAnimation().pause();
    }
    
    /**
     * One row per repeat index and one entry per time slot from getTimeUnitsLeft: 1, 2 or 3
     * multiplies the drift step, and 3 also triggers vibration.
     */
    protected int[][] zoneTypes = {{1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1},
            {1,1,2,2,2,2,1,2,1,3,2,3,1,2,2,1,3,1,1,2,3,2,2,1,3,1,3,2,3,1,2,3,1,3},
            {1,2,3,2,2,3,2,3,2,3,1,2,2,2,3,2,3,1,2,3,2,3,1,2,3,2,3,2,3,2,2,3,2,3} };
    
    /**
     * Time of the last release of key -3 or -4; held-key nudges wait 200 ms after it.
     */
    private long lastKeyTime = 0;
    /**
     * Vibration length in ms per repeat index, also used as the width of one time slot.
     */
    private long[] vibrateMillis = {2000, 1000, 1000};
    /**
     * Round length in ms per repeat index, handed to setFrameInterval.
     */
    private long[] levelDurations = {30000, 30000, 30000};
    /**
     * Count restored by restartGame.
     */
    private int startLevel = 3;

    /**
     * Restarts the drift from near the centre: nextInt() >= 0 picks a side, and balance becomes
     * ±stepSize times the slot's zone type, e.g. zone type 3 gives ±6.
     */
    public void startDrift(int index) {
        direction = MiniGame.random.nextInt() >= 0 ? 1 : -1;
        balance = direction * stepSize * zoneTypes[getRepeatIndex()][index];
    }
    
    // index of the current time slot, counted from the end of the round
    protected int getTimeUnitsLeft() {
        // Example: repeat index 0 with 7000 ms elapsed gives (30 - 7) / 2 = 11 by integer
        // division; at the start, index 0 gives 15 and indices 1 and 2 give 30.
        return (int) ((levelDurations[getRepeatIndex()] / 1000 - getAnimation().getElapsedMillis() / 1000) / (vibrateMillis[getRepeatIndex()] / 1000));
    }

    public void onRoundStart() {
        balance = 0;
        setFrameInterval(levelDurations[getRepeatIndex()]);
        setCurrentCount(3);
    }

    public void onTimeout() {
        balance = 0;
    }

    private long lastVibrateTime;
    protected SoundManager soundManager;
    protected String bgmPath;

    public void updateGame() {
        if (getGameState() == 2) {
            int timeUnitsLeft = getTimeUnitsLeft();
            // No push this tick, so the balance drifts outward; a balance of exactly 0 counts as
            // the left side and drifts negative.
            if (pushImpulse == 0) {
                if (balance > 0) {
                    direction = 1;
                } else {
                    direction = -1;
                }
                balance += direction * stepSize * zoneTypes[getRepeatIndex()][timeUnitsLeft];
            } else if (pushImpulse != 0) {
                // A push toward the side the balance already leans to, or one made from zero, adds
                // to the lean; landing exactly on 0 restarts the drift.
                if ((balance <= 0 && pushImpulse < 0)
                        || (balance >= 0 && pushImpulse > 0)) {
                    if (balance > 0) {
                        direction = 1;
                    } else {
                        direction = -1;
                    }
                    balance += direction * stepSize + pushImpulse;
                    if (balance == 0) {
                        startDrift(timeUnitsLeft);
                    }
                } else {
                    // A counter-push is applied in full with no drift this tick. It recentres on a
                    // type-1 slot when the balance lands in [-10,10], or on other slots when it
                    // lands in [-30,30]. For example, 28 pushed by -20 gives 8, which recentres on
                    // any slot.
                    balance += pushImpulse;
                    if (zoneTypes[getRepeatIndex()][timeUnitsLeft] == 1) {
                        if (zoneBounds[3][0] <= balance
                                && balance <= zoneBounds[3][1]) {
                            startDrift(timeUnitsLeft);
                        }
                    } else {
                        if (zoneBounds[2][0] <= balance && balance <= zoneBounds[4][1])
                            startDrift(timeUnitsLeft);
                    }
                }
            }
            // vibration
            if (zoneTypes[getRepeatIndex()][timeUnitsLeft] == 3) {
                // On a type-3 slot this vibrates for one slot's length, at most once per that
                // length.
                if (MainCanvas.isVibrateOn) {
                    if (System.currentTimeMillis() - lastVibrateTime > (int) vibrateMillis[getRepeatIndex()]) {
                        Display.getDisplay(getStage().getMidlet()).vibrate((int) vibrateMillis[getRepeatIndex()]);
                        lastVibrateTime = System.currentTimeMillis();
                    }
                }
            }
        }
        frame++;
        pushImpulse = 0;
    }
    
    /**
     * In state 2, held left or right (indexes 14 and 15) give a ±2 push. This happens only when no
     * push is queued yet and 200 ms have passed since the last release.
     */
    protected void dispatchKeyStates(boolean[] holdStates) {
        switch (getGameState()) {
        case 2:
            if (System.currentTimeMillis() - lastKeyTime >= 200) {
                if (holdStates[14] && pushImpulse == 0) {// left
                    pushImpulse = -2;
                } else if (holdStates[15] && pushImpulse == 0) {// right
                    pushImpulse = 2;
                }
            }
            break;
        default:
            super.dispatchKeyStates(holdStates);
            break;
        }
    }

    /**
     * In state 2, a press of -3 or key 4 queues -20 and a press of -4 or key 6 queues +20,
     * replacing any queued push.
     */
    protected void keyPressed(int eventCode, long duration) {
        switch (getGameState()) {
        case 2:
            if (eventCode == -3 || eventCode == Canvas.KEY_NUM4) {
                pushImpulse = -20;
            } else if (eventCode == -4 || eventCode == Canvas.KEY_NUM6) {
                pushImpulse = 20;
            }
            break;
        default:
            super.keyPressed(eventCode, duration);
            break;
        }
    }

    protected void keyReleased(int eventType, long y) {
        switch (getGameState()) {
        case 2:
            if (eventType == -3 || eventType == -4) {
                lastKeyTime = System.currentTimeMillis();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Entering state 10 releases resources through onStop.
     */
    protected void onStateEnter() {
        if (getGameState() == 10) {
            onStop();
        }
    }
    
    /**
     * Draws a black track over the middle half of the width and fills it from the centre toward
     * the balance's side. The fill is green for -49..49 and red beyond. Its length is abs(balance)
     * * (width/4) / 70, so width 240 and balance 35 give 30 px.
     */
    public void drawBalanceBar(Graphics g, int balance) {
        g.setColor(0);
        g.fillRect(getWidth2() / 4, 30, getWidth2() / 2, 15);
        if (balance < zoneBounds[5][1]
                && balance > zoneBounds[1][0]) {
            g.setColor(65280);
        } else {
            g.setColor(16711680);
        }
        if (balance >= 0) {
            g.fillRect(getWidth2() / 2, 31, balance * (getWidth2() / 4)
                    / zoneBounds[6][1], 13);
        } else if (balance <= 0) {
            g.fillRect(getWidth2() / 2 - Math.abs(balance) *
                            (getWidth2() / 4) / zoneBounds[6][1],
                            31, Math.abs(balance) * (getWidth2() / 4) / zoneBounds[6][1], 13);
        }
    }
    /**
     * Returns 0 while time has run, count remains and balance is inside [-70,70], and -2 once the
     * balance leaves that range. It returns -1 when the count is 0, and 1 when elapsed time is not
     * positive with count left; getScoreLevel scores 1 as the win.
     */
    public int getResultMode() {
        if (getAnimation().getElapsedMillis() > 0 && getCurrentCount() > 0) {
            if (balance <= zoneBounds[6][1]
                    && balance >= zoneBounds[0][0]) {
                return 0;
            }
            return -2;
        } else if (getCurrentCount() == 0) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Zeroing lastKeyTime and lastVibrateTime lets held keys and vibration act at once.
     */
    public void restartGame() {
        setCurrentCount(startLevel);
        onRoundStart();
        pushImpulse = 0;
        balance = 0;
        direction = 0;
        lastKeyTime = 0;
        lastVibrateTime = 0;
    }
}
