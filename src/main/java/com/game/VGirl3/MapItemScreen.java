/*
 * Runs a room-map screen where a cursor glides between nine fixed spots and each spot sends a
 * request to EventHandler when it is selected. onStart fills parallel per-item arrays (labels,
 * positions, requests, optional blink text), and those arrays are indexed by item number
 * throughout. keyPressed picks a new focus target, and computeCursorStep sets a per-axis step for
 * it. update then advances the cursor each frame until isCursorOnItem snaps it onto the target and
 * records the selection. A selection may first show a dialog and set isBlocked, so the next key
 * press confirms it. The nested RequestPoller can replay a set of requests on a timer in its own
 * thread, and onStop stops it and drops every loaded resource.
 */
package com.game.VGirl3;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.LoadingProgress;
import com.al.VGirl3.core.MiniGame;

public class MapItemScreen
  extends Scene
  implements LoadingProgress
{
  /**
   * Current cursor position in screen pixels, x then y; update moves it toward the focused item
   * and isCursorOnItem snaps it.
   */
  private int[] cursorPos = new int[2];
  /**
   * Item the cursor last arrived at; it is set only by isCursorOnItem, so it can lag behind
   * focusedItemIndex while the cursor is still moving.
   */
  private int selectedItemIndex;
  /**
   * Item the cursor is heading for, changed by moveFocus and always kept in 0..8 by its modulo.
   */
  private int focusedItemIndex;
  /**
   * Per-frame x step toward the focused item, set by computeCursorStep; isCursorOnItem also uses
   * it as the arrival tolerance.
   */
  private int cursorDeltaX;
  private int cursorDeltaY;
  private Image nameBarImage;
  private Image cursorSprite;
  private Image roomBackground;
  /**
   * Top-left corner of each item, indexed by item number; the cursor aims at this corner plus half
   * of roomBounds.
   */
  protected int[][] roomPositions;
  protected int[][] roomBounds;
  protected int[] roomState;
  protected String[] roomLabel;
  /**
   * One row of requests per item; a selection sends the row entry picked by numberOfContent modulo
   * the row length.
   */
  protected GameContext[][] roomRequests;
  public static final int ITEM_COUNT = 9;
  public static String gameListLabel;
  public static String earnMoneyLabel;
  public static String phoneLabel;
  public static String workOutLabel;
  public static String kissesLabel;
  public static String scoreLabel;
  public static String dateLabel;
  public static String spareLabel;
  public static String computerLabel;
  public static String lockerLabel;
  public static final int maxDensity = 126;
  public static final int[] anchorPoint = { 58, 32 };
  // Item indices skipped by the cursor unless hidden items are displayed
  private int[] hiddenItems = { 1, 1 };
  /**
   * Static, so the debug toggle survives across instances of this screen.
   */
  private static boolean displayHideItemMode = false;
  protected int[] currentItemIndex;
  protected int[] numberOfItem;
  protected int[] numberOfContent;
  protected Image[] lockSprites;
  private Image photoPic = null;
  
  private final String[] photoResources = { "/playerRoomPic1.jpg", "/playerRoomPic2.jpg" };
  /**
   * Pixels per frame on the longer axis of a cursor move.
   */
  private int cursorSpeed = 10;
  protected boolean isBlocked = false;
  private int dateStatus = 0;
  protected int frameCount = 0;
  private int startSpriteY = 5;
  /**
   * Evaluated from startSpriteY's initial value, so it is 14.
   */
  private int spriteStartY = startSpriteY + 9;
  private int textY = 12;
  
  private final int[] photoPosition = { 13, 34 };
  private int loadingPercent = 0;
  
  protected String[] contentString;
  
  /**
   * Polling helper; onStop stops and releases it when it is set.
   */
  RequestPoller poller;
  
  public MapItemScreen(String paramString)
  {
    super(paramString);
    // With hideLocker set, item 8 joins item 1 in the skip list, so the cursor can no longer reach
    // the locker.
    if (MainCanvas.hideLocker) {
      hiddenItems[1] = 8;
    }
  }
  
  public RequestPoller getPoller()
  {
    return poller;
  }
  
  public int getLoadingPercent()
  {
    return loadingPercent;
  }
  
  /**
   * Loads images and builds the nine item entries, raising loadingPercent in steps from 0 to 100
   * for the LoadingProgress caller.
   */
  public void onStart()
  {
    loadingPercent = 0;
    try
    {
      this.nameBarImage = Image.createImage("/MapItemName.png");
      this.roomBackground = Image.createImage("/playerRoom.jpg");
      this.cursorSprite = Image.createImage("/finger.png");
      
      // selectedGirl is 1-based here, so girl 1 uses the first photo; if any load in this block
      // throws, the later loads are skipped and the fields stay null.
      this.photoPic = Image.createImage(photoResources[(MainCanvas.selectedGirl - 1)]);
    }
    catch (Exception localException) {}
    loadingPercent = 20;
    this.roomPositions = new int[9][2];
    this.roomBounds = new int[9][2];
    this.currentItemIndex = new int[9];
    this.numberOfItem = new int[9];
    this.roomState = new int[9];
    this.roomLabel = new String[9];
    // Each item gets a one-entry request row, so the modulo in keyPressed always picks entry 0.
    this.roomRequests = new GameContext[9][1];
    this.numberOfContent = new int[9];
    this.contentString = new String[9];
    
    loadingPercent = 30;
    
    this.roomLabel[0] = computerLabel;
    
    this.roomPositions[0][0] = 205;
    this.roomPositions[0][1] = 122;
    this.roomRequests[0] = new GameContext[1];
    this.roomRequests[0][0] = new GameContext(2, "Computer 1", "Computer\n4\n".getBytes(), null);
    
    // Items with blink text show that text in a dialog on the first selection; the flag is read
    // once here, so a change after onStart takes effect only on the next start.
    this.contentString[0] = (MainCanvas.activeFlags[0] ? MainCanvas.blinkComputerContent : null);
    
    this.roomLabel[1] = gameListLabel;
    
    this.roomPositions[1][0] = 215;
    this.roomPositions[1][1] = 180;
    this.roomRequests[1] = new GameContext[1];
    this.roomRequests[1][0] = new GameContext(2, "Request Game List", "1".getBytes(), null);
    
    loadingPercent = 40;
    
    this.roomLabel[2] = earnMoneyLabel;
    
    this.roomPositions[2][0] = 188;
    this.roomPositions[2][1] = 257;
    
    this.roomRequests[2] = new GameContext[1];
    this.roomRequests[2][0] = new GameContext(2, "Request Minigame", "31".getBytes(), null);
    this.contentString[2] = null;
    
    this.roomLabel[3] = phoneLabel;
    
    this.roomPositions[3][0] = 120;
    this.roomPositions[3][1] = 263;
    
    this.roomRequests[3] = new GameContext[1];
    this.roomRequests[3][0] = new GameContext(2, "Phone 3", "Phone\n2\n".getBytes(), null);
    
    this.contentString[3] = (MainCanvas.activeFlags[3] ? MainCanvas.blinkPhoneContent : null);
    
    loadingPercent = 50;
    
    this.roomLabel[4] = workOutLabel;
    
    this.roomPositions[4][0] = 55;
    this.roomPositions[4][1] = 272;
    
    this.roomRequests[4] = new GameContext[1];
    this.roomRequests[4][0] = new GameContext(2, "Request Minigame", "32".getBytes(), null);
    this.contentString[4] = null;
    
    loadingPercent = 60;
    
    this.roomLabel[5] = kissesLabel;
    
    this.roomPositions[5][0] = 59;
    this.roomPositions[5][1] = 185;
    
    // The kisses minigame id depends on the girl: 2 gives 34, 3 gives 35, and any other value
    // gives 33.
    int i;
    switch (MainCanvas.selectedGirl)
    {
    default: 
      i = 33;
      break;
    case 2: 
      i = 34;
      break;
    case 3: 
      i = 35;
    }
    this.roomRequests[5] = new GameContext[1];
    this.roomRequests[5][0] = new GameContext(2, "Request Minigame", String.valueOf(i).getBytes(), null);
    this.contentString[5] = null;
    
    this.roomLabel[6] = scoreLabel;
    
    this.roomPositions[6][0] = 56;
    this.roomPositions[6][1] = 77;
    
    this.roomRequests[6] = new GameContext[1];
    this.roomRequests[6][0] = GameContext.forName("Score");
    
    this.contentString[6] = (MainCanvas.activeFlags[6] ? MainCanvas.scoreContentText : null);
    
    loadingPercent = 80;
    
    this.roomLabel[7] = dateLabel;
    
    this.roomPositions[7][0] = 121;
    this.roomPositions[7][1] = 99;
    this.roomRequests[7] = new GameContext[1];
    this.roomRequests[7][0] = new GameContext(2, "Request Minigame", String.valueOf(1).getBytes(), null);
    this.contentString[7] = null;
    
    loadingPercent = 90;
    
    this.roomLabel[8] = lockerLabel;
    
    this.roomPositions[8][0] = 196;
    this.roomPositions[8][1] = 73;
    
    this.roomRequests[8] = new GameContext[1];
    // Unlike the other items, the locker request is built with type 1 and a name list.
    this.roomRequests[8][0] = new GameContext(1, "Request Locker", GameContext.join(new byte[][] { "0".getBytes() }), new String[] { "Locker" });
    
    this.contentString[8] = (MainCanvas.activeFlags[8] ? MainCanvas.blinkLockContent : null);
    
    loadingPercent = 100;
    
    // The cursor starts on item 0 with no step set; it counts as arrived until a key changes the
    // focus.
    this.cursorPos[0] = this.roomPositions[0][0];
    this.cursorPos[1] = this.roomPositions[0][1];
    // A pending hint puts up a dialog at once, and keyPressed routes keys to that dialog until key
    // -5 closes it.
    if (MainCanvas.mapHintPending)
    {
      ((MainCanvas)getStage()).showDialog(MainCanvas.blinkGameMapTitle, MainCanvas.blinkGameMapStartup);
    }
  }
  
  /**
   * Target point is the item corner plus half its bounds (the corner itself when bounds are 0).
   * Returns false only when both axes are farther away than their step. Otherwise it snaps the
   * cursor to the target and records the item as selected. paint and update call it every frame,
   * so the snapping also happens there.
   */
  public boolean isCursorOnItem()
  {
    // Example: with step 10/4, a target 30 px away in x but 3 px in y passes, because the y gap is
    // within 4.
    if ((Math.abs(this.roomPositions[this.focusedItemIndex][0] + this.roomBounds[this.focusedItemIndex][0] / 2 - this.cursorPos[0]) > this.cursorDeltaX) && (Math.abs(this.roomPositions[this.focusedItemIndex][1] + this.roomBounds[this.focusedItemIndex][1] / 2 - this.cursorPos[1]) > this.cursorDeltaY)) {
      return false;
    }
    this.selectedItemIndex = this.focusedItemIndex;
    this.cursorPos[0] = (this.roomPositions[this.focusedItemIndex][0] + this.roomBounds[this.focusedItemIndex][0] / 2);
    this.cursorPos[1] = (this.roomPositions[this.focusedItemIndex][1] + this.roomBounds[this.focusedItemIndex][1] / 2);
    return true;
  }
  
  public void onResume() {}
  
  /**
   * Key -5 selects or confirms, and keys -3/-1 and -4/-2 move the focus. While a dialog of this
   * screen is open, every other key is folded into a confirm.
   */
  public void keyPressed(int paramInt, long paramLong)
  {
    // The startup hint takes priority over all map input.
    if (MainCanvas.mapHintPending)
    {
      ((MainCanvas)getStage()).dialogKeyPressed(paramInt, paramLong);
      if (paramInt == -5)
      {
        MainCanvas.mapHintPending = false;
        
        ((MainCanvas)getStage()).closeDialog();
        // When the game has ended and the end menu is not yet shown, closing the hint swaps in the
        // menu soft labels once and unblocks the screen.
        if ((MainCanvas.isGameEnd) && (!MainCanvas.endMenuShown))
        {
          ((MainCanvas)getStage()).popSoftLabels();
          ((MainCanvas)getStage()).pushSoftLabels(MainCanvas.softKeyMenu, null);
          
          MainCanvas.endMenuShown = true;
          this.isBlocked = false;
        }
      }
    }
    else
    {
      // Selection counts only once the cursor has reached its target; a press while it is moving
      // does nothing.
      if (paramInt == -5)
      {
        if (isCursorOnItem())
        {
          GameContext request = null;
          
          // The date item is matched by its label text, not by index, so its label must differ
          // from every other item's label.
          if (this.roomLabel[this.selectedItemIndex].equals(dateLabel))
          {
            // First press: read and keep the date status, then show the dialog for it. The request
            // stays null, so nothing is sent yet.
            if (!this.isBlocked)
            {
              this.isBlocked = true;
              
              // Status codes used below: 2 is late, 0 is early (the dialog adds the next event
              // time), -1 is no date, and 1 is on time.
              this.dateStatus = ((MainCanvas)getStage()).getDateStatus();
              if (this.dateStatus == 2)
              {
                ((MainCanvas)getStage()).showDialog(MainCanvas.blinkDateTitle, MainCanvas.blinkDateLateContent);
              }
              else if (this.dateStatus == 0)
              {
                ((MainCanvas)getStage()).showDialog(MainCanvas.blinkDateTitle, MainCanvas.blinkDateEarlyContent + ((MainCanvas)getStage()).formatTime(((MainCanvas)getStage()).getNextEventTime()));
              }
              else if (this.dateStatus == -1)
              {
                ((MainCanvas)getStage()).showDialog(MainCanvas.blinkDateTitle, MainCanvas.blinkNoDateContent);
              }
              else if (this.dateStatus == 1)
              {
                ((MainCanvas)getStage()).showDialog(MainCanvas.blinkDateTitle, MainCanvas.blinkDateOkContent);
              }
              ((MainCanvas)getStage()).popSoftLabels();
            }
            else
            {
              // Second press: close the dialog and build the request from the status saved on the
              // first press.
              this.isBlocked = false;
              
              ((MainCanvas)getStage()).closeDialog();
              
              // A late date applies -10 to five score fields and -500 to the sixth, marks the date
              // result as -1, clears the next event time and sends a date-miss request.
              if (this.dateStatus == 2)
              {
                MiniGame.setScoreDeltas(new int[][] { { -10, -10, -10, -10, -10, -500 } });
                MiniGame.submitScores(0, this, getStage(), true);
                ((MainCanvas)getStage()).setDateResult(((MainCanvas)getStage()).getDateIndex(), -1);
                ((MainCanvas)getStage()).setNextEvent(((MainCanvas)getStage()).getNextEventId(), -1L);
                request = new GameContext(1, "Request Date Miss", String.valueOf(((MainCanvas)getStage()).getNextEventId()).getBytes(), null);
              }
              else if (this.dateStatus == 0)
              {
                request = new GameContext(1, "Request Minigame", String.valueOf(((MainCanvas)getStage()).getNextEventId()).getBytes(), null);
                
                // This flag is set for the early and no-date cases and cleared for the on-time
                // case before the minigame request is sent.
                MainCanvas.pendingNewMinigame = true;
              }
              else if (this.dateStatus == 1)
              {
                request = new GameContext(1, "Request Minigame", String.valueOf(((MainCanvas)getStage()).getNextEventId()).getBytes(), null);
                
                MainCanvas.pendingNewMinigame = false;
              }
              else if (this.dateStatus == -1)
              {
                request = new GameContext(1, "Request Minigame", String.valueOf(1).getBytes(), null);
                
                MainCanvas.pendingNewMinigame = true;
              }
            }
          }
          else if (this.contentString[this.selectedItemIndex] != null)
          {
            // The blink text is shown once: the flag is cleared here, and the next confirm falls
            // to the branch that sends the request.
            if (MainCanvas.activeFlags[this.selectedItemIndex])
            {
              MainCanvas.activeFlags[this.selectedItemIndex] = false;
              
              ((MainCanvas)getStage()).showDialog(MainCanvas.blinkGameMapTitle, this.contentString[this.selectedItemIndex]);
              
              this.isBlocked = true;
            }
            else
            {
              ((MainCanvas)getStage()).closeDialog();
              this.isBlocked = false;
              
              // The post-increment counts how many times this item was used, and the modulo keeps
              // the index within the request row.
              request = this.roomRequests[this.selectedItemIndex][(this.numberOfContent[this.selectedItemIndex]++ % this.roomRequests[this.selectedItemIndex].length)];
            }
          }
          else
          {
            request = this.roomRequests[this.selectedItemIndex][(this.numberOfContent[this.selectedItemIndex]++ % this.roomRequests[this.selectedItemIndex].length)];
          }
          try
          {
            // Result 1 resets this layer and drops its soft labels, and result 0 hides the layer.
            // Exceptions here are swallowed, so a failed request leaves the screen as it was.
            byte i = EventHandler.handleEvent(request, this, getStage());
            if (i == 1)
            {
              getStage().popSoftLabels();
              getStage().resetLayerNamed(getName());
            }
            else if (i == 0)
            {
              getStage().hideLayer(getName());
            }
          }
          catch (Exception localException) {}
        }
      }
      else if (this.isBlocked)
      {
        // While blocked, keys -1/-2 scroll the dialog, and any other key acts as a confirm through
        // the -5 path.
        if ((paramInt == -1) || (paramInt == -2)) {
          ((MainCanvas)getStage()).dialogKeyPressed(paramInt, paramLong);
        } else {
          keyPressed(-5, 0L);
        }
      }
      else
      {
        // The focus changes only after the cursor has arrived, so a move in progress cannot be
        // redirected.
        if ((paramInt == -3) || (paramInt == -1))
        {
          if (isCursorOnItem())
          {
            moveFocus(-1);
            computeCursorStep();
          }
        }
        else if ((paramInt == -4) || (paramInt == -2))
        {
          if (isCursorOnItem())
          {
            moveFocus(1);
            computeCursorStep();
          }
        }
        else if ((MainCanvas.debugEnabled) && (paramInt == 42)) {
          // Debug key 42 toggles whether hidden items can be focused and prints a marker in paint.
          displayHideItemMode = !displayHideItemMode;
        } else if ((MainCanvas.debugEnabled) && (paramInt == 35))
        {
          // Debug key 35 adds 100 to all six score fields and moves the virtual clock forward by
          // 60.
          MiniGame.setScoreDeltas(new int[][] { { 100, 100, 100, 100, 100, 100 } });
          MiniGame.submitScores(0, this, getStage(), true);
          
          ((MainCanvas)getStage()).setVirtualTime(((MainCanvas)getStage()).getVirtualTime() + 60L);
        }
      }
    }
  }
  
  /**
   * Steps the focus by paramInt with wrap-around, then keeps stepping in the same direction while
   * the focus sits on a skipped index.
   */
  private void moveFocus(int paramInt)
  {
    // Adding the length first keeps the sum non-negative. Example: from 0 with -1, (9+0-1)%9 gives
    // 8.
    this.focusedItemIndex = ((this.roomLabel.length + this.focusedItemIndex + paramInt) % this.roomLabel.length);
    if (!displayHideItemMode)
    {
      // Keep stepping in the same direction past hidden items
      boolean bool = false;
      // With hideLocker set, stepping -1 from 0 lands on 8, which is skipped, so the focus moves
      // on to 7.
      for (int i = 0; i < this.roomLabel.length; i++)
      {
        for (int j = 0; j < hiddenItems.length; j++) {
          if (this.focusedItemIndex == hiddenItems[j])
          {
            bool = true;
            
            this.focusedItemIndex = ((this.roomLabel.length + this.focusedItemIndex + paramInt) % this.roomLabel.length);
            break;
          }
        }
        if (!bool) {
          break;
        }
      }
    }
  }
  
  /**
   * Call after moveFocus and before the next update; the steps it sets are used both for movement
   * and as the arrival tolerance.
   */
  public void computeCursorStep()
  {
    // The longer axis moves at full speed, the other one proportionally
    if (Math.abs(this.roomPositions[this.focusedItemIndex][0] + this.roomBounds[this.focusedItemIndex][0] / 2 - this.cursorPos[0]) > Math.abs(this.roomPositions[this.focusedItemIndex][1] + this.roomBounds[this.focusedItemIndex][1] / 2 - this.cursorPos[1])) {
      this.cursorDeltaX = this.cursorSpeed;
      // Example: dx 100 and dy 40 give steps of 10 and 40/(100/10) = 4, so both axes finish in
      // about ten frames.
      this.cursorDeltaY = Math.abs(this.roomPositions[this.focusedItemIndex][1] + this.roomBounds[this.focusedItemIndex][1] / 2 - this.cursorPos[1]) / (Math.abs(this.roomPositions[this.focusedItemIndex][0] + this.roomBounds[this.focusedItemIndex][0] / 2 - this.cursorPos[0]) / this.cursorDeltaX);
    } else {
      this.cursorDeltaY = this.cursorSpeed;
      this.cursorDeltaX = Math.abs(this.roomPositions[this.focusedItemIndex][0] + this.roomBounds[this.focusedItemIndex][0] / 2 - this.cursorPos[0]) / (Math.abs(this.roomPositions[this.focusedItemIndex][1] + this.roomBounds[this.focusedItemIndex][1] / 2 - this.cursorPos[1]) / this.cursorDeltaY);
    }
  }
  
  /**
   * Draws the room, photo, name bar, cursor, selected label, any open dialog and the clock, in
   * that order, so later items draw on top.
   */
  public void paint(Graphics paramGraphics)
  {
    // 0x10|0x4 is the TOP|LEFT anchor of the MIDP Graphics class, and 0x1 used below is HCENTER.
    paramGraphics.drawImage(this.roomBackground, 0, 0, 0x10 | 0x4);
    if (this.photoPic != null) {
      paramGraphics.drawImage(this.photoPic, photoPosition[0], photoPosition[1], 0);
    }
    paramGraphics.drawImage(this.nameBarImage, getStage().getWidth() / 2, this.startSpriteY, 0x10 | 0x1);
    if (this.cursorSprite != null) {
      if (isCursorOnItem()) {
        // frameCount%4/2*3 gives the offsets 0,0,3,3, a 3-pixel sideways bob every four frames
        // while the cursor rests on an item.
        paramGraphics.drawImage(this.cursorSprite, this.cursorPos[0] + this.frameCount % 4 / 2 * 3, this.cursorPos[1], 0x10 | 0x4);
      } else {
        paramGraphics.drawImage(this.cursorSprite, this.cursorPos[0], this.cursorPos[1], 0x10 | 0x4);
      }
    }
    // The label drawn is that of the last reached item, centred on the width from getWidth2.
    if (isCursorOnItem())
    {
      MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[0]);
      MainCanvas.getFontRenderer().drawString(paramGraphics, this.roomLabel[this.selectedItemIndex], (getWidth2() - MainCanvas.getFontRenderer().stringWidth(this.roomLabel[this.selectedItemIndex])) / 2, this.textY + 0, 0);
    }
    // The dialog is drawn both for the startup hint and for dialogs opened by a selection.
    if ((MainCanvas.mapHintPending) || (this.isBlocked))
    {
      ((MainCanvas)getStage()).drawDialog(paramGraphics);
    }
    ((MainCanvas)getStage()).drawClock(paramGraphics);
    if (displayHideItemMode)
    {
      MainCanvas.getFontRenderer().drawString(paramGraphics, "displayHideItemMode", 0, 0, 0);
    }
  }
  
  public void onShow() {}
  
  public void onHide() {}
  
  /**
   * Moves each axis by its step toward the target until isCursorOnItem snaps it; frameCount drives
   * the cursor bob.
   */
  public void update()
  {
    if (!isCursorOnItem())
    {
      // The sign of the remaining gap picks the direction; the step size itself stays as
      // computeCursorStep set it.
      this.cursorPos[0] = (this.cursorPos[0] + (this.roomPositions[this.focusedItemIndex][0] + this.roomBounds[this.focusedItemIndex][0] / 2 - this.cursorPos[0] > 0 ? this.cursorDeltaX : -this.cursorDeltaX));
      this.cursorPos[1] = (this.cursorPos[1] + (this.roomPositions[this.focusedItemIndex][1] + this.roomBounds[this.focusedItemIndex][1] / 2 - this.cursorPos[1] > 0 ? this.cursorDeltaY : -this.cursorDeltaY));
    }
    this.frameCount += 1;
  }
  
  public void onPause() {}
  
  /**
   * Drops images and arrays and stops the poller; paint and update read these fields, so onStart
   * must run again before either is called.
   */
  public void onStop()
  {
    this.nameBarImage = null;
    this.roomBackground = null;
    this.cursorSprite = null;
    // Stops the poller before releasing it, so its loop ends before its arrays are cleared.
    if (this.poller != null)
    {
      this.poller.stop();
      this.poller.release();
      this.poller = null;
    }
    this.roomPositions = null;
    this.roomBounds = null;
    this.currentItemIndex = null;
    this.numberOfItem = null;
    this.roomState = null;
    this.roomLabel = null;
    if (this.lockSprites != null)
    {
      for (int i = 0; i < this.lockSprites.length; i++) {
        this.lockSprites[i] = null;
      }
      this.lockSprites = null;
    }
    if (this.roomRequests != null)
    {
      for (int i = 0; i < this.roomRequests.length; i++) {
        // Rows are sized by row 0, which matches since every row has one entry.
        for (int j = 0; j < this.roomRequests[0].length; j++) {
          this.roomRequests[i][j] = null;
        }
      }
    }
    this.roomRequests = null;
    this.numberOfContent = null;
    this.contentString = null;
    
    this.cursorPos = null;
    this.photoPic = null;
  }
  
  /**
   * Replays a fixed set of requests, each on its own period, from a background thread that wakes
   * every deltaMS. Each due request is handled through EventHandler on this screen's stage.
   */
  protected class RequestPoller
    implements Runnable
  {
    Thread thread;
    /**
     * Sleep between polling passes, in milliseconds.
     */
    long deltaMS = 1000L;
    
    boolean flag = false;
    GameContext[] keys;
    long[] sleeps;
    /**
     * Last send time per request; a request is due once the clock reaches t plus its sleep.
     */
    long[] t;
    boolean[] flags;
    long current = 0L;
    int numberOf = 1;
    Vector queue = new Vector();
    Scene handler;
    
    /**
     * The three arrays are parallel and must have at least as many entries as keys. A true flag
     * sets t to 0 so the request is due on the first pass, and a false flag makes it wait a full
     * period.
     */
    public RequestPoller(Scene paramScene, GameContext[] paramArrayOfGameContext, long[] paramArrayOfLong, boolean[] paramArrayOfBoolean)
    {
      this.keys = paramArrayOfGameContext;
      this.sleeps = paramArrayOfLong;
      this.t = new long[paramArrayOfLong.length];
      for (int i = 0; i < this.t.length; i++) {
        if (paramArrayOfBoolean[i]) {
          this.t[i] = 0L;
        } else {
          this.t[i] = System.currentTimeMillis();
        }
      }
      this.current = System.currentTimeMillis();
      this.handler = paramScene;
    }
    
    /**
     * current holds the construction or pause time. Example: paused at 5000 ms and started at 8000
     * ms shifts every t by 3000, so periods do not expire while paused.
     */
    public void start()
    {
      // Shift the request timers by the time spent paused
      this.current = (System.currentTimeMillis() - this.current);
      for (int i = 0; i < this.t.length; i++) {
        this.t[i] += this.current;
      }
      this.current = System.currentTimeMillis();
      this.flag = true;
      this.thread = new Thread(this);
      this.thread.start();
    }
    
    /**
     * Records the pause time that start later subtracts.
     */
    public void pause()
    {
      this.current = System.currentTimeMillis();
      stop();
    }
    
    /**
     * Only clears the flag; the running loop sees it at its next check or after its sleep.
     */
    public void stop()
    {
      this.flag = false;
      this.thread = null;
    }
    
    /**
     * Each pass collects due requests, handles them in key order, then sleeps.
     */
    public void run()
    {
      while (this.flag)
      {
        for (int i = 0; i < this.keys.length; i++) {
          // Null keys are skipped, so a released poller sends nothing.
          if ((this.keys[i] != null) && (System.currentTimeMillis() >= this.t[i] + this.sleeps[i]))
          {
            this.queue.addElement(this.keys[i]);
            this.t[i] = System.currentTimeMillis();
          }
        }
        // If stop came during the scan, the queued requests are dropped instead of handled.
        if (!this.flag)
        {
          this.queue.removeAllElements();
          
          return;
        }
        // Copying and clearing first means the queue starts empty for the next pass.
        GameContext[] arrayOfGameContext = new GameContext[this.queue.size()];
        this.queue.copyInto(arrayOfGameContext);
        this.queue.removeAllElements();
        
        String str = null;
        for (int j = 0; j < arrayOfGameContext.length; j++)
        {
          EventHandler.handleEvent(arrayOfGameContext[j], this.handler, MapItemScreen.this.getStage());
          
          // A final result request ends polling and leaves the scene
          str = arrayOfGameContext[j].getName();
          // The name is compared with the first final-result label minus its last two characters;
          // any request name containing it ends the poll.
          if (str.indexOf("Request " + MainCanvas.FINAL_RESULT_LABELS[0].substring(0, MainCanvas.FINAL_RESULT_LABELS[0].length() - 2)) > -1)
          {
            MapItemScreen.this.getStage().popSoftLabels();
            
            MapItemScreen.this.getStage().resetLayerNamed(this.handler.getName());
            
            stop();
            break;
          }
        }
        try
        {
          // An interrupted sleep is ignored, and the loop goes on to check the flag.
          Thread.sleep(this.deltaMS);
        }
        catch (Exception localException) {}
      }
    }
    
    /**
     * Clears the key, timing and thread references; call stop first, since run reads these arrays.
     */
    public void release()
    {
      if (this.keys != null) {
        for (int i = 0; i < this.keys.length; i++) {
          this.keys[i] = null;
        }
      }
      this.sleeps = null;
      this.t = null;
      this.thread = null;
    }
  }
}
