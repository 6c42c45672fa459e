/*
 * Shows a stage where the player picks one of three character sprites with a spotlight and
 * confirms or leaves with the soft keys. onStart shifts the layout to the screen height, loads the
 * images while raising loadingPercent, which getLoadingPercent reports, and sizes the title panel
 * from the static title. Because of this, title and girlNames must be set before the screen
 * starts. paint draws back to front: background, title panel, stands, side lights, the spotlight
 * on selectedIndex, then boxes, sprites and names. onStop releases the images and layout arrays.
 */
package com.game.VGirl3;

import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.LoadingProgress;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GirlSelectScreen extends Scene implements LoadingProgress {
	/**
	 * Rises in steps 30, 60, 90 and 100 as onStart loads the images.
	 */
	int loadingPercent = 0;
	 // Screen elements
    private int[][] girlPositions         = {{23, 115}, {110, 110}, {173, 115}}; // positions for each girl sprite
    private int[][] boxPositions          = {{7, 237},        {89, 237},     {167, 237}};       // positions for each name box
    private final int[]   nameOffset      = {27, 34};                             // text offset inside the box
    private final int[]   standRect       = {0, 64, 73, 21};                         // x, y, width, height for the stand image
    private final int[][] spotPositions   = {{38, 64},   {118, 64}, {195, 64}};   // spotlight positions
    /**
     * The first pair is the triangle's apex and the others are its base corners, 43 pixels either
     * side and 177 pixels below the spot point.
     */
    private final int[][] spotOffsets     = {{0, 0},     {-43, 177}, {43, 177}};   // triangle shape offsets
    /**
     * The width and height are filled in by onStart before the first paint.
     */
    private int[]         panelRect       = {4, 35, 0, 0};                           // x, y, width(dynamically computed), height

    // Layout constants
    private final int margin          = 5;
    private final int backgroundColor = 0x31A1CF;                                                                          // background fill color
    private final int[] palette       = {0x000000, 0xCCF0FE, 0x247CA4, 0xffffff, 0x1F5DB2}; // panel border colors
    private final int lightColor      = 0x8ED7EF;                                                                          // spotlight beam color

    // Asset paths
    private final String[] girlImagePaths = {"/score_arielle.png", "/score_bree.png", "/score_chloe.png"};
    private final String boxImagePath     = "/stageBox.png";
    private final String standImagePath   = "/stage_stand.png";
    private final String lightImagePath   = "/stage_light.png";

    // Loaded images
    private Image[] girlImages = new Image[3];
    private Image boxImage;
    private Image standImage;
    private Image lightImage;

    /**
     * keyPressed keeps this within 0 to girlImages.length - 1, and paint uses it to index
     * spotPositions.
     */
    private int selectedIndex = 1;  // currently focused girl (0 = Arielle, 1 = Bree, 2 = Chloe)
	public static String title;
    /**
     * Each entry is drawn under the box with the same index as girlImages.
     */
    public static String[] girlNames = new String[3];
	

	
	public GirlSelectScreen(String name) {
		super(name);
	}
	
	protected void onStart(){
		((MainCanvas)getStage()).setCanvasAllowed(true);
		
		// Any exception thrown while loading is swallowed. loadingPercent then stays at its last
		// step until it is set to 100 below.
		try {
			// Positive when the stage is shorter than 320 pixels, so the sprites and boxes move
			// up.
			int dif = 320 - getStage().getHeight();
			for (int i = 0; i < girlPositions.length; i++)
			{
				girlPositions[i][1] -= dif;
				boxPositions[i][1] -= dif;
			}
			
			// load images
		    for (int i = 0; i < girlImages.length; i++) girlImages[i] = Image.createImage(girlImagePaths[i]);
		    loadingPercent = 30;
		    boxImage   = Image.createImage(boxImagePath);
		    standImage = Image.createImage(standImagePath);
		    loadingPercent = 60;
		    lightImage = Image.createImage(lightImagePath);
		    loadingPercent = 90;
		}
		catch (Exception e) {}
		
		// The panel is the title width plus 10, capped at getWidth2() - 10. For example, an
		// 80-pixel title on a 240-pixel screen gives a width of 90.
		if(MainCanvas.getFontRenderer().stringWidth(title) > getWidth2())
			panelRect[2] = getWidth2() - 10;
		else
			panelRect[2] = MainCanvas.getFontRenderer().stringWidth(title) + 10;
		
		panelRect[3] = MainCanvas.getFontRenderer().getHeight() + 10;
		
		loadingPercent = 100;
	}
	
	protected void onStop(){
		for (int i = 0; i < girlImages.length; i++) girlImages[i] = null;
        girlImages = null;
        boxImage = null;
        standImage = null;
		lightImage = null;
		
		girlPositions = null;
        boxPositions = null;
		panelRect = null;
	}
	
	/**
	 * Key -3 moves the selection down by one and -4 moves it up by one. Both stop at the ends
	 * instead of wrapping, so -3 at index 0 stays at 0.
	 */
	protected void keyPressed(int t, long dur){
		if(t == -3)
			selectedIndex = Math.max(0, selectedIndex - 1);
		else if(t == -4)
			selectedIndex = Math.min(girlImages.length - 1, selectedIndex + 1);
	}
	
	/**
	 * The handler's result decides what happens next: 1 pops the soft labels and resets this
	 * layer, and 0 hides it. Exceptions from handling are swallowed.
	 */
	protected void onSoftKey(int what, String label){
		GameContext gc = null;
		
		if(what == -6){
			gc = GameContext.forName("Main Menu");
		}
		
		if(what == -7){
			// The index is sent 1-based, so selectedIndex 2 produces "0" + separator + "3".
			String request = "0" + GameContext.getSeparator() + (selectedIndex + 1);
			gc = new GameContext(1, "Request Set Girl", request.getBytes(), null);
			((MainCanvas)getStage()).saveState();
			((MainCanvas)getStage()).setSelectedGirl(selectedIndex + 1);
		}
		
		try{
			if(gc != null)
			{
				byte k = EventHandler.handleEvent(gc, this, getStage());
				
				if(k == 1){
					getStage().popSoftLabels();
					getStage().resetLayerNamed(getName());
				}
				else if(k == 0)
					getStage().hideLayer(getName());
			}
		}
		catch (Exception e) {}
	}
	
	protected void update(){
		
	}
	
	protected void paint(Graphics g){
		// background
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth2(), getLayerHeight());
		
		((MainCanvas)getStage()).drawTopBar(g);
		
		// title panel
		// two-tone horizontal line extending from the name box
		g.setColor(palette[3]);
		// Two lines run from the panel's right edge to the screen edge along the panel's vertical
		// middle. The second one, one pixel lower, gives the two-tone look.
		g.drawLine(panelRect[0] + panelRect[2], panelRect[1] + panelRect[3] / 2, getWidth2(), panelRect[1] + panelRect[3] / 2);
		g.setColor(palette[4]);
		g.drawLine(panelRect[0] + panelRect[2], panelRect[1] + panelRect[3] / 2 + 1, getWidth2(), panelRect[1] + panelRect[3] / 2 + 1);
		// name box
		g.setColor(palette[0]);
		// Each layer sits one pixel inside the last: the outer border, then an inner border, then
		// the fill.
		g.drawRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
		g.setColor(palette[1]);
		g.drawRect(panelRect[0] + 1, panelRect[1] + 1, panelRect[2] - 2, panelRect[3] - 2);
		g.setColor(palette[2]);
		g.fillRect(panelRect[0] + 2, panelRect[1] + 2, panelRect[2] - 3, panelRect[3] - 3);
		MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[0]);
        // The title is centred horizontally, at panelX + (width - textWidth) / 2, and vertically
        // with a 2-pixel downward nudge.
        MainCanvas.getFontRenderer().drawString(g, title, panelRect[0] + (panelRect[2] - MainCanvas.getFontRenderer().stringWidth(title)) / 2, panelRect[1] + (panelRect[3] - MainCanvas.getFontRenderer().getHeight()) / 2 + 2, 0);
        
        // behind spotlights
        // "stand" objects
		for(int i = 0; i < (getStage().getWidth() / (standRect[2] - 1)) + 1; i++)
			g.drawImage(standImage, standRect[0] + (i * (standRect[2] - 1)), standRect[1], 0);
        
		// lighting
		g.drawRegion(lightImage, 0, 0, lightImage.getWidth() / 2, lightImage.getHeight(), 0, 0, standRect[1], 0); // left lighting
		// The same left half of the light image is mirrored and placed flush against the right
		// edge of the stage.
		g.drawRegion(lightImage, 0, 0, lightImage.getWidth() / 2, lightImage.getHeight(), Sprite.TRANS_MIRROR, getStage().getWidth() - lightImage.getWidth() / 2, standRect[1], 0); // right lighting
		
		// direct lighting
		g.setColor(lightColor);
		// With selectedIndex 1 and light width W, the apex is at (118 + W/4, 64) and the base
		// corners are at (75 + W/4, 241) and (161 + W/4, 241).
		g.fillTriangle(spotPositions[selectedIndex][0] + (lightImage.getWidth() / 4) + spotOffsets[0][0], spotPositions[selectedIndex][1] + spotOffsets[0][0], spotPositions[selectedIndex][0] + (lightImage.getWidth() / 4) + spotOffsets[1][0], spotPositions[selectedIndex][1] + spotOffsets[1][1], spotPositions[selectedIndex][0] + (lightImage.getWidth() / 4) + spotOffsets[2][0], spotPositions[selectedIndex][1] + spotOffsets[2][1]);
		// The right half of the light image is drawn mirrored at the selected spot, on top of the
		// beam.
		g.drawRegion(lightImage, lightImage.getWidth() / 2, 0, lightImage.getWidth() / 2, lightImage.getHeight(), Sprite.TRANS_MIRROR, spotPositions[selectedIndex][0], spotPositions[selectedIndex][1], 0);
        
		// in front of spotlights
        // name boxes and sprites
        for(int i = 0; i < girlImages.length; i++)
        {
        	// The box is drawn before the sprite so that the sprite overlaps it.
        	g.drawImage(boxImage, boxPositions[i][0], boxPositions[i][1], 0);
        	g.drawImage(girlImages[i], girlPositions[i][0], girlPositions[i][1], 0);
        	// The name is centred on the box point at offset (27, 34): x = boxX + 27 -
        	// textWidth/2.
        	MainCanvas.getFontRenderer().drawString(g, girlNames[i], boxPositions[i][0] + nameOffset[0] - (MainCanvas.getFontRenderer().stringWidth(girlNames[i]) / 2), boxPositions[i][1] + nameOffset[1] - (MainCanvas.getFontRenderer().getHeight() / 2), 0);
        }
	}
	
	/**
	 * Callers poll this to show load progress; it reads 100 once onStart has finished.
	 */
	public int getLoadingPercent() {
		return loadingPercent;
	}
}
