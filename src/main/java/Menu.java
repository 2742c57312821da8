import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Represents a UI menu containing various types of menu items such as text lines, options, or tables.
// It supports different menu types including message, title, status, table, and dialog styles.
// The class handles layout, rendering, and user interaction within menus.
public final class Menu {

	// Menu opened when the selection is confirmed
	public Menu confirmMenu;

	// Menu opened when the menu is cancelled
	public Menu backMenu;

	// Whether this menu can be cancelled
	public boolean cancelable;

	// Whether confirming leaves this menu when no menu is to be opened
	public boolean exitable;

	// Wrapped lines of the title text
	private String[] textLines;

	// Menu items
	public String[] items;

	// Selectable state of each item
	public boolean[] selectable;

	// Currently selected item index
	public int selectedIndex;

	// Menu type identifier
	public int type;

	// X position for drawing
	private int drawX;

	// Y position for drawing
	private int drawY;

	// Active state flag
	public boolean active;

	// Listener notified of key actions in this menu
	public PositionListener listener;

	// Optional header image frame
	private FrameImage extraImage;

	// Raw text pages for multi-page messages
	private String[] rawLines;

	// Current page index for multi-page messages
	private int pageIndex;

	// Number of visible items/lines
	private int visibleCount;

	// Scroll offset for visible window
	private int scrollOffset;

	// Cursor line index
	private int cursorLine;

	// Cursor character index
	private int cursorChar;

	// Content display Y offset
	private int contentY;

	// Menu height
	public int height;

	// Menu width
	private int width;

	// Flag indicating menu finished interaction
	public boolean finished;

	// Alignment bitmask for positioning
	private int align;

	// Optional icon image frame
	public FrameImage icon;

	// Icon alignment position
	private int iconAlign;

	// Flag for one-shot menus
	private boolean oneShot;

	// Flag for centered text display
	private boolean centerText;

	// Parent game context
	private GameContext owner;

	// Sub-menu reference
	private Menu subMenu;

	// Line height in pixels
	private int lineHeight;

	// Spacing unit
	private static int gap = Math.max(GameContext.scale(1), 1);

	// Style parameter for score menus
	private int style;

	// Price texts for score menus
	private String[] hints;

	// Values array for score menus
	private int[] values;

	// Score values array
	private int[] scores;

	// Two-dimensional data for table columns
	public String[][] columns;

	// Flag indicating column display mode
	private boolean columnMode;

	// Animation timing counter
	public int showTime;

	// Border/frame tile images
	private static FrameImage[] borderTiles;

	// Width of frame tiles
	public static int tileWidth;

	// Height of frame tiles
	private static int tileHeight;

	// Size of frame edge elements
	public static int edgeSize;

	// Side margin for menu content
	private static int sideMargin;

	// Padding used on clamped edges
	public static int arrowWidth;

	// Inner margin for menu content
	private static int innerMargin;

	// Clamp images drawn beside highlighted texts
	private static FrameImage[] arrowImages;

	// Button sprite
	private static AnimatedSprite button;

	// Left arrow sprite for selection
	private static AnimatedSprite leftArrow;

	// Right arrow sprite for selection
	private static AnimatedSprite rightArrow;

	// Height needed for the status rows
	private static int requiredHeight;

	// Constructor for menu initialization with items and type
	private Menu(String[] items, int type) {

		this.items = items;
		this.type = type;

		if (this.items != null) {
			this.selectable = new boolean[this.items.length];
		}
	}

	// Loads frame resources for menu rendering
	public static void loadResources() throws IOException {

		arrowImages = AnimatedSprite.loadFrames("menu_clamp");

		leftArrow = new AnimatedSprite("arrow");
		rightArrow = new AnimatedSprite(leftArrow);

		leftArrow.setSequence(0, 0);
		rightArrow.setSequence(1, 0);

		button = new AnimatedSprite("button");
		button.setSequence(0, 0);

		borderTiles = AnimatedSprite.loadFrames("menu_border");

		tileWidth = borderTiles[0].width;

		// Both tileHeight and edgeSize are assigned borderTiles[0].height
		edgeSize = tileHeight = borderTiles[0].height;

		sideMargin = tileWidth / 2;

		arrowWidth = Math.max(edgeSize / 2, button.getHeight());

		innerMargin = sideMargin / 2;
	}

	// Resets the animation show time to restart fade-in
	public final void resetFade() {
		this.showTime = 0;
	}

	// Sets the drawing position with alignment flags
	public final void setPosition(int px, int py, int align) {

		if ((align & 1) != 0) {
			drawX = px - width / 2;
		} else if ((align & 8) != 0) {
			drawX = px - width;
		} else {
			drawX = px;
		}

		if ((align & 2) != 0) {
			drawY = py - (height >> 1);
		} else if ((align & 32) != 0) {
			drawY = py - height;
		} else {
			drawY = py;
		}
	}

