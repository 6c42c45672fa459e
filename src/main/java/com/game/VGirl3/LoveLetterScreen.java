/*
 * Runs a fill-in-the-blanks letter mini-game. The constructor reads item and slot counts, and
 * onMessage or onResponse collect that many pages before the layer is shown. onStart loads label
 * strings and images, buildAnswers splits the pages into the letter body and per-slot answer
 * lists, and layoutLetter turns the body into wrapped lines with numbered blanks. The player
 * answers one question panel per slot, then views the scrollable letter with the chosen answers
 * filled in, and finally sends it to see a result dialog and submit a score. questionMode,
 * introShowing and resultShown decide which view paint draws and which keys keyPressed honours.
 */
package com.game.VGirl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.al.game.Scene;
import com.al.game.events.GameContext;
import com.al.game.events.LoadingProgress;
import com.al.game.events.TextResource;
import com.al.VGirl3.core.MiniGame;

public class LoveLetterScreen extends Scene implements LoadingProgress {

	private int loadingPercent = 0;

	/**
	 * Pages received through addPage, kept in arrival order. buildAnswers treats element 0 as the
	 * letter body and each later element as one answer, so the letter page must arrive first.
	 */
	Vector loadedPages = new Vector();

	/**
	 * Number of pages expected: one letter page plus itemCount - 1 answer pages.
	 */
	private int itemCount = 0;

	/**
	 * Number of blanks in the letter, and so of question panels; each answer page names one slot
	 * in 0..slotCount-1.
	 */
	private int slotCount = 0;

	private final String[] imagePaths = {
			"/ll-bg.png",
			"/ll-pen.png",
			"/ll-heart.png"
	};

	private final int[] palette = {
			0x045498, 0xABCFFF, 0x125691, 0x017FB9, 0x89CEFF, 0x7EB8
	};

	public String letterHeader, letterFooter, answerKeyword, answerTitle;

	public String[] girlNames = new String[3];

	public String resultTitle;

	public String[] resultContents = new String[2];

	public String introContent, introTitle;

	/**
	 * Each bounds array holds x, y, width and height. The heart and pen sizes come from their
	 * images, and their positions from selectSlot and moveOption.
	 */
	private int[] heartBounds = new int[4], penBounds = new int[4], titlePos = new int[2];

	// Letter paper metrics
	private final String lineBreak = "##";

	/**
	 * Starts at 5; onStart adds font height minus 3, so each text row is font height plus 2.
	 */
	private int lineHeight = 5;

	private final int margin = 10;

	private final int padding = 5;

	private final int gap = 10;

	private final int arrowMargin = 3;

	private final int gutter = 10;

	private final int textPadding = 15;

	private final int visibleLines = 3;

	private final int baseIndex = 0;

	private final int indexStep = 1;

	private final int countStep = 1;

	/**
	 * Top y of the first letter card. scrollBy keeps it between the window top and that top minus
	 * the height of the rows beyond six.
	 */
	private int scrollY;

	// Question panel metrics
	private final int[] headerOffset = {
			40, 18
	};

	/**
	 * Answer title wrapped to the panel width. paint extends its last line with a slot counter
	 * during each frame.
	 */
	private String[] titleLines;

	private final int[] panelPadding = {
			5, 5
	};

	/**
	 * Title box width and height. onStart adds lineHeight per title line to the starting height of
	 * 8.
	 */
	private int[] boxSize = {
			235, 8
	};

	private final int[] optionPadding = {
			8, 15
	};

	private final int[] optionGap = {
			5, 5
	};

	/**
	 * Highlight bar width, set for each selection by moveOption, and the fixed row height of 20.
	 */
	private int[] optionSize = {
			0, 20
	};

	private int[] panelBounds = new int[4];

	// Scene state
	private int blinkFrame = 0;

	/**
	 * Slot whose question panel is shown, kept in 0..slotCount-1 by selectSlot's modular step.
	 */
	private int currentSlot = 0;

	private int selectedOption = 0;

	private boolean questionMode = false;

	private boolean resultShown = false;

	private boolean introShowing = false;

	// Layout and text
	private int[] cardBounds = {
			0, 0, 228, 40
	};

	/**
	 * Letter body with keywords replaced by blank markers and ## turned into newlines; paintLetter
	 * substitutes the answers into it.
	 */
	private String filledText = "";

	private String[] wrappedLines, filledLines;

	private String[] answerTexts;

	private int[] answerScores;

	/**
	 * For each slot, the indexes into answerTexts and answerScores of the answers offered for it,
	 * in page order.
	 */
	private int[][] slotAnswers;

