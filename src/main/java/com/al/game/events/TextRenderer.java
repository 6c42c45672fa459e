package com.al.game.events;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text with a bitmap font: one image holds a glyph for each printable
 * ASCII character (32-126). Glyph pixels of the glyph colour take the current
 * colour, pixels of the highlight colour take the shadow colour. Characters
 * outside the image, and all text when it could not be loaded, are drawn with
 * the system font.
 */
public class TextRenderer {

	private static final char FIRST_GLYPH = ' ';

	private Font font = Font.getDefaultFont();

	/** Font image pixels, ARGB. */
	private int[] glyphPixels;

	private int imageWidth;

	private int imageHeight;

	/** {x, y, width} of each glyph in the image. */
	private int[][] glyphRegions;

	private int glyphHeight;

	private int glyphColor;

	private int spacing;

	private int color;

	private int shadowColor;

	private int highlightColor = -1;

	/** The font image recoloured, by colour. */
	private final Hashtable colored = new Hashtable();

	/**
	 * @param texts
	 *            The game's string table; the glyphs need none of it.
	 */
	public TextRenderer(TextResource texts) {
	}

	/**
	 * Sets the system font for what the glyph image lacks.
	 */
	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Loads the glyph image.
	 * 
	 * @param glyphColor
	 *            The colour glyphs are drawn with in the image.
	 * @param spacing
	 *            Pixels between two glyphs.
	 */
	public synchronized void loadGlyphs(String path, int[][] regions,
			int height, int glyphColor, int spacing) throws IOException {
		Image image = Image.createImage(path);
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		glyphPixels = new int[imageWidth * imageHeight];
		image.getRGB(glyphPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		this.glyphRegions = regions;
		this.glyphHeight = height;
		this.glyphColor = glyphColor & 0xFFFFFF;
		this.spacing = spacing;
		colored.clear();
	}

	public synchronized void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
		colored.clear();
	}

	public synchronized void setHighlightColor(int highlightColor) {
		this.highlightColor = highlightColor & 0xFFFFFF;
		colored.clear();
	}

	public void setColor(int color) {
		this.color = color & 0xFFFFFF;
	}

	private boolean hasGlyph(char c) {
		return glyphPixels != null && c >= FIRST_GLYPH
				&& c - FIRST_GLYPH < glyphRegions.length;
	}

	private synchronized Image getColoredImage(int rgb) {
		Integer key = new Integer(rgb);
		Image image = (Image) colored.get(key);
		if (image == null) {
			int[] pixels = new int[glyphPixels.length];
			for (int i = 0; i < pixels.length; i++) {
				int p = glyphPixels[i];
				if ((p & 0xFFFFFF) == glyphColor) {
					p = (p & 0xFF000000) | rgb;
				} else if ((p & 0xFFFFFF) == highlightColor) {
					p = (p & 0xFF000000) | (shadowColor & 0xFFFFFF);
				}
				pixels[i] = p;
			}
			image = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
			colored.put(key, image);
		}
		return image;
	}

	/**
	 * Draws the text with its top left corner at x, y in the current colour.
	 */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		Image image = glyphPixels == null ? null : getColoredImage(color);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (hasGlyph(c)) {
				int[] region = glyphRegions[c - FIRST_GLYPH];
				g.drawRegion(image, region[0], region[1], region[2],
						glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP
								| Graphics.LEFT);
			} else {
				g.setFont(font);
				g.setColor(color);
				g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(c);
		}
	}

	private int charWidth(char c) {
		if (hasGlyph(c)) {
			return glyphRegions[c - FIRST_GLYPH][2] + spacing;
		}
		return font.charWidth(c);
	}

	/**
	 * @return The width of the text in pixels.
	 */
	public int stringWidth(String s) {
		int width = 0;
		for (int i = 0; s != null && i < s.length(); i++) {
			width += charWidth(s.charAt(i));
		}
		return width;
	}

	/**
	 * @return The height of a line.
	 */
	public int getHeight() {
		return glyphPixels == null ? font.getHeight() : glyphHeight;
	}

	/**
	 * Breaks the text into lines no wider than maxWidth, at spaces where it
	 * can, and at each '\n'.
	 */
	public String[] wrapText(String text, int maxWidth) {
		Vector lines = new Vector();
		int start = 0;
		while (text != null && start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			wrapParagraph(text.substring(start, end), maxWidth, lines);
			start = end + 1;
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	private void wrapParagraph(String text, int maxWidth, Vector lines) {
		while (stringWidth(text) > maxWidth) {
			int end = 1;
			while (end < text.length()
					&& stringWidth(text.substring(0, end + 1)) <= maxWidth) {
				end++;
			}
			int space = text.lastIndexOf(' ', end);
			if (space > 0) {
				end = space;
			}
			lines.addElement(text.substring(0, end));
			text = text.substring(space > 0 ? end + 1 : end);
		}
		lines.addElement(text);
	}
}
