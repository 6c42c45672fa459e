/*
 * Sets up the motorcycle round of an ExBoyScene. The constructor passes the first int of the
 * GameContext to the base class and sets the frame interval and the score delta table. onStart
 * then loads the texts, places the body parts and decodes the images and sounds from the same
 * context in a fixed order before calling initState. getScoreLevel chooses the won or lost row and
 * writes this round's reward into it. The remaining overrides only delegate to the base class.
 */
package com.al.VGirl3.exboy;

import com.al.VGirl3.core.MiniGame;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class MotorcycleMenu extends ExBoyScene {
  public String introPlayText;
  public String introKeyText;
  public String winText2;
  public String loseText2;

  public static String[] frameImagePaths = {
      "/motorcycle_1.png", "/motorcycle_2.png", 
      "/motorcycle_3.png", "/motorcycle_4.png", 
      "/motorcycle_5.png", "/motorcycle_6.png", 
      "/motorcycle_7.png", "/motorcycle_8.png", 
      "/motorcycle_9.png", "/motorcycle_10.png", 
      "/motorcycle_11.png", "/motorcycle_12.png"};

  public static String[] midiPaths = {"/motorcycle_1.mid", "/motorcycle_2.mid"};

  public MotorcycleMenu(String sceneName, TextRenderer textRenderer, GameContext nextRequest) {
    // The base constructor gets the first int of the context; the rewind below puts the read
    // position back so onStart can walk the data from the start.
    super(sceneName, "", "", nextRequest.readInt());

    font = textRenderer;
    // The frame interval is the timeLimits entry at getRepeatIndex(), so it depends on state set
    // by the base constructor.
    setFrameInterval(timeLimits[getRepeatIndex()]);
    pendingRequest = nextRequest;
    pendingRequest.rewind();
    // Row 0 adds 10 and row 1 subtracts 10 in the first five columns; column 5 starts at 0 and
    // getScoreLevel fills it in each round.
    MiniGame.setScoreDeltas(new int[][]{{ 10, 10, 10, 10, 10, 0 }, 
                                        { -10, -10, -10, -10, -10, 0 }});
  }

  protected void loadTexts() {
    TextResource loader = getStage().getMidlet().getResourceLoader();

    // A failed load is only printed; the four getText calls below still run against whatever the
    // loader holds.
    try {
      loader.load("-girlb");
    } catch (IOException e) {
      e.printStackTrace();
    }

    introPlayText = loader.getText("MOTO_PLAYINTRO");
    introKeyText = loader.getText("MOTO_KEYINTRO");
    winText2 = loader.getText("MOTO_WIN");
    loseText2 = loader.getText("MOTO_LOSE");

    loader.unload();
  }

  protected void onStart() {
    loadTexts();

    setTextKeys(introPlayText, introKeyText);

    // In arcade mode the win and lose texts go to the alternate result slots.
    if (isArcadeMode())
      setResultAltTexts(winText2, loseText2);
    else setResultTexts(winText2, loseText2);

    legPos = new int[]{62, 104};
    armPos = new int[]{15, 142};
    torsoPos = new int[]{153, 131};
    bodyPos = new int[]{116, 132};
    attackPos = new int[]{116, 132};
    hurtPos = new int[]{145, 134, 145 + 1, 134 + 1};
    headPos = new int[]{429 - 400, 242};
    offsetX = 0;
    playerOffsetX = 30;
    // loadPercent is raised in steps (10, 30, 50, 70, 80, 100) between the reads that follow.
    loadPercent = 10;

    super.loadBaseResources();

    loadPercent = 30;
    // These reads must match the layout of the context exactly: an int, one skipped entry and
    // another int come before twelve image blobs. The images are read as dodge, stand, punch,
    // background, body, head, hurt, block, flash, leg, arm, torso. Moving one read shifts every
    // later asset.
    pendingRequest.readInt();
    pendingRequest.skip();
    pendingRequest.readInt();
    dodgeImage = MiniGame.toImage(pendingRequest.readContext());
    standImage = MiniGame.toImage(pendingRequest.readContext());
    punchImage = MiniGame.toImage(pendingRequest.readContext());
    loadPercent = 50;
    backgroundImage = MiniGame.toImage(pendingRequest.readContext());
    bodyImage = MiniGame.toImage(pendingRequest.readContext());
    loadPercent = 70;
    headImage = MiniGame.toImage(pendingRequest.readContext());
    hurtImage = MiniGame.toImage(pendingRequest.readContext());
    blockImage = MiniGame.toImage(pendingRequest.readContext());
    loadPercent = 80;
    flashImage = MiniGame.toImage(pendingRequest.readContext());
    legImage = MiniGame.toImage(pendingRequest.readContext());
    loadPercent = 100;
    armImage = MiniGame.toImage(pendingRequest.readContext());
    torsoImage = MiniGame.toImage(pendingRequest.readContext());
    // Each sprite uses its whole image as a single frame and is mirrored horizontally.
    sprites = new Sprite[3];
    sprites[0] = new Sprite(standImage, standImage.getWidth(), standImage.getHeight());
    sprites[1] = new Sprite(dodgeImage, dodgeImage.getWidth(), dodgeImage.getHeight());
    sprites[2] = new Sprite(punchImage, punchImage.getWidth(), punchImage.getHeight());

    sprites[0].setTransform(Sprite.TRANS_MIRROR);
    sprites[1].setTransform(Sprite.TRANS_MIRROR);
    sprites[2].setTransform(Sprite.TRANS_MIRROR);
    // One more int comes before the two sound blobs, which are stored under the first two
    // soundPaths entries.
    pendingRequest.readInt();
    addSound(soundPaths[0], MiniGame.getMessageBytes(pendingRequest.readContext()));
    addSound(soundPaths[1], MiniGame.getMessageBytes(pendingRequest.readContext()));
    // The context is rewound and then dropped, so later code in this instance cannot read it
    // again.
    pendingRequest.rewind();

    pendingRequest = null;
    
    setName("Thief");

    super.initState();
  }

  protected void onStop() {
    introPlayText = null;
    introKeyText = null;
    winText2 = null;
    loseText2 = null;

    super.onStop();
  }

  protected void updateGame() {
    super.updateGame();
  }

  protected void paintContent(Graphics graphics) {
    super.paintContent(graphics);
  }

  public int getResultMode() {
    return super.getResultMode();
  }

  protected int getScoreLevel() {
    int loseLevel = 1;

    if (getResultMode() == 1) {
      loseLevel = 0;
    }
    // Row 0 is chosen when getResultMode() is 1, otherwise row 1. Column 5 of that row takes
    // rewardLevels at roundStage, or at roundStage + 1 when roundTurn is 0; for example roundStage
    // 2 with roundTurn 0 reads rewardLevels[3]. The row index is returned.
    MiniGame.scoreDeltas[loseLevel][5] = rewardLevels[roundStage + (roundTurn == 0 ? 1 : 0)];
    return loseLevel;
  }

  public void onRoundStart() {
    super.onRoundStart();
  }

  public void onTimeout() {
    super.onTimeout();
  }

  public void restartGame() {
    super.restartGame();
  }

}
