/*
 * Menu scene holding item keys, their translated labels, optional icons and a checked flag for
 * each item; only checked items can take the selection. One draw mode paints a scrolling list with
 * a scroll bar, the other only the selected label in a box. Keys -2 and -1 move the selection to
 * the next or previous checked item within the min and max index range and keep the visible window
 * in step. Key -5 passes the selected key to onAction. setItemLayout must run before init, because
 * init derives the visible row count from the menu height.
 */
package com.al.game;

import com.al.game.events.TextRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A basic menu scene.
 */
public abstract class MenuScreen extends Scene {
	/** Draw modes. */
	protected static final int SELECTED_NONE = 1, SELECTED_MULTI = 2;
	private String title = "";
	private String[] items = new String[0];
	private String[] labels = new String[0];
	private Image[] icons = new Image[0];
	private boolean[] checked = new boolean[0];
	private int selectedIndex = -1;
	/**
	 * minIndex -2 and maxIndex 10000 leave the range limited only by the item array until
	 * setIndexRange narrows it.
	 */
	private int minIndex = -2, maxIndex = 10000;
	/**
	 * scrollOffset is the first item drawn; maxScroll is the last item index the window covers,
	 * and the two move together.
	 */
	private int scrollOffset = 0;
	private int maxScroll = 0;
	private int drawMode = SELECTED_MULTI;
	private boolean wrap = true;

	private int menuX, menuY;
	private int itemWidth, menuHeight;
	/**
	 * pageOffset moves with the selected index and positions the scroll thumb; rowOffset is the
	 * selection's row within the window.
	 */
	private int boxSize, pageOffset = 0, rowOffset = 0, itemHeight;
	private int visibleRows;
	private Font font;
	/**
	 * highlightColor fills the scroll bar boxes. focusColor marks the selected row and is what the
	 * highlight-color getter and setter read and write.
	 */
	private int highlightColor = 0xC3D3FD;
	private int backColor = 0xFFFFFF;
	private int borderColor = 0x878176;
	private int arrowColor = 0x4D6185;
	private int focusColor = 0xff0000;
	private int textColor = 0x888888;
	private int selectedTextColor = 0x000000;
	private int bgColor = 0xffffff;
	private int padding = 1;
	private boolean multiSelect = false;
	private TextRenderer itemRenderer;

