package com.game.VGirl3;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.LoadingProgress;
import com.al.VGirl3.core.MiniGame;

/**
 * Chat mini-game: a list of [G] messages; choosing one types out a matching [Q] message, then a
 * matching [A] message, and the number of picks sets the score bonus.
 */
public class ChatScreen extends Scene implements LoadingProgress
{
	private final int visibleRows;
	
	private final int[] origin;//selection box, position start
	private final int[] frameSize;//selection box, width, height
	private final int[] frameColors;//selection box, border colours, outermost to innermost
	
	private final int[] textOffset;//row text, position offset from the row bullet
	
	private final int[] bubbleOrigin;//chat bubble, drawing start
	private final int[] bubbleSize;
	private final int[][] bubbleColors;
	private final int[] tailSize;//chat bubble, tail width, height
	private final int[] tailOffset;//chat bubble, tail start pos offset
	
	private final int highlightColor;
	
	private final int lineCount;
	
	private final int[] bubblePadding;
	private final int[] textArea;//bubble text area width, height
	private int lineHeight;//calculated after font is initialised

	private final int progressMax;
	
	private final int[] iconGap;
	
	private String[] headerPaths;
	private int textBaselineOffset; // For vertical text centering
	private final int[] rowSize; // Size of each selectable row
	private final String[] chatImagePaths; // File paths of other images
	private Image[] images; // All images used
	private String[] messageTexts; // Texts for each message
	private int[] pairIndices; // 2 element array, messageTexts indices for which to display
	private int[] typeQIndices; // Indices for all [Q] messages
	private int[] typeAIndices; // Indices for all [A] messages
	private int[] replyIds; // ID values for [G], [Q], [A]
	private String[][] wrappedLines; // Array of string arrays from messageTexts passed through word wrap
	private int visibleLineCount; // Number of lines that can be displayed in a response bubble (based on text area height and line height)
	private int[] revealedChars; // Per bubble how many individual chars have been shown, up to the length of the full text
	private int[] bubbleScroll; // Per bubble how many lines of text have been scrolled for cases where there are more than can displayed at once
	private int[][] cumulativeCharCounts; // Used in calculating which lines need to scroll
	private long timestamp;
	private int activeBubble; // -1 = neither bubble, 0 = [Q] bubble, 1 = [A] bubble
	private final int[] typingDelayRange; // Range of random number of ticks to wait after the [Q] text is finished
	private int pauseTicks; // Amount of ticks remaining to wait
	private final int maxHoldTicks; // Amount of ticks to wait after full text is revealed before moving to next state
	private int holdTicks; // Amount of ticks remaining to wait after full text is revealed
	private int expectedMessageCount; //number of messages (resource_loaded) per chat session
	private Vector messages;
	private boolean playing;
	private int phase; // 0 = reviewing content list, 1 = [Q] shown, waiting for scrolling or input, 2 = [A] animation, 3 = [A] shown, waiting for scrolling or input
	private boolean awaitingInput; // Used to keep user from progressing before text is full on screen
	private Random random;
	private int playCount;
	private final int[] levelBonuses;
	private final int[] levelThresholds;
	private boolean showingIntro;
	private int[] typeGIndices;
	private int selectedIndex;
	private int highlightRow;//index of highlighted message row
	private int scrollOffset; // For handling scrolling if there are more messages than can display at once

	public static String scoreTitle;
	public static String[] scoreSubtitles = new String[2];
	
	private boolean showingScore; // Show the score dialog

	private int loadingPercent;
	public static String introTitle;
	public static String introText;
	
