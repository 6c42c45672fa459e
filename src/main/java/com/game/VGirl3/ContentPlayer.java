/*
 * Shows either a streamed media clip (when a url is set) or a slowly advancing series of images,
 * each inside a centred panel with a scrollable text box of wrapped dialogue lines below it.
 * onStart computes the whole layout, parses the dialogue into lines and, in url mode, starts a
 * background loader thread that creates, configures and starts the Player. Player events arrive in
 * playerUpdate, which sets soft keys and flush regions and starts a second thread that advances
 * scrollIndex on a timer. loadThread, player and scrollThread are shared between these threads:
 * stopPlayer and onStop poll until loadThread is null before releasing the player, and the scroll
 * thread exits once scrollThread no longer refers to it.
 */
package com.game.VGirl3;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import com.al.game.GameView;
import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;

public class ContentPlayer extends Scene implements PlayerListener {
  private static final int stepCount = 4;
  /**
   * Panel sizes as {width, height}; onStart picks largeSize only for a tall first image with no
   * text and no url.
   */
  private final int[] smallSize = {235, 177};
  private final int[] largeSize = {235, 249};
  private final int topMargin = 30;
  /**
   * Text box size {width, height}; onStart reduces the height by the layer height's shortfall from
   * 320.
   */
  private final int[] boxSize = {200, 70};
  private final int padding = 10;
  private final int inset = 5;
  private final int limit = 100;
  public final String tagOpen = "@@";
  public final String tagClose = "@@";
  private final String prefixMark = "@";
  private final String suffixMark = "@";
  private final String separator = "||";
  Player player;
  /**
   * Non-null only while the loader thread from startPlayer runs; the worker clears it when done or
   * on failure so the waiting loops can end.
   */
  volatile Thread loadThread = null;
  /**
   * True from the loader thread's start until onStart or a bufferingStopped event clears it.
   */
  public static boolean downloading;
  private String fullText;
  private int[] lineTypes;
  Thread scrollThread;
  private boolean autoScrolling = false;
  private final int startIndex = 0;
  private final int stepSize = 1;
  /**
   * Milliseconds the scroll thread sleeps: index 0 after a scroll step, index 1 on every other
   * tick.
   */
  final int[] scrollDelays = {1450, 200};
  int lineCount;
  private String[] lines;
  private Image[] images;
  private String messages;
  private String speakerName;
  private String url;
  private GameContext[] contexts;
  private String[] options;
  private Sprite loadingSprite;
  private int offsetY = 0;
  private int[] panelPos = new int[2];
  int[] innerSize = new int[2];
  int[] playerPos = new int[2];
  private int[] textPanelPos = new int[2];
  int scrollIndex = 0;
  private int[] textPos = new int[2];
  private int[] textSize = new int[2];
  private int[] panelSize = new int[2];
  private int linesPerPage;
  private TextRenderer textRenderer;
  int scrollTick = 0;
  private int frameCounter = 0;
  private int imageIndex = 0;
  private FileConnection fileConnection;
  private InputStream inputStream;
  private boolean idle = true;
  private long startTime;
  private boolean autoStarted = false;
  private boolean unusedFlag = false;
  /**
   * Zero means no load is pending; otherwise the load start time, checked against loadTimeout by
   * update, the loader thread and playerUpdate.
   */
  long loadStartTime = 0L;
  long loadTimeout = 30000L;
  