	protected MenuScreen() {
		super("Menu");
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	protected MenuScreen(String sceneName) {
		super(sceneName);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	protected void onStart() {
		// With boxSize 0 the scroll bar has no arrow boxes until setItemLayout is called again.
		setItemLayout(getWidth2(), getLayerHeight(), 0);
	}

	protected void onStop() {
		// Labels and icons are dropped here, so init must run again before the scene paints.
		labels = null;
		icons = null;
		System.gc();
	}

	protected void update() {
	}

	protected void paint(Graphics graphics) {
		switch (drawMode) {
		case SELECTED_NONE:
			paintList(graphics);
			break;
		case SELECTED_MULTI:
			paintSingle(graphics);
			break;
		}
	}

	protected final int indexOf2(String item) {
		for (int ii = 0; ii < this.items.length; ++ii) {
			if (item.equals(this.items[ii])) {
				return ii;
			}
		}
		return -1;
	}

	protected final int getSelectedIndex() {
		return this.selectedIndex;
	}

	private final int firstCheckedIndex() {
		for (int ii = 0; ii < this.checked.length; ++ii) {
			if (this.checked[ii]) {
				return ii;
			}
		}
		return -1;
	}

	/**
	 * The nearest checked item the selection can reach in the given step's
	 * direction (1 forward, -1 back), or -1 if there is none.
	 */
	private final int nextCheckedIndex(int step) {
		// The scan stops at the first index outside either the array or the min/max range.
		for (int ii = this.selectedIndex + step; ii >= 0 && ii >= this.minIndex
				&& ii < this.items.length && ii <= this.maxIndex; ii += step) {
			if (this.checked[ii]) {
				return ii;
			}
		}
		return -1;
	}

	public final void setChecked(String item, boolean checked) {
		int index = indexOf2(item);
		if (index < 0) {
			return;
		}
		setChecked(index, checked);
	}

	public final void setChecked(int index, boolean checked) {
		// There is no range check: an index outside the items throws
		// ArrayIndexOutOfBoundsException.
		this.checked[index] = checked;
	}

	public final void setIndexRange(int minIndex, int maxIndex) {
		this.minIndex = minIndex;
		this.maxIndex = maxIndex;
		// The selection jumps to minIndex without checking its flag or moving the window offsets.
		this.selectedIndex = minIndex;
	}

	protected final void init(String title, String[] items, Image[] icons,
			boolean[] initialCheckeds, int drawMode, boolean wrap,
			TextRenderer itemRenderer) {
		// If no flags are given, every item starts checked.
		if (initialCheckeds == null) {
			initialCheckeds = new boolean[items.length];
			for (int ii = 0; ii < initialCheckeds.length; ++ii) {
				initialCheckeds[ii] = true;
			}
		}
		if (items.length != initialCheckeds.length) {
			throw new IllegalArgumentException();
		}

		this.checked = new boolean[initialCheckeds.length];
		System.arraycopy(initialCheckeds, 0, this.checked, 0,
				initialCheckeds.length);
		// At least one item must be checked; otherwise no item could hold the selection and the
		// key loops would have nowhere to stop.
		if (firstCheckedIndex() < 0) {
			throw new IllegalArgumentException();
		}

		this.title = title;
		this.items = new String[items.length];
		System.arraycopy(items, 0, this.items, 0, items.length);
		this.labels = new String[items.length];
		for (int ii = 0; ii < items.length; ++ii) {
			// Labels are looked up by item key in the text resource; the keys stay in items and
			// are what onAction receives.
			this.labels[ii] = getStage().getMidlet().getResourceLoader()
					.getText(this.items[ii]);
		}

		// Row height is the tallest of the renderer's text height and any icon, plus padding on
		// both sides; for example text 12, an icon of 13 and padding 1 give 15.
		itemHeight = itemRenderer.getHeight();
		this.icons = null;
		if (icons != null) {
			this.icons = new Image[icons.length];
			System.arraycopy(icons, 0, this.icons, 0, icons.length);

			for (int ii = 0; ii < icons.length; ++ii) {
				if (icons[ii] != null)
					itemHeight = Math.max(itemHeight, icons[ii].getHeight());
			}
		}
		itemHeight += padding * 2;
		
		this.drawMode = drawMode;
		this.wrap = wrap;

		this.itemRenderer = itemRenderer;

		this.selectedIndex = 0;
		this.scrollOffset = 0;
		// With menuHeight 100 and itemHeight 14, seven rows fit and maxScroll starts at 6, the
		// last visible index; integer division drops a partial row.
		visibleRows = menuHeight / itemHeight;
		maxScroll = menuHeight / itemHeight - 1;
		pageOffset = 0;
		rowOffset = 0;
	}

	protected final String[] getItems() {
		return items;
	}

	public final int getItemCount() {
		return items.length;
	}

	protected final String getSelectedItem() {
		return items[selectedIndex];
	}

	protected final boolean isChecked(int index) {
		return this.checked[index];
	}

	protected final boolean isSelected(int index) {
		return index == this.selectedIndex;
	}

	protected abstract void onAction(String title, String item);

	/**
	 * Getters.
	 */
	public String getTitle() {
		return this.title;
	}

	public Font getFont() {
		return font;
	}

	public int getHighlightColor() {
		return focusColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public int getSelectedTextColor() {
		return selectedTextColor;
	}

	public int	getBgColor() {
		return bgColor;
	}

	public int getMinIndex() {
		return minIndex;
	}

	public int getPadding() {
		return this.padding;
	}

	public int getMenuX() {
		return this.menuX;
	}

	public int getMenuY() {
		return this.menuY;
	}

	public int getScrollOffset() {
		return this.scrollOffset;
	}

	public int getMaxScroll() {
		return this.maxScroll;
	}

	public Image[] getIcons() {
		return this.icons;
	}

	public int getItemWidth() {
		return this.itemWidth;
	}

	public int getItemHeight() {
		return this.itemHeight;
	}

	public int getMenuHeight() {
		return this.menuHeight;
	}

	public TextRenderer getItemRenderer() {
		return this.itemRenderer;
	}

	/**
	 * Setters.
	 */
	public void setFont(Font font) {
		this.font = font;
	}

	public void	setHighlightColor(int highlightColor) {
		this.focusColor = highlightColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	public void	setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
	}

	public void	setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setMaxScroll(int maxScroll) {
		this.maxScroll = maxScroll;
	}

	public void setVisibleRows(int visibleRows) {
		this.visibleRows = visibleRows;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}

	public void setMenuPos(int x, int y)	{
		this.menuX = x;
		this.menuY = y;
	}

	public void setItemLayout(int itemWidth, int menuHeight, int boxSize)
	{
		this.itemWidth  = itemWidth;
		this.menuHeight = menuHeight;
		this.boxSize = boxSize;
	}

	protected void paintSingle(Graphics g) {
		// The box is sized with the Font, not the itemRenderer, and one colour draws both border
		// and text: selectedTextColor for a checked item, textColor otherwise.
		int width = font.stringWidth(labels[selectedIndex]) + 2 * padding;
		int	height = font.getHeight() + 2* padding;
		g.setColor(this.bgColor);
		g.fillRect(menuX, menuY, width, height);
		if(!isChecked(selectedIndex))
			g.setColor(this.textColor);
		else
			g.setColor(this.selectedTextColor);
		g.drawRect(menuX, menuY, width, height);
		g.drawString(labels[selectedIndex], menuX + padding, menuY + padding, Graphics.TOP | Graphics.LEFT);
	}

	protected void paintList(Graphics g) {
		int index;
		int y = menuY;
		// Rows start at scrollOffset and stop before a row would cross the menu's bottom edge, so
		// only whole rows are drawn.
		for (index = this.scrollOffset; index < getItemCount() &&  y + itemHeight <= menuHeight + menuY; ++index, y += itemHeight) {
			g.setColor(this.bgColor);
			g.fillRect(menuX, y, itemWidth, itemHeight);
			// Unchecked rows use textColor, the selected row uses focusColor and other checked
			// rows use selectedTextColor.
			if(!isChecked(index))
				g.setColor(this.textColor);
			else if(isSelected(index))
				g.setColor(this.focusColor);
			else
				g.setColor(this.selectedTextColor);
			g.drawRect(menuX, y, itemWidth, itemHeight);
			if (this.icons == null || this.icons[index] == null) {
				itemRenderer.drawString(g, this.labels[index], menuX
						+ this.padding, y + this.padding, Graphics.TOP
						| Graphics.LEFT);
			} else {
				// With an icon, the label starts after the icon's width.
				g.drawImage(icons[index], menuX + this.padding, y + this.padding,
						Graphics.TOP | Graphics.LEFT);
				itemRenderer.drawString(g, this.labels[index], menuX
						+ this.padding + icons[index].getWidth(), y
						+ this.padding, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (wrap) {
			paintScrollBar(g);
		}
	}


	protected final void paintScrollBar(Graphics g) {
		int spaceHeight, itemHeight1, itemHeight2, mod, gap;
		// The track is the height of the visible rows, and spaceHeight is where the down box
		// starts. itemHeight1 divides the space between the two boxes equally among all items; mod
		// is the pixels left over, and ex gives one of them to each of the first mod items.
		spaceHeight = this.visibleRows * this.itemHeight - this.boxSize;
		itemHeight1 = (this.visibleRows * this.itemHeight - this.boxSize * 2) / this.getItemCount();
		gap = this.boxSize / 5;
		mod = this.visibleRows * this.itemHeight - this.boxSize * 2
				- itemHeight1 * getItemCount();

		int[] ex = new int[this.getItemCount()];
		for (int kk = 0; kk < mod; kk++)
			ex[kk] = 1;

		g.setColor(this.backColor);
		g.fillRect(menuX + this.itemWidth + 1, menuY, boxSize, spaceHeight
				+ this.boxSize);

		/* Draw up arrow box */
		g.setColor(this.borderColor);
		g.drawRect(menuX + this.itemWidth + 2, menuY + 1, this.boxSize - 2,
				this.boxSize - 1);
		g.setColor(this.highlightColor);
		g.fillRect(menuX + this.itemWidth + 1, menuY, this.boxSize - 1,
				this.boxSize);
		g.setColor(this.arrowColor);
		g.fillTriangle(menuX + this.itemWidth + gap, menuY + this.boxSize - gap
				- 1, menuX + this.itemWidth + this.boxSize / 2, menuY + gap,
				menuX + this.itemWidth + this.boxSize - gap, menuY
						+ this.boxSize - gap - 1);

		/* Draw down arrow box */
		g.setColor(this.borderColor);
		g.drawRect(menuX + this.itemWidth + 2, menuY + spaceHeight + 1,
				this.boxSize - 2, this.boxSize - 2);
		g.setColor(this.highlightColor);
		g.fillRect(menuX + this.itemWidth + 1, menuY + spaceHeight,
				this.boxSize - 1, this.boxSize - 1);
		g.setColor(this.arrowColor);
		g.fillTriangle(menuX + this.itemWidth + gap,
				menuY + spaceHeight + gap + 2, menuX + this.itemWidth
						+ this.boxSize / 2, menuY + spaceHeight + this.boxSize
						- gap, menuX + this.itemWidth + this.boxSize - gap,
				menuY + spaceHeight + gap + 2);

		/* Draw scroll thumb */
		g.setColor(this.borderColor);
		// The thumb top counts itemHeight1 plus the selected item's ex for each item above it;
		// when the selected item has no extra pixel, all mod extras lie above it. Example, with
		// pageOffset equal to the selected index: a 98-pixel track, boxSize 10 and 5 items give
		// itemHeight1 15 and mod 3; item 2 sits 32 pixels down and item 3 sits 3*15+3 = 48.
		g.drawRect(menuX + this.itemWidth + 2, menuY + this.boxSize + 2 + pageOffset
				* (itemHeight1 + ex[this.selectedIndex])
				+ Math.abs(ex[this.selectedIndex] - 1) * mod, this.boxSize - 2,
				itemHeight1 - 1 + ex[this.selectedIndex]);
		g.setColor(this.highlightColor);
		g.fillRect(menuX + this.itemWidth + 1, menuY + this.boxSize + 1 + pageOffset
				* (itemHeight1 + ex[this.selectedIndex])
				+ Math.abs(ex[this.selectedIndex] - 1) * mod, this.boxSize - 1,
				itemHeight1 + ex[this.selectedIndex]);
	}

	protected void keyPressed(int keyCode, long time) {
		switch (keyCode) {
		case -2: // move the selection forward, if a checked item follows
			// This guard keeps the do-while below from looping forever when no checked item lies
			// ahead; in multi-select mode it is skipped and the loop runs once.
			if (!this.multiSelect && nextCheckedIndex(1) < 0) {
				break;
			}
			do {
				if (this.multiSelect) {
					// Multi-select only scrolls the window by one item and leaves the selection
					// alone, until the window's last row reaches the last item.
					if (this.maxScroll < this.items.length - 1) {
						this.scrollOffset++;
						this.maxScroll++;
					}
				} else {
					if (selectedIndex + 1 < items.length
							&& selectedIndex < this.maxIndex) {
						this.selectedIndex++;
						this.pageOffset++;
						// The selection moves down the visible rows first, and once it is on the
						// last row the window scrolls instead. With three visible rows, three
						// presses from the top give rowOffset 1, then 2, then scrollOffset 1.
						if (this.rowOffset + 1 < this.visibleRows) {
							this.rowOffset++;
						} else {
							this.scrollOffset++;
							this.maxScroll++;
						}
					}
				}
			} while (!this.multiSelect && !this.checked[this.selectedIndex]);
			break;
		case -1: // move the selection back, if a checked item comes before
			if (!this.multiSelect && nextCheckedIndex(-1) < 0) {
				break;
			}
			do {
				if (this.multiSelect) {
					if (this.scrollOffset != 0) {
						this.scrollOffset--;
						this.maxScroll--;
					}
				} else {
					if (selectedIndex - 1 >= 0 && selectedIndex > this.minIndex) {
						this.selectedIndex--;
						this.pageOffset--;
						// This mirrors the forward case: rowOffset falls to 0 first, and then the
						// window scrolls up.
						if (rowOffset - 1 >= 0) {
							this.rowOffset--;
						} else {
							this.scrollOffset--;
							this.maxScroll--;
						}
					}
				}
			} while (!this.multiSelect && !this.checked[this.selectedIndex]);
			break;
		case -5: // activate the selected item
			// onAction receives the item key, not the translated label.
			onAction(title, getSelectedItem());
		}
	}
}