	public ChatScreen(GameContext ctx, String name)
	{
		super(name);
		
		this.visibleRows = 5;
				
		this.origin = new int[] {6, 35};//start postion
		
		this.frameSize = new int[] {228, 89};//x, y
		
		this.frameColors = new int[] {0x000000, 0xFFFFFF, 0x59A5BD, 0xDCF7FF};//outer, inner, highlight, selection
						
		this.textOffset = new int[] {20, 5};
		
		bubbleOrigin = new int[] {2, 141};
		bubbleSize = new int[] {154, 72};
		bubbleColors = new int[][] {{0x000000, 0xCDF0FF, 0x2975A4, 0xFFFFFF}, {0x000000, 0xFF9B71, 0xA23800, 0xFFFFFF}};
		tailSize = new int[] {12, 12};
		// The tail starts at x 153, the bubble's last column, so it joins the border.
		tailOffset = new int[] {bubbleSize[0] - 1, 40};
		
		highlightColor = 0xFF9B71;
		
		lineCount = 5;
		
		bubblePadding = new int[] {9, 9}; // between bubble border and text
		// With these sizes the text area is 154 - 27 = 127 wide and 72 - 18 = 54 high.
		textArea = new int[] {bubbleSize[0] - (bubblePadding[0] * 3), bubbleSize[1] - (bubblePadding[1] * 2)}; // full size of text area inside bubbles
		// onStart adds to this value rather than setting it, so it holds only the spacing until
		// then.
		lineHeight = 2; // line spacing, actual line height will be added to this
		
		progressMax = 100;
		
		iconGap = new int[] {17, 8};

		headerPaths = new String[] {"/emailHeader_240x320_arielle.png", "/emailHeader_240x320_bree.png", "/emailHeader_240x320_chloe.png"};
		textBaselineOffset = 0;
		// Each row is 224 by (89 - 4) / 5 = 17 pixels, rounded down.
		rowSize = new int[] {this.frameSize[0] - 4, (this.frameSize[1] - 4) / this.visibleRows};
		chatImagePaths = new String[] {"/chat_bullet.jpg", "/chat_arrow.png", "/chat_photo1.png"};
		messages = new Vector();
		selectedIndex = 0;//current selected row
		highlightRow = 0;
		scrollOffset = 0; // Default to top of the list
		loadingPercent = 0;
		pairIndices = new int[2];
		wrappedLines = new String[2][0];
		timestamp = 0;
		revealedChars = new int[2];
		bubbleScroll = new int[2];
		cumulativeCharCounts = new int[2][0];
		activeBubble = -1;
		typingDelayRange = new int[] {5, 15};
		pauseTicks = 0;
		maxHoldTicks = 10;
		holdTicks = 0;
		expectedMessageCount = 0;
		playing = true;
		phase = 0;
		awaitingInput = false;
		// levelThresholds and levelBonuses are parallel; levelIndex picks one index into both.
		levelBonuses = new int[] {2, 4, 6, 8, 10};
		levelThresholds = new int[] {0, 2, 4, 8, 12};
		showingIntro = false;
		showingScore = false;
		
		try
		{
			ctx.readString();//skipped value
			// The counts arrive as decimal strings and size the index arrays filled in onStart; a
			// message list with more of a type than declared overflows them there.
			typeGIndices = new int[Integer.parseInt(ctx.readString())];
			typeQIndices = new int[Integer.parseInt(ctx.readString())];
			typeAIndices = new int[Integer.parseInt(ctx.readString())];
			// If any count fails to parse, expectedMessageCount stays 0 and the size checks in
			// onMessage and onResponse never match.
			expectedMessageCount = typeGIndices.length + typeQIndices.length + typeAIndices.length;
		}
		catch (Exception e)
		{
			//Do nothing
		}
		random = new Random();
		
		// hide on start
		setVisible(false);
	}
	