	// Creates a text-based menu for long-paged messages
	public static Menu createText(String text, byte[] data, int width, int height, int iconAlign, int align,
			boolean oneShot, boolean centerText) {

		// Pages are split on the two-character marker backslash-p; "A\pB" gives pages "A" and "B",
		// and text with no marker gives one page holding all of it.
		Vector vector = new Vector(5);
		int segmentIndex = 0;

		while (true) {
			int prevIndex = segmentIndex;
			segmentIndex = text.indexOf("\\p", segmentIndex);

			if (segmentIndex == -1) {
				vector.addElement(text.substring(prevIndex));

				String[] rawTextLines = new String[vector.size()];

				vector.copyInto(rawTextLines);

				FrameImage messageIcon = null;

				// An icon that fails to decode is dropped silently and the message shows without
				// it.
				if (data != null) {
					try {
						messageIcon = new FrameImage(data);
					} catch (Exception error) {
					}
				}

				Menu menu = new Menu(null, 2);
				menu.rawLines = rawTextLines;
				menu.icon = messageIcon;
				menu.iconAlign = iconAlign;
				menu.align = align;
				menu.oneShot = oneShot;
				menu.centerText = centerText;
				menu.width = width;
				menu.height = height;
				menu.lineHeight = GameFont.lineHeights[3] + 5;

				menu.loadLine(0);

				// Only a non-one-shot message is active, which is what lets confirm and cancel
				// keys act on it and shows the button hint.
				if (menu.oneShot == false) {
					menu.active = true;
				}

				int contentHeight = menu.height - verticalPadding(align);

				// Whole lines only; with 100 px of content and 30 px lines this gives 3 lines and
				// 10 px left over, split as 5 px above and below.
				menu.visibleCount = contentHeight / menu.lineHeight;

				int offset = contentHeight - menu.visibleCount * menu.lineHeight;
				menu.contentY = headerHeight(align) + offset / 2;

				return menu;
			}

			vector.addElement(text.substring(prevIndex, segmentIndex));

			// Skips the two marker characters so the next page starts just after them.
			segmentIndex += 2;
		}
	}

	// Loads a specific page into the text menu
	private void loadLine(int lineIndex) {

		short iconWidth = 0;

		if (icon != null) {
			iconWidth = icon.width;
		}

		String text = rawLines[lineIndex];
		// The icon takes its width out of the text area, so lines are wrapped narrower when an
		// icon is present.
		int textWidth = width - iconWidth;

		items = Game.wrapText(text, innerWidth(textWidth, align), 3);

		scrollOffset = 0;
		cursorLine = 0;
		cursorChar = 0;
	}

	// Calculates inner content width excluding margins
	private static int innerWidth(int width, int align) {

		return width - sideMarginFor(align) - ((align & 8) != 0 ? innerMargin : sideMargin);
	}

	// Returns the side margin based on alignment flags
	private static int sideMarginFor(int align) {

		return (align & 4) != 0 ? innerMargin : sideMargin;
	}

	// Returns the top padding for the given alignment flags
	private static int headerHeight(int align) {

		return (align & 1) != 0 ? arrowWidth : edgeSize;
	}

	// Returns the bottom padding for the given alignment flags
	private static int footerHeight(int align) {

		return (align & 2) != 0 ? arrowWidth : edgeSize;
	}

	// Returns total vertical padding (header + footer)
	private static int verticalPadding(int align) {

		return headerHeight(align) + footerHeight(align);
	}

	// Creates a score table menu with labels, prices, and values
	public static Menu createScoreMenu(GameContext ctx, int style, String[] texts, String[] hints, int[] values,
			int[] scores, int width, int height) {

		// Each row holds two text lines plus arrow padding and four gaps; with 12 px text, 8 px
		// padding and a 1 px gap that is 24+8+4 = 36 px, and layout adds 5 more.
		int rowSpacing = (GameFont.lineHeights[3] << 1) + arrowWidth + (gap << 2);

		Menu menu = new Menu(texts, 4);
		menu.layout(null, null, texts, rowSpacing, width, height, 15, false);

		menu.owner = ctx;
		menu.style = style;
		menu.hints = hints;
		menu.values = values;
		menu.scores = scores;

		if (texts.length < menu.visibleCount) {
			menu.contentY = arrowWidth;
		}

		return menu;
	}