	/**
	 * Per slot, the longest answer length rounded up to even; it sets how many underscores the
	 * slot's blank gets.
	 */
	private int[] slotWidths;

	private int[][] blankBounds;

	private int[] slotLines;

	/**
	 * Blank marker string per slot. It is searched for again in the wrapped lines and replaced by
	 * the chosen answer.
	 */
	private String[] blankTexts;

	/**
	 * Per slot, the chosen position within slotAnswers[slot]. The value -1 means unanswered, and
	 * computeScore skips it.
	 */
	private int[] chosenAnswers;

	/**
	 * Set once paintLetter has built filledLines, so substitution and wrapping happen only on the
	 * first letter paint.
	 */
	private boolean linesFilled = false;

	// Images
	private Sprite backgroundSprite;

	private Image penImage, heartImage;

	private int[][] arrowPoints = new int[2][2];

	private boolean[] scrollArrowVisible = new boolean[2];

	/**
	 * Sprite frame for each 40-px card row: 0 for the first row, 1 for each middle row, and 2 and
	 * 3 for the last two rows.
	 */
	private int[] scrollFrames;

	/**
	 * Reads only the context header, skipping one string and taking the item and slot counts, then
	 * rewinds it. The answer arrays are one shorter than itemCount because page 0 is the letter.
	 * The layer stays hidden until all pages arrive.
	 */
	public LoveLetterScreen(GameContext context, String name) {
		super(name);
		context.rewind();
		context.readString();
		itemCount = context.readInt();
		slotCount = context.readInt();
		context.rewind();
		answerTexts = new String[itemCount - 1];
		answerScores = new int[itemCount - 1];
		slotAnswers = new int[slotCount][0];
		slotWidths = new int[slotCount];
		blankBounds = new int[slotCount][4];
		slotLines = new int[slotCount];
		blankTexts = new String[slotCount];
		chosenAnswers = new int[slotCount];
		// Every slot starts unanswered.
		for (int i = 0; i < chosenAnswers.length; i++)
			chosenAnswers[i] = -1;

		setVisible(false);
	}

	/**
	 * Fills every label field from the -label text resource and then unloads it. If loading
	 * throws, the stack trace is printed and the getText calls still run.
	 */
	private void loadStrings() {
		TextResource textResource = getStage().getMidlet()
				.getResourceLoader();
		try {
			textResource.load("-label");
		} catch (IOException e) {
			e.printStackTrace();
		}
		letterHeader = textResource.getText("LOVE_LETTER_HEADER");
		letterFooter = textResource.getText("LOVE_LETTER_FOOTER");
		answerKeyword = textResource.getText("LETTER_ANSWER_KEYWORD");
		answerTitle = textResource.getText("LOVE_LETTER_ANSWER_TITLE");

		girlNames[0] = textResource.getText("GIRLA_NAME");
		girlNames[1] = textResource.getText("GIRLB_NAME");
		girlNames[2] = textResource.getText("GIRLC_NAME");

		resultTitle = textResource.getText("LOVER_LETTER_RESULT_TITLE");
		resultContents[0] = textResource
				.getText("LOVE_LETTER_RESULT_CONTENT[0]");
		resultContents[1] = textResource
				.getText("LOVE_LETTER_RESULT_CONTENT[1]");
		introContent = textResource.getText("LOVE_LETTER_INTRO_CONTENT");
		introTitle = textResource.getText("LOVE_LETTER_INTRO_TITLE");
		textResource.unload();
	}

