/*
 * Runs one driving level on a tile map. Each frame, update() moves the camera and the player car,
 * measures the distance to the current target rectangle and turns the HUD compass toward it; on
 * stage 0 it also cycles patrol chasing, drains the gauge, handles pickups that add ten seconds
 * and the exit, and updates patrols and guards. paint() then draws the map, target marker,
 * vehicles, pickups, decorations, messages and HUD back to front, subtracting the Camera offset to
 * turn world pixels into screen pixels. The GameScene stage index decides which images loadImages
 * takes and which parts of update and paint run, so loadImages must run before the first paint.
 * The Camera and CarCollider built here are shared with the player and every vehicle; dispose
 * releases them and reset restores the per-run state.
 */
package com.al.VGirl3.driving;

import com.al.game.events.TextRenderer;
import com.game.VGirl3.MainCanvas;
import com.al.VGirl3.core.MiniGame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Positions stored here are world pixels; subtracting camera.getOffset() turns them into screen
 * pixels for drawing and for overlap tests.
 */
public class MazeLevel
{
	/**
	 * Shown above the player for flashDuration frames after a crash, and above a crashed patrol
	 * that is still alive.
	 */
	private final String negativeTimeText = "-10 sec";
	/**
	 * Shown above the player for flashDuration frames after a pickup extends the time.
	 */
	private final String positiveTimeText = "+10 sec";
	
	/**
	 * Tile values indexed [row][col], as loadImages reads them; the TiledLayer receives each value
	 * plus one.
	 */
	private int[][] map;
	private TiledLayer tiledLayer;
	private int cols;
	private int rows;
	private int tileWidth;
	private int tileHeight;
	/**
	 * Tile values that isRoad treats as drivable.
	 */
	private int[] roadTiles;
	/**
	 * Each entry holds two tile coordinates; isBlocked matches entry[1] against x and entry[0]
	 * against y.
	 */
	private int[][] blockedCells;
	private Car player;
	private Vehicle[] patrols;
	private Vehicle[] guards;
	private int guardCount;
	private int patrolCount;
	private int targetCount;
	/**
	 * Image regions as {x, y, width, height}; frameIndexes picks which entry of images holds each
	 * region.
	 */
	private int[][] frames;
	/**
	 * Two sprite sheets, filled from slots 1 and 2 of the array passed to loadImages.
	 */
	private Image[] images = new Image[2];
	private int[] spriteIds;
	/**
	 * World pixel positions of the decorations, parallel to spriteIds.
	 */
	private int[][] positions;
	private int[] mirroredIds;
	private int[] frameIndexes;
	private int specialId;
	private int frameDivisor;
	private int tokenId;
	private int frameColumns;
	/**
	 * Pickup animation frame from 0 to 3, advanced once per stage-0 update.
	 */
	private int animFrame = 0;
	private int itemCount = 10;
	/**
	 * Pickups as {x, y} world pixels; the array holds ten, so itemCount must not exceed ten.
	 */
	private int[][] items = new int[this.itemCount][2];
	private Camera camera;
	private CarCollider collision;
	/**
	 * Patrol phase 0, 1 or 2, advanced by updatePatrols; paintSprites also uses it to pick one of
	 * the frames of the specialId decoration.
	 */
	private int state = 0;
	private int stateTimer = 0;
	/**
	 * Ticks that each patrol phase lasts.
	 */
	private int stateDuration = 100;
	private int targetIndex = 0;
	/**
	 * Target rectangles as {left, top, right, bottom} world pixels, visited in order through
	 * targetIndex.
	 */
	private int[][] targets;
	private Sprite compass;
	/**
	 * Flipped between -1 and 1 on every paintCompass call, so the marker bobs by one pixel.
	 */
	private byte bobDirection = -1;
	private int compassFrame;
	private int exitFrame;
	private int exitIndex;
	private int[] exitPosition;
	/**
	 * Becomes 1 once the player touches the exit; only reset sets it back to 0.
	 */
	private int exitState = 0;
	private boolean finished = false;
	private int flashDuration = 10;
	/**
	 * Frames since the last message was shown; starting at flashDuration keeps the message hidden
	 * until a pickup or crash sets it to zero.
	 */
	private int flashCounter = this.flashDuration;
	private String message;
	/**
	 * Distance to the current target in the units shown on the HUD, computed by updateTarget.
	 */
	private int distance = 0;
	private Image guardImage;
	private Image patrolImage;
	private Image background;
	private Image gaugePanel;
	private Image counterPanel;
	private int tickCounter = 0;
	/**
	 * Ticks per gauge step, set by updateGauge from fastInterval or slowInterval.
	 */
	private int timerLimit;
	private int fastInterval = 10;
	private int slowInterval = 50;
	private int gaugeHeight = 42;
	/**
	 * Gauge fill from 0 (empty) to gaugeHeight (full); also the filled height in pixels drawn by
	 * paintGauge.
	 */
	private int gaugeLevel = this.gaugeHeight;