	/**
	 * this method is called during start operation
	 */
	protected void onStart()
	{
		loadingPercent = 0;
		// For example, a font height of 14 gives lineHeight 2 + 13 = 15 and visibleLineCount 54 /
		// 15 = 3.
		lineHeight += MainCanvas.getFontRenderer().getHeight() - 1; // font height minus 1 added to the line spacing
		visibleLineCount = textArea[1] / lineHeight; // Based on updated line height
		// paint relies on this slot order: 0 corner image, 1 row bullet, 2 [Q] icon, 3 header used
		// as the [A] icon.
		images = new Image[chatImagePaths.length + 1]; // Plus 1 for the header image
		try
		{
			for (int n = 0; n < images.length - 1; n++)
			{
				images[n] = Image.createImage(chatImagePaths[n]);
			}
			// selectedGirl is used 1-based here; values outside 1 to 3 throw
			// ArrayIndexOutOfBoundsException, which the IOException catch does not handle.
			images[images.length - 1] = Image.createImage(headerPaths[((MainCanvas) getStage()).selectedGirl - 1]);
		}
		catch (IOException e)
		{
			// A failed load is only printed; the slot stays null and paint dereferences every
			// slot.
			e.printStackTrace();
		}
		// These parallel arrays are indexed by position in messages. Each message is read as four
		// strings in order: type, speaker id, text, reply id.
		replyIds = new int[messages.size()];
		messageTexts = new String[messages.size()];
		speakerIds = new int[messages.size()];
		int gotoCount = 0;
		int qCount = 0;
		int aCount = 0;
		for (int n = 0; n < messages.size(); n++)
		{
			GameContext ctx = (GameContext) messages.elementAt(n);
			String type = ctx.readString(); // message type
			// The type arrays hold positions into the shared arrays. A type other than G, Q or A
			// goes into none of them but still gets its ids and text.
			int index = n;
			if (type.equals("G")) // Separate out the types from each other
				typeGIndices[gotoCount++] = index; // For G, use gotoCount then increment
			else if (type.equals("Q"))
				typeQIndices[qCount++] = index;
			else if (type.equals("A"))
				typeAIndices[aCount++] = index;
			speakerIds[n] = Integer.parseInt(ctx.readString()); // Matched against the reply id of the selected message when picking the next message
			messageTexts[n] = ctx.readString(); // The text of the message
			replyIds[n] = Integer.parseInt(ctx.readString()); // The id used to pick the messages that follow this one
		}
		// No partial progress is reported; loading jumps from 0 to 100.
		loadingPercent = 100;
		
		((MainCanvas) getStage()).showDialog(introTitle, introText);
		// Until the intro closes, keyPressed sends keys only to the dialog.
		showingIntro = true;
		
		getStage().popSoftLabels();
		getStage().pushSoftLabels(MainCanvas.softKeyMenu, null);
	}
	
	/**
	 * this method is called during stop operation
	 */
	protected void onStop()
	{
		if (images != null){
			for (int n = 0; n < images.length; n++)
				images[n] = null;
		}
		speakerIds = null;
		messageTexts = null;
		replyIds = null;
		typeGIndices = null;
		typeQIndices = null;
		typeAIndices = null;
		// messages is nulled, so addMessage or onStart after stop throws NullPointerException.
		messages.removeAllElements();
		messages = null;
		pairIndices = null;
		wrappedLines = null;
		revealedChars = null;
		bubbleScroll = null;
		cumulativeCharCounts = null;
		random = null;
	}
	
	/**
	 * listen to resource loaded event, e.g. when background/text images are loaded
	 * @param ctx object containing data associated with the event 
	 */
	protected void onMessage(GameContext ctx)
	{
		addMessage(ctx);
		// Uses == so the scene is shown once, when the last expected message arrives; later
		// messages do not show it again.
		if(messages.size() == expectedMessageCount){
			setDrawable(true);
			setEnabled(true);
			
			getStage().showLayer(getName());
		}
	}
	
	/**
	 * Stores the message and shows the scene once all messages have arrived.
	 * @param ctx
	 */
	protected void onResponse(GameContext ctx)
	{
		// Same handling as onMessage; both routes count toward the same total.
		addMessage(ctx);
		if(messages.size() == expectedMessageCount){
			setDrawable(true);
			setEnabled(true);
			
			getStage().showLayer(getName());
		}
	}
	
	/**
	 * store messages as a view
	 * @param ctx messages
	 */
	public void addMessage(GameContext ctx)
	{
		messages.addElement(ctx);
	}
	
