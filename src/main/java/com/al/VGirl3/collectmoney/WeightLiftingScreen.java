/*
 * A weightlifting mini-game in which the player alternates two keys to bring a left and a right
 * counter to five within a time limit for each level, climbing levels 0 to 3 that are shown by a
 * meter, the lifter's frame and the height of the weight. The constructor keeps the GameContext.
 * onStart reads the labels, images, sprites and sounds from that context in a fixed order, and
 * onStop drops them again. Each frame, updateGame checks the counters against the clock, advances
 * subLevel or sets success, and recomputes score. keyPressed feeds the counters and, after a
 * success, moves to the next level, while paintContent draws from the same fields. A level2 of -1
 * marks a failed lift, which getResultMode reports, along with a win at score 20.
 */
package com.al.VGirl3.collectmoney;

import com.al.VGirl3.core.MiniGame;
import com.game.VGirl3.MainCanvas;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class WeightLiftingScreen extends MiniGame

{

    private TextRenderer textRenderer;

    public String intro1Label;

    public String intro2Label;

    public String keyIntroLabel;

    public String winLabel;

    public String loseLabel;

    public String levelUpLabel;

    public String keepGoingLabel;

    private Image backgroundImage;

    /**
     * Index 0 is drawn for levels 0–3 and index 1 when level2 is -1.
     */
    private Image[] barImages = new Image[2];

  private Image[] customerImages = new Image[2];

  private Image weightImage;

  private Image flagImage;

  private Image shadowImage;

  /**
   * Index 0 cuts customerImages[0] into four frames, one per level; index 1 is a single frame for
   * the failed state.
   */
  private Sprite[] customerSprites = new Sprite[2];

  private Sprite weightSprite;

  private final int shadowColor = 0xB4B5B5;

  private final int blackColor = 0;

  private final int whiteColor = 0xFFFFFF;

  private final int yellowColor = 0xFFFD32;

  private final int limeColor = 0xBFFF6D;

  private final int redColor = 0xFF5555;

  /**
   * The x,y of barImages[0] followed by the x,y of barImages[1].
   */
  private int[] barImagePos = new int[]{66, 117, 73, 118};

  /**
   * The first pair places the region cut from customerImages[0] and the second pair places the
   * mirrored sprite.
   */
  private int[] customerPositionA = new int[]{47,73,139,73};

  private int[] customerPositionB = new int[]{45,126,135,126};

  /**
   * Image x and mirrored sprite x during play, then the same pair for level2 -1; the y comes from
   * levelYs.
   */
  private int[] weightPos = new int[]{6,199,4,199 };
  /**
   * Weight y for levels 0–3; index 4 is used when level2 is -1.
   */
  private int[] levelYs = {84,69,60,51,103};

  private int[] arrowX = new int[]{106};

  private int[] arrowYs = {113,97,89,80};

  /**
   * drawMeter uses index 0 as the height (100) and index 1 as the width (14).
   */
  private int[] meterSize = new int[]{100,14};

  private int[] meterPos = new int[]{10, 160};

  private int[] unusedPos = new int[]{105, 113};

  private int[][] boxes = new int[][]{{130,99,7,7},{139,84,11,11},{139,39,52,37},{130,40,84,37}};

  private int[] labelPos = new int[]{146,52};

  private int[] labelPos2 = new int[]{146,52};

  /**
   * Four levels of 25 make 100, the meter height, so each level owns one band.
   */
  private final int meterLevelHeight = 25;

  private final int unusedValue2 = 60;

  private final int unusedValue3 = 5;

  private final int unusedValue4 = 5;

  /**
   * The score that fills a level's band; thresholds[3] of 20 is also the winning score.
   */
  private final int[] thresholds = new int[]{5,10,15,20} ;

  /**
   * The subLevel a level must reach before a full pass counts as success; since it equals the
   * level, level N needs N+1 passes.
   */
  private final int[] levelIndices = {0,1,2,3};

  private int loadingPercent;
  private int tick;
  /**
   * Current level 0–3, or -1 after timing out at level 0, subLevel 0.
   */
  private int level2 = 0;
  /**
   * Key counts of the current round, each capped at 5 while level2 is not -1.
   */
  private int leftCount;
  private int rightCount;
  private int lifeCount = 5;
  private int streak; // consecutive hits, capped at 5
  private int idleCount;
  private int maxCount = 5;
  private int score;
  private int blink; // blinking animation counter for the up / keep going message
  /**
   * Passes completed within the current level.
   */
  private int subLevel = 0;

  private boolean playFlag = true;
  /**
   * Milliseconds when the round clock started; 0 means it starts on the next play frame.
   */
  private long startTime;
  /**
   * Set by the final pass of a level and kept until keyPressed advances or a reset clears it.
   */
  private boolean success;
  private boolean pausedFlag;
  private boolean startedFlag;


  public static String[] IMAGE_PATHS = {"/weight_lifting_1.png",
	  "/weight_lifting_2.png",
	  "/weight_lifting_3.png",
	  "/weight_lifting_4.png",
	  "/weight_lifting_5.png",
	  "/weight_lifting_6.png",
	  "/weight_lifting_7.png",
	  "/weight_lifting_8.png"};

  public static String[] MIDI_PATHS = {
      "/weight_lifting_1.mid",
      "/weight_lifting_2.mid"};

  /**
   * Milliseconds allowed per level to bring both counts to 5.
   */
  private int[] timeLimits = new int[]{4000,3500,2500,2000};

  String introMiddle;

  public WeightLiftingScreen(String title, TextRenderer textRenderer, String characterName, GameContext context) {
    // The first int of the context goes to the superclass; the rewind below lets onStart read the
    // context from its start.
    super(title, "", "", 1, context.readInt());

    this.textRenderer = textRenderer;

    this.setCurrentCount(lifeCount);

    this.pendingRequest = context;

    this.pendingRequest.rewind();

    this.introMiddle = characterName;

    // Six rows, matching the values 0–5 that getScoreLevel returns.
    MiniGame.setScoreDeltas(new int[][] {{0, 0, 12, 0, 0, 100},
      {0, 0, 10, 0, 0, 100},
      {0, 0, 8, 0, 0, 100},
      {0, 0, 6, 0, 0, 100},
      {0, 0, 4, 0, 0, 100},
      {0, 0, 2, 0, 0, 100}});
	}

	// Loads literal labels / text strings
  protected void loadLabels() {
    TextResource resource = getStage().getMidlet().getResourceLoader();

    // A failed load is only printed, and the getText calls still run.
    try {

      resource.load("-intro");

    } catch (IOException e1) {

      e1.printStackTrace();

    }

    this.intro1Label = resource.getText("BARBELL_PLAYINTRO1");

    this.intro2Label = resource.getText("BARBELL_PLAYINTRO2");

    this.keyIntroLabel = resource.getText("BARBELL_KEYINTRO");

    this.winLabel = resource.getText("BARBELL_WIN");

    this.loseLabel = resource.getText("BARBELL_LOSE");

    this.levelUpLabel = resource.getText("BARBELL_LABEL_UP");

    this.keepGoingLabel = resource.getText("BARBELL_LABEL_KEEP_GOING");

    resource.unload();

  }

  protected void onStart() {

  	loadLabels();

    // The intro is intro1, the character name and intro2 joined.
    setTextKeys(this.intro1Label + this.introMiddle + this.intro2Label, this.keyIntroLabel);

    super.onStart();

    this.loadingPercent = 100;

    setResultTexts(this.winLabel, this.loseLabel);

    // The reads and skip must follow the layout of the context, because each call moves its
    // position.
    this.pendingRequest.readInt();

    this.pendingRequest.skip();

    this.pendingRequest.readInt();

    // The images come in this order: background, two bars, two customers, weight, flag, shadow.
    this.backgroundImage = toImage(this.pendingRequest.readContext());

    this.barImages[0] = toImage(this.pendingRequest.readContext());

    this.barImages[1] = toImage(this.pendingRequest.readContext());

    this.customerImages[0] = toImage(this.pendingRequest.readContext());

    this.customerImages[1] = toImage(this.pendingRequest.readContext());

    this.weightImage = toImage(this.pendingRequest.readContext());

    this.flagImage = toImage(this.pendingRequest.readContext());

    this.shadowImage = toImage(this.pendingRequest.readContext());

    this.weightSprite = new Sprite(weightImage, weightImage.getWidth(), weightImage.getHeight());

    weightSprite.setTransform(Sprite.TRANS_MIRROR);

    // The strip is four frames wide, and drawLift selects frame level2.
    this.customerSprites[0] = new Sprite(customerImages[0], customerImages[0].getWidth()/4, customerImages[0].getHeight());

    customerSprites[0].setTransform(Sprite.TRANS_MIRROR);

    this.customerSprites[1] = new Sprite(customerImages[1], customerImages[1].getWidth(), customerImages[1].getHeight());

    customerSprites[1].setTransform(Sprite.TRANS_MIRROR);

    // One int precedes the two sound payloads, which are stored under the MIDI_PATHS keys that
    // playSound uses.
    pendingRequest.readInt();

    this.addSound(MIDI_PATHS[0], MiniGame.getMessageBytes(pendingRequest.readContext()));

    this.addSound(MIDI_PATHS[1], MiniGame.getMessageBytes(pendingRequest.readContext()));

    pendingRequest.rewind();

    // With the context cleared, this loading runs once per instance; a second onStart would hit a
    // null context.
    pendingRequest = null;

  }

	protected void onStop() {


		backgroundImage = null;

    if (this.barImages != null) {

      this.barImages[0] = null;

      this.barImages[1] = null;

    }

    if (this.customerImages != null) {

      this.customerImages[0] = null;

      this.customerImages[1] = null;

    }

    this.weightImage = null;

    this.flagImage = null;

    this.shadowImage = null;

    this.weightSprite = null;

    if (this.customerSprites != null) {

      this.customerSprites[0] = null;

      this.customerSprites[1] = null;

    }

    this.intro1Label = null;

    this.intro2Label = null;

    this.keyIntroLabel = null;

    this.winLabel = null;

    this.loseLabel = null;

    this.levelUpLabel = null;

    this.keepGoingLabel = null;

    // Only the references are dropped here, and the arrays stay, so a collection is requested
    // afterwards.
    System.gc();

		}

	protected void onShow() {

  }

  protected void onHide() {

  }

  protected void onPause() {

  }

  protected void onResume() {

    // The round clock restarts so paused time is not counted against the limit; the counts are
    // kept.
    this.startTime = System.currentTimeMillis();

  }

  protected void onStateEnter() {

    int state = this.getGameState();

    if (state == 10) {

      this.onStop();

    }

  }

  protected void keyPressed(int timerId, long elapsed) {

    int state = this.getGameState();

    // State 2 is treated as play here and in updateGame; super.keyPressed still runs in every
    // state.
    if (state == 2) {

      switch (timerId) {

        // Accepted only after success and once tick passes 60. Levels 0–2 advance, so a success at
        // level 1, subLevel 1 gives level2 2, subLevel 0.
        case -1 :

          if (this.success) {

          	if(tick > 60){
          		if (level2 == 0 && subLevel == 0 || level2 == 1 && subLevel == 1
              || level2 == 2 && subLevel == 2) {
              	if(level2 < 4){
              		level2++;
              		playSound(MIDI_PATHS[0]);
              		subLevel = 0;
              	}
            	}
            	this.resetRound();
          	}

          }

          break;

        case -3:

          // Right counts when it is one behind left, which adds to the streak up to 5, or when it
          // equals left, which adds no streak. With left 2 and right 1, a press gives right 2 and
          // streak +1; a press at 2,2 gives 2,3; a further press is ignored.
          if (this.rightCount == this.leftCount - 1) {

            this.rightCount++;

            // increase streak
            if (streak >= 5){
            	streak = 5;
            }else{
            	streak++;
            }

          } else if (this.rightCount == leftCount) {

            this.rightCount++;

          }

          if(level2 != -1){
          	if(rightCount >= 5){
          		rightCount = 5;
          	}
          }

          break;

        case -4:

          // Mirrors the right-key rule with the counters swapped.
          if (this.leftCount == this.rightCount - 1) {

            this.leftCount++;

            // increase streak
            if (streak >= 5){
            	streak = 5;
            }else{
            	streak++;
            }

          } else if (leftCount == rightCount) {

            this.leftCount++;

          }

          if(level2 != -1){
          	if(leftCount >= 5){
          		leftCount = 5;
          	}
          }

          break;

      }

    }

    super.keyPressed(timerId, elapsed);

  }

  protected void updateGame() {

    int state = getGameState();

    if (state == 2) {

      if (startTime == 0) {

        startTime = System.currentTimeMillis();

      }

      // the timer restarts with the first key press
      if (this.leftCount == 1 && rightCount == 0 && startedFlag == false) {

        // startedFlag is cleared only by resetGame and restartGame, so only a game's first key
        // press restarts the clock.
        startedFlag = true;

        startTime = System.currentTimeMillis();

      }

      else if (this.leftCount == 0 && rightCount == 1 && startedFlag == false) {

        startedFlag = true;

        startTime = System.currentTimeMillis();


      }

      // Once level2 is -1, rounds are no longer judged.
      if(level2 != -1){

      if (System.currentTimeMillis() <= startTime + timeLimits[level2]
          && leftCount >= 5 && rightCount >=5) {

    	  // At levelIndices the pass sets success; otherwise subLevel grows and the streak clears.
    	  // Either way the clock restarts and both counts return to 0.
    	  if(subLevel == levelIndices[level2]){
    		  this.success = true;
    		  this.streak = 5;
    		  }else{
    			  subLevel++;
    			  this.streak = 0;
    		  }

      this.startTime = System.currentTimeMillis();

      this.leftCount = 0;

      this.rightCount = 0;

      } else if (System.currentTimeMillis() > startTime + timeLimits[level2]) {

    	  if(level2 <= -1){
    		  level2 = -1;

    	  }else if (subLevel == 0 && streak == 0){
    		  // A timeout with no streak at subLevel 0 drops a level, so level 2 becomes level 1
    		  // with subLevel 1, and level 0 becomes -1.
    		  level2--;
    		  subLevel = level2;

    	  } else if(streak == 0) {
    		  // With no streak but some progress, only one pass is lost; any streak keeps the
    		  // current place.
    		  subLevel--;
    	  }

    	  // This also clears the streak, so the next idle timeout drops further.
    	  this.resetRound();

      	}
      }
      // tick runs 0–99 and wraps. Past 60, blink alternates 1 and 2 each frame, and drawMeter
      // draws the fill only on 1, so it flashes.
      if (this.success && level2 <= 3) {

      	tick++;

      	if(tick == 100){
      		tick = 0;
      	}

      	if(tick > 60){
      		if(blink == 2){
      			blink = 0;
      		}
      		blink++;
      	}
      }

      if(level2 == 0){
      	score = streak;
      }else if(level2 == 1){
      	// For example, level 2, subLevel 1 and streak 3 give 8; level 3, subLevel 3 and streak 5
      	// give 20, the win. At -1 the score is left as it was.
      	score = streak + (5 * subLevel);
      }else if(level2 == 2){
      	score = streak + (5 * subLevel);
      }else if(level2 == 3){
      	score = streak + (5 * subLevel);
      }
    }

  }

  protected void paintContent(Graphics g) {

    g.drawImage(this.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

    ((MainCanvas) getStage()).drawTopBar(g);

    paintHearts(g);


    // Once the score reaches 20, the message is no longer drawn.
    if (this.success && score != thresholds[3]) {

      drawMessage(g);

    }

    drawBar(g);

    drawWeight(g);

    drawLift(g);

    drawMeter(g);

  }

  private void drawBar(Graphics g) {

  	if(level2 == -1){
   		g.drawImage(this.barImages[1], this.barImagePos[2],
    this.barImagePos[3], Graphics.LEFT | Graphics.TOP);
    	}else {
    g.drawImage(this.barImages[0], this.barImagePos[0],
    this.barImagePos[1], Graphics.LEFT | Graphics.TOP);
  	}

	}

	private void drawWeight(Graphics g){
// The failed state uses levelYs[4] and the second weightPos pair.
if(level2 == -1){
		g.drawImage(this.weightImage, this.weightPos[2],levelYs[4], Graphics.LEFT | Graphics.TOP);

		this.weightSprite.setPosition(weightPos[3],levelYs[4]);

      	this.weightSprite.paint(g);
      	idleCount++;

		}else{
		// levelYs falls from 84 to 51, so the weight is drawn higher at each level.
		g.drawImage(this.weightImage, this.weightPos[0],levelYs[level2], Graphics.LEFT | Graphics.TOP);

      	this.weightSprite.setPosition(weightPos[1],levelYs[level2]);

      	this.weightSprite.paint(g);

        g.drawImage(this.shadowImage, this.arrowX[0],
         this.arrowYs[level2], Graphics.LEFT | Graphics.TOP);

        // A second copy is placed one image width to the right.
        g.drawImage(this.shadowImage, this.shadowImage.getWidth()
         + this.arrowX[0], this.arrowYs[level2], Graphics.LEFT | Graphics.TOP);

		}

	}

	private void drawLift(Graphics g){

	if(level2 == -1) {

      g.drawImage(this.customerImages[1], this.customerPositionB[0],
       this.customerPositionB[1],
       Graphics.LEFT | Graphics.TOP);

       this.customerSprites[1].setPosition(this.customerPositionB[2],
        this.customerPositionB[3]);

       this.customerSprites[1].paint(g);



	}else{

		// one quarter of the strip per level
		g.drawRegion(customerImages[0],customerImages[0].getWidth()/4 * level2,0, customerImages[0].getWidth()/4
		,customerImages[0].getHeight(),0,this.customerPositionA[0], this.customerPositionA[1],
		Graphics.LEFT | Graphics.TOP);

		// The sprite frames are a quarter width too, so both halves show the same level; with a
		// 160 px strip, level 2 starts at x 80.
		this.customerSprites[0].setFrame(level2);

       this.customerSprites[0].setPosition(this.customerPositionA[2],
        this.customerPositionA[3]);

       this.customerSprites[0].paint(g);

	}

	}

  private void drawMessage(Graphics g) {

    // Two small filled rounded rectangles come first, then the label box.
    g.setColor(this.whiteColor);

    g.fillRoundRect(this.boxes[0][0], this.boxes[0][1], this.boxes[0][2],
        this.boxes[0][3], 10, 10);

    g.fillRoundRect(this.boxes[1][0], this.boxes[1][1], this.boxes[1][2],
        this.boxes[1][3], 10, 10);

    textRenderer.setColor(MainCanvas.softKeyColors[1]);


    // Past tick 60, the text switches from keep going to level up, the same gate keyPressed uses
    // to advance.
    if (tick > 60){
	    g.fillRoundRect(this.boxes[2][0], this.boxes[2][1], this.boxes[3][2],
	        this.boxes[3][3], 50, 50);



    	textRenderer.drawString(g, this.levelUpLabel, this.labelPos[0], this.labelPos[1], Graphics.LEFT | Graphics.TOP);

	}else{
		g.fillRoundRect(this.boxes[3][0], this.boxes[3][1], this.boxes[3][2],
        this.boxes[3][3], 50, 50);

		  textRenderer.drawString(g, this.keepGoingLabel, this.labelPos2[0], this.labelPos2[1],
          Graphics.LEFT | Graphics.TOP);

	}

  }


  private void drawMeter(Graphics g){
  	g.setColor(shadowColor);

  	// The shadow extends 2 px beyond the meter on every side.
  	g.fillRoundRect(meterPos[0]-2,meterPos[1]-2,meterSize[1] + 4,meterSize[0]+4,5,5);

  	g.setColor(blackColor);

  	g.fillRoundRect(meterPos[0],meterPos[1],meterSize[1],meterSize[0],5,5);

  	// At level -1 the colour stays black, but no fill is drawn.
  	if(level2 == 0){
  		g.setColor(whiteColor);
  	}else if(level2 == 1){
  		g.setColor(yellowColor);
  	}else if(level2 == 2){
  		g.setColor(limeColor);
  	}else if(level2 == 3){
  		g.setColor(redColor);
  	}

  	// the filled part grows from the bottom of the meter
  	if(level2 >=0){
  	if (this.success && level2 <= 3 && score != thresholds[3]){
  		if(blink < 2){
  			// Height is 25·level2 + score·25/thresholds[level2], and the top is 160 + 100 −
  			// height. Level 2 with score 8 gives 50 + 13 = 63, with the top at 197.
  			g.fillRoundRect(meterPos[0],(meterPos[1]+ (meterSize[0] - (meterLevelHeight*level2+(score*meterLevelHeight/thresholds[level2])))),
  			meterSize[1],meterLevelHeight*level2+(score*meterLevelHeight/thresholds[level2]),5,5);
  		}
  	}else{
  		// The same geometry, drawn without flashing.
  		g.fillRoundRect(meterPos[0],(meterPos[1]+ (meterSize[0] - (meterLevelHeight*level2+(score*meterLevelHeight/thresholds[level2])))),
  		meterSize[1],meterLevelHeight*level2+(score*meterLevelHeight/thresholds[level2]),5,5);
  	}
  	}

  }

  public int getLoadingPercent() {

    // 100 once onStart has run.
    return this.loadingPercent;

  }

  public int getResultMode() {

    // Returns 1 for a win at 20, which is checked first; -2 for a failed lift with lives left; -1
    // with no lives; 0 while play continues.
    if (score == thresholds[3]){

    	return 1;

    }else if (level2 == -1 && this.getCurrentCount() > 0){

      if (playFlag) {

        this.playSound(MIDI_PATHS[1]);

        // playFlag limits the lose sound to one play per game.
        playFlag = false;

      }


      return -2;

    } else if(this.getCurrentCount()== 0){
    	return -1;
    	}

    return 0;

  }

  protected void onRoundStart() {

  }

  protected void onTimeout() {

    // The level, score and clock are reset, but lives are not.
    this.resetGame();
	}

	private void resetGame(){
	this.resetRound();
	level2 = 0;
	score = 0;
	// This replaces the time set by resetRound, so updateGame starts the clock on its next play
	// frame.
	startTime = 0;
	startedFlag = false;
	subLevel = 0;
	playFlag = true;

	}

	private void resetRound(){
	// Only the round is cleared; level2, subLevel and score are kept.
	leftCount = 0;
	rightCount = 0;
	streak = 0;
	startTime = System.currentTimeMillis();
	success = false;
	tick = 0;
	blink = 0;

	}

  protected int getScoreLevel() {

    int level = 1;

    if (this.getResultMode() == 1) {

      // A win maps lives 5 through 1 to 0 through 4, so winning with 3 gives 2. A win with another
      // count keeps 1, and anything other than a win gives 5.
      if (this.getCurrentCount() == 5) {

        level = 0;

     } else if (this.getCurrentCount() == 4) {

        level = 1;

      } else if (this.getCurrentCount() == 3) {

        level = 2;

      } else if (this.getCurrentCount() == 2) {

        level = 3;

      } else if (this.getCurrentCount() == 1) {

        level = 4;

      }

    } else {

      level = 5;

    }

    return level;

	}

  public void restartGame() {

    // A full reset, including lives, unlike resetGame.
    this.setCurrentCount(this.lifeCount);

    tick = 0;
	level2 = 0;
	leftCount = 0;
	rightCount = 0;
	streak = 0;
	idleCount = 0;
	maxCount = 5;
	score = 0;
	blink = 0;
	subLevel = 0;

    this.startTime = 0;

    this.success = false;

    this.pausedFlag = false;

    this.startedFlag = false;

    this.playFlag = true;

  }

}
