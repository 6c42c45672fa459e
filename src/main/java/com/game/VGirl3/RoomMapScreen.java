package com.game.VGirl3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.al.game.events.GameContext;

/**
 * Room map that blinks a sync icon beside rooms 0 and 3 and, on start, sends three requests and
 * hands them to a poller.
 */
public class RoomMapScreen extends MapItemScreen
{
	/** These variables indicates if sync for email and SMS are enabled or not. */
	public static boolean emailSyncEnabled = false, smsSyncEnabled = false;
	
	private Image syncIcon;
	
	private int blinkTick;
	
	/**
	 * constructor
	 */
	public RoomMapScreen()
	{
		super(screenName);
	}
	
	/**
	 * Static, so it is already set when the constructor passes it to super.
	 */
	public static String screenName="RoomMap";
	/**
	 * request to be sent on the next update
	 */
	GameContext pendingMessage;
	public void onStart()
	{
		super.onStart();
		try
		{
			syncIcon = Image.createImage("/msg.png");
		}
		catch(Exception e)
		{
			//Do nothing.
		}

		if(MainCanvas.isGameEnd)
		{
			pendingMessage = null;
			//Display the game end dialog
			if(!MainCanvas.endDialogDismissed)
			{
				// isBlocked makes paint draw the dialog instead of the icons.
				isBlocked = true;
				((MainCanvas)getStage()).popSoftLabels();
				((MainCanvas)getStage()).pushSoftLabels(MainCanvas.softKeyYes, MainCanvas.softKeyNo);
				((MainCanvas)getStage()).showDialog(MainCanvas.blinkEndgameTitle, MainCanvas.blinkEndgameContent);
			}
		}
		else
		{
			//If not game end, send the events required from this screen.
			pendingMessage = ((MainCanvas)getStage()).getFinalResultEvent();
		}
		
		GameContext[] out = 
		{
			new GameContext(1, "Request Next Minigame Details", "".getBytes(), null), 
			new GameContext(1, "Request SMS Sync", "".getBytes(), null), 
			new GameContext(1, "Request Email Sync", "".getBytes(), null)
		};

		for (int n = 0; n < out.length; n++)
		{
			EventHandler.handleEvent(out[n], this, getStage());
		}
		// The requests go out once above, then to the poller with 5000 per request and a false
		// flag each.
		poller = new RequestPoller(this, out, new long[] { 5000L, 5000L, 5000L }, new boolean[out.length]);
		poller.start();
	}

	/**
	 * override handleStop
	 */
	public void onStop()
	{
		super.onStop();
		syncIcon = null;
	}
	
	/**
	 * overriding key handler
	 * @param keyCode code
	 * @param when time stamp
	 */
	public void keyPressed(int keyCode, long when)
	{
		if(MainCanvas.isGameEnd && !MainCanvas.endDialogDismissed)
		{
			((MainCanvas) getStage()).dialogKeyPressed(keyCode, when);
		}
		// Runs even while the end dialog takes the key.
		super.keyPressed(keyCode, when);
	}	
	
	/**
	 * handles soft key events
	 * @param eventCode event code
	 * @param softKeyString soft key label
	 */
	public void onSoftKey(int eventCode, String softKeyString)
	{
		if(eventCode == -6)
		{
			if(MainCanvas.softKeyYes.equals(softKeyString)) 
			{
				//Restart the game from the beginning.
				try
				{
					((MainCanvas)getStage()).closeDialog();
					EventHandler.handleEvent(GameContext.forName("Restart"), this, getStage());

					// Reset so the end dialog shows again at the next game end.
					MainCanvas.endDialogDismissed=false;
					getStage().popSoftLabels();
					//resource are unloaded on screen stop.
					getStage().resetLayerNamed(getName());
				}
				catch(Exception e)
				{
					((MainCanvas)getStage()).showError(this, "[ContentPlayer]dispatchSoftKey - "+ e.toString());
				}
			}
			else if(MainCanvas.softKeyMenu.equals(softKeyString)) 
			{
				//Open menu from end game dialog.
				((MainCanvas)getStage()).setInSession(true);
				// A result of 1 resets this layer; any other result keeps it.
				if (EventHandler.handleEvent(GameContext.forName("Main Menu"), this, getStage()) == 1)
				{
					getStage().popSoftLabels();
					getStage().resetLayerNamed(getName());
				}
			}
		}
		else if(eventCode == -7 && MainCanvas.softKeyNo.equals(softKeyString))
		{
			((MainCanvas)getStage()).closeDialog();
			getStage().popSoftLabels();
			getStage().pushSoftLabels(MainCanvas.softKeyMenu, null);
			
			// Keeps the end dialog from showing on later starts.
			MainCanvas.endDialogDismissed = true;
			isBlocked = false;
			MainCanvas.mapHintPending=false;
			MainCanvas.endGameNotice=false;
		}
	}
	
	/**
	 * Handles SMS and Email sync and the next minigame details.
	 */
	public void onResponse(GameContext ctx)
	{
		if(ctx.getName().equals("Email Sync")){
			// Any nonzero value enables sync.
			if(ctx.readInt() == 0)
				emailSyncEnabled = false;
			else
				emailSyncEnabled = true;
		}
		else if(ctx.getName().equals("SMS Sync")){
			if(ctx.readInt() == 0)
				smsSyncEnabled = false;
			else
				smsSyncEnabled = true;
		}
		else if (ctx.getName().equals("Next Minigame Details")){
			// An int then a long, in that order.
			int value = ctx.readInt();
			long time = ctx.readLong();
			((MainCanvas)getStage()).setNextEvent(value, time);
		}
	}
	
	/**
	 * overriding update
	 */
	public void update()
	{
		super.update();
		blinkTick++;
		
		if (pendingMessage != null)
		{
			if (EventHandler.handleEvent(pendingMessage, this, getStage()) == 1)
				getStage().resetLayerNamed(getName());
			pendingMessage = null;
		}
	}
	
	/**
	 * overriding paint
	 * @param g graphics object
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		
		if(!isBlocked&&!MainCanvas.mapHintPending)
		{
			// Visible when blinkTick % 4 is 2 or 3: two ticks on, two off, for both icons
			// together. Each icon sits 1.5 icon widths left of its room.
			if(emailSyncEnabled && (blinkTick % 4 == 2 || blinkTick % 4 == 3))
				g.drawImage(syncIcon, roomPositions[0][0] - (syncIcon.getWidth() * 3 / 2), roomPositions[0][1], Graphics.TOP | Graphics.LEFT);
			
			if(smsSyncEnabled && (blinkTick % 4 == 2 || blinkTick % 4 == 3))
				g.drawImage(syncIcon, roomPositions[3][0] - (syncIcon.getWidth() * 3 / 2), roomPositions[3][1], Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			((MainCanvas) getStage()).drawDialog(g);
		}
	}
}