	// Creates a title menu with items
	public static Menu createTitleMenu(String name, String[] items, int width, int height, int align, boolean push) {

		Menu menu = new Menu(items, 1);
		menu.layout(name, null, items, Math.max(GameFont.lineHeights[3], arrowImages[0].height) + 5, width, height,
				align, true);

		return menu;
	}

	// Creates a message menu with icon and text
	public static Menu createMessageMenu(String name, FrameImage icon, String text, int width, int height, int align,
			boolean oneShot) {

		// Empty text gives no lines at all; other text is wrapped to the width less both side
		// margins.
		String[] textLines = text.length() == 0 ? new String[0] : Game.wrapText(text, width - (sideMargin << 1), 3);

		Menu menu = new Menu(textLines, 0);
		menu.layout(name, icon, textLines, GameFont.lineHeights[3], width, height, align,
				oneShot);

		menu.type = 0;

		return menu;
	}

	// Creates a status/stats menu with character info
	public static Menu createStatusMenu(GameContext ctx) {

		Menu statusMenu = new Menu(null, 3);

		// Three equipment rows of two text lines each, plus arrow padding, must fit below the
		// character name.
		requiredHeight = (GameFont.lineHeights[3] << 1) * 3 + arrowWidth;

		// If half the screen is more than the rows need, the name gets its own titled box in the
		// top half; otherwise it is folded into one line and the box fills the space above the
		// rows.
		if (Game.screenHeight / 2 > requiredHeight) {

			// Creates a titled message sub-menu in the upper half
			statusMenu.subMenu = createMessageMenu(Game.getText(138), null, ctx.characterName, Display.screenWidth,
					Game.screenHeight / 2, 0, false);
		} else {

			// Creates an untitled message sub-menu above the status rows
			statusMenu.align = 15;

			String title = Game.getText(138) + ": " + ctx.characterName;

			statusMenu.subMenu = createMessageMenu(null, null, title, Display.screenWidth,
					Game.screenHeight - requiredHeight, statusMenu.align, false);
		}

		statusMenu.owner = ctx;
		statusMenu.width = Display.screenWidth;
		statusMenu.height = Game.screenHeight;

		return statusMenu;
	}

	// Generic layout method for setting up menu geometry and text wrapping
	private void layout(String name, FrameImage icon, String[] items, int lineSpacing, int width, int height, int align,
			boolean oneShot) {

		// Sets the menu alignment
		this.align = align;

		// Wraps the name/title text if provided
		if (name != null) {

			this.textLines = Game.wrapText(name, innerWidth(width, align), 3);
		}

		// Calculates the height for the header text block
		int headerHeight;

		if (textLines != null) {

			// Calculates header height with text lines
			headerHeight = textLines.length * GameFont.lineHeights[3] + edgeSize;
		} else {

			headerHeight = 0;
		}

		// Handles the optional icon image
		if (icon != null) {

			// Adds icon height to header
			this.extraImage = icon;

			headerHeight += icon.height;
		}

		// Calculates available height for list items
		int availableHeight = height - headerHeight;

		// Calculates content height after subtracting vertical padding
		int contentHeight = availableHeight - verticalPadding(align);

		// Stores menu dimensions
		this.width = width;
		this.height = height;

		// Adds spacing between list items
		lineSpacing += 5;

		// Stores the line height
		this.lineHeight = lineSpacing;

		// Calculates how many items fit in the visible area
		this.visibleCount = Math.min(contentHeight / lineSpacing, items.length);

		// Checks if all items fit within the contentHeight
		if (oneShot && visibleCount >= items.length) {

			// Auto-sizes menu height to fit all items
			this.height = headerHeight + visibleCount * lineSpacing + verticalPadding(align);

			this.contentY = headerHeight(align);
		} else {

			// Centers the content vertically
			this.contentY = headerHeight(align) + (contentHeight - visibleCount * lineSpacing) / 2;
		}

		// Adds header height to content position
		this.contentY += headerHeight;

		// Centers the menu on the screen
		setPosition(Display.screenWidth / 2, Game.screenHeight / 2, 3);
	}

	// Creates a table menu with columnar data
	public static Menu createTableMenu(String name, String[][] columns, boolean columnMode) {

		Menu menu = new Menu(columns[0], 5);
		menu.layout(name, null, columns[0],
				GameFont.lineHeights[3] * 3 + arrowWidth + gap * 6, Display.screenWidth, Game.screenHeight, 15, false);

		menu.columns = columns;
		menu.columnMode = columnMode;
		menu.active = true;

		// In column mode a row with an empty second column makes the menu inactive, so confirm
		// does nothing there.
		if (columnMode && columns[1][0].length() == 0) {
			menu.active = false;
		}

		return menu;
	}

	// Updates the currently selected item text
	public final void setItem(String text) {

		items[selectedIndex] = text;
	}