	/**
	 * handle key input
	 * @param keycode key code
	 * @param when time stamp
	 */
	protected void keyPressed(int keycode, long when)
	{
		if(showingIntro)
		{
			((MainCanvas) getStage()).dialogKeyPressed(keycode, when);
			if(keycode == -5)
			{
				//Hide dialog and allow game to continue.
				showingIntro = false;
				((MainCanvas)getStage()).closeDialog();
				getStage().popSoftLabels();
				// The End label appears only after the intro closes, and onSoftKey opens the score
				// dialog only for that label.
				getStage().pushSoftLabels(MainCanvas.softKeyMenu, MainCanvas.softKeyEnd);
			}
		}
		else if(showingScore)
		{
			((MainCanvas) getStage()).dialogKeyPressed(keycode, when);
			if(keycode == -5){
				//Hide dialog and allow game to continue.
				showingScore = false;
				((MainCanvas)getStage()).closeDialog();
				
				// One row of six deltas; the second is the level bonus.
				MiniGame.setScoreDeltas(new int[][]{{0, levelBonus(), 0, 0, 0, levelBonus() == 0 ? 0 : 100}});

				MiniGame.submitScores(0, this, getStage(), true);
				
				// Scores are submitted, the Score event fired, then this layer reset, in that
				// order.
				EventHandler.handleEvent(new GameContext(2, "Score", null, null), this, getStage());
				getStage().resetLayerNamed(this.getName());
			}
		}
		else if(playing)
		{
			// Reviewing the options
			if(phase == 0)
			{
				// selectedIndex is the on-screen row (0 to visibleRows - 1), highlightRow the list
				// position and scrollOffset the first row shown; moving up from the top row
				// scrolls.
				if(keycode == -1)
				{

					if(selectedIndex == 0)
						scrollOffset = Math.max(0, scrollOffset - 1); // If scroll is already at 0, it can no longer scroll.
					highlightRow = Math.max(0, highlightRow - 1); // If selected is already at 0, it can no longer scroll.
					selectedIndex = Math.max(0, selectedIndex - 1); // If selected is already at 0, it can no longer scroll.
				}
				else if(keycode == -2)
				{

					if(selectedIndex == visibleRows - 1)
						scrollOffset = Math.min(typeGIndices.length - visibleRows, scrollOffset + 1); // If scroll is already at the maximum amount, it can no longer scroll.
					highlightRow = Math.min(typeGIndices.length - 1, highlightRow + 1); // If selected is already at the maximum possible index, it can no longer scroll
					selectedIndex = Math.min(Math.min(visibleRows, typeGIndices.length) - 1, selectedIndex + 1); // If selected is already at the last visible row or the last message, it can no longer scroll
				}
				else if(keycode == -5)
				{
					// Enter was pressed, advance to [Q] phase
					phase = 1;

					activeBubble = 0; // Set current bubble as [Q]
					pauseTicks = 0; // No pause before the text starts
					holdTicks = 0; // No hold before the text starts
					
					// Rows index replyIds and messageTexts directly, so the [G] messages must be
					// the first entries in messages. Candidates come from all messages by speaker
					// id; an id with no match makes the modulus zero and throws
					// ArithmeticException.
					pairIndices[0] = indicesForId(replyIds[highlightRow])[Math.abs(random.nextInt()) % indicesForId(replyIds[highlightRow]).length]; // Picks a [Q] message at random from those matching the selected message
					pairIndices[1] = indicesForId(replyIds[pairIndices[0]])[Math.abs(random.nextInt()) % indicesForId(replyIds[pairIndices[0]]).length]; // Picks an [A] message at random from those matching the chosen [Q]
					for (int n = 0; n < 2; n++){
						wrappedLines[n] = null;
						wrappedLines[n] = MainCanvas.getFontRenderer().wrapText(messageTexts[pairIndices[n]], textArea[0] - ((MainCanvas) getStage()).wrapInset);
						cumulativeCharCounts[n] = null;
						// Running totals of wrapped line lengths: lines "ab", "cde", "f" give {2,
						// 5, 6}. The last total counts only wrapped characters, so it can be less
						// than the text length.
						cumulativeCharCounts[n] = new int[wrappedLines[n].length]; // Make room for an element per line, will add up as it goes through wrapped lines below
						for(int n2 = 0; n2 < cumulativeCharCounts[n].length; n2++){
							cumulativeCharCounts[n][n2] = wrappedLines[n][n2].length(); // Length of the current line's string
							if(n2 >= 1) // If not the first line in a set of text
								cumulativeCharCounts[n][n2] += cumulativeCharCounts[n][n2 - 1]; // Add the current line count onto the previous lines' count
						}
						revealedChars[n] = 0;
						bubbleScroll[n] = 0;
					}
					// Counts picks for levelIndex.
					playCount++;
				}
			}
			// [Q] text shown, waiting for scroll (possibly none needed) and input to advance to [A] state
			else if(phase == 1)
			{
				if(keycode == -1)
				{
					// Scroll up
					if(wrappedLines[activeBubble].length > visibleLineCount)
						bubbleScroll[activeBubble] = Math.max(0, bubbleScroll[activeBubble] - 1); // Don't scroll further than the maximum upper bound
				}
				else if(keycode == -2)
				{
					// Scroll down
					if(wrappedLines[activeBubble].length > visibleLineCount)
						bubbleScroll[activeBubble] = Math.min(wrappedLines[activeBubble].length - visibleLineCount, bubbleScroll[activeBubble] + 1); // Don't scroll further than the maximum lower bound
				}
				// Any other key continues
				else
				{
					// Advance to next phase
					phase++;
					
					// Show the full [Q] message
					revealedChars[0] = messageTexts[pairIndices[0]].length();
					// Skipping the [Q] text before its hold ends leaves pauseTicks at 0, so [A]
					// typing starts at once.
					revealedChars[1] = 0;
					holdTicks = 0;
					bubbleScroll[0] = 0; // Reset [Q] bubble scroll position
					bubbleScroll[1] = 0;
					activeBubble = 1; // Switch to the [A] bubble
					holdTicks = 0;
					awaitingInput = false; // The typing delay set when the [Q] text finished runs before the [A] text
				}
			}
			// Any key during the [A] animation shows the full [A] text
			else if(phase == 2)
			{
				// If [A] finished on its own the phase is still 2, so the first key after that,
				// even a scroll key, only moves to phase 3.
				revealedChars[1] = messageTexts[pairIndices[1]].length();
				holdTicks = 0;
				awaitingInput = true;
				bubbleScroll[1] = 0; // Reset [A] bubble scroll position
				phase++;
			}
			// [A] input check for scroll or continue
			else if(phase == 3)
			{
				if(keycode == -1)
				{
					// Scroll up
					if(wrappedLines[activeBubble].length > visibleLineCount)
						bubbleScroll[activeBubble] = Math.max(0, bubbleScroll[activeBubble] - 1); // Don't scroll further than the maximum upper bound
				}
				else if(keycode == -2)
				{
					// Scroll down
					if(wrappedLines[activeBubble].length > visibleLineCount)
						bubbleScroll[activeBubble] = Math.min(wrappedLines[activeBubble].length - visibleLineCount, bubbleScroll[activeBubble] + 1); // Don't scroll further than the maximum lower bound
				}
				// Any other key continues
				else
				{
					// Return to options
					activeBubble = -1;
					// The bubbles keep their last texts on screen; activeBubble -1 stops update
					// from animating them.
					phase = 0;
					awaitingInput = false;
				}
			}
		}
	}