	/**
	 * The order of steps matters. lineHeight and titleLines must exist before the title box is
	 * sized, buildAnswers must fill wrappedLines before buildScrollFrames reads it, and selectSlot
	 * must set panelBounds before moveOption places the pen. loadingPercent reports 0, 30, 60 and
	 * 100 as the stages finish.
	 */
	protected void onStart() {
		loadStrings();
		loadingPercent = 0;
		lineHeight += MainCanvas.getFontRenderer().getHeight() - 3;
		titleLines = MainCanvas
				.getFontRenderer()
				.wrapText(
						answerTitle,
						boxSize[0]
								- ((MainCanvas) getStage()).wrapInset);
		boxSize[1] += lineHeight * titleLines.length;
		// Centres the 228-px card horizontally. The visible window is six 40-px cards tall,
		// centred vertically but never starting above y 30.
		cardBounds[0] = (getWidth2() - cardBounds[2]) / 2;
		cardBounds[1] = Math.max(30,
				(getLayerHeight() - cardBounds[3] * 6) / 2);
		scrollY = cardBounds[1];
		// Appends the selected girl's name and a comma. selectedGirl is used 1-based, so the value
		// 1 picks girlNames[0].
		letterHeader = (new StringBuffer()).append(letterHeader).append(
				girlNames[MainCanvas.selectedGirl - 1]).append(",")
				.toString();
		// The scroll arrows sit on the horizontal centre, 5 px inside the top and bottom of the
		// six-card window.
		arrowPoints[0][0] = getWidth2() / 2;
		arrowPoints[1][0] = arrowPoints[0][0];
		arrowPoints[0][1] = cardBounds[1] + 5;
		arrowPoints[1][1] = cardBounds[1] + cardBounds[3] * 6 - 5;
		// Image failures are swallowed, which leaves the sprite or the images null and their
		// stored sizes 0.
		try {
			backgroundSprite = new Sprite(
					Image.createImage(imagePaths[0]), cardBounds[2],
					cardBounds[3]);
			penImage = Image.createImage(imagePaths[1]);
			heartImage = Image.createImage(imagePaths[2]);
			heartBounds[2] = heartImage.getWidth();
			heartBounds[3] = heartImage.getHeight();
			penBounds[2] = penImage.getWidth();
			penBounds[3] = penImage.getHeight();
		} catch (Exception exception) {
		}
		loadingPercent = 30;
		buildAnswers();
		loadingPercent = 60;
		buildScrollFrames();
		loadingPercent = 100;
		selectSlot(0);
		moveOption(0);
		scrollBy(0);
		((MainCanvas) getStage()).showDialog(introTitle, introContent);
		// The intro dialog takes all input until it is confirmed; the question panel is drawn
		// beneath it.
		introShowing = true;
		getStage().popSoftLabels();
		getStage().pushSoftLabels(MainCanvas.softKeyMenu, null);
		questionMode = true;
	}

	/**
	 * Replaces up to slotCount occurrences of answerKeyword, in order, with numbered blank
	 * markers, and stops at the first one missing. It then converts each ## into a newline and
	 * wraps the result to the card width minus 30. Finally it records, for each blank, the wrapped
	 * line it falls on and its pixel bounds measured from the card.
	 */
	private void layoutLetter(String letterBody) {
		String originalBody = letterBody;
		int textWidth = cardBounds[2] - 30;
		StringBuffer stringBuilder = new StringBuffer();
		int searchStart = 0;
		// replace each answer keyword with a numbered blank line
		for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
			int blankIndex = letterBody.indexOf(answerKeyword,
					searchStart);
			if (blankIndex == -1)
				break;
			try {
				stringBuilder.append(letterBody.substring(searchStart,
						blankIndex));
				blankTexts[slotIndex] = "";
				// Builds slotWidths[slot] underscores, with the slot number in toUtf8-converted
				// parentheses inserted before the middle one. Width 4 for slot 0 gives two
				// underscores, the bracketed 1, then two more underscores.
				for (int blankPos = 0; blankPos < slotWidths[slotIndex]; blankPos++) {
					if (blankPos == slotWidths[slotIndex] / 2) {
						StringBuffer labelBuilder = new StringBuffer();
						blankTexts[slotIndex] = labelBuilder.append(
								blankTexts[slotIndex]).append(
								MainCanvas.toUtf8("(")).append(
								slotIndex + 1).append(
								MainCanvas.toUtf8(")")).toString();
					}
					StringBuffer underscoreBuilder = new StringBuffer();
					blankTexts[slotIndex] = underscoreBuilder.append(
							blankTexts[slotIndex]).append(
							MainCanvas.toUtf8("_")).toString();
				}

				stringBuilder.append(blankTexts[slotIndex]);
				searchStart = blankIndex + answerKeyword.length();
			} catch (Exception exception) {
				System.out.println(exception);
			}
		}

		// Copies the text after the last replaced keyword.
		stringBuilder.append(originalBody.substring(searchStart,
				originalBody.length()));
		String lettersWithBlanks = stringBuilder.toString();
		stringBuilder.setLength(0);
		searchStart = 0;
		// turn line break markers into newlines
		for (int i = 0; i < lettersWithBlanks.length(); i++) {
			int lineBreakIndex = lettersWithBlanks.indexOf(lineBreak,
					searchStart);
			if (lineBreakIndex == -1)
				break;
			stringBuilder.append(lettersWithBlanks.substring(
					searchStart, lineBreakIndex));
			stringBuilder.append('\n');
			searchStart = lineBreakIndex + lineBreak.length();
		}