	// Main menu update method - handles input and animation
	public final void update(int deltaTime) {

		if (type != 2) {

			// Keys 16 and 64 confirm and key 128 cancels; text menus handle their keys in the
			// switch below instead.
			if (Game.consumeKeyPress(16) == false && Game.consumeKeyPress(64) == false) {
				if (Game.consumeKeyPress(128)) {

					if (backMenu != null) {
						Game.showMenu(backMenu);
					} else if (cancelable) {
						Game.state = 100;
					}

					// The listener hears the cancel only when something handled it, matching the
					// soft-key shown in paint.
					if (listener != null && (cancelable || backMenu != null)) {
						listener.onPositionChanged(this, selectedIndex, 128);
					}
				} else if (type == 1 && selectable != null && selectable[selectedIndex]) {

					if (Game.consumeKey(4, false)) {

						if (listener != null) {
							listener.onPositionChanged(this, selectedIndex, 4);
						}
					} else if (Game.consumeKey(8, false)) {

						if (listener != null) {
							listener.onPositionChanged(this, selectedIndex, 8);
						}
					}
				}
			} else {

				if (confirmMenu != null) {
					Game.showMenu(confirmMenu);
				} else if (exitable) {
					Game.state = 100;
				}

				// Same conditions as the confirm soft-key in paint, so the listener is told
				// whenever that key is shown.
				if (listener != null && (confirmMenu != null || exitable || active || type == 1)) {
					listener.onPositionChanged(this, selectedIndex, 64);
				}
			}
		}

		// The side arrows only animate while a selectable option is focused, the only case they
		// are drawn.
		if (type == 1 && selectable != null && selectable.length > 0 && selectable[selectedIndex]) {

			leftArrow.advance(deltaTime);
			rightArrow.advance(deltaTime);
		}

		// Counts up to 500 ms for the icon fade-in and then stays there so it cannot overflow.
		if (showTime < 500) {

			// Caps the animation timer at 500ms
			showTime += deltaTime;

			if (showTime > 500) {
				showTime = 500;
			}
		}

		// Type-specific navigation handling
		switch (type) {
		case 2:
			// Text menu (long messages)

			button.advance(deltaTime);

			if (active && (Game.consumeKeyPress(64) || Game.consumeKeyPress(16))) {

				// The first confirm on a page that is still typing shows the whole visible window
				// at once; later confirms scroll, turn the page, or finish.
				if (oneShot) {

					finished = true;
				} else if (cursorChar < items[cursorLine].length()
						|| (cursorLine < items.length - 1 && cursorLine < scrollOffset + visibleCount - 1)) {

					cursorLine = scrollOffset + visibleCount - 1;

					// Clamps to the last line
					if (cursorLine >= items.length) {

						cursorLine = items.length - 1;
					}

					cursorChar = items[cursorLine].length();
				} else if (cursorLine >= items.length - 1) {

					if (pageIndex < rawLines.length - 1) {

						loadLine(++pageIndex);
					} else {

						finished = true;
					}
				} else {

					scrollOffset += visibleCount;
					cursorLine = scrollOffset;
					cursorChar = 0;
				}
			}
			// Cancel confirmation - marks selection as finished
			else if (active && Game.consumeKeyPress(128)) {
				finished = true;
			} else if (cursorChar >= items[cursorLine].length()) {

				if (cursorLine < items.length - 1 && cursorLine < scrollOffset + visibleCount - 1) {

					cursorLine++;

					cursorChar = 0;
				} else if (oneShot) {

					if (cursorLine >= items.length - 1) {
						finished = true;
					} else {
						scrollOffset++;
						cursorLine++;
						cursorChar = 0;
					}
				}
			} else {
				cursorChar++;
			}
			break;
		case 3:

			// Stats and status menu
			subMenu.update(deltaTime);
			break;
		case 0:
			// Message menu
		case 1:
			// Options menu (list selection)
		case 4:
			// Shop/item list
		case 5:
			// Data table

			if (Game.consumeKey(1, false)) {

				selectedIndex--;

				// Message menus scroll on every step so their selected row stays at the top; lists
				// scroll only when the selection leaves the window.
				if (type == 0 || selectedIndex < scrollOffset) {

					if (scrollOffset == 0) {

						// Moving up from the top clamps for messages and wraps to the last item
						// for lists.
						if (type == 0) {
							selectedIndex = 0;
						} else {

							scrollOffset = items.length - visibleCount;
							selectedIndex = items.length - 1;
						}
					} else {
						scrollOffset--;
					}
				}

				// Column mode rechecks the second column at every move so confirm is only enabled
				// on rows that have it.
				if (type == 5 && columnMode) {
					if (columns[1][selectedIndex].length() == 0) {
						active = false;
					} else {
						active = true;
					}
				}
			} else if (Game.consumeKey(2, false)) {

				selectedIndex++;

				if (type == 0 || selectedIndex > scrollOffset + visibleCount - 1) {

					if (scrollOffset == items.length - visibleCount) {

						// Moving down past the end clamps for messages and wraps to the first item
						// for lists.
						if (type == 0) {
							selectedIndex = items.length - 1;
						} else {

							scrollOffset = 0;
							selectedIndex = 0;
						}
					} else {
						scrollOffset++;
					}
				}

				if (type == 5 && columnMode) {
					if (columns[1][selectedIndex].length() == 0) {
						active = false;
					} else {
						active = true;
					}
				}
			}
		}
	}