	/**
	 * Returns the highest index whose threshold playCount exceeds, else 0. With thresholds {0, 2,
	 * 4, 8, 12}: 0 or 1 picks give 0, 3 gives 1, 5 gives 2, 9 gives 3, 13 gives 4.
	 */
	private int levelIndex(){
		int i = 0; // Fallback if no threshold is exceeded
		
		// Starts from the end so the highest exceeded threshold is used
		for(int n = levelThresholds.length - 1; n >= 0; n--)
		{
			if(playCount > levelThresholds[n])
			{
				i = n;
				break;
			}
		}
		return i;
	}
	
	private int levelBonus(){
		return levelBonuses[levelIndex()];
	}
	
	protected void onSoftKey(int code, String dispatch)
	{
		if(code == -6)
		{
			((MainCanvas) getStage()).openCallerPanel(this);
		}
		else if(code == -7 && MainCanvas.softKeyEnd.equals(dispatch))
		{
			//Show score.
			showingScore = true;
			((MainCanvas) getStage()).showDialog(scoreTitle, scoreSubtitles[Math.min(1, levelIndex() / 2)]);
			getStage().popSoftLabels();
			getStage().pushSoftLabels(MainCanvas.softKeyMenu, null);
		}
	}
	
	/**
	 * system update handler
	 */
	protected void update()
	{
		// Per tick: count down the pause, else count down the hold, else reveal one more
		// character. Nothing runs while awaiting input.
		if(activeBubble != -1 && !awaitingInput)
		{
			if(pauseTicks > 0)
				pauseTicks--; // Pause ticks remain, don't display anymore until this reaches 0
			else if(holdTicks > 0 )
			{
				holdTicks--;
				
				// Hold finished
				if(holdTicks == 0)
				{
					// [Q] bubble finished
					if(activeBubble == 0)
					{
						bubbleScroll[0] = 0;
						// With bounds {5, 15} the modulus is 10, so the pause is 5 plus 0 to 9
						// ticks. It counts down only after the key in phase 1 clears
						// awaitingInput.
						pauseTicks = Math.abs(random.nextInt()) % (typingDelayRange[1] - typingDelayRange[0]) + typingDelayRange[0]; // Wait from 5 to 15 ticks
						awaitingInput = true;
					}
					// [A] bubble finished
					else
					{
						bubbleScroll[1] = 0;
						awaitingInput = true;
					}
				}
			}
			else
			{
				revealedChars[activeBubble] = Math.min(messageTexts[pairIndices[activeBubble]].length(), revealedChars[activeBubble] + 1); // Add 1 character to the revealed state per tick
				// If there's more lines than should be shown, start scrolling when revealed text has passed the last visible line
				if(wrappedLines[activeBubble].length > visibleLineCount && revealedChars[activeBubble] > cumulativeCharCounts[activeBubble][bubbleScroll[activeBubble] + visibleLineCount - 1])
					bubbleScroll[activeBubble] = Math.min(wrappedLines[activeBubble].length - visibleLineCount, bubbleScroll[activeBubble] + 1); // Don't scroll further than the maximum lower bound offset
				// Revealed text equals or exceeds full length of text, start the hold
				if(revealedChars[activeBubble] >= cumulativeCharCounts[activeBubble][cumulativeCharCounts[activeBubble].length - 1])
					holdTicks = maxHoldTicks;
			}
		}
	}
	