	/**
	 * Stores the level data, builds the shared Camera and CarCollider, hands both to every guard,
	 * every patrol and the player, then places the pickups. Placing pickups calls isRoad, so the
	 * map, tile sizes, roadTiles, blockedCells, frames, tokenId and frameColumns must already be
	 * stored, as they are above.
	 */
	public MazeLevel(int[][] map, String mapName, int cols, int rows, int tileWidth, int tileHeight, int[] roadTiles,
			int[][] blockedCells, int[][] frames, String[] imageNames, int[] frameIndexes, int[] spriteIds,
			int[][] positions, int[] mirroredIds, int specialId, int frameDivisor, int tokenId, int frameColumns,
			String itemName, String exitName, String targetName, int[][] targets, int compassFrame, int exitFrame, String markerName,
			int exitIndex, int[] exitPos, String patrolName, Vehicle[] patrols, String guardName, Vehicle[] guards,
			Car player)
	{
		this.map = map;
		this.cols = cols;
		this.rows = rows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.roadTiles = roadTiles;
		this.blockedCells = blockedCells;
		this.frames = frames;
		this.spriteIds = spriteIds;
		this.positions = positions;
		this.mirroredIds = mirroredIds;
		this.specialId = specialId;
		this.frameDivisor = frameDivisor;
		this.tokenId = tokenId;
		this.frameColumns = frameColumns;
		this.targets = targets;
		this.compassFrame = compassFrame;
		this.exitFrame = exitFrame;
		this.frameIndexes = frameIndexes;
		this.exitIndex = exitIndex;
		this.exitPosition = exitPos;
		this.patrols = patrols;
		this.guards = guards;
		this.player = player;
		// The collider takes the camera, so the camera is built first.
		this.camera = new Camera(player, this);
		this.collision = new CarCollider(player, this, this.camera);
		for (int i = 0; i < guards.length; ++i)
			guards[i].bind(this.camera, this.collision);

		for (int i = 0; i < patrols.length; ++i)
			patrols[i].bind(this.camera, this.collision);

		player.setCollaborators(this.camera, this.collision);

        // Uses the default itemCount of ten, since setItemCount can only be called after
        // construction.
        for (int i = 0; i < this.itemCount; ++i) {
            this.placeItem(i);
        }

	}

	/**
	 * Expects images in a fixed order: tile sheet, two sprite sheets, compass sheet, then on stage
	 * 0 patrol, guard, HUD background, gauge panel and counter panel. Other stages skip the patrol
	 * and guard slots, so the HUD background comes from index 6 either way.
	 */
	public void loadImages(Image[] loaded)
	{
		int i = 0;
        Image tileImage = loaded[i++];
        this.tiledLayer = new TiledLayer(this.cols, this.rows, tileImage, this.tileWidth, this.tileHeight);
        Object unusedRef = null;

        // TiledLayer numbers tiles from 1 and treats 0 as empty, so each map value is shifted up
        // by one.
        for (int col = 0; col < this.cols; ++col)
        {
            for (int row = 0; row < this.rows; ++row)
                this.tiledLayer.setCell(col, row, this.map[row][col] + 1);
        }

        for (int slot = 0; slot < 2; ++slot)
            this.images[slot] = loaded[i++];

        this.background = loaded[i++];
        // The compass sheet is cut into a grid three frames wide and six high, eighteen frames in
        // all, which covers every frame updateCompass picks; background holds this sheet only
        // until it is replaced below.
        this.compass = new Sprite(this.background, this.background.getWidth() / 3, this.background.getHeight() / 6);
        if (GameScene.getInstance().getStageIndex() == 0)
        {
            this.patrolImage = loaded[i++];
            this.guardImage = loaded[i++];
            this.background = loaded[i++];
            this.gaugePanel = loaded[i++];
            this.counterPanel = loaded[i++];
        }
        else
        {
            // Skips the patrol and guard slots, which only stage 0 draws.
            i += 2;
            this.background = loaded[i++];
        }

	}

	/**
	 * Releases every vehicle, the collider and the camera and drops every reference; the level
	 * must not be updated or painted afterwards.
	 */
	public void dispose()
	{
		this.map = (int[][]) null;
        this.tiledLayer = null;
        this.roadTiles = null;
        this.blockedCells = (int[][]) null;
        this.player = null;
        int i;
        if (this.patrols != null)
        {
            for (i = 0; i < this.patrols.length; ++i)
            {
                if (this.patrols[i] != null)
                {
                	this.patrols[i].release();
                    this.patrols[i] = null;
                }
            }

            this.patrols = null;
        }

        if (this.guards != null)
        {
            for (i = 0; i < this.guards.length; ++i)
            {
                if (this.guards[i] != null)
                {
                	this.guards[i].release();
                    this.guards[i] = null;
                }
            }

            this.guards = null;
        }

        this.frames = (int[][]) null;

        for (i = 0; i < this.images.length; ++i)
            this.images[i] = null;

        this.images = null;
        this.spriteIds = null;
        this.positions = (int[][]) null;
        this.mirroredIds = null;
        this.frameIndexes = null;
        this.items = (int[][]) null;
        if (this.collision != null)
        {
        	this.collision.release();
            this.collision = null;
        }

        if (this.camera != null)
        {
        	this.camera.release();
            this.camera = null;
        }

        this.compass = null;
        this.targets = (int[][]) null;
        this.patrolImage = null;
        this.guardImage = null;
        this.background = null;
        this.gaugePanel = null;
        this.counterPanel = null;
        this.message = null;
        this.exitPosition = null;
        System.gc();

	}