	// Draws a horizontal border line (divider)
	private void drawDivider(Graphics g, int x, int y) {

		g.setColor(0x5b5b5b);

		int margin = sideMarginFor(align);

		g.fillRect(x + margin, y, width - (margin << 1), 1);
	}

	// Draws a statistic value with icon
	private void drawStat(Graphics g, int x, int y, int sprite, int delta, int value) {

		// The icons are centered on the middle of the text line so they line up with the number
		// beside them.
		int anchorY = y + (GameFont.lineHeights[3] >> 1);

		owner.statIcons[sprite].draw(g, x, anchorY, 6);

		int iconOffset = owner.statIcons[sprite].width + gap;

		// Draws positive change indicator (+)
		if (delta > 0) {

			owner.statIcons[2].draw(g, x + iconOffset, anchorY, 6);
		}
		// Draws negative change indicator (-)
		else if (delta < 0) {

			owner.statIcons[3].draw(g, x + iconOffset, anchorY, 6);
		}

		// The number is placed after the width of icon 0 whatever icon was drawn, so numbers line
		// up in one column.
		GameFont.drawText(3, g, String.valueOf(value), x + iconOffset + owner.statIcons[0].width + gap, y, 20);
	}

	// Draws menu items based on alignment
	private void drawItems(Graphics g, int xPos, int yPos, int align) {

		// Alignment 15 means the caller already drew the frame, as the status menu does for its
		// sub-menu.
		if (align != 15) {

			// An offset larger than 2 is taken as off-screen; the menu is pulled to the left edge
			// and stretched to the screen width.
			if (xPos > 2) {
				xPos = 0;
				width = Display.screenWidth;
			}

			drawFrame(g, xPos, yPos, width, height, align, true);
		}

		// Top of the list area, below the optional title block
		int listTop;

		if (textLines != null) {

			int titleY = yPos + headerHeight(this.align);
			int titleX = xPos + width / 2;

			if (textLines.length == 1) {
				GameFont.drawText(3, g, textLines[0], titleX, titleY, 17);
				titleY += GameFont.lineHeights[3];
			} else {
				for (int line = 0; line < textLines.length; line++) {
					GameFont.drawText(3, g, textLines[line], titleX, titleY, 17);
					titleY += GameFont.lineHeights[3];
				}
			}

			if (extraImage != null) {
				extraImage.draw(g, titleX, titleY, 17);
				titleY += extraImage.height;
			}

			int dividerY = titleY + edgeSize / 2;

			drawDivider(g, xPos, dividerY);

			listTop = dividerY + edgeSize / 2;
		} else {

			listTop = yPos + headerHeight(this.align);
		}

		int selectedYPos = yPos + contentY + lineHeight / 2;

		// Calculates the menu's horizontal center
		int centerX = xPos + width / 2;

		// Calculates the top of the first text line
		int textY = selectedYPos - GameFont.lineHeights[3] / 2;

		// Iterates through all visible items
		for (int i = 0; i < visibleCount; i++) {

			// Calculates the actual index in the items array
			int itemIndex = scrollOffset + i;

			if (type == 4) {

				int rowHeight = GameFont.lineHeights[3] + 4;
				int textX = innerMargin + innerMargin;
				int boxTop = selectedYPos - gap - rowHeight - gap;
				int nameY = boxTop - gap;

				GameFont.drawText(3, g, items[itemIndex], textX, nameY, 20);

				int statY = selectedYPos - gap;
				int priceX = xPos + width - innerMargin - innerMargin;

				GameFont.drawText(3, g, "$ " + hints[itemIndex], priceX,
						statY, 24);

				int statIcon = 1;

				if (style == 2) {
					statIcon = 4;
				}

				// Shows the difference from the current value of this stat, so positive and
				// negative entries get the plus or minus mark.
				int statDelta = values[itemIndex] - owner.getStatValue(style, 0);

				drawStat(g, textX, statY, statIcon, statDelta, statDelta);

				int bonus = owner.getBonusValue(style, 0);

				// A bonus value of -1 means no second stat, so that column is left out.
				if (bonus != -1) {

					int bonusDelta = scores[itemIndex] - bonus;
					int columnSpan = width - (innerMargin << 2);

					drawStat(g, textX + columnSpan / 3, statY, 0, bonusDelta, bonusDelta);
				}

				int boxX = innerMargin;
				int boxWidth = width - innerMargin - innerMargin - 1;

				g.setColor(0x5b5b5b);
				g.fillRect(boxX, selectedYPos - 1, boxWidth, 1);

				if (itemIndex == selectedIndex) {

					g.setColor(0xffd747);
				}

				g.drawRect(boxX, boxTop - 1, boxWidth, lineHeight - arrowWidth + 1);
			} else if (type == 5) {

				int rowHeight = GameFont.lineHeights[3] + 2;
				int numberX = innerMargin + innerMargin;
				int rowY = selectedYPos - lineHeight / 2;

				GameFont.drawText(3, g, String.valueOf(itemIndex + 1), numberX, rowY, 20);

				int column = 0;

				while (column < columns.length) {

					if (columns[column][itemIndex] != null) {

						GameFont.drawText(3, g, columns[column][itemIndex],
								(width - GameFont.measureText(3, columns[column][itemIndex])) / 2, rowY, 20);
					}

					if (column == 1) {

						rowY += rowHeight;
					} else {

						rowY += rowHeight + 2;
					}

					column++;
				}

				int boxX = innerMargin;
				int boxWidth = width - innerMargin - innerMargin - 1;

				g.setColor(0x5b5b5b);
				g.fillRect(boxX, selectedYPos - lineHeight / 2 + rowHeight + 2, boxWidth, 1);

				if (itemIndex == selectedIndex) {

					g.setColor(0xffd747);
				}

				g.drawRect(boxX, selectedYPos - lineHeight / 2, boxWidth, lineHeight - arrowWidth);
			} else if (Game.showGman && type == 1 && Game.langStrings != null
					&& items[itemIndex].equals(Game.getText(223))) {

				int textWidth = GameFont.measureText(3, items[itemIndex]);
				int textStartX = centerX - textWidth / 2;
				int clampY = textY + GameFont.lineHeights[3] / 2;
				int leftClampX = textStartX - 2;
				int rightClampX = textStartX + textWidth + 2;

				if (Game.gmanSprite != null) {

					Game.gmanSprite.draw(g, leftClampX, clampY, 10);

					leftClampX -= Game.gmanSprite.width + 2;
					rightClampX += Game.gmanSprite.width + 2;
				}

				if (itemIndex == selectedIndex) {

					// Blinks the text
					if ((Game.frameCount & 8) != 0) {

						GameFont.drawText(3, g, items[itemIndex], textStartX, textY, 20);
					}

					arrowImages[0].draw(g, leftClampX, clampY, 10);

					arrowImages[1].draw(g, rightClampX, clampY, 6);
				} else {

					GameFont.drawText(3, g, items[itemIndex], textStartX, textY, 20);
				}
			} else if (type == 1 && itemIndex == selectedIndex) {
				// Focusing this entry sets a flag that the generic branch below clears when the
				// other entry is shown.
				if (items[itemIndex].equals(Game.langStrings[262])) {
					Game.specialItemFocused = true;
				}

				if (selectable[itemIndex]) {

					GameFont.drawText(3, g, items[itemIndex], centerX, textY, 17);

					int labelWidth = GameFont.measureText(3, items[itemIndex]);

					if (Display.getSetting(8) != 1) {
						leftArrow.paint(g, centerX - labelWidth / 2, selectedYPos, 10);
					}
					if (Display.getSetting(8) != 10) {
						rightArrow.paint(g, centerX + labelWidth / 2, selectedYPos, 6);
					}
				} else {

					if (items[itemIndex].length() > 7 && Game.longTextAllowed == false) {
						drawTitle(3, g, items[itemIndex], centerX, textY);
					} else if (items[itemIndex].length() == 1) {
						drawTitle(3, g, items[itemIndex], centerX, textY);
					} else {
						drawTitle(3, g, items[itemIndex], centerX, textY);
					}
				}
			} else {
				if (items[itemIndex].equals(Game.langStrings[232])) {
					Game.specialItemFocused = false;
				}

				GameFont.drawText(3, g, items[itemIndex], centerX, textY, 17);
			}

			selectedYPos += lineHeight;
			textY += lineHeight;
		}

		// The up marker shows when earlier rows are hidden, or for any list longer than its
		// window.
		if (type != 0 && items.length > visibleCount || scrollOffset > 0) {

			Game.hudSprites[4].draw(g, xPos + width / 2, listTop, 3);
		}

		if (type != 0 && items.length > visibleCount
				|| scrollOffset + visibleCount < items.length) {
			Game.hudSprites[3].draw(g, xPos + width / 2, yPos + height - footerHeight(align), 3);
		}
	}