  public ContentPlayer() {
    super(Long.toString(System.currentTimeMillis()));
    // Built-in demo dialogue in @@id@@||n||text@@/id@@ blocks; url stays null, so this scene runs
    // in image mode.
    this.messages = "@@1@@||13467||Maya: Welcome to the V-girl demo, I'm Maya Lee.@@/1@@@@24@@||25767||Jasmine: I'm Jasmine.  You can get to know me.@@/24@@@@25@@||40367||Nicole: I'm Nicole.  I'd love to get to know you.@@/25@@@@1@@||48733||Maya: Are you ready to begin?  I am.  See you soon.@@/1@@";
    this.images = new Image[10];
    // All three images load before any slot is filled, so if one load fails every slot stays null.
    try {
      Image chars = Image.createImage("/face.png");
      Image pfont = Image.createImage("/image_font.png");
      Image pitems = Image.createImage("/MapItemName.png");
      this.images[0] = chars;
      this.images[1] = pfont;
      this.images[2] = pitems;
      this.images[3] = chars;
      this.images[4] = pfont;
      this.images[5] = pitems;
      this.images[6] = chars;
      this.images[7] = pfont;
      this.images[8] = pitems;
      this.images[9] = chars;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Takes speaker, url, dialogue, images and reply contexts from a ChatMessage built on the
   * context, then puts the next-key label in the first reply text.
   */
  public ContentPlayer(GameContext context) {
    super(Long.toString(System.currentTimeMillis()));
    ChatMessage message = new ChatMessage(context);
    this.speakerName = message.getSpeakerName();
    this.url = message.getSubtitle();
    this.messages = message.getLabel();
    this.images = message.getImages();
    this.contexts = message.getReplies();
    this.options = message.getReplyTexts();
    this.options[0] = MainCanvas.softKeyNext;
  }
  
  /**
   * Sizes are computed here rather than in the constructor because they depend on the stage width
   * and layer height.
   */
  public void onStart() {
    int sizeY = this.smallSize[1];
    try {
      // With no images or a null first image the exception is swallowed and the small height stays
      // in use.
      sizeY = this.images[0].getHeight();
    } catch (Exception ex) {}
    // Example: no text, no url and a first image 260 high (more than 177) selects largeSize
    // 235x249.
    if ((this.messages == null) && (this.url == null) && (sizeY > this.smallSize[1]))
      this.panelSize = this.largeSize;
    else if (this.url == null) {
      this.panelSize = this.smallSize;
    } else {
      this.panelSize[0] = 229;
      this.panelSize[1] = 188;
    }
    this.panelPos[1] = (this.topMargin + this.offsetY);
    // Centres the panel; a 240-wide stage gives (240 - 235) / 2 = 2.
    this.panelPos[0] = ((getWidth2() - this.panelSize[0]) / 2);
    
    // The inner area, 9 narrower and 8 shorter than the panel, is where video is shown or the idle
    // black box is filled.
    this.innerSize[0] = (this.panelSize[0] - 9);
    this.innerSize[1] = (this.panelSize[1] - 8);
    if (this.url == null) {
      this.playerPos[0] = (this.panelPos[0] + this.inset);
      this.playerPos[1] = (this.panelPos[1] + this.inset);
    } else {
      // This video location is used when the loader configures the VideoControl; paint resets
      // playerPos to the panel corner while idle.
      this.playerPos[0] = 3;
      this.playerPos[1] = -33;
    }
    // Example: a layer height of 300 gives 70 - (320 - 300) = 50.
    this.boxSize[1] -= 320 - getLayerHeight();
    this.textPanelPos[0] = ((getWidth2() - this.boxSize[0]) / 2);
    // The text box sits padding (10) pixels below the panel and is centred horizontally.
    this.textPanelPos[1] = (this.panelPos[1] + this.panelSize[1] + this.padding);
    
    this.textPos[0] = (this.textPanelPos[0] + this.inset);
    this.textPos[1] = (this.textPanelPos[1] + this.inset);
    this.textSize[0] = (this.boxSize[0] - this.padding);
    this.textSize[1] = (this.boxSize[1] - this.padding);
    try {
      Image anim = Image.createImage("/loading.png");
      // loading.png holds four frames stacked vertically, each the full width and a quarter of the
      // height.
      this.loadingSprite = new Sprite(anim, anim.getWidth(), anim.getHeight() / 4);
      this.loadingSprite.setPosition((getWidth2() - this.loadingSprite.getWidth()) / 2, this.offsetY + (this.panelPos[1] - this.loadingSprite.getHeight()) / 2);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // linesPerPage bounds scrollForward, so the last page stays full instead of scrolling past the
    // end.
    this.linesPerPage = UiPainter.rowsFit(this.textSize[1]);
    this.textRenderer = MainCanvas.getFontRenderer();
    System.out.println("url:" + this.url);
    // In url mode the soft labels are set later, when playerUpdate sees STARTED.
    if (this.url != null) {
      startPlayer(this.url, this);
    } else {
      if (this.messages != null) {}
      
      getStage().popSoftLabels();
      getStage().pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyNext);
    }
    
    // Parsing must follow the assignment of textRenderer and textSize, both of which parseMessages
    // uses to wrap lines.
    if (this.messages != null) {
      parseMessages(this.messages);
    }
    this.startTime = System.currentTimeMillis();
    downloading = false;
  }
  
  /**
   * Waits for any loader thread first so the player is not released while that thread still builds
   * or starts it; release errors are ignored here.
   */
  public void onStop() {
    while (this.loadThread != null) {
      try {
        Thread.sleep(100L);
      }
      catch (Exception ignored) {}
    }
    if (this.player != null) {
      try {
        this.player.stop(); } catch (Exception ex) {}
      try { this.player.deallocate(); } catch (Exception ex) {}
      try { this.player.close(); } catch (Exception ex) {}
    }
    getStage().setFlushRegions(null);
    this.fullText = null;
    this.lineTypes = null;
    if (this.images != null) {
      for (int i = 0; i < this.images.length; i++) {
        this.images[i] = null;
      }
      this.images = null;
    }
    this.lines = null;
    this.messages = null;
    this.speakerName = null;
    this.url = null;
    if (this.contexts != null) {
      for (int i = 0; i < this.contexts.length; i++) {
        this.contexts[i] = null;
      }
    }
    this.contexts = null;
    this.loadingSprite = null;
    this.panelPos = null;
    this.innerSize = null;
    this.playerPos = null;
    this.textPanelPos = null;
    this.textPos = null;
    this.textSize = null;
    this.panelSize = null;
  }
  
  public void onShow() {}
  
  public void onHide()
  {}
  
  /**
   * Restarts playback from a new player after pause released the previous one.
   */
  public void resume()
  {
    reload();
    ((MainCanvas)getStage()).logDebug("ContentPlay - resume");
  }
  
  public void pause()
  {
    stopPlayer();
    ((MainCanvas)getStage()).logDebug("ContentPlay - pause");
  }
  
  public static boolean isBusy()
  {
    return false;
  }
  
  /**
   * UP steps back one line but never below startIndex; DOWN defers to scrollForward's clamp.
   */
  protected void keyPressed(int keyCode, long keyTime) {
    switch (keyCode) {
    case GameView.DOWN: 
      scrollForward();
      break;
    case GameView.UP: 
      this.scrollIndex = (this.scrollIndex == this.startIndex ? this.startIndex : this.scrollIndex - this.stepSize);
    }
  }
  
  /**
   * Example: 12 lines and 5 per page stop scrollIndex at 7; with no more lines than fit, nothing
   * moves.
   */
  final void scrollForward() {
    if ((this.lines != null) && (this.linesPerPage < this.lines.length)) {
      this.scrollIndex = (this.scrollIndex == this.lines.length - this.linesPerPage ? this.lines.length - this.linesPerPage : this.scrollIndex + this.stepSize);
    }
  }
  
  /**
   * With flagBR set only the stage dialog is drawn; otherwise the loading sprite, panel, text box
   * and the mode-specific panel contents.
   */
  public void paint(Graphics g) {
    if (MainCanvas.flagBR) {
      ((MainCanvas)getStage()).drawDialog(g);
    } else {
      this.loadingSprite.paint(g);
      if ((this.url != null) && (!this.idle)) {
        this.loadingSprite.nextFrame();
      } 
      
      UiPainter.drawBox(g, null, this.panelPos, this.panelSize, 0);
      if ((this.url != null) || (this.lines != null)) {
        UiPainter.drawBox(g, null, this.textPanelPos, this.boxSize, 0);
      }
      if (this.lines != null) {
        UiPainter.drawList(g, this.lines, this.scrollIndex, this.textPos, this.textSize);
      }
      if (this.url == null) {
        // In image mode the image advances every 50 paints and stays on the last one; ten images
        // reach index 9 after 450 paints.
        this.frameCounter += 1;if (this.frameCounter % 50 == 0) {
          this.imageIndex = (this.imageIndex == this.images.length - 1 ? this.images.length - 1 : this.imageIndex + 1);
        }
        
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(this.images[this.imageIndex], this.playerPos[0], this.playerPos[1], 20);
      } else if (this.idle) {
        // Idle url mode fills the video area with black and moves playerPos back to the panel
        // corner.
        g.setColor(0);
        this.playerPos[0] = (this.panelPos[0] + this.inset);
        this.playerPos[1] = (this.panelPos[1] + this.inset);
        g.fillRect(this.playerPos[0], this.playerPos[1], this.innerSize[0], this.innerSize[1]);
      } else {
        // While loading, "Loading..." is centred horizontally and vertically in the panel.
        this.textRenderer.setColor(MainCanvas.softKeyColors[0]);
        this.textRenderer.drawString(g, "Loading...", (getWidth2() - this.textRenderer.stringWidth("Loading...")) / 2, (this.panelSize[1] - this.textRenderer.getHeight()) / 2 + this.panelPos[1], 20);
      }
    }
  }
  
  /**
   * In url mode auto-scroll starts once, about 2 seconds after onStart, when dialogue text exists.
   */
  public void update() {
    if ((this.url != null) && (System.currentTimeMillis() - this.startTime > 2000L) && (!this.autoStarted)) {
      if (this.messages != null) startAutoScroll();
      this.autoStarted = true;
    }
    // While a load stays pending past the timeout, this reports the error on every update call
    // until loadStartTime is reset.
    if ((this.loadStartTime != 0L) && 
      (System.currentTimeMillis() - this.loadStartTime >= this.loadTimeout)) {
      ((MainCanvas)getStage()).showError(this, "Streaming loading timeout");
    }
  }
  
  public void playerUpdate(Player source, String event, Object obj)
  {
    ((MainCanvas)getStage()).logDebug("->" + event);
    // On start the video is shown, and the strips above the video and from the text box down to
    // the layer bottom become flush regions.
    if (event.equals(PlayerListener.STARTED)) {
      setPlayerVisible(true);
      int[][] flushRegions = { { 0, 0, getWidth2(), this.playerPos[1] }, { 0, this.textPanelPos[1], getWidth2(), getLayerHeight() - this.textPanelPos[1] } };
      
      getStage().popSoftLabels();
      getStage().pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyNext);
      getStage().setFlushRegions(flushRegions);
      startAutoScroll();
      
      ((MainCanvas)getStage()).logDebug("C:" + System.currentTimeMillis() % 100000L);
      ((MainCanvas)getStage()).logDebug("C:" + this.loadStartTime % 100000L);
      // A start that arrives after the timeout is stopped at once; in either case the pending-load
      // mark is cleared.
      if ((this.loadStartTime != 0L) && 
        (System.currentTimeMillis() - this.loadStartTime >= this.loadTimeout)) {
        stopPlayer();
      }
      
      this.loadStartTime = 0L;
    }
    else if (event.equals("bufferingStopped")) {
      ((MainCanvas)getStage()).logDebug("->FINISH DL MOVIE 2");
      // The constant string matches PlayerListener.BUFFERING_STOPPED.
      downloading = false;
    }
    else if (event.equals(PlayerListener.STOPPED)) {
      getStage().setFlushRegions(null);
    } else if (event.equals(PlayerListener.END_OF_MEDIA)) {
      // End of media stops scrolling and returns paint to the black idle box.
      stopAutoScroll();
      this.idle = true;
      getStage().setFlushRegions(null);
    }
  }
  
  /**
   * Sound on sets full level; sound off mutes without changing the level; a missing control or any
   * error is ignored.
   */
  final void applyVolume() {
    try {
      VolumeControl vc = (VolumeControl)this.player.getControl("VolumeControl");
      if (vc != null) {
        if (MainCanvas.isSoundOn) {
          vc.setLevel(100);
        } else {
          vc.setMute(true);
        }
      }
    } catch (Exception ex) {}
  }
  
  /**
   * The filename extraction only feeds the debug log, so its errors are ignored.
   */
  public void startPlayer(final String address, final PlayerListener listener) {
    System.gc();
    
    try
    {
      int index = address.lastIndexOf('/');
      String filename = address.substring(index + 1);
      ((MainCanvas)getStage()).logDebug("Player - start(" + filename + ")");
    } catch (Exception ex) {}
    this.idle = false;
    try {
      // Creation and realize can block on the network, so they run on this worker instead of the
      // caller's thread.
      this.loadThread = new Thread() {
        public void run() {
          try {
            ((MainCanvas)getStage()).logDebug("->START DL MOVIE");
            ContentPlayer.downloading = true;
            
            if (ContentPlayer.this.player == null)
            {
              // Drops everything from "?CustID=" onward, e.g. "clip.3gp?CustID=7" becomes
              // "clip.3gp".
              String fullUrl = address;
              ContentPlayer.this.loadStartTime = System.currentTimeMillis();
              int uidPos = fullUrl.indexOf("?CustID=");
              if (uidPos >= 0) fullUrl = fullUrl.substring(0, uidPos);
              
              ContentPlayer.this.player = Manager.createPlayer(fullUrl);
              ContentPlayer.this.player.realize();
              
              // When realize has already used up the timeout, display setup and listener
              // registration are skipped.
              if (System.currentTimeMillis() - ContentPlayer.this.loadStartTime < ContentPlayer.this.loadTimeout) {
                VideoControl vc = (VideoControl)ContentPlayer.this.player.getControl("VideoControl");
                if (vc != null) {
                  // Mode 1 is VideoControl.USE_DIRECT_VIDEO, drawing video straight onto the stage
                  // canvas at innerSize and playerPos.
                  vc.initDisplayMode(1, getStage());
                  vc.setDisplaySize(ContentPlayer.this.innerSize[0], ContentPlayer.this.innerSize[1]);
                  vc.setDisplayLocation(ContentPlayer.this.playerPos[0], ContentPlayer.this.playerPos[1]);
                  vc.setVisible(true);
                }
                ContentPlayer.this.applyVolume();
                if (listener != null) {
                  ContentPlayer.this.player.addPlayerListener(listener);
                }
              }
            }
            // Starts only within the timeout; a successful start clears the pending-load mark so
            // update stops checking.
            if (System.currentTimeMillis() - ContentPlayer.this.loadStartTime < ContentPlayer.this.loadTimeout) {
              ContentPlayer.this.player.start();
              ContentPlayer.this.loadStartTime = 0L;
            }
          } catch (Exception mex) {
            // Cleared before reporting so threads waiting on loadThread are released.
            ContentPlayer.this.loadThread = null;
            ((MainCanvas)getStage()).showError(ContentPlayer.this, "[ContentPlayer]startPlayer.thread||" + mex.toString());
          }
          ((MainCanvas)getStage()).logDebug("->END DL MOVIE");
          ContentPlayer.this.loadThread = null;
        }
      };
      this.loadThread.start();
    } catch (Exception ex) {
      System.out.println("Exception of MoviePlayer2's thread -> " + ex);
      ((MainCanvas)getStage()).showError(this, "[ContentPlayer]startPlayer - " + ex.toString());
    }
    
    ((MainCanvas)getStage()).logDebug("Player - end");
  }
  
  /**
   * Scroll position returns to the top even in image mode; only url mode restarts the player.
   */
  public void reload() {
    resetScroll();
    if (this.url != null) startPlayer(this.url, this);
  }
  
  /**
   * Unlike onStop, release errors are reported, the player field is cleared so the next
   * startPlayer builds a new one, and STOPPED is fed to playerUpdate to clear flush regions.
   */
  public void stopPlayer() {
    while (this.loadThread != null) {
      try {
        Thread.sleep(100L);
      } catch (Exception ignored) {}
    }
    if (this.player != null) {
      try {
        this.player.stop(); } catch (MediaException mex) { ((MainCanvas)getStage()).showError(this, "[ContentPlayer]stopPlayer.stop - " + mex.toString());
      }
      try {
        this.player.deallocate();
      } catch (Exception ex) {
        ((MainCanvas)getStage()).showError(this, "[ContentPlayer]stopPlayer.deallocate - " + ex.toString());
      }
      try {
        this.player.close();
      } catch (Exception ex) {
        ((MainCanvas)getStage()).showError(this, "[ContentPlayer]stopPlayer.close - " + ex.toString());
      }
      
      this.player = null;
      playerUpdate(null, PlayerListener.STOPPED, null);
    }
    System.gc();
  }
  
  /**
   * Splits the dialogue into wrapped display lines, filling lines, lineTypes, lineCount and
   * fullText; scrollIndex goes back to 0.
   */
  public void parseMessages(String msgText) {
    int span = 0;
    String substring = null;
    Vector vctStrings = new Vector();
    Vector vctColors = new Vector();
    this.fullText = "";
    this.scrollIndex = 0;
    this.lineCount = 0;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    String tmp = msgText;
    String spk = null;
    
    Hashtable uids = new Hashtable();
    int numb = 2;
    int default_uid = 3;
    int idLength = 0;
    int whoSpoke = 0;int whoSpoke1 = -1;
    
    // Text is a sequence of @@id@@...@@/id@@ blocks; "##" splits messages and a leading ||n|| sets the line type.
    while ((span >= 0) && (!tmp.equals(""))) {
      int speakerId = -1;
      // The tag offsets below assume the block's opening tag starts at index 0.
      int tag1 = tmp.indexOf("@@");
      if (tag1 >= 0) {
        int tag2 = tmp.indexOf("@@", tag1 + "@@".length());
        try {
          speakerId = Integer.parseInt(tmp.substring(tag1 + "@@".length(), tag2));
          idLength = ("" + speakerId).length();
        } catch (Exception ex) {
          speakerId = -1;
        }
      }
      // Ids 1 and 2 map to themselves; every other id maps to 3, because numb goes from 2 to 3 and
      // is capped at default_uid.
      if ((speakerId != 1) && (speakerId != 2)) {
        if (speakerId != -1) {
          try {
            whoSpoke1 = ((Integer)uids.get(new Integer(speakerId))).intValue();
          } catch (Exception ex) {
            numb++;
            if (numb >= default_uid) numb = default_uid;
            uids.put(new Integer(speakerId), new Integer(numb));
          }
        }
      } else {
        whoSpoke1 = speakerId;
      }
      try
      {
        if (tag1 >= 0) {
          // An opening tag plus id takes 4 + idLength characters, so the body runs from there to
          // "@@/"; the rest after the 5 + idLength character closing tag is kept in spk for later.
          int tag3 = tmp.indexOf("@@/", "@@".length() + "@@".length() + idLength);
          String block = tmp.substring("@@".length() + "@@".length() + idLength, tag3);
          spk = tmp.substring(tag3 + "@@".length() + "@@".length() + 1 + idLength);
          tmp = block;
        } else {
          // A body without "@@" is split at "##"; with no "##" the whole body is a single message.
          span = tmp.indexOf("##");
          if (span >= 0) {
            substring = tmp.substring(0, span);
            tmp = tmp.substring(span + "##".length());
            idLength = 0;
          } else {
            substring = tmp;
          }
          int barStart = substring.indexOf("||");
          if (barStart == 0) {
            int barEnd = substring.indexOf("||", 1);
            // Example: "||13467||Maya: Welcome..." gives line type 13467 and text "Maya:
            // Welcome...".
            whoSpoke = Integer.parseInt(substring.substring(barStart + "||".length(), barEnd));
            substring = substring.substring(barEnd + "||".length());
          }
          
          // Wrap width leaves 10 pixels plus the stage's wrapInset inside the text area.
          String[] data = this.textRenderer.wrapText(substring, this.textSize[0] - 10 - ((MainCanvas)getStage()).wrapInset);
          Vector vct = new Vector();
          for (int j = 0; j < data.length; j++) {
            vct.addElement(data[j]);
          }
          for (int j = 0; j < vct.size(); j++) {}
          
          vctStrings.addElement(vct);
          
          vctColors.addElement(new Integer(whoSpoke));
          this.lineCount += data.length;
          
          // Once a block body is used up, parsing continues with the text after its closing tag;
          // an empty remainder ends the loop.
          if ((span < 0) && (spk != null)) {
            tmp = spk;spk = null;
            span = 0;
            whoSpoke1 = 3;
          }
        }
      } catch (Exception ex) {
        ((MainCanvas)getStage()).showError(this, "[ContentPlayer]createMessageText - " + ex.toString());
      }
    }
    
    int idx = 0;
    // Second pass flattens the per-message vectors into parallel arrays, each line inheriting its
    // message's type.
    this.lines = new String[this.lineCount];
    this.lineTypes = new int[this.lineCount];
    int spaceWidth = font.stringWidth(" ");
    for (int i = 0; i < vctStrings.size(); i++) {
      Vector vct = (Vector)vctStrings.elementAt(i);
      int k = ((Integer)vctColors.elementAt(i)).intValue();
      for (int j = 0; j < vct.size(); j++) {
        this.lines[idx] = ((String)vct.elementAt(j));
        this.lineTypes[idx] = k;
        // fullText joins every line with its first three characters dropped.
        this.fullText = (this.fullText + ((String)vct.elementAt(j)).substring(3));
        idx++;
      }
    }
  }
  
  /**
   * Clearing scrollThread makes the running scroll thread's identity check fail, so it exits after
   * its current sleep.
   */
  public void stopAutoScroll() {
    this.autoScrolling = false;
    this.scrollThread = null;
  }
  
  public void resetScroll() {
    stopAutoScroll();
    this.scrollIndex = 0;
  }
  
  /**
   * Any previous scroll thread is retired first, so at most one thread keeps scrolling.
   */
  public void startAutoScroll() {
    resetScroll();
    this.scrollIndex = (this.startIndex < 0 ? 0 : this.startIndex);
    this.autoScrolling = true;
    if (this.lineCount > 0) {
      try {
        this.scrollThread = new Thread() {
          public void run() {
            // Each thread keeps its own reference and loops only while it is still the current
            // scroll thread.
            Thread thr = ContentPlayer.this.scrollThread;
            ContentPlayer.this.scrollTick = 0;
            while (ContentPlayer.this.scrollThread == thr) {
              ContentPlayer.this.scrollTick += 1;
              try {
                if (ContentPlayer.this.scrollThread == thr) {
                  if (ContentPlayer.this.scrollIndex < ContentPlayer.this.lineCount) {
                    // Nine 200 ms ticks and then a step followed by 1450 ms make a step about
                    // every 3250 ms.
                    if (ContentPlayer.this.scrollTick % 10 == 0) {
                      ContentPlayer.this.scrollForward();
                      Thread.sleep(ContentPlayer.this.scrollDelays[0]);
                    } else {
                      Thread.sleep(ContentPlayer.this.scrollDelays[1]);
                    }
                  }
                  else
                    Thread.sleep(ContentPlayer.this.scrollDelays[1]);
                }
              }
              catch (Exception ex) {
                ((MainCanvas)getStage()).showError(ContentPlayer.this, "[ContentPlayer]startAutoScrolling.thread - " + ex.toString());
              }
            }
          }
        };
        this.scrollThread.start();
      }
      catch (Exception ex) {
        ((MainCanvas)getStage()).showError(this, "[ContentPlayer]startAutoScrolling - " + ex.toString());
      }
    }
  }
  
  /**
   * Left Menu stops playback and scrolling and opens the caller panel; right follows the first
   * reply context.
   */
  protected void onSoftKey(int type, String msg) {
    super.onSoftKey(type, msg);
    if (type == GameView.SOFT_LEFT) {
      if (MainCanvas.softKeyMenu.equals(msg)) {
        stopPlayer();
        stopAutoScroll();
        ((MainCanvas)getStage()).openCallerPanel(this);
        this.idle = true;
        getStage().setFlushRegions(null);
      }
    } else if (type == GameView.SOFT_RIGHT) {
      GameContext context = null;
      // A first reply named "Restart" toggles flagBR and goes to the "Map" context, closing the
      // dialog when the flag is cleared.
      if ("Restart".equals(this.contexts[0].getName())) {
        if (!MainCanvas.flagBR) {
          MainCanvas.flagBR = true;
          context = GameContext.forName("Map");
        } else {
          MainCanvas.flagBR = false;
          ((MainCanvas)getStage()).closeDialog();
          context = GameContext.forName("Map");
        }
      } else {
        context = this.contexts[0];
      }
      if (context != null) {
        // After dispatching, the scene stops its threads, waits for any loader, drops its soft
        // labels and resets its layer by name.
        EventHandler.handleEvent(context, this, getStage());
        try {
          stopPlayer();
          stopAutoScroll();
          while (this.loadThread != null) {
            try {
              Thread.sleep(100L);
            } catch (Exception ignored) {}
          }
          getStage().popSoftLabels();
          getStage().resetLayerNamed(getName());
        } catch (Exception ex) {
          ((MainCanvas)getStage()).showError(this, "[ContentPlayer]dispatchSoftKey - " + ex.toString());
        }
      }
    }
  }
  
  /**
   * Does nothing without a player or VideoControl; errors are ignored.
   */
  public void setPlayerVisible(boolean show) {
    if (this.player != null) {
      try {
        VideoControl vc = (VideoControl)this.player.getControl("VideoControl");
        if (vc != null) {
          ((MainCanvas)getStage()).logDebug("playerVisible:" + show);
          vc.setVisible(show);
        }
      }
      catch (Exception ex) {}
    }
  }
}