	/**
	 * Map size in pixels as {width, height}; for example 40 columns of 16-pixel tiles give a width
	 * of 640.
	 */
	public int[] getPixelSize()
	{
		return new int[] {this.cols * this.tileWidth, this.rows * this.tileHeight};
	}

	/**
	 * Linear scan over blockedCells; an entry {3, 7} blocks x 7, y 3.
	 */
	public boolean isBlocked(int x, int y)
	{
		boolean found = false;

        for (int i = 0; i < this.blockedCells.length; ++i)
        {
            if (x == this.blockedCells[i][1] && y == this.blockedCells[i][0])
            {
                found = true;
                break;
            }
        }

        return found;
	}

	/**
	 * Converts a world pixel to tile indexes and reports whether that tile holds one of roadTiles
	 * and is not blocked. An index of zero never counts, so tile row 0 and column 0 are never
	 * road. With 16-pixel tiles, pixel (40, 20) maps to tile (2, 1).
	 */
	public boolean isRoad(int px, int py)
	{
		int col = px / this.tileWidth;
        int row = py / this.tileHeight;
        boolean found = false;

        for (int i = 0; i < this.roadTiles.length; ++i)
        {
            if (col > 0 && row > 0 && col < this.map.length && row < this.map[i].length && this.map[col][row] == this.roadTiles[i] && !this.isBlocked(col, row))
            {
                found = true;
                break;
            }
        }

        return found;
	}

	/**
	 * Called once per stage-0 update. Every stateDuration ticks the phase moves on: 0 goes to 1;
	 * leaving 1 turns chasing off for every patrol and goes to 2 only if all of them report
	 * moving, otherwise it stays in 1 for another period; leaving 2 turns chasing back on and
	 * returns to 0. Once cycling, chasing is on through phases 0 and 1, 200 ticks at the default,
	 * and off for at least 100.
	 */
	private void updatePatrols()
	{
		++this.stateTimer;
        if (this.stateTimer == this.stateDuration)
        {
            this.stateTimer = 0;
            switch (this.state)
            {
                case 0:
                    this.state = 1;
                    break;
                case 1:

                    int i;
                    for (i = 0; i < this.patrolCount; ++i)
                    	this.patrols[i].setChasing(false);

                    // The loop stops at the first patrol that is not moving, so the last index and
                    // phase 2 are reached only when all are moving; with no patrols the phase
                    // stays at 1.
                    for (i = 0; i < this.patrolCount && this.patrols[i].isMoving(); ++i)
                    {
                        if (i == this.patrolCount - 1)
                        {
                            this.state = 2;
                        }

                    }

                    break;
                case 2:

                    for (i = 0; i < this.patrolCount; ++i)
                        this.patrols[i].setChasing(true);
                    this.state = 0;
                }
           

        }

	}

	/**
	 * Uses the vector from the player to the target's top-left corner. Within each octant the
	 * smaller component times ten over the larger gives 0 to 10, and dividing by 5 shifts the
	 * frame by 0, 1 or 2 from that octant's base. Pure +x gives frame 2, -y frame 6, -x frame 11
	 * and +y frame 15.
	 */
	public void updateCompass()
	{
		// choose the compass frame from the direction towards the current target
		int dx = this.targets[this.targetIndex][0] - this.player.getPosition()[0];
        int dy = this.targets[this.targetIndex][1] - this.player.getPosition()[1];
        int clamped = 0;
        int ratio = 0;
        if (dx > 0)
        {
            if (dy > 0)
            {
                if (dx > dy)
                {
                    // Example: dx 100 and dy 30 give ratio 3 and frame 2; dx 50 and dy 50 take the
                    // other branch, ratio 10, frame 17.
                    ratio = dy * 10 / dx;
                    this.compass.setFrame(2 - ratio / 5);
                }
                else
                {
                    ratio = dx * 10 / dy;
                    this.compass.setFrame(15 + ratio / 5);
                }
            }
            else if (dx > Math.abs(dy))
            {
                ratio = Math.abs(dy) * 10 / dx;
                this.compass.setFrame(2 + ratio / 5);
            }
            else
            {
                ratio = dx * 10 / Math.abs(dy);
                this.compass.setFrame(6 - ratio / 5);
            }
        }
        else if (dy > 0)
        {
            if (Math.abs(dx) > dy)
            {
                ratio = dy * 10 / Math.abs(dx);
                this.compass.setFrame(11 + ratio / 5);
            }
            else
            {
                clamped = Math.abs(dx) * 10 / dy;
                // Capping at 9 keeps the shift at most 1, so this branch yields only frames 14 and
                // 15.
                clamped = Math.min(9, clamped);
                this.compass.setFrame(15 - clamped / 5);
            }
        }
        else if (Math.abs(dx) > Math.abs(dy))
        {
            ratio = Math.abs(dy) * 10 / Math.abs(dx);
            this.compass.setFrame(11 - ratio / 5);
        }
        else if (dy != 0)
        {
            // dy is not zero here, so the division holds; when dx and dy are both zero no frame is
            // set and the previous one stays.
            ratio = Math.abs(dx) * 10 / Math.abs(dy);
            this.compass.setFrame(6 + ratio / 5);
        }

	}