	private int[] speakerIds; // Ids matched against replyIds when picking messages
	/**
	 * Matching positions come in ascending order; no match gives an empty array.
	 */
	private int[] indicesForId(int id) // Indices of the messages whose speakerIds equal the given id
	{		
		int[] outIdx = new int[speakerIds.length];
		int count = 0;
		for (int n = 0; n < speakerIds.length; n++)
		{
			if (speakerIds[n] == id)
				outIdx[count++] = n;
		}
		int[] result = new int[count];
		System.arraycopy(outIdx, 0, result, 0, result.length);
		outIdx = null;
		return result;
	}
	
	/**
	 * overridden method paint, to be called by parent class's paint level 0
	 * @param g graphics object
	 */
	protected void paint(Graphics g)
	{
		int[] currentLinePos;
		
		g.setColor(MainCanvas.COLOR_BACKGROUND);
		g.fillRect(0, 0, getStage().getWidth(), getStage().getHeight());
		
		((MainCanvas)getStage()).drawTopBar(g);
		
		MainCanvas.getFontRenderer().setColor(MainCanvas.softKeyColors[1]);
		
		g.setColor(frameColors[0]);
		// MIDP drawRect covers width + 1 pixels, so width - 1 outlines exactly frameSize.
		g.drawRect(origin[0], origin[1], frameSize[0] - 1, frameSize[1] - 1);
		g.setColor(frameColors[1]);
		g.drawRect(origin[0] + 1, origin[1] + 1, frameSize[0] - 3, frameSize[1] - 3);
		g.setColor(frameColors[2]);
		g.fillRect(origin[0] + 2, origin[1] + 2, frameSize[0] - 4, frameSize[1] - 4);
		
		// Highlight currently selected row
		if(phase == 0)
		{
			g.setColor(frameColors[3]);
			// The highlight sits selectedIndex * 17 pixels down.
			g.fillRect(origin[0] + 2, origin[1] + 2 + (selectedIndex * rowSize[1]), rowSize[0], rowSize[1]);
		}
		
		// Corners
		g.drawImage(images[0], origin[0] - (images[0].getWidth() / 2), origin[1] - (images[0].getHeight() / 2), 0);
		g.drawImage(images[0], origin[0] - (images[0].getWidth() / 2), origin[1] + frameSize[1] - (images[0].getHeight() / 2), 0);
		g.drawImage(images[0], origin[0] + frameSize[0] - (images[0].getWidth() / 2), origin[1] - (images[0].getHeight() / 2), 0);
		g.drawImage(images[0], origin[0] + frameSize[0] - (images[0].getWidth() / 2), origin[1] + frameSize[1] - (images[0].getHeight() / 2), 0);
		
		// Colour set 1 marks the active bubble; both bubbles use set 0 when activeBubble is -1.
		int colourSetIndex = 0;
		if(activeBubble == 1)
			colourSetIndex = 1;
		
		// A - Speech bubble
		int bX = bubbleOrigin[0];
		int bY = bubbleOrigin[1];
		g.setColor(bubbleColors[colourSetIndex][0]);
		g.drawRoundRect(bX, bY, bubbleSize[0] - 1, bubbleSize[1] - 1, 8, 8);
		g.setColor(bubbleColors[colourSetIndex][1]);
		g.fillRoundRect(bX + 1, bY + 1, bubbleSize[0] - 2, bubbleSize[1] - 2, 8, 8);
		g.setColor(bubbleColors[colourSetIndex][2]);
		g.fillRoundRect(bX + 2, bY + 2, bubbleSize[0] - 4, bubbleSize[1] - 4, 6, 6);
		g.setColor(bubbleColors[colourSetIndex][3]);
		g.fillRoundRect(bX + 3, bY + 3, bubbleSize[0] - 6, bubbleSize[1] - 6, 6, 6);
		
		// A - Speech bubble tail
		g.setColor(bubbleColors[colourSetIndex][0]);
		// The tail points right from the [A] bubble's right edge; the inner fill is inset one
		// pixel vertically and two at the tip, leaving the outline.
		g.fillTriangle(bubbleOrigin[0] + tailOffset[0], bubbleOrigin[1] + tailOffset[1], bubbleOrigin[0] + tailOffset[0], bubbleOrigin[1] + tailOffset[1] + tailSize[1], bubbleOrigin[0] + tailOffset[0] + tailSize[0], bubbleOrigin[1] + tailOffset[1] + tailSize[1]);
		g.setColor(bubbleColors[colourSetIndex][1]);
		g.fillTriangle(bubbleOrigin[0] + tailOffset[0], bubbleOrigin[1] + tailOffset[1] + 1, bubbleOrigin[0] + tailOffset[0], bubbleOrigin[1] + tailOffset[1] + tailSize[1] - 1, bubbleOrigin[0] + tailOffset[0] + tailSize[0] - 2, bubbleOrigin[1] + tailOffset[1] + tailSize[1] - 1);
		
		// A - Icon
		g.drawImage(images[3], bubbleOrigin[0] + bubbleSize[0] + iconGap[0], bubbleOrigin[1],  0);
		
		// Q - Icon
		g.drawImage(images[2], bubbleOrigin[0], bubbleOrigin[1] + bubbleSize[1] + iconGap[1], 0);
		
		// Q - Speech bubble
		colourSetIndex = 0;
		if(activeBubble == 0)
			colourSetIndex = 1;
		// The [Q] bubble sits bubbleSize[1] + iconGap[1] = 80 pixels lower, right of its icon.
		bX = bubbleOrigin[0] + images[2].getWidth() + iconGap[0];
		bY = bubbleOrigin[1] + bubbleSize[1] + iconGap[1];
		g.setColor(bubbleColors[colourSetIndex][0]);
		g.drawRoundRect(bX, bY, bubbleSize[0] - 1, bubbleSize[1] - 1, 8, 8);
		g.setColor(bubbleColors[colourSetIndex][1]);
		g.fillRoundRect(bX + 1, bY + 1, bubbleSize[0] - 2, bubbleSize[1] - 2, 8, 8);
		g.setColor(bubbleColors[colourSetIndex][2]);
		g.fillRoundRect(bX + 2, bY + 2, bubbleSize[0] - 4, bubbleSize[1] - 4, 6, 6);
		g.setColor(bubbleColors[colourSetIndex][3]);
		g.fillRoundRect(bX + 3, bY + 3, bubbleSize[0] - 6, bubbleSize[1] - 6, 6, 6);
		
		// Q - Speech bubble tail
		g.setColor(bubbleColors[colourSetIndex][0]);
		g.fillTriangle(bubbleOrigin[0] + images[2].getWidth() + iconGap[0], bubbleOrigin[1] + bubbleSize[1] + iconGap[1] + tailOffset[1], bubbleOrigin[0] + images[2].getWidth() + iconGap[0], bubbleOrigin[1] + bubbleSize[1] + iconGap[1] + tailOffset[1] + tailSize[1], bubbleOrigin[0] + images[2].getWidth() + iconGap[0] - tailSize[0], bubbleOrigin[1] + bubbleSize[1] + iconGap[1] + tailOffset[1] + tailSize[1]);
		g.setColor(bubbleColors[colourSetIndex][1]);
		g.fillTriangle(bubbleOrigin[0] + images[2].getWidth() + iconGap[0] + 1, bubbleOrigin[1] + bubbleSize[1] + iconGap[1] + tailOffset[1], bubbleOrigin[0] + images[2].getWidth() + iconGap[0] + 1, bubbleOrigin[1] + bubbleSize[1] + iconGap[1] + tailOffset[1] + tailSize[1] - 1, bubbleOrigin[0] + images[2].getWidth() + iconGap[0] - tailSize[0] + 2, bubbleOrigin[1] + bubbleSize[1] + iconGap[1] + tailOffset[1] + tailSize[1] - 1);
		
		currentLinePos = new int[] {origin[0] + 5, origin[1] + textOffset[1] - 3};
		
		// Draws messageTexts by raw index from scrollOffset, so the [G] messages must lead the
		// list.
		for(int n = scrollOffset; n < scrollOffset + Math.min(visibleRows, typeGIndices.length); n++)
		{
			g.drawImage(images[1], currentLinePos[0], currentLinePos[1], 0);
			MainCanvas.getFontRenderer().drawString(g, messageTexts[n], textOffset[0] + currentLinePos[0], currentLinePos[1] + textBaselineOffset, 0);
			// Update y to next line
			currentLinePos[1] += rowSize[1];
		}
		
		currentLinePos = new int[2];
		int bubble = 0;

		while(bubble < 2)
		{
			currentLinePos[0] = bubbleOrigin[0] + bubblePadding[0]; // Padding between bubble edge and text edge
			currentLinePos[1] = bubbleOrigin[1] + bubblePadding[1]; // Padding
			// Q - offset down bubble size plus bubble gap
			if(bubble == 0)
			{
				currentLinePos[0] += images[2].getWidth() + iconGap[0];
				currentLinePos[1] += bubbleSize[1] + iconGap[1];
			}
			// Before the first pick wrappedLines holds empty arrays, so nothing is drawn.
			for(int n = bubbleScroll[bubble]; n < bubbleScroll[bubble] + Math.min(visibleLineCount, wrappedLines[bubble].length); n++)
			{
				if(revealedChars[bubble] >= cumulativeCharCounts[bubble][n]) // Whole line revealed
					MainCanvas.getFontRenderer().drawString(g ,wrappedLines[bubble][n], currentLinePos[0], currentLinePos[1], 0);
				else if(wrappedLines[bubble][n].length() - (cumulativeCharCounts[bubble][n] - revealedChars[bubble]) > 0)
					// Line partly revealed, draw only the revealed characters
					MainCanvas.getFontRenderer().drawString(g ,wrappedLines[bubble][n].substring(0, wrappedLines[bubble][n].length() - (cumulativeCharCounts[bubble][n] - revealedChars[bubble])), currentLinePos[0], currentLinePos[1], 0);
				currentLinePos[1] += lineHeight;
			}
			bubble++;
		}
		
		// Scrollbar A
		if((phase == 2 || phase == 3) && awaitingInput && wrappedLines[1].length > visibleLineCount)
		{
			int scrollBarHeight = bubbleSize[1] - (bubblePadding[1] * 2);
			// For example, 54 pixels with 3 of 6 lines visible: the bar is 27 high and moves 27 *
			// scroll / 3.
			int scrollBarSize = scrollBarHeight * visibleLineCount / wrappedLines[1].length;
			int invSize = scrollBarHeight - scrollBarSize;
			g.setColor(highlightColor);
			g.fillRect(bubbleOrigin[0] + bubbleSize[0] - bubblePadding[0] - 5, bubbleOrigin[1] + bubblePadding[1] + (invSize * bubbleScroll[1] / (wrappedLines[1].length - visibleLineCount)), 5, scrollBarSize);
		}
		
		// Scrollbar Q
		if(phase == 1 && awaitingInput && wrappedLines[0].length > visibleLineCount)
		{
			int scrollBarHeight = bubbleSize[1] - (bubblePadding[1] * 2);
			int scrollBarSize = scrollBarHeight * visibleLineCount / wrappedLines[0].length;
			int invSize = scrollBarHeight - scrollBarSize;
			g.setColor(highlightColor);
			g.fillRect(bubbleOrigin[0] + images[2].getWidth() + iconGap[0] + bubbleSize[0] - bubblePadding[0] - 5, bubbleOrigin[1] + bubbleSize[1] + iconGap[1] + bubblePadding[1] + (invSize * bubbleScroll[0] / (wrappedLines[0].length - visibleLineCount)), 5, scrollBarSize);
		}
		
		// Drawn last so the dialog covers the screen.
		if(showingScore || showingIntro)
		{
			((MainCanvas)getStage()).drawDialog(g);
		}
	}
	
	public int getLoadingPercent()
	{
		return loadingPercent;
	}
}
