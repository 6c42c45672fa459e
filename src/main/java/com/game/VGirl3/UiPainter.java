package com.game.VGirl3;

import com.al.game.events.TextRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * font is fetched once when the class loads, so the MainCanvas renderer must exist before
 * UiPainter is first used.
 */
public class UiPainter {
	// Colors
    private static final int COLOR_BLACK		   = 0x000000;
    private static final int COLOR_WHITE		   = 0xFFFFFF;
    private static final int COLOR_BORDER_LIGHT    = 0xB1B0B0;
    private static final int COLOR_BORDER_MID 	   = 0x968F88;
    private static final int COLOR_BORDER_DARK     = 0x383838;
    private static final int COLOR_FILL            = 0x5A94F9;

	// layout
	private static TextRenderer font = MainCanvas.getFontRenderer();
	public static int padding = 3;
	public static final int margin = 5;
	public static final int borderWidth = 3;
	public static final int inset = 5;

    // Scrollbar configuration
    public static final int COLOR_SCROLL_TRACK = COLOR_WHITE;
    public static final int COLOR_SCROLL_THUMB = COLOR_FILL;
    public static final int scrollBarWidth = 5;

    /**
     * Draw a labeled rectangular box with optional title bar.
     */
    public static void drawBox(Graphics g, String label, int[] position, int[] dim, int titleHeight) {
    	// outline and fill
    	g.setColor(COLOR_WHITE);
    	// drawRect covers dim + 1 pixels. Borders sit at insets 0, 2, 3 and 4, and inset 1 stays
    	// white from the fill.
    	g.fillRect(position[0], position[1], dim[0], dim[1]);
    	g.setColor(COLOR_BLACK);
    	g.drawRect(position[0], position[1], dim[0], dim[1]);
    	g.setColor(COLOR_BORDER_LIGHT);
    	g.drawRect(position[0] + 2, position[1] + 2, dim[0] - 4, dim[1] - 4);
    	g.setColor(COLOR_BORDER_MID);
    	g.drawRect(position[0] + 3, position[1] + 3, dim[0] - 6, dim[1] - 6);
    	g.setColor(COLOR_BORDER_DARK);
    	g.drawRect(position[0] + 4, position[1] + 4, dim[0] - 8, dim[1] - 8);

        // optional label box
        if (label != null) {
        	// fill header region
            g.setColor(COLOR_FILL);
            // Inset 5 with width dim[0] - 9 ends one pixel inside the dark border at inset 4, so
            // the header touches that border on both sides.
            g.fillRect(position[0] + 5, position[1] + 5, dim[0] - 9, titleHeight);

            // draw border under title
            g.setColor(COLOR_BORDER_DARK);
            // A 3 px rule sits under the header, so content below starts at position[1] +
            // titleHeight + 8.
            g.fillRect(position[0] + 5, position[1] + titleHeight + 5, dim[0] - 9, 3);

            // draw label text
            font.setColor(MainCanvas.softKeyColors[0]);
            font.drawString(g, label, position[0] + 5 + (dim[0] - 9 - font.stringWidth(label)) / 2, position[1] + 5 + (titleHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draw a list without icons.
     */
    public static void drawList(Graphics g, String[] items, int firstIndex, int[] position, int[] dim) {
    	drawScrollList(g, items, null, firstIndex, position, dim, false);
    }

    /**
     * Draw a scrollable list; icons only shift the text right by their width.
     */
    public static void drawScrollList(Graphics g, String[] items, Image[] icons, int firstIndex, int[] position, int[] dim, boolean arrows) {
        // maximum visible rows
        int maxRows = rowsFit(dim[1]);

        // set text color and draw visible items
        font.setColor(MainCanvas.softKeyColors[1]);
        // firstIndex must stay within 0..items.length - maxRows, and icons, when given, needs an
        // entry per item, or the index runs past the array. Rows step by font height + padding,
        // e.g. 12 and 3 give y offsets 3, 18, 33.
        for (int i = 0; i < Math.min(maxRows, items.length); i++) {
        	font.drawString(
                g,
                items[firstIndex + i],
                position[0] + margin + (icons == null ? 0 : icons[ firstIndex + i ].getWidth() + (padding * 2)),
                position[1] + padding + (i * padding) +  (i * font.getHeight()),
                Graphics.LEFT | Graphics.TOP
            );
        }

        // if more items than fit, draw scrollbar
        if (maxRows < items.length) {
            // The track splits into items.length - maxRows + 1 equal slots, never fewer than 2
            // here. For example, 10 items, 6 rows and height 100 give 5 slots of 20, so the thumb
            // sits at firstIndex * 20. Integer division can leave a gap below the last slot.
            int thumbY = firstIndex * (dim[1] / (items.length - maxRows + 1));
            int thumbH = dim[1] / (items.length - maxRows + 1);

            // track
            g.setColor(COLOR_SCROLL_TRACK);
            g.fillRect(dim[0] + position[0] - 3, position[1], 3, dim[1]);

            // thumb
            g.setColor(COLOR_SCROLL_THUMB);
            g.fillRect(dim[0] + position[0] - 3, position[1] + thumbY, 3, thumbH);
        }
    }

    /**
     * Compute how many rows of text fit in the given height.
     */
    public static int rowsFit(int height) {
        // padding is mutable and sets both row count and spacing, e.g. height 100 with font 12
        // fits 6 rows. A height below one row gives 0.
        return height / (font.getHeight() + padding);
    }
}
