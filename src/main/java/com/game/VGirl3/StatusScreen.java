/*
 * Shows a status scene: the selected character's portrait, five animated stat bars, five mood
 * icons and a vertical menu of five actions. The constructor compares MainCanvas stat values with
 * their cached copies, and any difference marks that stat as changed and locks input. onStart
 * loads images and builds one GameContext per menu row. paint redraws everything each frame, and
 * drawStats advances the bar animation, unlocking input after the last frame. onStop copies the
 * values into the cache, so the next screen animates only stats that have changed since.
 */
package com.game.VGirl3;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.LoadingProgress;
import com.al.game.events.TextRenderer;

public class StatusScreen extends Scene 
  implements LoadingProgress
{
  private TextRenderer font;
  private Image sprites;
  private Image portrait;
  /**
   * Index 0 is the white empty bar and index 1 the yellow fill, which is clipped to the stat's
   * percentage.
   */
  private Image[] scoreBars = new Image[2];
  /**
   * Used in order for the outer label frame, its inner border, the label fill and the two rule
   * lines beside each label.
   */
  private final int[] colors = { 0, 13496575, 2389924, 15792383, 1990066 };
  private final int backgroundColor = 16771930;
  public static String firstLabel;
  public static String secondLabel;
  public static String[] statNames = new String[5];
  public static String[] footerLines = new String[2];

  private final int padding = 4;
  private int[] labelSize1 = new int[2];
  private int[] labelSize2 = new int[2];
  private final int[] labelPos1 = { 8, 35 };
  private final int[] labelPos2 = { 8, 224 };
  private final int[] portraitPos = { 5, 68 };
  private final int[] iconPos = { 85, 50 };
  /**
   * Entries 0 to 4 locate the 33-pixel menu icons in the sprite sheet, entry 5 the first of three
   * 31-pixel mood faces laid side by side, and entry 6 a strip of barSize-sized pieces, one per
   * mood slot.
   */
  private final int[][] spriteRegions = { { 0, 0 }, { 33, 0 }, { 66, 0 }, { 99, 0 }, { 132, 0 }, { 0, 33 }, { 93, 52 } };
  private final int[] statsPos = { 125, 63 };
  private final int[] moodPos = { 41, 247 };
  private final int[] barSize = { 10, 12 };
  private final int labelGap = 3;
  private final int boxGap = 4;
  private final int moodIconSize = 33;
  private final int moodGap = 3;
  private final int cursorIconSize = 31;
  private final int cursorSize = 40;
  private final int textGap = 4;
  private final int moodBarGap = 6;
  private final int lastSelection = 0;
  private final int firstSelection = 0;
  private int[] moods = new int[5];
  private int[] currentStats = new int[5];
  private int[] cachedStats = new int[5];
  /**
   * Only stats flagged here blink while the bars animate.
   */
  private boolean[] statChanged = new boolean[5];
  /**
   * At this frame the interpolation in drawStats reaches currentStats exactly.
   */
  private final int animSteps = 20;
  private int animFrame = 0;
  private boolean inputEnabled = true;
  private int selection = 0;
  /**
   * Indexed by selection, so row order here must match the icon order in spriteRegions.
   */
  private GameContext[] menuItems = new GameContext[5];
  public static final int RESULT_OK = 1;
  public static final int RESULT_NONE = 0;
  public static final int RESULT_FAILED = -1;

  private final String[] portraitPaths = { "/emailHeader_240x320_arielle.png", "/emailHeader_240x320_bree.png", "/emailHeader_240x320_chloe.png" };
  private int loadingPercent;

  public StatusScreen(String paramString) {
    super(paramString);
    // Any stat that differs from its cached value starts the animation; if none differ, animFrame
    // stays 0 and input stays enabled.
    for (int j = 0; j < 5; ++j)  {
      this.currentStats[j] = MainCanvas.tamaStatValues[j];
      this.cachedStats[j] = MainCanvas.tamaStatCache[j];
      if (this.currentStats[j] != this.cachedStats[j]) {
        this.statChanged[j] = true;
        // input stays locked until the stat bar animation has finished
        this.inputEnabled = false;
      }
    }
    for (int k = 0; k < this.moods.length; ++k) {
      this.moods[k] = MainCanvas.dateResultValues[k];
    }
  }
  public void onStart() {
    try {
      this.sprites = Image.createImage("/score_icon.png");
      // selectedGirl is 1-based, so 1 picks the first portrait; a value outside 1 to 3 throws an
      // index exception that the IOException handler does not catch.
      this.portrait = Image.createImage(this.portraitPaths[(MainCanvas.selectedGirl - 1)]);
      this.scoreBars[0] = Image.createImage("/score_bar_white.png");
      this.scoreBars[1] = Image.createImage("/score_bar_yellow.png");
    }
    catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
    // getLoadingPercent returns 0 until this point and 100 afterwards.
    this.loadingPercent = 100;
    this.font = MainCanvas.getFontRenderer();
    // Each label box is 4 pixels wider and 2 pixels taller than its text.
    this.labelSize1[0] = (this.font.stringWidth(firstLabel) + 4);
    this.labelSize1[1] = (this.font.getHeight() + 2);
    this.labelSize2[0] = (this.font.stringWidth(secondLabel) + 4);
    this.labelSize2[1] = (this.font.getHeight() + 2);
    int i;
    // Picks the minigame id for the first menu row per character: 2 gives 34, 3 gives 35, anything
    // else 33; it is sent as the bytes of its decimal string, such as "34".
    switch (MainCanvas.selectedGirl) {
    case 2:
      i = 34;
      break;
    case 3:
      i = 35;
      break;
    default:
      i = 33;
      break;
    }
    this.menuItems[0] =  new GameContext(2, "Request Minigame",String.valueOf(i).getBytes(), null);
    this.menuItems[1] = new GameContext(2, "Request Phone Chat", null, null);
    this.menuItems[2] = new GameContext(2, "Request Minigame", String.valueOf(32).getBytes(), null);
    this.menuItems[3] =  new GameContext(2, "Request Minigame",String.valueOf(31).getBytes(), null);
    this.menuItems[4] = new GameContext(1, "Request Love Letter", null, null);
  }

  protected void onStop()
  {
    portrait = null;
    scoreBars[0] = null;
    scoreBars[1] = null;
    sprites = null;
    moods = null;
    currentStats = null;
    for (int i = 0; i < menuItems.length; i++)
      menuItems[i] = null;
    menuItems = null;
    // Syncing the cache means a later StatusScreen sees no difference and shows static bars.
    for (int i = 0; i < MainCanvas.tamaStatCache.length; i++) {
      MainCanvas.tamaStatCache[i] = MainCanvas.tamaStatValues[i];
    }
    System.gc();
  }

  protected void keyPressed(int keyCode, long action)
  {
    // During the bar animation every key is swallowed, including the base-class handling below.
    if (!this.inputEnabled) {
      return;
    }
    switch(keyCode) {
    // Dispatches the selected row's context; RESULT_OK also pops soft labels and resets this
    // layer, RESULT_NONE hides it, and RESULT_FAILED leaves the screen unchanged.
    case -5:
    {
      try {
        byte result = EventHandler.handleEvent(this.menuItems[this.selection],this,getStage());
        if(result == RESULT_OK){
            getStage().popSoftLabels();
            getStage().resetLayerNamed(getName());
        }else if(result == RESULT_NONE){
            getStage().hideLayer(getName());
        }
      } catch(Exception e){

      }
      break;
    }
    // Moves the highlight down, wrapping from row 4 back to 0; the highlight is drawn 36 pixels
    // lower per step.
    case -2:
    {
        if (this.selection == 4)
          this.selection = 0;
        else
          this.selection += 1;
        break;
    }
    // Moves the highlight up, wrapping from row 0 to row 4.
    case -1:
    {
        if (this.selection == 0)
          this.selection = 4;
        else
          this.selection -= 1;
        break;
      }
    default:
    {
        break;
    }
    }
    super.keyPressed(keyCode, action);
  }

  /**
   * Key -6 opens the caller panel with this scene; key -7 dispatches the "Map" context and resets
   * this layer only on RESULT_OK.
   */
  protected void onSoftKey(int key, String label) {
      if(key == -6){
        ((MainCanvas)getStage()).openCallerPanel(this);
      }else if(key == -7){
          byte result = EventHandler.handleEvent(GameContext.forName("Map"),this,getStage());
          if (result == RESULT_OK) {
              getStage().popSoftLabels();
              getStage().resetLayerNamed(getName());
          }
      }
  }
  protected void update()
  {
  }

  public int getLoadingPercent() {
    return this.loadingPercent;
  }

  /**
   * Drawing order matters: the full-screen fill clears the previous frame, and drawStats runs last
   * because it advances the animation frame.
   */
  protected void paint(Graphics paramGraphics) {
    paramGraphics.setColor(MainCanvas.COLOR_BACKGROUND);
    paramGraphics.fillRect(0, 0, getStage().getWidth(), getStage().getHeight());
    ((MainCanvas)getStage()).drawTopBar(paramGraphics);
    this.font.setColor(MainCanvas.softKeyColors[0]);
    // Centres the user name horizontally and within the top bar's height.
    this.font.drawString(paramGraphics, MainCanvas.userName, (getWidth2() - this.font.stringWidth(MainCanvas.userName)) / 2, (((MainCanvas)getStage()).getTopBarHeight() - this.font.getHeight()) / 2, 20);
    drawLabelBoxes(paramGraphics);
    paramGraphics.drawImage(this.portrait, this.portraitPos[0], this.portraitPos[1], 20);
    drawMenuItems(paramGraphics);
    drawMoodIcons(paramGraphics);
    drawStats(paramGraphics);
  }

  /**
   * Each label box is three nested rectangles: the outer one 4 pixels past the label, the next 2
   * pixels past, then the fill. For a 60-pixel text, labelSize1[0] is 64 and the outer frame spans
   * x 4 to 76.
   */
  private void drawLabelBoxes(Graphics paramGraphics) {
    paramGraphics.setColor(this.colors[0]);
    paramGraphics.fillRect(this.labelPos1[0] - 4, this.labelPos1[1] - 4, this.labelSize1[0] + 8, this.labelSize1[1] + 8);

    paramGraphics.fillRect(this.labelPos2[0] - 4, this.labelPos2[1] - 4, this.labelSize2[0] + 8, this.labelSize2[1] + 8);
    paramGraphics.setColor(this.colors[1]);
    paramGraphics.fillRect(this.labelPos1[0] - 2, this.labelPos1[1] - 2, this.labelSize1[0] + 4, this.labelSize1[1] + 4);

    paramGraphics.fillRect(this.labelPos2[0] - 2, this.labelPos2[1] - 2, this.labelSize2[0] + 4, this.labelSize2[1] + 4);
    paramGraphics.setColor(this.colors[2]);
    paramGraphics.fillRect(this.labelPos1[0], this.labelPos1[1], this.labelSize1[0], this.labelSize1[1]);

    paramGraphics.fillRect(this.labelPos2[0], this.labelPos2[1], this.labelSize2[0], this.labelSize2[1]);

    this.font.setColor(MainCanvas.softKeyColors[0]);
    // Centres the text in its box, so 60-pixel text in a 64-pixel box starts at x 8 + 2 = 10.
    this.font.drawString(paramGraphics, firstLabel, 
      this.labelPos1[0] + (this.labelSize1[0] - this.font.stringWidth(firstLabel)) / 2, this.labelPos1[1] + 2 + (this.labelSize1[1] - this.font.getHeight() - 3) / 2 + 0, 20);

    this.font.drawString(paramGraphics, secondLabel, 
      this.labelPos2[0] + (this.labelSize2[0] - this.font.stringWidth(secondLabel)) / 2, this.labelPos2[1] + 2 + (this.labelSize2[1] - this.font.getHeight() - 3) / 2 + 0, 20);

    paramGraphics.setColor(this.colors[3]);
    // Two 2-pixel rules run right from each box, the first 2 pixels above its vertical middle and
    // the second at the middle.
    paramGraphics.fillRect(this.labelPos1[0] + this.labelSize1[0] + 4, this.labelPos1[1] + (this.labelSize1[1] - 4) / 2, getWidth2() - this.labelPos1[0] - this.labelSize1[0], 2);
    paramGraphics.fillRect(this.labelPos2[0] + this.labelSize2[0] + 4, this.labelPos2[1] + (this.labelSize2[1] - 4) / 2, getWidth2() - this.labelPos2[0] - this.labelSize2[0], 2);

    paramGraphics.setColor(this.colors[4]);
    paramGraphics.fillRect(this.labelPos1[0] + this.labelSize1[0] + 4, this.labelPos1[1] + this.labelSize1[1] / 2, getWidth2() - this.labelPos1[0] - this.labelSize1[0], 2);
    paramGraphics.fillRect(this.labelPos2[0] + this.labelSize2[0] + 4, this.labelPos2[1] + this.labelSize2[1] / 2, getWidth2() - this.labelPos2[0] - this.labelSize2[0], 2);
  }

  private void drawMenuItems(Graphics paramGraphics) {
    paramGraphics.setColor(this.backgroundColor);
    // The highlight square is 4 pixels larger on each side than the 33-pixel icon; selection 2
    // puts its top at 50 - 4 + 72 = 118.
    paramGraphics.fillRect(this.iconPos[0] - 4, this.iconPos[1] - 4 + 36 * this.selection, 40, 40);
    for(int i=0;i<5;i++){
        paramGraphics.drawRegion(this.sprites,  this.spriteRegions[i][0],this.spriteRegions[i][1],33, 33, 0, this.iconPos[0], this.iconPos[1] + 36 * i, 20);
    }
  }

  private void drawStats(Graphics paramGraphics) {
    // Right edge of the bars, used to right-align each stat name.
    int i = this.statsPos[0] + this.scoreBars[0].getWidth();

    for (int j = 0; j < 5; ++j) {
      // interpolate from the cached value towards the new one over the animation frames
      int k = this.cachedStats[j] + (this.currentStats[j] - this.cachedStats[j]) * this.animFrame / this.animSteps;
      this.font.setColor(MainCanvas.softKeyColors[0]);
      // The bar-height terms cancel, so rows are always 36 pixels apart: row j's bar top is 69 +
      // 36j, and the value and name sit one font height above it.
      this.font.drawString(paramGraphics, Integer.toString(k), this.statsPos[0], 6 + this.statsPos[1] + (3 + this.scoreBars[0].getHeight() + 33 - this.scoreBars[0].getHeight()) * j - this.font.getHeight() - 1 + 1, 20);

      this.font.drawString(paramGraphics, statNames[j], i - this.font.stringWidth(statNames[j]), 6 + this.statsPos[1] + (3 + this.scoreBars[0].getHeight() + 33 - this.scoreBars[0].getHeight()) * j - this.font.getHeight() - 1 + 1, 20);
      paramGraphics.drawImage(this.scoreBars[0], this.statsPos[0], 6 + this.statsPos[1] + (3 + this.scoreBars[0].getHeight() + 33 - this.scoreBars[0].getHeight()) * j, 20);

      // Clips the yellow bar to k percent of the bar width, so k 55 on a 100-pixel bar shows 55
      // pixels; values are read as 0 to 100.
      paramGraphics.setClip(this.statsPos[0], 6 + this.statsPos[1] + (3 + this.scoreBars[0].getHeight() + 33 - this.scoreBars[0].getHeight()) * j, this.scoreBars[0].getWidth() * k / 100, this.scoreBars[0].getHeight());

      // Changed bars show white instead of yellow on frames whose remainder mod 4 is 2 or 3,
      // blinking every two frames until the final frame.
      if ((this.animFrame % 4 >= 2) && (this.animFrame != this.animSteps) && this.statChanged[j]) {
        paramGraphics.setColor(16777215);
        paramGraphics.fillRect(this.statsPos[0], 6 + this.statsPos[1] + (3 + this.scoreBars[0].getHeight() + 33 - this.scoreBars[0].getHeight()) * j, this.scoreBars[1].getWidth(), this.scoreBars[1].getHeight());
      }
      else
      {
        paramGraphics.drawImage(this.scoreBars[1], this.statsPos[0], 6 + this.statsPos[1] + (3 + this.scoreBars[0].getHeight() + 33 - this.scoreBars[0].getHeight()) * j, 20);
      }

      // Restores the full clip so the next row and the footer text are not cut off.
      paramGraphics.setClip(0, 0, getWidth2(), getLayerHeight());
    }

    // The two footer lines and the total score stack centred under the portrait, one font height
    // minus 3 apart, with 5 more pixels before the score.
    this.font.drawString(paramGraphics, footerLines[0], this.portraitPos[0] + (this.portrait.getWidth() - this.font.stringWidth(footerLines[0])) / 2, this.portraitPos[1] + this.portrait.getHeight() + (this.font.getHeight() - 3) * 1 + 0, 0);
    this.font.drawString(paramGraphics, footerLines[1], this.portraitPos[0] + (this.portrait.getWidth() - this.font.stringWidth(footerLines[1])) / 2, this.portraitPos[1] + this.portrait.getHeight() + (this.font.getHeight() - 3) * 2 + 0, 0);
    this.font.drawString(paramGraphics, String.valueOf(MainCanvas.totalScore), this.portraitPos[0] + (this.portrait.getWidth() - this.font.stringWidth(String.valueOf(MainCanvas.totalScore))) / 2, this.portraitPos[1] + this.portrait.getHeight() + (this.font.getHeight() - 3) * 3 + 5 + 0, 0);

    // The frame advances once per paint, so animation speed follows the repaint rate; reaching
    // frame 20 re-enables input.
    if ((this.animFrame < this.animSteps) && (!this.inputEnabled)) {
      this.animFrame += 1;
      if (this.animFrame == this.animSteps)
        this.inputEnabled = true;
    }
  }

  private void drawMoodIcons(Graphics paramGraphics)
  {
    for (int i = 0; i < 5; ++i) {
      // Mood 1 shows the first face, -1 the second at offset 31, and any other value the third at
      // offset 62; slots are 31 pixels apart.
      if (this.moods[i] == 1)
        paramGraphics.drawRegion(this.sprites, this.spriteRegions[5][0], this.spriteRegions[5][1], 31, 31, 0, this.moodPos[0] + 3 + 31 * i, this.moodPos[1] + 2, 20);
      else if (this.moods[i] == -1) {
        paramGraphics.drawRegion(this.sprites, this.spriteRegions[5][0] + 31, this.spriteRegions[5][1], 31, 31, 0, this.moodPos[0] + 3 + 31 * i, this.moodPos[1] + 2, 20);
      }
      else
      {
        paramGraphics.drawRegion(this.sprites, this.spriteRegions[5][0] + 62, this.spriteRegions[5][1], 31, 31, 0, this.moodPos[0] + 3 + 31 * i, this.moodPos[1] + 2, 20);
      }

      // Piece i of the strip is placed at slot i's right edge, 3 pixels in: slot 0 lands at x 41 +
      // 3 + 31 - 10 - 3 = 62.
      paramGraphics.drawRegion(this.sprites, this.spriteRegions[6][0] + i * this.barSize[0], this.spriteRegions[6][1], this.barSize[0], this.barSize[1], 0, this.moodPos[0] + 3 + 31 * (i + 1) - this.barSize[0] - 3, this.moodPos[1] + 4, 20);
    }
  }
}