	/**
	 * Linear search of mirroredIds for the given value.
	 */
	public boolean isMirrored(int id)
	{
		boolean found = false;

        for (int i = 0; i < this.mirroredIds.length; ++i)
        {
            if (id == this.mirroredIds[i])
            {
                found = true;
                break;
            }
        }

        return found;
	}

	public int getDistance()
	{
		return this.distance;
	}

	/**
	 * Distance is an octagonal estimate: the larger axis gap over 10 plus the smaller over 25, so
	 * gaps of 300 and 100 pixels give 30 + 4 = 34. It reaches 0 only when both gaps are under 10
	 * pixels. Reaching a target that is not the last advances targetIndex and refills half the
	 * gauge; reaching the last sets finished.
	 */
	public void updateTarget()
	{
		this.distance = Math.max(Math.abs(this.player.getPosition()[0] - this.targets[this.targetIndex][0]), Math
                .abs(this.player.getPosition()[1] - this.targets[this.targetIndex][1])) / 10 + Math.min(Math.abs(this.player.getPosition()[0]
                - this.targets[this.targetIndex][0]), Math.abs(this.player.getPosition()[1] - this.targets[this.targetIndex][1])) / 25;
        if (this.distance == 0)
        {
            if (this.targetIndex != this.targetCount - 1)
            {
                ++this.targetIndex;
                // Half of 42 is 21, so a gauge at 30 would reach 51 and is capped back to 42.
                this.gaugeLevel += this.gaugeHeight / 2;
                if (this.gaugeLevel > this.gaugeHeight)
                {
                    this.gaugeLevel = this.gaugeHeight;
                }

                // On stage 1 each target reached sets the scene interval to 20000 and restarts its
                // animation.
                if (GameScene.getInstance().getStageIndex() == 1)
                {
                    GameScene.getInstance().setFrameInterval(20000L);
                    GameScene.getInstance().getAnimation().start();
                }
            }
            else
            {
                // targetIndex stays on the last target, so this is set again on each update while
                // the player remains there.
                this.finished = true;
            }
        }


	}

	/**
	 * Drains only while the car's speed is non-zero, one step each time tickCounter passes
	 * timerLimit: every 11 ticks at the limit and every 51 otherwise, so a full gauge of 42 lasts
	 * about 462 ticks at the limit. It stops at 0; only reaching a target or reset refills it.
	 */
	public void updateGauge()
	{
		if (this.player.getSpeed() != 0)
        {
            if (this.player.isAtLimit())
            {
                this.timerLimit = this.fastInterval;
            }
            else
            {
                this.timerLimit = this.slowInterval;
            }

            // the gauge drops one step every timerLimit ticks while the car moves
            ++this.tickCounter;
            if (this.tickCounter > this.timerLimit && this.gaugeLevel != 0)
            {
                --this.gaugeLevel;
                this.tickCounter = 0;
            }
        }

	}

	/**
	 * Draws random positions for this pickup until one token frame, one column wide and the
	 * token's full height, fits on road. The start at (0, 0) always fails isRoad, forcing at least
	 * one draw; the loop ends only once such a spot is found on the map.
	 */
	public void placeItem(int index)
	{
		this.items[index][1] = 0;
        this.items[index][0] = 0;

        // retry random positions until all four corners of the item lie on free tiles
        while (!this.isRoad(this.items[index][1], this.items[index][0]) || !this.isRoad(this.items[index][1], this.items[index][0] + this.frames[this.tokenId][2] / this.frameColumns) || !this.isRoad(this.items[index][1] + this.frames[this.tokenId][3], this.items[index][0]) || !this.isRoad(this.items[index][1] + this.frames[this.tokenId][3], this.items[index][0] + this.frames[this.tokenId][2] / this.frameColumns))
        {
            // nextInt can be negative, so the remainder lies between -(n-1) and n-1, and abs
            // brings it into 0 to n-1 pixels.
            this.items[index][1] = Math.abs(MiniGame.random.nextInt() % (this.rows * this.tileHeight));
            this.items[index][0] = Math.abs(MiniGame.random.nextInt() % (this.cols * this.tileWidth));
        }

	}

	public boolean isFinished()
	{
		return this.finished;
	}

	public int getGaugeLevel()
	{
		return this.gaugeLevel;
	}

	public int getExitState()
	{
		return this.exitState;
	}

