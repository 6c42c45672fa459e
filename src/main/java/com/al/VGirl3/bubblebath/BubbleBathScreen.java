/*
 * Runs the bubble-popping mini-game: the player steers a cursor over a field of bubbles and pops
 * one within reach, racing a round timer over three rounds. The constructor keeps the resource
 * context, and onStart reads texts, images and sound from it in a fixed order, then fills the
 * round's bubbles. While getGameState() returns 2, updateGame adds bubbles on a delay that depends
 * on the round and advances pop animations. A hit bubble moves from the live list to the popped
 * list and leaves it when its animation ends, and a round is won once both lists are empty.
 */
package com.al.VGirl3.bubblebath;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.MainCanvas;
import com.al.game.events.GameContext;
import com.al.game.events.TextResource;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BubbleBathScreen extends MiniGame
{

  public String girlAPlayIntro;
  public String girlAKeyIntro;
  public String girlAWinText;
  public String girlALoseText;

  public String girlBPlayIntro;
  public String girlBKeyIntro;
  public String girlBWinText;
  public String girlBLoseText;

  private final int cursorStep = 7;
  /**
   * Milliseconds between extra spawns, indexed by getRepeatIndex(), so later rounds refill faster.
   */
  private final int spawnDelays[] = new int[]
  { 3500, 2800, 2200 };
  private final int maxPlayerY = 220;
  /**
   * Top-left corner where the blinking spot image is drawn, one pair per girl index.
   */
  private final int bubbleSpots[][] = new int[][]
  { new int[]
  { 61, 43 }, new int[]
  { 67, 46 } };

  private final int spawnRanges[] = new int[]
  { 70, 90, 95, 141 };// begin x, begin y, range x, range y
  private final int bubbleSpeed = 7;
  private final int roundDurationMs = 45000;
  /**
   * Number of bubbles each round starts with, indexed by getRepeatIndex().
   */
  private final int initialBubbleCounts[] = new int[]
  { 40, 55, 70 };
  private static final int ROUND_COUNT = 3;
  public static final int GIRL_A = 0;
  public static final int GIRL_B = 1;

  private Image backgroundImage;
  private Image characterImage;
  private Image bubbleSpotImage;
  private Image cursorImage;
  private Image hitEffectImage;
  private boolean showHitEffect = false;
  private int loadingProgress = 0;

  /**
   * Cursor centre as x, y in screen pixels.
   */
  private int playerPosition[] = new int[2];
  private long nextSpawnTime;

  private Vector bubbles = new Vector();
  private Vector poppedBubbles = new Vector();

  /**
   * Hit distance kept squared, so popNearestBubble never needs a square root.
   */
  private int hitRadiusSquared;
  private int girlIndex;
  private int minY;

  public static String bubbleFrameNames[][] = new String[][]
  {
    new String[]
    { "/bubble_bath_arielle_1.png", "/bubble_bath_arielle_2.png",
        "/bubble_bath_arielle_3.png", "/bubble_bath_arielle_4.png",
        "/bubble_bath_arielle_5.png", "/bubble_bath_arielle_6.png", },
    new String[]
    { "/bubble_bath_bree_1.png", "/bubble_bath_bree_2.png",
        "/bubble_bath_bree_3.png", "/bubble_bath_bree_4.png",
        "/bubble_bath_bree_5.png", "/bubble_bath_bree_6.png", } };

  public static String bubbleMusicNames[][] = new String[][]
  {
    new String[]
    { "/bubble_bath_arielle_1.mid", },
    new String[]
    { "/bubble_bath_bree_1.mid", } };

  // the bubble spot is drawn during the first half of each blink interval;
  // a new random interval is picked from blinkIntervalRange after each one
  private int tickCounter = 0;
  private final int blinkIntervalRange[] = new int[]
  { 30, 50 };
  private int blinkInterval = (blinkIntervalRange[1] - blinkIntervalRange[0]) / 2;

  public BubbleBathScreen(String name, int which, GameContext rules)
  {
    // Reads one int from the context before anything else; onStart later rewinds past it.
    super(name, "", "", ROUND_COUNT, rules.readInt());
    this.girlIndex = which;

    onRoundStart();

    pendingRequest = rules;
    // Rewinds so that onStart reads the context from its start.
    pendingRequest.rewind();
    // Two rows of six; getScoreLevel overwrites the sixth entry of the row it picks.
    MiniGame.setScoreDeltas(new int[][]
    {
      { 10, 10, 10, 10, 10, 0 },
      { -10, -10, -10, -10, -10, 0 } });
  }

  private String[] getIntroStrings(int which)
  {
    // Any index other than GIRL_A or GIRL_B gets two empty strings.
    if (which == GIRL_A)
      return new String[]
      { girlAPlayIntro, girlAKeyIntro };
    else if (which == GIRL_B)
      return new String[]
      { girlBPlayIntro, girlBKeyIntro };
    else
      return new String[]
      { "", "" };
  }

  protected void paintContent(Graphics g)
  {
    g.drawImage(backgroundImage, 0, 0,
        Graphics.TOP | Graphics.LEFT);
    // Example: with blinkInterval 40, the spot shows while tickCounter is 0 to 19 and is hidden
    // for 20 to 40.
    if (tickCounter % blinkInterval < blinkInterval / 2)
      g.drawImage(bubbleSpotImage, bubbleSpots[girlIndex][0],
          bubbleSpots[girlIndex][1], Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < bubbles.size(); i++)
    {
      ((Bubble) bubbles.elementAt(i)).paint(g);
    }
    for (int i = 0; i < poppedBubbles.size(); i++)
    {
      ((Bubble) poppedBubbles.elementAt(i)).paint(g);
    }
    // Draws the character at the bottom edge, following the cursor horizontally only.
    g.drawImage(characterImage, playerPosition[0] - characterImage.getWidth()
        / 2, getLayerHeight() - characterImage.getHeight(), Graphics.TOP
        | Graphics.LEFT);
    if (showHitEffect)
    {
      // Cleared on the same paint, so the effect shows for a single frame per key press.
      showHitEffect = false;
      g.drawImage(hitEffectImage, playerPosition[0] - characterImage.getWidth()
          / 2, getLayerHeight() - characterImage.getHeight()
          - hitEffectImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    g.drawImage(cursorImage, playerPosition[0] - cursorImage.getWidth() / 2,
        playerPosition[1] - cursorImage.getHeight() / 2, Graphics.TOP
            | Graphics.LEFT);
    ((MainCanvas) getStage()).drawTopBar(g);
    paintInfo(g);
  }

  protected void onStateEnter()
  {
    if (getGameState() == 10)
      onStop();

  }

  protected void updateGame()
  {
    if (getGameState() == 2)
    {
      // Spawning stops once the live list is empty, so a cleared field is not refilled.
      if (System.currentTimeMillis() >= nextSpawnTime && bubbles.size() > 0)
      {
        spawnBubble();
        nextSpawnTime = System.currentTimeMillis()
            + spawnDelays[getRepeatIndex()];
      }
      for (int i = 0; i < bubbles.size(); i++)
      {
        ((Bubble) bubbles.elementAt(i)).update();
      }
      // Goes backwards because update may call removePopped on the current element; going forward
      // would skip the bubble that shifts into its slot.
      for (int i = poppedBubbles.size() - 1; i >= 0; i--)
      {
        ((Bubble) poppedBubbles.elementAt(i)).update();
      }
      if (tickCounter < blinkInterval)
        tickCounter++;
      else
      {
        // Picks a new interval from 30 to 49 ticks; the first interval, set at construction, is
        // 10.
        blinkInterval = Math.abs(MiniGame.random.nextInt())
            % (blinkIntervalRange[1] - blinkIntervalRange[0])
            + blinkIntervalRange[0];
        tickCounter = 0;
      }
    }
  }

  public int getLoadingPercent()
  {
    return loadingProgress;
  }

  private void loadTexts()
  {
    TextResource resources = getStage().getMidlet().getResourceLoader();
    // Loads only the texts for the chosen index; the other index's fields stay as they were.
    if (girlIndex == GIRL_A)
    {
      try
      {
        resources.load("-girla");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      girlAPlayIntro = resources.getText("BUBBLE_GIRLA_PLAYINTRO");
      girlAKeyIntro = resources.getText("BUBBLE_GIRLA_KEYINTRO");
      girlAWinText = resources.getText("BUBBLE_GIRLA_WIN");
      girlALoseText = resources.getText("BUBBLE_GIRLA_LOSE");
      // Unloads as soon as the four strings are copied out.
      resources.unload();
    }
    else if (girlIndex == GIRL_B)
    {
      try
      {
        resources.load("-girlb");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      girlBPlayIntro = resources.getText("BUBBLE_GIRLB_PLAYINTRO");
      girlBKeyIntro = resources.getText("BUBBLE_GIRLB_KEYINTRO");
      girlBWinText = resources.getText("BUBBLE_GIRLB_WIN");
      girlBLoseText = resources.getText("BUBBLE_GIRLB_LOSE");
      resources.unload();
    }
  }

  protected void onStart()
  {
    // Texts must be loaded before the intro strings are read and handed to setTextKeys.
    loadTexts();
    String[] intros = getIntroStrings(girlIndex);
    setTextKeys(intros[0], intros[1]);
    super.onStart();
    if (isArcadeMode())
    {
      if (girlIndex == GIRL_A)
        setResultAltTexts(girlAWinText, girlALoseText);
      else
        setResultAltTexts(girlBWinText, girlBLoseText);
    }
    else if (girlIndex == GIRL_A)
      setResultTexts(girlAWinText, girlALoseText);
    else
      setResultTexts(girlBWinText, girlBLoseText);
    // Starts the cursor at the centre of the play area.
    playerPosition[0] = getWidth2() / 2;
    playerPosition[1] = getLayerHeight() / 2;
    minY = ((MainCanvas) getStage()).getTopBarHeight();
    // Progress steps 10, 30, 50, 70, 90 and 100 are reported through getLoadingPercent while
    // loading runs.
    loadingProgress = 10;
    // The reads below must follow the context's layout exactly; reordering them would give each
    // image the wrong bytes.
    pendingRequest.readInt();
    pendingRequest.skip();
    pendingRequest.readInt();
    // Must come before resetBubbles and the radius below, since both use the bubble frame size.
    Bubble.setImage(toImage(pendingRequest.readContext()));
    loadingProgress = 30;
    characterImage = toImage(pendingRequest.readContext());
    hitEffectImage = toImage(pendingRequest.readContext());
    loadingProgress = 50;
    backgroundImage = toImage(pendingRequest.readContext());
    bubbleSpotImage = toImage(pendingRequest.readContext());
    loadingProgress = 70;
    cursorImage = toImage(pendingRequest.readContext());
    pendingRequest.readInt();
    addSound(bubbleMusicNames[girlIndex][0],
        getMessageBytes(pendingRequest.readContext()));
    // After this the context is no longer used; it is rewound and then released.
    pendingRequest.rewind();
    pendingRequest = null;
    loadingProgress = 90;
    resetBubbles();
    loadingProgress = 100;
    // Example: with a 20-pixel frame, the radius is 10 + 7 = 17, so 289 is stored.
    hitRadiusSquared = (Bubble.getWidth() / 2 + 7)
        * (Bubble.getWidth() / 2 + 7);
    nextSpawnTime = System.currentTimeMillis();

  }

  protected void keyPressed(int code, long duration)
  {
    // The hit effect is flagged on every such press, whether or not a bubble was popped.
    if (getGameState() == 2 && code == -5)
    {
      popNearestBubble();
      showHitEffect = true;
    }

    super.keyPressed(code, duration);
  }

  private void movePlayer(int offsetX, int offsetY)
  {
    playerPosition[0] += offsetX;
    playerPosition[1] += offsetY;
    // Clamps y to minY..220 and x to 0..getWidth2(), so the cursor stays below the top bar.
    if (playerPosition[1] < minY)
      playerPosition[1] = minY;
    if (playerPosition[1] > maxPlayerY)
      playerPosition[1] = maxPlayerY;
    if (playerPosition[0] < 0)
      playerPosition[0] = 0;
    if (playerPosition[0] > getWidth2())
      playerPosition[0] = getWidth2();
  }

  protected void dispatchKeyStates(boolean[] keyStateWithExtras)
  {

    if (getGameState() == 2)
    {
      // Indices 12 to 15 move straight up, down, left and right; 1, 3, 7 and 9 move diagonally.
      // Held keys add up, so 12 and 14 together move up-left by 7 in each direction.
      if (keyStateWithExtras[12])
      {
        movePlayer(0, -cursorStep);
      }
      if (keyStateWithExtras[13])
      {
        movePlayer(0, cursorStep);
      }
      if (keyStateWithExtras[14])
      {
        movePlayer(-cursorStep, 0);
      }
      if (keyStateWithExtras[15])
      {
        movePlayer(cursorStep, 0);
      }
      if (keyStateWithExtras[1])
      {
        movePlayer(-cursorStep, -cursorStep);
      }
      if (keyStateWithExtras[3])
      {
        movePlayer(cursorStep, -cursorStep);
      }
      if (keyStateWithExtras[7])
      {
        movePlayer(-cursorStep, cursorStep);
      }
      if (keyStateWithExtras[9])
      {
        movePlayer(cursorStep, cursorStep);
      }
    }
    super.dispatchKeyStates(keyStateWithExtras);
  }

  private void popNearestBubble()
  {
    // Takes the first bubble, in list order, whose centre is within the radius, and stops there
    // even if a later one is closer.
    for (int i = 0; i < bubbles.size(); i++)
    {
      Bubble bubble = (Bubble) bubbles.elementAt(i);
      int distanceX = (playerPosition[0] - (bubble.getX()));
      int distanceY = (playerPosition[1] - (bubble.getY()));
      // Example: cursor at (100,120) and bubble at (110,130) gives 100 + 100 = 200, which is
      // within 289.
      int distance = (distanceX * distanceX) + (distanceY * distanceY);
      if (distance <= hitRadiusSquared)
      {
        if (bubble.hit())
        {
          // Moved to the popped list so its animation keeps running until Bubble.update calls
          // removePopped.
          bubbles.removeElement(bubble);
          poppedBubbles.addElement(bubble);
          playSound(bubbleMusicNames[girlIndex][0]);
        }
        break;
      }
    }
  }

  /**
   * Called from Bubble.update when a pop animation reaches its last frame.
   */
  void removePopped(Bubble popped)
  {
    poppedBubbles.removeElement(popped);
  }

  protected void onStop()
  {
    super.onStop();
    backgroundImage = null;
    characterImage = null;
    bubbleSpotImage = null;
    cursorImage = null;
    hitEffectImage = null;
    // Also drops the sprite shared by every Bubble, so no bubble can be painted until setImage
    // runs again.
    Bubble.clearImage();
    girlAPlayIntro = null;
    girlAKeyIntro = null;
    girlAWinText = null;
    girlALoseText = null;
    girlBPlayIntro = null;
    girlBKeyIntro = null;
    girlBWinText = null;
    girlBLoseText = null;
    System.gc();

  }

  public void onTimeout()
  {
  }

  public void onRoundStart()
  {
    // Round 0 is filled by onStart, and later rounds refill here.
    if (getRepeatIndex() != 0)
      resetBubbles();
    // Passes the 45000 ms round length to setFrameInterval.
    setFrameInterval(roundDurationMs);
  }

  protected void onPause()
  {
    getAnimation().pause();
  }

  // 1 = won, -1 = lost (time up with bubbles left), 0 = still running
  public int getResultMode()
  {
    // A win waits for the last pop animation to end, because poppedBubbles must be empty too.
    if (bubbles.size() == 0 && poppedBubbles.size() == 0)
      return 1;
    else if (getAnimation().getElapsedMillis() > 0 || bubbles.size() <= 0)
      return 0;
    return -1;
  }

  private void spawnBubble()
  {
    // The modulus must exceed zero, so the spawn range must be wider than a frame. Example: with a
    // 20-pixel frame, x runs from 80 to 154, so the whole bubble lies within 70..165.
    int newX = Math.abs(random.nextInt()
        % (spawnRanges[2] - Bubble.getWidth()))
        + Bubble.getWidth() / 2 + spawnRanges[0];
    // Does the same vertically: with a 20-pixel frame, y runs from 100 to 220 inside 90..231.
    int newY = Math.abs(random.nextInt()
        % (spawnRanges[3] - Bubble.getHeight()))
        + Bubble.getHeight() / 2 + spawnRanges[1];
    bubbles.addElement(new Bubble(newX, newY, this));
  }

  private void resetBubbles()
  {
    // Clears popping bubbles too, so no old animation calls removePopped on the new round.
    bubbles.removeAllElements();
    poppedBubbles.removeAllElements();
    for (int i = 0; i < initialBubbleCounts[getRepeatIndex()]; i++)
      spawnBubble();
  }

  protected int getScoreLevel()
  {
    // Row 0 on a win and row 1 otherwise. Example: winning at repeat index 1 writes
    // rewardLevels[2] into scoreDeltas[0][5].
    int type = 1;
    if (getResultMode() == 1)
      type = 0;
    scoreDeltas[type][5] = rewardLevels[getRepeatIndex()
        + (getResultMode() == 1 ? 1 : 0)];
    return type;
  }

  public void restartGame()
  {
    // Resets timer, spawn clock, cursor and bubbles, as a fresh start of the current round would.
    setFrameInterval(roundDurationMs);
    nextSpawnTime = System.currentTimeMillis();
    playerPosition[0] = getWidth2() / 2;
    playerPosition[1] = getLayerHeight() / 2;
    resetBubbles();
  }
}