	// Main paint method — draws the entire menu on screen
	public final void paint(Graphics g, int px, int py) {
		// The horizontal offset passed in is not applied
		px = drawX;
		py += drawY;

		// General menu types: items, title, message, table, score
		if (type == 4 || type == 1 || type == 5 || type == 0) {
			// If table, draw a dark background
			if (type == 5) {
				g.setColor(0x010000);
				g.fillRect(px, py, width, height);
			}
			drawItems(g, px, py, align);
		}
		// Status menu
		else if (type == 3) {
			drawFrame(g, px, py, Display.screenWidth, Game.screenHeight, align, true);

			int top = py + subMenu.height;
			int cH = GameFont.lineHeights[3];
			// The heading line is added only when a full line and an edge still fit alongside the
			// rows in the lower half.
			boolean fits = requiredHeight + cH + edgeSize <= height / 2;

			if (subMenu.height >= height / 2 && fits) {
				drawDivider(g, px, top);
				top += edgeSize / 2;
				GameFont.drawText(3, g, Game.langStrings[11], px + width / 2, top - 3, 1);
				top += GameFont.lineHeights[3] + edgeSize / 2;
			}

			for (int idx = 0; idx <= 2; idx++) {
				drawDivider(g, px, top);
				owner.slotSprite.paintAligned(g, idx, sideMargin, top + GameFont.lineHeights[3], 6);
				int iconWidth = owner.slotSprite.getWidth();
				int textX = iconWidth + sideMargin + innerMargin;
				int selection = owner.equippedSlots[idx][0];

				// An empty slot still takes two line heights so the three rows stay evenly spaced.
				if (selection == -1) {
					top += GameFont.lineHeights[3];
				} else {
					GameFont.drawText(3, g, Game.getText(owner.itemNameIds[idx][selection]), textX, top, 20);
					top += GameFont.lineHeights[3];

					if (selection != -1) {
						int statIcon = 1;
						if (idx == 2) {
							statIcon = 4;
						}
						drawStat(g, textX, top, statIcon, 0, owner.getStatValue(idx, 0));

						int bonus = owner.getBonusValue(idx, 0);
						if (bonus != -1) {
							int columnSpan = width - (sideMargin << 1) - iconWidth;
							drawStat(g, textX + columnSpan / 3, top, 0, 0, bonus);
						}
					}
				}

				top += GameFont.lineHeights[3];
			}

			subMenu.drawItems(g, px, py, 15);
		}
		// Message type
		else if (type == 2) {
			int lineY = py + contentY;

			drawFrame(g, px, py, Display.screenWidth, height, align, align != 15);

			int textStartX = px;
			if ((align & 4) != 0)
				textStartX += innerMargin;
			else
				textStartX += sideMargin;

			if (icon != null) {
				int iX = px;

				// With icon alignment 8 the icon sits on the right; otherwise it sits on the left
				// and pushes the text right.
				if (iconAlign == 8)
					iX += width - icon.width;
				else
					textStartX += icon.width;

				if (showTime < 500)
					GameContext.drawFadeIn(g, 0, showTime, 500, 2, icon, iX, py + height - icon.height, icon.width,
							icon.height);
				else
					icon.draw(g, iX, py + height, 36);
			}

			// Only lines up to the cursor line are drawn; the cursor line shows just its first
			// cursorChar characters, giving the typing effect.
			for (int i = 0; i < visibleCount && scrollOffset + i <= cursorLine; i++) {
				int lineX = textStartX;

				if (centerText)
					lineX = px + (width - GameFont.measureTextPlain(3, items[scrollOffset + i])) / 2;

				if (scrollOffset + i != cursorLine) {
					GameFont.drawText(3, g, items[scrollOffset + i], lineX, lineY, 0);
				} else {
					GameFont.drawText(3, g, items[scrollOffset + i].substring(0, cursorChar), lineX, lineY, 0);
				}

				lineY += lineHeight;
			}

			if (Game.state == 100 && active) {
				int iY = py + height - 1;
				int buttonX = 0;
				int iconX = width - Game.hudSprites[2].width;

				if (Game.softKeysSwapped) {
					buttonX = width - button.getWidth();
					iconX = 0;
				}

				button.paint(g, px + buttonX, iY, 4);
				Game.hudSprites[2].draw(g, px + iconX, iY, 36);
			}
		}

		if (type != 2 && Game.currentMenu == this) {
			int softKeys = 0;

			// Bit 1 shows the cancel key and bit 2 the confirm key, under the same conditions
			// update uses.
			if (backMenu != null || cancelable)
				softKeys = 1;
			if (confirmMenu != null || exitable || active || type == 1)
				softKeys |= 2;

			Game.drawSoftKeys(g, softKeys);
		}
	}