		stringBuilder.append(lettersWithBlanks.substring(searchStart,
				lettersWithBlanks.length()));
		lettersWithBlanks = stringBuilder.toString();
		stringBuilder.setLength(0);
		filledText = lettersWithBlanks;
		wrappedLines = wrapText(lettersWithBlanks, textWidth);
		int lastMatchedSlot = -1;
		// When a blank matches on several lines, the last match wins. Its x is the card's left
		// edge plus the text padding plus the font width of the line prefix before the blank.
		for (int lineIndex = 0; lineIndex < wrappedLines.length; lineIndex++) {
			for (int slotIndex = 0; slotIndex < blankTexts.length; slotIndex++) {
				int blankIndex = wrappedLines[lineIndex].indexOf(blankTexts[slotIndex]);
				if (blankIndex != -1) {
					slotLines[slotIndex] = lineIndex;
					blankBounds[slotIndex][0] = cardBounds[0] + textPadding
							+ MainCanvas.getFontRenderer()
									.stringWidth(wrappedLines[lineIndex].substring(0, blankIndex));
					blankBounds[slotIndex][1] = cardBounds[3] + textPadding
							+ lineIndex * lineHeight;
					blankBounds[slotIndex][2] = MainCanvas.getFontRenderer()
							.stringWidth(blankTexts[slotIndex]);
					blankBounds[slotIndex][3] = lineHeight;
				}
			}
		}
	}

	/**
	 * Replaces every occurrence by cutting the text after each match; for example ("a_b_", "_",
	 * "-") gives "a-b-". Inserted replacement text is never rescanned, because scanning continues
	 * in the remainder after each match.
	 */
	public static String replaceAll(String text, String searchValue,
									String replacement) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int startIndex = text.indexOf(searchValue); startIndex != -1; startIndex = text
				.indexOf(searchValue)) {
			stringBuffer.append(text.substring(0, startIndex)).append(
					replacement);
			text = text.substring(startIndex + searchValue.length());
		}

		stringBuffer.append(text);
		return stringBuffer.toString();
	}

	private String[] wrapText(String text, int i) {
		String[] lines = MainCanvas.getFontRenderer().wrapText(text, i);
		return lines;
	}

	/**
	 * Each page holds a slot id, a text and a score. The page is rewound before reading and again
	 * after, so it can be read later. Page 0 supplies only its text, as the letter body. Every
	 * other page becomes answer i - 1 and is appended to its slot's list. A slot id outside
	 * 0..slotCount-1 throws ArrayIndexOutOfBoundsException.
	 */
	private void buildAnswers() {
		int slotIndex = -1;
		String textBuffer = "";
		int scoreBuffer = 0;
		int[] slotCounts = new int[slotCount];
		int[][] chosenLines = new int[slotCount][itemCount - 1];
		String finalText = "";

		// the first page holds the letter text, the rest are answers
		for (int i = 0; i < itemCount; i++) {
			GameContext page = (GameContext) loadedPages.elementAt(i);
			page.rewind();
			int slotId = page.readInt();
			String text = page.readString();
			int score = page.readInt();
			page.rewind();
			if (i == 0) {
				finalText = text;
				continue;
			}
			answerTexts[i - 1] = text;
			answerScores[i - 1] = score;
			chosenLines[slotId][slotCounts[slotId]] = i - 1;
			slotWidths[slotId] = Math.max(slotWidths[slotId], text.length());
			slotCounts[slotId]++;
		}

		for (int slotId = 0; slotId < slotCount; slotId++) {
			int[] lines = new int[slotCounts[slotId]];
			System.arraycopy(chosenLines[slotId], 0, lines, 0, slotCounts[slotId]);
			slotAnswers[slotId] = lines;
			// Rounds the blank width up to even: a longest answer of 7 characters gives 8, while 6
			// stays 6.
			slotWidths[slotId] += slotWidths[slotId] % 2;
		}

		// Layout runs only after the widths are final, because the blank lengths depend on them.
		layoutLetter(finalText);
	}

	/**
	 * Sizes the letter in 40-px rows: (lines × lineHeight + 30) / 40 + 1 body rows, at least 3,
	 * plus 3 more rows. With 20 lines at lineHeight 15, (300 + 30) / 40 + 1 = 9, giving 12 rows:
	 * frame 0, nine frame-1 rows, then frames 2 and 3.
	 */
	private void buildScrollFrames() {
		int pageCount = Math.max(3,
				(wrappedLines.length * lineHeight + 30) / cardBounds[3] + 1);
		scrollFrames = new int[pageCount + 3];
		scrollFrames[0] = 0;
		for (int i = 1; i < scrollFrames.length - 2; i++)
			scrollFrames[i] = 1;

		scrollFrames[scrollFrames.length - 2] = 2;
		scrollFrames[scrollFrames.length - 1] = 3;
	}

	/**
	 * Clamps scrollY so the letter can scroll by the rows beyond the six visible ones. With 12
	 * rows, minScrollY is the window top minus 6 × 40 = 240. The up arrow shows once the letter
	 * has scrolled away from the top, and the down arrow while rows remain below.
	 */
	private void scrollBy(int delta) {
		int minScrollY = cardBounds[1]
				- (scrollFrames.length - 3 - 3) * cardBounds[3];
		int maxScrollY = cardBounds[1];
		scrollY = Math.max(minScrollY, Math.min(maxScrollY, scrollY + delta));
		if (scrollY < cardBounds[1])
			scrollArrowVisible[0] = true;
		else
			scrollArrowVisible[0] = false;
		if (scrollY > cardBounds[1]
				- (scrollFrames.length - 3 - 3) * cardBounds[3])
			scrollArrowVisible[1] = true;
		else
			scrollArrowVisible[1] = false;
	}

	/**
	 * Steps currentSlot with wraparound; with 4 slots, slot 0 and a step of -1 gives 3. The panel
	 * height is the title box plus 2 × 15 plus 25 per answer minus 5, so three answers add 100 px.
	 * The panel is centred, the heart sits in its bottom-right corner inside the padding, and the
	 * title is centred on the width of its first line. The selection resets to the first option.
	 */
	private void selectSlot(int i) {
		currentSlot = (currentSlot + slotCount + i) % slotCount;
		panelBounds[2] = boxSize[0];
		panelBounds[3] = boxSize[1]
				+ optionPadding[1]
				* 2
				+ (optionSize[1] + optionGap[1])
				* slotAnswers[currentSlot].length
				- optionGap[1];
		panelBounds[0] = (getWidth2() - panelBounds[2]) / 2;
		panelBounds[1] = (getLayerHeight() - panelBounds[3]) / 2;
		heartBounds[0] = panelBounds[0] + panelBounds[2] - panelPadding[0]
				- heartBounds[2];
		heartBounds[1] = panelBounds[1] + panelBounds[3] - panelPadding[1]
				- heartBounds[3];
		titlePos[0] = panelBounds[0]
				+ (panelBounds[2] - MainCanvas.getFontRenderer()
						.stringWidth(titleLines[0])) / 2;
		titlePos[1] = panelBounds[1]
				+ (boxSize[1] - titleLines.length
						* MainCanvas.getFontRenderer().getHeight()) / 2;
		moveOption(0);
	}

	/**
	 * A step of 0 resets to the first option instead of staying put; other steps wrap around the
	 * slot's answer count. The bar width is the width of the labelled text, "a.  " plus the
	 * answer, plus 15. The pen sits 5 px past the bar, with its bottom aligned to the bar's
	 * bottom.
	 */
	private void moveOption(int i) {
		if (i == 0)
			selectedOption = 0;
		else
			selectedOption = (selectedOption + i + slotAnswers[currentSlot].length)
					% slotAnswers[currentSlot].length;
		optionSize[0] = MainCanvas.getFontRenderer().stringWidth(
				(new StringBuffer()).append((char) (97 + selectedOption))
						.append(".  ").append(
								answerTexts[slotAnswers[currentSlot][selectedOption]])
						.toString())
				+ textPadding;
		penBounds[0] = panelBounds[0] + optionPadding[0] + optionSize[0]
				+ optionGap[0];
		penBounds[1] = panelBounds[1]
				+ boxSize[1]
				+ optionPadding[1]
				+ selectedOption * (optionSize[1] + optionGap[1])
				+ optionSize[1] - penBounds[3];
	}

	private void chooseAnswer(int i) {
		chosenAnswers[currentSlot] = i;
	}

	/**
	 * Sums the scores of the chosen answers, mapping each slot's chosen position through
	 * slotAnswers to an answer index.
	 */
	private int computeScore() {
		int i = 0;
		for (int j = 0; j < chosenAnswers.length; j++)
			if (chosenAnswers[j] != -1)
				i += answerScores[slotAnswers[j][chosenAnswers[j]]];

		return i;
	}

	/**
	 * Empties the page list and drops the references to images, layout arrays and strings.
	 */
	protected void onStop() {
		loadedPages.removeAllElements();
		loadedPages = null;
		backgroundSprite = null;
		penImage = null;
		heartImage = null;
		letterHeader = null;
		wrappedLines = null;
		answerTexts = null;
		slotLines = null;
		answerScores = null;
		slotAnswers = null;
		slotWidths = null;
		blankBounds = null;
		blankTexts = null;
		heartBounds = null;
		penBounds = null;
		titlePos = null;
		panelBounds = null;
		chosenAnswers = null;
		cardBounds = null;
		optionSize = null;
		arrowPoints = null;
		scrollArrowVisible = null;
		scrollFrames = null;
		letterHeader = null;
		letterFooter = null;
		answerKeyword = null;
		answerTitle = null;
		girlNames = null;
		resultTitle = null;
		resultContents = null;
		introContent = null;
		introTitle = null;
	}

	/**
	 * Both arrival paths add the page. When the page count reaches itemCount, they make the layer
	 * drawable, enabled and shown.
	 */
	protected void onMessage(GameContext page) {
		addPage(page);
		if (loadedPages.size() == itemCount) {
			setDrawable(true);
			setEnabled(true);
			getStage().showLayer(getName());
		}
	}

	protected void onResponse(GameContext page) {
		addPage(page);
		if (loadedPages.size() == itemCount) {
			setDrawable(true);
			setEnabled(true);
			getStage().showLayer(getName());
		}
	}

	public void addPage(GameContext page) {
		loadedPages.addElement(page);
	}

	protected void onPause() {
	}

	protected void onResume() {
	}

	protected void update() {
	}

	/**
	 * Draws the letter view clipped to the six-card window. Card backgrounds are drawn at scrollY
	 * plus 40 px per row, skipping rows wholly outside the window. Then come the header, the
	 * filled text lines, the footer and the blinking scroll arrows.
	 */
	private void paintLetter(Graphics graphics) {
		MainCanvas.getFontRenderer().setColor(
				MainCanvas.softKeyColors[1]);
		graphics.setClip(0, cardBounds[1], getWidth2(), cardBounds[3] * 6);
		for (int visibleIdx = 0; visibleIdx < scrollFrames.length; visibleIdx++) {
			int drawY = scrollY + visibleIdx * cardBounds[3];
			if (drawY > cardBounds[1] - cardBounds[3]
					&& drawY < cardBounds[1] + 6 * cardBounds[3]) {
				backgroundSprite.setFrame(scrollFrames[visibleIdx]);
				backgroundSprite.setPosition(cardBounds[0], drawY);
				backgroundSprite.paint(graphics);
			}
		}

		// Counts 0..9 on each paint; the arrows show only on counts 0 to 4, so they blink.
		blinkFrame = (blinkFrame + 1) % 10;
		MainCanvas.getFontRenderer().drawString(graphics, letterHeader,
				headerOffset[0], scrollY + headerOffset[1], 0);
		// fill the blanks with the chosen answers once
		if (!linesFilled) {
			String finalText = filledText;
			for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
				finalText = replaceAll(finalText, blankTexts[slotIndex],
						answerTexts[slotAnswers[slotIndex][chosenAnswers[slotIndex]]]);
			}

			// This wrap width also subtracts the stage's wrapInset, unlike the wrap in
			// layoutLetter.
			filledLines = wrapText(finalText, cardBounds[2] - 30
					- ((MainCanvas) getStage()).wrapInset);
			linesFilled = true;
		}
		for (int lineIdx = 0; lineIdx < filledLines.length; lineIdx++) {
			// Text starts one card below scrollY plus 15 px, leaving the first card for the
			// header.
			int drawY = scrollY + cardBounds[3] + 15 + lineIdx * lineHeight;
			if (drawY > cardBounds[1] - lineHeight
					&& drawY < cardBounds[1] + 6 * cardBounds[3])
				MainCanvas.getFontRenderer().drawString(graphics,
						filledLines[lineIdx], cardBounds[0] + 15, drawY,
						0);
		}

		// The footer sits at the top of the second-to-last row.
		MainCanvas.getFontRenderer().drawString(graphics, letterFooter,
				cardBounds[0] + 15, scrollY
						+ (scrollFrames.length - 2) * cardBounds[3], 0);
		if (blinkFrame < 5) {
			if (scrollArrowVisible[0]) {
				graphics.setColor(palette[1]);
				graphics.fillTriangle(arrowPoints[0][0],
						arrowPoints[0][1], arrowPoints[0][0] - 5,
						arrowPoints[0][1] + 10, arrowPoints[0][0] + 5,
						arrowPoints[0][1] + 10);
				graphics.setColor(palette[5]);
				// A second triangle, one pixel smaller and in another palette colour, gives the
				// arrow an edge.
				graphics.fillTriangle(arrowPoints[0][0],
						arrowPoints[0][1] + 1, arrowPoints[0][0] - 5 + 1,
						arrowPoints[0][1] + 10 - 1,
						arrowPoints[0][0] + 5 - 1,
						arrowPoints[0][1] + 10 - 1);
			}
			if (scrollArrowVisible[1]) {
				graphics.setColor(palette[1]);
				graphics.fillTriangle(arrowPoints[1][0],
						arrowPoints[1][1], arrowPoints[1][0] - 5,
						arrowPoints[1][1] - 10, arrowPoints[1][0] + 5,
						arrowPoints[1][1] - 10);
				graphics.setColor(palette[5]);
				graphics.fillTriangle(arrowPoints[1][0],
						arrowPoints[1][1] - 1, arrowPoints[1][0] - 5 + 1,
						arrowPoints[1][1] - 10 + 1,
						arrowPoints[1][0] + 5 - 1,
						arrowPoints[1][1] - 10 + 1);
			}
		}

		// Restores the full-layer clip so the dialog drawn afterwards is not cut off.
		graphics.setClip(0, 0, getWidth2(), getLayerHeight());
	}

	/**
	 * Draws the question panel: a filled background with a two-colour double border, a divider
	 * under the title box, and the filled title box. Then come the highlight bar behind the
	 * selected option, the pen beside it, the heart in the corner, the title lines, and the
	 * options labelled a., b. and so on.
	 */
	private void paintAnswers(Graphics graphics) {
		MainCanvas.getFontRenderer().setColor(
				MainCanvas.softKeyColors[0]);
		graphics.setColor(palette[5]);
		graphics.fillRect(panelBounds[0], panelBounds[1], panelBounds[2],
				panelBounds[3]);
		graphics.setColor(palette[2]);
		graphics.drawRect(panelBounds[0], panelBounds[1],
				panelBounds[2] - 1, panelBounds[3] - 1);
		graphics.setColor(palette[1]);
		graphics.drawRect(panelBounds[0] + 1, panelBounds[1] + 1,
				panelBounds[2] - 3, panelBounds[3] - 3);
		graphics.drawLine(panelBounds[0] + 1, panelBounds[1] + boxSize[1],
				panelBounds[0] + panelBounds[2] - 2, panelBounds[1]
						+ boxSize[1]);
		graphics.setColor(palette[0]);
		graphics.fillRect(panelBounds[0] + 2, panelBounds[1] + 2,
				boxSize[0] - 4, boxSize[1] - 2);
		graphics.fillRect(panelBounds[0] + optionPadding[0], panelBounds[1]
				+ boxSize[1] + optionPadding[1] + selectedOption
				* (optionSize[1] + optionGap[1]), optionSize[0],
				optionSize[1]);
		graphics.drawImage(penImage, penBounds[0], penBounds[1], 0);
		graphics.drawImage(heartImage, heartBounds[0], heartBounds[1], 0);
		for (int i = 0; i < titleLines.length; i++)
			MainCanvas.getFontRenderer().drawString(graphics, titleLines[i],
					titlePos[0], titlePos[1] + i * lineHeight, 0);

		for (int i = 0; i < slotAnswers[currentSlot].length; i++) {
			// Centres the text vertically in each 20-px row; x is the panel's left edge plus twice
			// the 8-px option padding.
			int j = panelBounds[1]
					+ boxSize[1]
					+ optionPadding[1]
					+ i
					* (optionSize[1] + optionGap[1])
					+ (optionSize[1] - MainCanvas.getFontRenderer()
							.getHeight()) / 2;
			MainCanvas.getFontRenderer().drawString(
					graphics,
					(new StringBuffer())
							.append((char) (97 + i))
							.append(".  ")
							.append(answerTexts[slotAnswers[currentSlot][i]])
							.toString(), panelBounds[0] + optionPadding[0]
							* 2, j, 0);
		}

	}

	/**
	 * The question panel is drawn while questionMode holds, otherwise the letter. The dialog is
	 * drawn on top while the intro or the result is open.
	 */
	protected void paint(Graphics graphics) {
		graphics.setColor(MainCanvas.COLOR_BACKGROUND);
		graphics.fillRect(0, 0, getStage().getWidth(), getStage()
				.getHeight());
		((MainCanvas) getStage()).drawTopBar(graphics);
		if (questionMode) {
			// temporarily append the "current/total" counter to the title
			String tmpTitle = titleLines[titleLines.length - 1];
			StringBuffer buffer = new StringBuffer();
			// The counter lasts only for this paint and is removed afterwards, so titleLines keeps
			// its wrapped form. Slot index 1 of 4 adds " 2/4".
			titleLines[titleLines.length - 1] = buffer
					.append(titleLines[titleLines.length - 1]).append(" ")
					.append(currentSlot + 1).append("/").append(slotCount)
					.toString();
			paintAnswers(graphics);
			titleLines[titleLines.length - 1] = tmpTitle;
		} else {
			paintLetter(graphics);
		}
		if (resultShown || introShowing)
			((MainCanvas) getStage()).drawDialog(graphics);
	}

	/**
	 * Held keys scroll only in the letter view with no dialog open. State 12 scrolls by +5, moving
	 * the content toward the top position, and state 13 scrolls by -5.
	 */
	protected void dispatchKeyStates(boolean keyStates[]) {
		if (introShowing || resultShown || questionMode)
			return;
		if (keyStates[12])
			scrollBy(5);
		else if (keyStates[13])
			scrollBy(-5);
	}

	/**
	 * Routes keys by mode, open dialogs first. Key -5 confirms. It closes the intro dialog; it
	 * closes the result dialog, submits the score, raises the Score event and resets this layer;
	 * in question mode it records the highlighted option and advances. Keys -1/-3 and -2/-4 move
	 * the highlight up and down. Confirming the last slot wraps currentSlot to 0 and switches to
	 * the letter view with the send label.
	 */
	protected void keyPressed(int i, long l) {
		if (introShowing) {
			((MainCanvas) getStage()).dialogKeyPressed(i, l);
			if (i == -5) {
				introShowing = false;
				((MainCanvas) getStage()).closeDialog();
				getStage().popSoftLabels();
				getStage().pushSoftLabels(MainCanvas.softKeyMenu,
						MainCanvas.softKeyNext);
			}
		} else if (resultShown) {
			((MainCanvas) getStage()).dialogKeyPressed(i, l);
			if (i == -5) {
				resultShown = false;
				((MainCanvas) getStage()).closeDialog();
				submitScore();
				EventHandler.handleEvent(GameContext
						.forName("Score"), this, getStage());
				getStage().resetLayerNamed(getName());
			}
		} else if (questionMode) {
			if (i == -1 || i == -3)
				moveOption(-1);
			else if (i == -2 || i == -4)
				moveOption(1);
			else if (i == -5) {
				chooseAnswer(selectedOption);
				if (currentSlot < slotCount - 1) {
					selectSlot(1);
				} else {
					selectSlot(1);
					questionMode = false;
					getStage().popSoftLabels();
					getStage().pushSoftLabels(MainCanvas.softKeyMenu,
							MainCanvas.softKeySend);
				}
			}
		} else if (i == -3)
			selectSlot(-1);
		else if (i == -4)
			selectSlot(1);
	}

	/**
	 * Key -6 opens the caller panel in any mode. In question mode, -7 with the Next label acts as
	 * the confirm key. In the letter view, -7 with the Send label opens the result dialog, picked
	 * by the average slot score halved and capped at 1. Over 4 slots, a score of 10 gives 10 / 4 /
	 * 2 = 1, and a score of 7 gives 0.
	 */
	protected void onSoftKey(int i, String s) {
		if (i == -6)
			((MainCanvas) getStage()).openCallerPanel(this);
		else if (questionMode) {
			if (i == -7 && MainCanvas.softKeyNext.equals(s)) {
				keyPressed(-5, 0L);
			}
		} else if (i == -7 && MainCanvas.softKeySend.equals(s)) {
			resultShown = true;
			getStage().popSoftLabels();
			getStage().pushSoftLabels(MainCanvas.softKeyMenu, null);
			((MainCanvas) getStage()).showDialog(
					resultTitle,
					resultContents[Math.min(1, computeScore() / slotCount / 2)]);
		}
	}

	/**
	 * Reports one delta row whose fifth value is twice the average slot score (10 × 2 / 4 = 5) and
	 * whose last value is 100, then submits it.
	 */
	private void submitScore() {
		MiniGame.setScoreDeltas(new int[][] {
				new int[] {
						0, 0, 0, 0, computeScore() * 2 / slotCount, 100
				}
		});
		MiniGame.submitScores(
				0,
				this,
				getStage(),
				true);
	}

	public int getLoadingPercent() {
		return loadingPercent;
	}

}