	/**
	 * Changes how many pickups update and paint use without placing any; must not exceed ten, the
	 * length of items, and reset sets it back to ten.
	 */
	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}

	/**
	 * Only the first guardCount guards are updated and drawn; reset still restarts all of them.
	 */
	public void setGuardCount(int guardCount)
	{
		this.guardCount = guardCount;
	}

	/**
	 * Only the first patrolCount patrols take part in updatePatrols, update and paint.
	 */
	public void setPatrolCount(int patrolCount)
	{
		this.patrolCount = patrolCount;
	}

	/**
	 * Must be set before play, because updateTarget treats index targetCount - 1 as the last
	 * target.
	 */
	public void setTargetCount(int targetCount)
	{
		this.targetCount = targetCount;
	}

	/**
	 * Runs one frame of logic: the camera, then the player, then target distance and compass,
	 * which every stage uses; the rest runs only on stage 0.
	 */
	public void update()
	{
		this.camera.update();
        this.player.move();
        this.updateTarget();
        this.updateCompass();
        if (GameScene.getInstance().getStageIndex() == 0)
        {
            this.updatePatrols();
            this.updateGauge();
            // Cycles the pickup animation through frames 0 to 3.
            if (this.animFrame == 3)
            {
                this.animFrame = 0;
            }
            else
            {
                ++this.animFrame;
            }

            for (int i = 0; i < this.itemCount; ++i)
            {
                // Overlap is tested in screen pixels, so pickup and exit positions are shifted by
                // the camera offset; the size is one token frame.
                if (this.collision.overlapsRect(this.items[i][0] - this.camera.getOffset()[0], this.items[i][1] - this.camera.getOffset()[1], this.frames[this.tokenId][2] / this.frameColumns, 
                		this.frames[this.tokenId][3]))
                {
                    // Extends the time by setting the interval to the elapsed time plus 10000,
                    // restarts the animation and starts the +10 sec message; the pickup is moved
                    // to (0, 0) instead of being placed again.
                    GameScene.getInstance().setFrameInterval(GameScene.getInstance().getAnimation().getElapsedMillis() + 10000L);
                    GameScene.getInstance().getAnimation().start();
                    this.flashCounter = 0;
                    this.message = this.positiveTimeText;
                    this.items[i][0] = 0;
                    this.items[i][1] = 0;
                }
            }

            // The exit takes part only outside arcade mode and outside the scene named Racing;
            // touching it sets exitState to 1, which paintCounter shows as 1 / 1.
            if (!GameScene.getInstance().isArcadeMode() && !GameScene.getInstance().getName().equals("Racing") 
            		&& this.collision.overlapsRect(this.exitPosition[0] - this.camera.getOffset()[0], this.exitPosition[1] - this.camera.getOffset()[1],
                            this.frames[this.exitIndex][2], this.frames[this.exitIndex][3]))
            {
                this.exitState = 1;
            }

            for (int i = 0; i < this.patrolCount; ++i)
            	this.patrols[i].update();

            for (int i = 0; i < this.guardCount; ++i)
            	this.guards[i].update();
        }


	}

	/**
	 * Draws back to front so later layers cover earlier ones. Besides drawing, it starts the crash
	 * message and advances flashCounter, so a message lasts flashDuration paint calls, and only
	 * stage 0 shows messages and the gauge.
	 */
	public void paint(Graphics graphics, TextRenderer renderer, int hudY)
	{
		this.paintMap(graphics);
        this.paintTargetMarker(graphics);
        if (GameScene.getInstance().getStageIndex() == 0)
        {
            for (int i = 0; i < this.patrolCount; ++i)
            {
                int[] position = this.patrols[i].getPosition();
                int[] relative = this.patrols[i].getRelativePos();
                int[] box = this.patrols[i].getCurrentBox();
                // Only patrols inside the camera view are drawn.
                if (this.camera.isInView(position, box))
                {
                    // A crashed patrol gets a red disc under its sprite and, while still alive,
                    // the -10 sec text above it.
                    if (this.patrols[i].isCrashed())
                    {
                        graphics.setColor(16711680);
                        graphics.fillArc(relative[0], relative[1], box[3], box[2], 0, 360);
                        
                        if (this.patrols[i].isAlive())
                        {
                        	renderer.setColor(MainCanvas.softKeyColors[0]);  
                            renderer.drawString(graphics, this.negativeTimeText, relative[0], relative[1] - box[3], 20);
                        }
                    }

                    // The vehicle's crash code serves as the drawRegion transform; anchor 20 is
                    // TOP | LEFT.
                    graphics.drawRegion(this.patrolImage, box[0], box[1], box[2], box[3], this.patrols[i].getCrashCode(), relative[0],
                    		relative[1], 20);
                }
            }

            for (int i = 0; i < this.itemCount; ++i)
            {
                // Source x moves one frame width per animFrame; a 64-pixel strip with 4 columns
                // gives offsets 0, 16, 32 and 48.
                graphics.drawRegion(this.images[this.frameIndexes[this.tokenId]], this.frames[this.tokenId][0] + this.animFrame
                		* this.frames[this.tokenId][2] / this.frameColumns, this.frames[this.tokenId][1], this.frames[this.tokenId][2]
                		/ this.frameColumns, this.frames[this.tokenId][3], 0, this.items[i][0] - this.camera.getOffset()[0],
                		this.items[i][1] - this.camera.getOffset()[1], 20);
            }

            // Same conditions as the exit test in update; once exitState is 1 the exit is no
            // longer drawn.
            if (!GameScene.getInstance().isArcadeMode() && !GameScene.getInstance().getName().equals("Racing") 
            		&& this.exitState == 0)
                graphics.drawRegion(this.images[this.frameIndexes[this.exitIndex]],
                		this.frames[this.exitIndex][0], this.frames[this.exitIndex][1], this.frames[this.exitIndex][2], 
                		this.frames[this.exitIndex][3], 0, this.exitPosition[0] - this.camera.getOffset()[0], 
                		this.exitPosition[1] - this.camera.getOffset()[1], 20);

            for (int i = 0; i < this.guardCount; ++i)
            {
                int[] relative = this.guards[i].getRelativePos();
                int[] box = this.guards[i].getCurrentBox();
                int[] position = this.guards[i].getPosition();
                if (this.camera.isInView(position, box))
                {
                    graphics.drawRegion(this.guardImage, box[0], this.guards[i].getCurrentBox()[1], box[2], box[3],
                    		this.guards[i].getCrashCode(), relative[0], relative[1], 20);
                }
            }

            this.player.draw(graphics);
            this.paintCompass(graphics);
            this.paintSprites(graphics);
            // The counter restarts on every paint in which the collider reports a crash, so the
            // message stays up while crashing continues.
            if (this.collision.isCrashed())
            {
                this.flashCounter = 0;
                this.message = this.negativeTimeText;
            }

            // The message sits one text height above the player's position.
            if (this.flashCounter < this.flashDuration)
            {
                ++this.flashCounter;
                renderer.setColor(MainCanvas.softKeyColors[1]);
                renderer.drawString(graphics, this.message, this.player.getPosition()[0] - this.camera.getOffset()[0],
                		this.player.getPosition()[1] - renderer.getHeight() - this.camera.getOffset()[1], 20);
            }

            this.paintHud(graphics, renderer, hudY);
            // The gauge is drawn just right of the HUD background.
            this.paintGauge(graphics, renderer, this.background.getWidth(), hudY);
        }
        else
        {
            // Other stages add only the player, target marker sprite, decorations and HUD to the
            // map and target corners.
            this.player.draw(graphics);
            this.paintCompass(graphics);
            this.paintSprites(graphics);
            this.paintHud(graphics, renderer, hudY);
        }


	}

	/**
	 * Moving the layer by minus the camera offset puts the world pixel at that offset on screen
	 * pixel (0, 0).
	 */
	public void paintMap(Graphics graphics)
	{
		((Layer) (this.tiledLayer)).setPosition(-this.camera.getOffset()[0], -this.camera.getOffset()[1]);
        this.tiledLayer.paint(graphics);
	}

	/**
	 * Draws white corner brackets inside the target rectangle, each an L of two 6-by-2 bars, then
	 * the exitFrame region centred in the rectangle.
	 */
	public void paintTargetMarker(Graphics graphics)
	{
		graphics.setColor(16777215);
        int arm = 6, thickness = 2;
        graphics.fillRect(this.targets[this.targetIndex][0] - this.camera.getOffset()[0], this.targets[this.targetIndex][1] 
        		- this.camera.getOffset()[1], arm, thickness);
        graphics.fillRect(this.targets[this.targetIndex][2] - this.camera.getOffset()[0] - arm, 
        		this.targets[this.targetIndex][1] - this.camera.getOffset()[1], arm, thickness);
        graphics.fillRect(this.targets[this.targetIndex][0] - this.camera.getOffset()[0], this.targets[this.targetIndex][3] 
        		- this.camera.getOffset()[1] - thickness, arm, thickness);
        graphics.fillRect(this.targets[this.targetIndex][2] - this.camera.getOffset()[0] - arm, this.targets[this.targetIndex][3] 
        		- this.camera.getOffset()[1] - thickness, arm, thickness);
        graphics.fillRect(this.targets[this.targetIndex][0] - this.camera.getOffset()[0], this.targets[this.targetIndex][1]
        		- this.camera.getOffset()[1], thickness, arm);
        graphics.fillRect(this.targets[this.targetIndex][2] - this.camera.getOffset()[0] - thickness, this.targets[this.targetIndex][1] 
        		- this.camera.getOffset()[1], thickness, arm);
        graphics.fillRect(this.targets[this.targetIndex][0] - this.camera.getOffset()[0], this.targets[this.targetIndex][3] 
        		- this.camera.getOffset()[1] - arm, thickness, arm);
        graphics.fillRect(this.targets[this.targetIndex][2] - this.camera.getOffset()[0] - thickness, this.targets[this.targetIndex][3] 
        		- this.camera.getOffset()[1] - arm, thickness, arm);
        // Centring example: a target from x 100 to 140 with a 16-pixel frame draws at 100 + 20 - 8
        // = 112 before the camera shift.
        graphics.drawRegion(this.images[this.frameIndexes[this.exitFrame]], this.frames[this.exitFrame][0], 
        		this.frames[this.exitFrame][1], this.frames[this.exitFrame][2], this.frames[this.exitFrame][3], 
        		0, this.targets[this.targetIndex][0] + (this.targets[this.targetIndex][2] - this.targets[this.targetIndex][0]) / 2 
        		- this.frames[this.exitFrame][2] / 2 - this.camera.getOffset()[0], this.targets[this.targetIndex][1] 
        		+ (this.targets[this.targetIndex][3] - this.targets[this.targetIndex][1]) / 2 
        		- this.frames[this.exitFrame][3] / 2 - this.camera.getOffset()[1], 20);
	}

	/**
	 * Draws the compassFrame region centred horizontally on the target with its bottom at the
	 * target's vertical centre, one pixel lower or higher on alternate calls.
	 */
	public void paintCompass(Graphics graphics)
	{
		this.bobDirection *= -1;
        graphics.drawRegion(this.images[this.frameIndexes[this.compassFrame]], this.frames[this.compassFrame][0], 
        		this.frames[this.compassFrame][1], this.frames[this.compassFrame][2], this.frames[this.compassFrame][3], 0, this.targets[this.targetIndex][0]
        		+ (this.targets[this.targetIndex][2] - this.targets[this.targetIndex][0]) / 2 - this.frames[this.compassFrame][2] / 2 
        		- this.camera.getOffset()[0], this.targets[this.targetIndex][1] + (this.targets[this.targetIndex][3] - this.targets[this.targetIndex][1])
        		/ 2 - this.frames[this.compassFrame][3] - this.camera.getOffset()[1] + this.bobDirection, 20);
	}

	/**
	 * Draws each decoration in view whose region lives in image 0; those in image 1 are skipped
	 * here. The specialId one shows the frame picked by the patrol phase out of frameDivisor
	 * columns, entries whose index i is listed in mirroredIds use transform 2 (mirror), and the
	 * rest are drawn unchanged.
	 */
	public void paintSprites(Graphics graphics)
	{
		for (int i = 0; i < this.spriteIds.length; ++i)
        {
            if (this.camera.isInView(this.positions[i], this.frames[this.spriteIds[i]]))
            {
                if (this.frameIndexes[this.spriteIds[i]] == 0)
                {
                    if (this.spriteIds[i] == this.specialId)
                    {
                        graphics.drawRegion(this.images[this.frameIndexes[this.spriteIds[i]]], this.frames[this.spriteIds[i]]
                        		[0] + this.state * this.frames[this.spriteIds[i]][2] / this.frameDivisor, 
                        		this.frames[this.spriteIds[i]][1], this.frames[this.spriteIds[i]]
                        		[2] / this.frameDivisor, this.frames[this.spriteIds[i]][3], 0, this.positions[i][0] - this.camera.getOffset()[0], 
                        		this.positions[i][1] - this.camera.getOffset()[1], 20);
                    }
                    else if (this.isMirrored(i))
                    {
                        graphics.drawRegion(this.images[this.frameIndexes[this.spriteIds[i]]], this.frames[this.spriteIds[i]][0], 
                        		this.frames[this.spriteIds[i]][1], this.frames[this.spriteIds[i]][2], this.frames[this.spriteIds[i]][3], 2, 
                        		this.positions[i][0] - this.camera.getOffset()[0], this.positions[i][1] - this.camera.getOffset()[1], 20);
                    }
                    else
                    {
                        graphics.drawRegion(this.images[this.frameIndexes[this.spriteIds[i]]], this.frames[this.spriteIds[i]][0], 
                        		this.frames[this.spriteIds[i]][1], this.frames[this.spriteIds[i]][2], this.frames[this.spriteIds[i]][3], 0, 
                        		this.positions[i][0] - this.camera.getOffset()[0], 
                        		this.positions[i][1] - this.camera.getOffset()[1], 20);
                    }
                }

            }
        }
	}

	/**
	 * Draws the panel at x - 3, the F and E labels, and a tube outline gaugeHeight pixels tall
	 * with angled ends, then the fill: full is all coloured, empty all grey, otherwise the top
	 * gaugeHeight - gaugeLevel pixels are grey and the rest coloured.
	 */
	public void paintGauge(Graphics graphics, TextRenderer renderer, int x, int y)
	{
		graphics.drawImage(this.gaugePanel, x - 3, y, 20);
        renderer.setColor(MainCanvas.softKeyColors[0]);
        renderer.drawString(graphics, "F", x + 1, y + 17, 20);
        renderer.drawString(graphics, "E", x + 1, y + 52, 20);
        // x and y now address the top of the tube; the four fill columns run from x - 3 to x.
        x += 16;
        y += 18;
        graphics.setColor(0);
        graphics.drawLine(x - 4, y + 2, x - 2, y);
        graphics.drawLine(x - 1, y, x + 1, y + 2);
        graphics.drawLine(x - 4, y + 3, x - 4, y + this.gaugeHeight);
        graphics.drawLine(x + 1, y + 3, x + 1, y + this.gaugeHeight);
        graphics.drawLine(x - 4, y + this.gaugeHeight + 1, x - 2, y + this.gaugeHeight + 3);
        graphics.drawLine(x - 1, y + this.gaugeHeight + 3, x + 1, y + this.gaugeHeight + 1);
        if (this.gaugeLevel == this.gaugeHeight)
        {
            graphics.setColor(16627968);
            graphics.drawLine(x, y + 2, x, y + this.gaugeHeight + 1);
            graphics.drawLine(x - 1, y + 1, x - 1, y + this.gaugeHeight + 2);
            graphics.setColor(16617216);
            graphics.drawLine(x - 2, y + 1, x - 2, y + this.gaugeHeight + 2);
            graphics.setColor(16601856);
            graphics.drawLine(x - 3, y + 2, x - 3, y + this.gaugeHeight + 1);
        }
        else if (this.gaugeLevel == 0)
        {
            graphics.setColor(11645361);
            graphics.drawLine(x - 3, y + 2, x - 3, y + this.gaugeHeight + 1);
            graphics.drawLine(x - 2, y + 1, x - 2, y + this.gaugeHeight + 2);
            graphics.drawLine(x - 1, y + 1, x - 1, y + this.gaugeHeight + 2);
            graphics.drawLine(x, y + 2, x, y + this.gaugeHeight + 1);
        }
        else
        {
            graphics.setColor(11645361);
            // Example: a level of 30 leaves 12 empty pixels, so column x - 3 is grey from y + 2 to
            // y + 13 and coloured from y + 15 down, with the black lines between marking the
            // surface.
            graphics.drawLine(x - 3, y + 2, x - 3, y + this.gaugeHeight - this.gaugeLevel + 1);
            graphics.drawLine(x - 2, y + 1, x - 2, y + this.gaugeHeight - this.gaugeLevel + 2);
            graphics.drawLine(x - 1, y + 1, x - 1, y + this.gaugeHeight - this.gaugeLevel + 2);
            graphics.drawLine(x, y + 2, x, y + this.gaugeHeight - this.gaugeLevel + 1);
            graphics.setColor(0);
            graphics.drawLine(x - 1, y + this.gaugeHeight - this.gaugeLevel + 1, x, y + this.gaugeHeight - this.gaugeLevel + 2);
            graphics.drawLine(x - 2, y + this.gaugeHeight - this.gaugeLevel + 1, x - 3, y + this.gaugeHeight - this.gaugeLevel + 2);
            graphics.setColor(16627968);
            graphics.drawLine(x, y + 3 + this.gaugeHeight - this.gaugeLevel, x, y + this.gaugeHeight + 1);
            graphics.drawLine(x - 1, y + 2 + this.gaugeHeight - this.gaugeLevel, x - 1, y + this.gaugeHeight + 2);
            graphics.setColor(16617216);
            graphics.drawLine(x - 2, y + 2 + this.gaugeHeight - this.gaugeLevel, x - 2, y + this.gaugeHeight + 2);
            graphics.setColor(16601856);
            graphics.drawLine(x - 3, y + 3 + this.gaugeHeight - this.gaugeLevel, x - 3, y + this.gaugeHeight + 1);
        }

	}

	/**
	 * Draws the HUD background at the left edge, centres the compass sprite on it 4 pixels above
	 * the middle, and centres the distance with an m suffix along its bottom.
	 */
	public void paintHud(Graphics graphics, TextRenderer renderer, int y)
	{
		graphics.drawImage(this.background, 0, y, 20);
        ((Layer) (this.compass)).setPosition((this.background.getWidth() - ((Layer) (this.compass)).getWidth()) / 2, 
        		y + (this.background.getHeight() - ((Layer) (this.compass)).getHeight()) / 2 - 4);
        this.compass.paint(graphics);
        renderer.setColor(MainCanvas.softKeyColors[0]);
        renderer.drawString(graphics, this.distance + "m", (this.background.getWidth() - renderer.stringWidth(this.distance + "m")) / 2, 
        		y + this.background.getHeight() - renderer.getHeight() + 1, 20);
	}

	/**
	 * Right-aligns the counter panel to one third of the screen width, centred vertically on y /
	 * 2, and writes the exit count out of one after it.
	 */
	public void paintCounter(Graphics graphics, TextRenderer renderer, int y)
	{
		graphics.drawImage(this.counterPanel, MiniGame.screenSize[0] / 3 - this.counterPanel.getWidth(), y / 2 
				- this.counterPanel.getHeight() / 2, 20);
        renderer.setColor(MainCanvas.softKeyColors[0]);
        renderer.drawString(graphics, " " + this.exitState + " / 1", MiniGame.screenSize[0] / 3, y / 2
        		- renderer.getHeight() / 2, 20);
	}

	/**
	 * Shows targetIndex over targetCount from half the screen width, centred vertically on y / 2.
	 */
	public void paintTargetCounter(Graphics graphics, TextRenderer renderer, int y)
	{
		renderer.setColor(MainCanvas.softKeyColors[0]);
        renderer.drawString(graphics, " " + this.targetIndex + " / " + this.targetCount, MiniGame.screenSize[0] 
        		/ 2, y / 2 - renderer.getHeight() / 2, 20);
	}

	/**
	 * Returns per-run state to its start: ten pickups placed again; phase, target, gauge, message
	 * and exit cleared; camera and collider reset; patrols restarted and guards restarted with
	 * restartReversed. The guard, patrol and target counts and the loaded images are kept.
	 */
	public void reset()
	{
		this.animFrame = 0;
        this.itemCount = 10;

        for (int i = 0; i < this.itemCount; ++i)
            this.placeItem(i);

        this.state = 0;
        this.stateTimer = 0;
        this.targetIndex = 0;
        this.bobDirection = -1;
        this.tickCounter = 0;
        this.timerLimit = 0;
        this.distance = 0;
        this.finished = false;
        this.flashCounter = this.flashDuration;
        this.gaugeLevel = this.gaugeHeight;
        this.message = null;
        this.exitState = 0;
        this.camera.reset();
        this.collision.clearCrashed();

        // Walks the whole arrays, not just patrolCount or guardCount entries, skipping null slots.
        for (int i = 0; i < this.patrols.length; ++i)
            if (this.patrols[i] != null)
            	this.patrols[i].restart();

        for (int i = 0; i < this.guards.length; ++i)
            if (this.guards[i] != null)
            	this.guards[i].restartReversed();
	}
}
