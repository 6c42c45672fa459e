/*
 * Draws the surfing minigame over SurfingBase's balance logic and loads its assets. The
 * constructor reads only the level from the GameContext and rewinds it. onStart loads texts from a
 * resource, then reads images and background music from that context in a fixed order.
 * paintContent picks arm, frame, spout and water pictures from the frame counter and the balance
 * band, shaking them in a one-pixel cycle. onStop releases the images and texts when state 10 is
 * entered.
 */
package com.al.VGirl3.bullriding;

import com.game.VGirl3.MainCanvas;
import com.al.VGirl3.core.MiniGame;
import com.al.game.events.GameContext;
import com.al.game.events.TextRenderer;
import com.al.game.events.TextResource;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SurfingScreen extends SurfingBase {
    public String playIntroText;
    public String keyIntroText;
    public String winText;
    public String loseText;
    private int loadingPercent;
    private Image bodyImage;
    private Image armImageA;
    private Image armImageB;
    private Image headImage;
    private Image waveImage;
    private Image spareImage;
    private Image idleWaveImage;
    private Image leftWaveImage;
    private Image farWaveImage;
    private Image tubeImage;
    private Image bottomImage;
    /**
     * Three overlay pictures, one per animation index in paintContent.
     */
    private Image[] frameImages = new Image[3];

    /**
     * Base pixel positions: the body shakes by the cycle offset, while the head, water and spout
     * move twice as far the opposite way.
     */
    private int[] bodyPos = { 46, -3 };
    private int[] headPos = { 92, 225 };
    private int[][] armOffset = {{0,0},{0,0},{0,0}};
    /**
     * Regions 0 and 1 lie side by side in armImageA; region 2 is cut from armImageB.
     */
    private int[][] armRegionPos = { {0,0}, {164, 0}, {0,0} };
    private int[][] armSize = { {164, 320}, {166, 320}, {165, 320} };
    private int[][] bottomRegionPos = { {0,0}, {49,0}, {119,0} };
    private int[][] bottomSize = { {4,49}, {70,49}, {86,49 } };
    /**
     * Spout pictures are centred on x=130, so width 70 puts the left edge at 95.
     */
    private int[][] bottomDrawPos = {{130-bottomSize[0][0]/2,250},{130-bottomSize[1][0]/2,250},{130-bottomSize[2][0]/2,250}};

    private int[][] frameDrawPos = { {173,258}, {169,232}, {150,208} };
    /**
     * Strips 0..3 of waveImage, for the balance bands [-10,10], [11,30], [31,50] and [51,70].
     */
    private int[][] waveRegionPos = { {0, 0}, {85, 0}, {165, 0}, {251, 0} };
    private int[][] waveSize = { {85, 177}, {80, 177}, {86, 177}, {109, 177} };
    private int[][] waveDrawPos = { {46, 91}, {50, 91}, {58, 91}, {76, 91} };
    private int[] idleWavePos = { 38, 106 };
    private int[] leftWavePos = { 16, 136 };
    private int[] farWavePos = { 12, 180 };
    /**
     * Left and right tube positions, used when the balance is outside [-70,70].
     */
    private int[][] tubePos = { { 20, 200 }, { 170, 200 } };

    public static String[] frameFiles = new String[] { "/surfing_1.png",
            "/surfing_2.png", "/surfing_3.png", "/surfing_4.png",
            "/surfing_5.png", "/surfing_6.png", "/surfing_7.png",
            "/surfing_8.png", "/surfing_9.png", "/surfing_10.png",
            "/surfing_11.png", "/surfing_12.png", "/surfing_13.png" };
    public static String[] bgmFiles = new String[] { "/surfing_1_background.mid" };

    public SurfingScreen(String name, TextRenderer textRenderer,
            GameContext request) {
        // Only the leading int, the level, is read here; onStart reads the request again from the
        // start.
        super(textRenderer, name, "", "", request.readInt());

        pendingRequest = request;
        pendingRequest.rewind();
        // Row 0 holds +10s and row 1 holds -10s; the last entry of each row is filled by
        // getScoreLevel.
        MiniGame.setScoreDeltas(new int[][] { { 10, 10, 10, 10, 10, 0 },
                        {-10,-10,-10,-10,-10, 0 }});
    }

    private void loadTexts() {
        TextResource textRes = getStage().getMidlet().getResourceLoader();
        try {
            // An IOException is only printed, and the getText calls below still run.
            textRes.load("-girla");
        } catch (IOException e) {
            e.printStackTrace();
        }
        playIntroText = textRes.getText("SURFING_PLAYINTRO");
        keyIntroText = textRes.getText("SURFING_KEYINTRO");
        winText = textRes.getText("SURFING_WIN");
        loseText = textRes.getText("SURFING_LOSE");
        // Unloaded once the four strings are held in fields.
        textRes.unload();
    }

    /**
     * Texts must be loaded before setTextKeys and super.onStart run. loadingPercent rises from 30
     * to 100 as the images arrive and is reported by getLoadingPercent.
     */
    public void onStart() {
        loadTexts();
        setTextKeys(playIntroText, keyIntroText);
        bgmPath = bgmFiles[0];
        loadingPercent = 30;
        super.onStart();
        // Arcade mode uses the alternative result texts.
        if (isArcadeMode()) {
            setResultAltTexts(winText, loseText);
        } else {
            setResultTexts(winText, loseText);
        }
        // Reads past the level, one skipped entry and another int before the images. Each
        // readContext takes the next entry, so these reads must follow the context's layout
        // exactly.
        pendingRequest.readInt();
        pendingRequest.skip();
        pendingRequest.readInt();
        bodyImage = MiniGame.toImage(pendingRequest.readContext());
        armImageA = MiniGame.toImage(pendingRequest.readContext());
        loadingPercent = 40;
        armImageB = MiniGame.toImage(pendingRequest.readContext());
        headImage = MiniGame.toImage(pendingRequest.readContext());
        loadingPercent = 50;
        waveImage = MiniGame.toImage(pendingRequest.readContext());
        idleWaveImage = MiniGame.toImage(pendingRequest.readContext());
        loadingPercent = 70;
        leftWaveImage = MiniGame.toImage(pendingRequest.readContext());
        farWaveImage = MiniGame.toImage(pendingRequest.readContext());
        loadingPercent = 90;
        tubeImage = MiniGame.toImage(pendingRequest.readContext());
        bottomImage = MiniGame.toImage(pendingRequest.readContext());
        loadingPercent = 100;
        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = MiniGame.toImage(pendingRequest.readContext());
        }
        // An int comes before the music bytes, which are registered under the bgm path.
        pendingRequest.readInt();
        addMusic(bgmFiles[0],
                MiniGame.getMessageBytes(pendingRequest.readContext()));

        // The request is rewound and dropped once all entries are read.
        pendingRequest.rewind();
        pendingRequest = null;
    }

    public void onStop() {
        bodyImage = null;
        armImageA = null;
        armImageB = null;
        headImage = null;
        waveImage = null;
        spareImage = null;
        idleWaveImage = null;
        leftWaveImage = null;
        farWaveImage = null;
        tubeImage = null;
        bottomImage = null;
        playIntroText = null;
        keyIntroText = null;
        winText = null;
        loseText = null;
        System.gc();
    }

    public void paintContent(Graphics g) {
        // frame % 6 / 2 gives 0,0,1,1,2,2, so each arm, spout and frame picture is held for two
        // ticks.
        int armImageIdx = frame % 6 / 2;
        int spoutIdx = frame % 6 / 2;
        int frameIdx = frame % 6 / 2;
        int deltaX = 0;
        int deltaY = 0;
        // The shake offset cycles up, right, down and left over four ticks: (0,-1), (1,0), (0,1),
        // (-1,0).
        switch (frame % 4) {
        case 0:
            deltaX = 0;
            deltaY = -1;
            break;
        case 1:
            deltaX = 1;
            deltaY = 0;
            break;
        case 2:
            deltaX = 0;
            deltaY = 1;
            break;
        case 3:
            deltaX = -1;
            deltaY = 0;
            break;
        default:
            break;
        }
        // draw body
        g.drawImage(bodyImage, bodyPos[0] + deltaX, bodyPos[1] + deltaY,
                Graphics.TOP | Graphics.LEFT);

        // draw arms
        if (armImageIdx < 2)
            g.drawRegion(armImageA, armRegionPos[armImageIdx][0], armRegionPos[armImageIdx][1], armSize[armImageIdx][0],
                    armSize[armImageIdx][1], 0, armOffset[armImageIdx][0], armOffset[armImageIdx][1], Graphics.TOP | Graphics.LEFT);
        else
            g.drawRegion(armImageB, armRegionPos[armImageIdx][0], armRegionPos[armImageIdx][1], armSize[armImageIdx][0],
                    armSize[armImageIdx][1], 0, armOffset[armImageIdx][0], armOffset[armImageIdx][1], Graphics.TOP | Graphics.LEFT);
        // draw head
        g.drawImage(headImage, headPos[0] - deltaX * 2, headPos[1] - deltaY * 2,
                Graphics.TOP | Graphics.LEFT);

        // draw frame
        g.drawImage(frameImages[frameIdx], frameDrawPos[frameIdx][0],
                frameDrawPos[frameIdx][1], Graphics.TOP | Graphics.LEFT);

        // draw water
        if (zoneBounds[3][0] <= balance && balance <= zoneBounds[6][1]) {
            // Any balance in [-10,70] falls in exactly one of bands 3..6, which selects wave strip
            // 0..3.
            int balanceIdx = 0;
            for (int i = 3; i <= 6; i++) {
                if (zoneBounds[i][0] <= balance && balance <= zoneBounds[i][1]) {
                    // For example, a balance of 25 lies in band 4 [11,30] and gives strip 1, cut
                    // at x=85 with width 80 and drawn at (50,91).
                    balanceIdx = i - 3;
                    break;
                }
            }
            g.drawRegion(waveImage, waveRegionPos[balanceIdx][0], waveRegionPos[balanceIdx][1],
                    waveSize[balanceIdx][0], waveSize[balanceIdx][1], 0, waveDrawPos[balanceIdx][0] - deltaX * 2,
                    waveDrawPos[balanceIdx][1] - deltaY * 2, Graphics.TOP | Graphics.LEFT);
        } else if (zoneBounds[2][0] <= balance && balance <= zoneBounds[2][1]) {
            // The left bands [-30,-11], [-50,-31] and [-70,-51] each use a whole image rather than
            // a strip.
            g.drawImage(idleWaveImage, idleWavePos[0] - deltaX * 2,
                    idleWavePos[1] - deltaY * 2, Graphics.TOP
                            | Graphics.LEFT);
        } else if (zoneBounds[1][0] <= balance && balance <= zoneBounds[1][1]) {
            g.drawImage(leftWaveImage, leftWavePos[0] - deltaX * 2,
                    leftWavePos[1] - deltaY * 2, Graphics.TOP
                            | Graphics.LEFT);
        } else if (zoneBounds[0][0] <= balance && balance <= zoneBounds[0][1]) {
            g.drawImage(farWaveImage, farWavePos[0] - deltaX * 2,
                    farWavePos[1] - deltaY * 2, Graphics.TOP
                            | Graphics.LEFT);
        } else {
            // Beyond ±70 the tube is drawn. The cases fall through, so frame % 8 values 0..7 give
            // tubeLift 1,2,3,4,4,3,2,1.
            int tubeLift = 0;
            switch (frame % 8) {
            case 3:
                tubeLift++;
            case 2:
                tubeLift++;
            case 1:
                tubeLift++;
            case 0:
                tubeLift++;
                break;
            case 4:
                tubeLift++;
            case 5:
                tubeLift++;
            case 6:
                tubeLift++;
            case 7:
                tubeLift++;
                break;
            }
            // The tube is cropped by 2*tubeLift at the bottom and shifted down by the same amount,
            // so it seems to rise and sink. It sits left for a negative balance and right for a
            // positive one.
            if (balance <= zoneBounds[0][0]) {
                g.drawRegion(tubeImage, 0, 0, tubeImage.getWidth(),
                        tubeImage.getHeight() - tubeLift * 2, 0, tubePos[0][0],
                        tubePos[0][1] + tubeLift * 2, Graphics.TOP
                                | Graphics.LEFT);
            } else if (zoneBounds[6][0] <= balance) {
                g.drawRegion(tubeImage, 0, 0, tubeImage.getWidth(),
                        tubeImage.getHeight() - tubeLift * 2, 0, tubePos[1][0],
                        tubePos[1][1] + tubeLift * 2, Graphics.TOP
                                | Graphics.LEFT);
            }
        }
        // The spout is drawn after the water, and the top bar, info and hearts last, so they stay
        // on top.
        g.drawRegion(bottomImage, bottomRegionPos[spoutIdx][0], bottomRegionPos[spoutIdx][1],
                bottomSize[spoutIdx][0], bottomSize[spoutIdx][1], 0, bottomDrawPos[spoutIdx][0]-deltaX*2,
                bottomDrawPos[spoutIdx][1]-deltaY*2, Graphics.TOP | Graphics.LEFT);

        ((MainCanvas) getStage()).drawTopBar(g);
        paintInfo(g);
        paintHearts(g);
    }

    public int getLoadingPercent() {
        return loadingPercent;
    }

    /**
     * Picks row 0 when getResultMode returns 1, otherwise row 1, and fills column 5 of that row
     * from rewardLevels, one entry further on a win. For example, repeat index 1 uses entry 2 on a
     * win and entry 1 otherwise.
     */
    protected int getScoreLevel() {
        int type = 1;
        System.out.println("checkWinLose:" + getResultMode());
        if (getResultMode() == 1) {
            type = 0;
        }
        MiniGame.scoreDeltas[type][5] = rewardLevels[getRepeatIndex() + (getResultMode() == 1 ? 1 : 0)];
        return type;
    }
    
}