	// Draws a text with clamp images on both sides
	public static void drawTitle(int fontIndex, Graphics g, String text, int centerX, int centerY) {

		int textWidth = Display.fonts[Display.fontIndices[6]].stringWidth(text);
		int lineHeight = GameFont.lineHeights[3];
		int xPos = centerX - textWidth / 2;

		GameFont.drawText(3, g, text, xPos, centerY, 0);

		int yOffset = centerY + (lineHeight - arrowImages[0].height) / 2 + 1;
		// Clamps sit 10 px clear of each side of the text, vertically centered on the line.
		int leftArrowX = xPos - 10;
		int rightArrowX = xPos + textWidth + 10;

		arrowImages[0].draw(g, leftArrowX, yOffset, 24);

		arrowImages[1].draw(g, rightArrowX, yOffset, 20);
	}

	// Draws decorative borders (frame) around a menu rectangle
	public static void drawFrame(Graphics g, int x, int y, int width, int height, int align, boolean paintBG) {

		if (paintBG) {

			// Draws a filled dark background
			g.setColor(0x010000);
			g.fillRect(x, y, width, height);
		}

		// A set align bit clamps that side: no border tiles are drawn there and the edge tiles run
		// on to cover the corner space.
		boolean hasLeft = (align & 4) == 0;
		boolean hasRight = (align & 8) == 0;
		boolean hasTop = (align & 1) == 0;
		boolean hasBottom = (align & 2) == 0;

		// Calculates how many horizontal tiles needed
		int horizontalTiles = width / tileWidth - 2;

		// Adds a partial tile if there's remaining width
		if (width % tileWidth != 0) {
			horizontalTiles++;
		}

		// Adds an extra tile if the LEFT edge is clamped
		if (!hasLeft) {
			horizontalTiles++;
		}

		// Adds an extra tile if the RIGHT edge is clamped
		if (!hasRight) {
			horizontalTiles++;
		}

		// Calculates how many vertical tiles needed (similar calculation)
		int verticalTiles = height / tileHeight - 2;

		if (height % tileHeight != 0) {
			verticalTiles++;
		}

		// Adds an extra vertical tile if the TOP edge is clamped
		if (!hasTop) {
			verticalTiles++;
		}

		// Adds an extra vertical tile if the BOTTOM edge is clamped
		if (!hasBottom) {
			verticalTiles++;
		}

		// Starts horizontal position for top/bottom edge tiles
		int horizontalOffset = x;

		// Skips the left corner if the LEFT border is drawn
		if (hasLeft) {
			horizontalOffset += tileWidth;
		}

		// Calculates Y position for bottom edge tiles
		int bottomY = y + height - tileHeight;

		// Draws the top and bottom edge tiles
		int i = 0;

		while (i < horizontalTiles) {
			// Draws top edge tile
			if (hasTop) {
				borderTiles[4].draw(g, horizontalOffset, y);
			}
			// Draws bottom edge tile
			if (hasBottom) {
				borderTiles[5].draw(g, horizontalOffset, bottomY);
			}

			i++;

			horizontalOffset += tileWidth;
		}

		// Starts vertical position for left/right edge tiles
		int verticalOffset = y;

		// Skips the top corner if the TOP border is drawn
		if (hasTop) {
			verticalOffset += tileHeight;
		}

		// Calculates X position for right edge tiles
		int rightX = x + width - tileWidth;

		// Draws the left and right edge tiles
		i = 0;

		while (i < verticalTiles) {
			// Draws left edge tile
			if (hasLeft) {
				borderTiles[6].draw(g, x, verticalOffset);
			}
			// Draws right edge tile
			if (hasRight) {
				borderTiles[7].draw(g, rightX, verticalOffset);
			}

			i++;

			verticalOffset += tileHeight;
		}

		// Draws corner tiles
		if (hasLeft && hasTop) {
			// Draws top-left corner
			borderTiles[0].draw(g, x, y);
		}

		if (hasRight && hasTop) {
			// Draws top-right corner
			borderTiles[1].draw(g, rightX, y);
		}

		if (hasLeft && hasBottom) {
			borderTiles[2].draw(g, x, bottomY);
		}

		if (hasRight && hasBottom) {
			borderTiles[3].draw(g, rightX, bottomY);
		}
	}
}
