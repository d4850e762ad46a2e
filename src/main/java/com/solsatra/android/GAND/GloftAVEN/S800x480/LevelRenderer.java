/*
 * Loads binary layout files into arrays of short rows, one row per element, and draws those rows
 * as outline rectangles, filled rectangles, text boxes, image frames and animated widgets. It also
 * moves a menu selection on key presses. initArrays must run before anything else. loadSprites
 * then parses a file in a sizing pass and a reading pass into rawSprites, and copies the result
 * into sprites, the working copy that the getters, setters and drawSprites use. Image sets and
 * fonts are installed by index with setImage and setFont. Sprite animations are cached in widgets,
 * and drawWidgetSprite reads selectedIndex to choose which widget to highlight.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

public final class LevelRenderer
{
	/**
	 * Rows are indexed as [layout file][element][slot]. Slot 0 is the element type, slots 2 and 3
	 * are its position, and the meaning of later slots depends on the type. The setters below
	 * write only here, so rawSprites keeps the values as loaded.
	 */
	private static short[][][]	sprites				= null;
	private static short[][][]	rawSprites			= null;

	/**
	 * Indexed by slot 5 of a row. An entry may be null, and drawImageSprite and drawWidgetSprite
	 * then draw nothing for that element.
	 */
	private static Layer[]	images				= null;

	/**
	 * A text row uses font 0 when its slot 7 is 0 and font 1 otherwise. Font 2 is used only for
	 * language 0 when slot 7 is 2.
	 */
	private static Layer[]	fonts				= null;

	/**
	 * Caches a Sprite per layout and element, created on first draw so an animation keeps its
	 * state between frames. drawImageSprite stores at the element index and drawWidgetSprite at
	 * the index shifted left by one.
	 */
	private static Sprite[][]widgets				= null;

	/**
	 * Holds the start selection for each screen id; setMenu reads it for screen ids 0 to 8.
	 */
	private static int[]		levelOffsets		= new int[9];
	/**
	 * Holds the ids of the current menu entries. markItems may set bit 31 on an entry, and
	 * getCurrentId masks it off.
	 */
	private static int[]		menuIds				= new int[20];

	/**
	 * Stays -1 until setMenu runs. indexOfItem uses it as the row of GameEngine.menuItems.
	 */
	private static int			currentScreen		= -1;
	private static int			itemCount;
	private static int			maxIndex;

	/**
	 * Holds an item id taken from GameEngine.menuItems, not a position, and indexOfItem turns it
	 * back into a position. drawWidgetSprite highlights element selectedIndex + 1.
	 */
	public static int selectedIndex;
	private static int			lastIndex			= -1;

	/**
	 * Number of pixels a too-wide single-line text moves on each draw.
	 */
	private static int			scrollStep			= 1;

	private static boolean		scrollEnabled		= true;

	/**
	 * Advanced once for each scrolling text element on each draw. Each such element takes the next
	 * slot of scrollOffsets, so slots pair with elements by draw order, starting from whatever
	 * value this holds when drawing begins.
	 */
	static int					scrollIndex			= 0;
	private static int[]		scrollOffsets		= new int[10];

	/**
	 * Returns x from slot 2, as stored, with none of the offsets the draw code adds; getY does the
	 * same with slot 3.
	 */
	static short getX(int startIdx, int idx)
	{
		return sprites[startIdx][idx][2];
	}

	static short getY(int startIdx, int idx)
	{
		return sprites[startIdx][idx][3];
	}

	static int getOffset(int startIdx, int idx)
	{
		int offset = 0;

		// Prefers frame slot 6, then tile slot 7 mapped through getAFrameId(..., 0), then slot
		// 17, and returns 0 when all are negative. Slot 17 exists only in 18-slot rows (types 204,
		// 205, 207).
		Layer imageSet = images[sprites[startIdx][idx][5]];
		if (sprites[startIdx][idx][6] >= 0)
			offset = imageSet.getFrameHeight(sprites[startIdx][idx][6]);
		else if (sprites[startIdx][idx][7] >= 0)
			offset = imageSet.getFrameHeight(imageSet.getAFrameId(sprites[startIdx][idx][7], 0));
		else if (sprites[startIdx][idx][17] >= 0)
			offset = imageSet.getFrameHeight(imageSet.getAFrameId(sprites[startIdx][idx][17], 0));

		return offset;
	}

	/**
	 * Uses the same fallback order as getOffset but returns the frame width instead of the height.
	 */
	static int getSizeOffset(int startIdx, int idx)
	{
		int offset = 0;

		Layer imageSet = images[sprites[startIdx][idx][5]];
		if (sprites[startIdx][idx][6] >= 0)
			offset = imageSet.getFrameWidth(sprites[startIdx][idx][6]);
		else if (sprites[startIdx][idx][7] >= 0)
			offset = imageSet.getFrameWidth(imageSet.getAFrameId(sprites[startIdx][idx][7], 0));
		else if (sprites[startIdx][idx][17] >= 0)
			offset = imageSet.getFrameWidth(imageSet.getAFrameId(sprites[startIdx][idx][17], 0));

		return offset;
	}

	/**
	 * Writes slot 6. drawImageSprite reads this slot as the frame, and as the animation direction
	 * through toDirection; drawWidgetSprite reads it as the idle sequence.
	 */
	static void setFrame(int startIdx, int idx, int frameNum)
	{
		sprites[startIdx][idx][6] = (short)frameNum;
	}

	/**
	 * Writes slot 10. This slot gates direct frame drawing in drawImageSprite, sets the vertical
	 * alignment of text rows, and is what isEnabled compares with 1.
	 */
	static void setFlag(int startIdx, int idx, int flag)
	{
		sprites[startIdx][idx][10] = (short)flag;
	}

	/**
	 * Writes slot 15. Type 204 rows draw this slot as their text id, and getNextResult returns it.
	 * In type 205 rows, drawImageSprite reads the same slot as the width percent for its offset.
	 */
	static void setResult(int startIdx, int idx, int result)
	{
		sprites[startIdx][idx][15] = (short)result;
	}

	/**
	 * Unlike getSizeOffset, slot 6 is treated as an animation id and mapped to its first frame
	 * with getAFrameId(..., 0). A negative slot 6 gives 0, with no fallback to slot 7 or 17.
	 */
	static int getFrameWidth(int startIdx, int idx)
	{
		int width = 0;

		Layer imageSet = images[sprites[startIdx][idx][5]];
		if (sprites[startIdx][idx][6] >= 0)
			width = imageSet.getFrameWidth(imageSet.getAFrameId(sprites[startIdx][idx][6], 0));

		return width;
	}

	/**
	 * Height counterpart of getFrameWidth, with the same mapping and the same 0 result when slot 6
	 * is negative.
	 */
	static int getFrameHeight(int startIdx, int idx)
	{
		int height = 0;

		Layer imageSet = images[sprites[startIdx][idx][5]];
		if (sprites[startIdx][idx][6] >= 0)
			height = imageSet.getFrameHeight(imageSet.getAFrameId(sprites[startIdx][idx][6], 0));

		return height;
	}

	/**
	 * Reports a negative slot 6 as 0, so a caller gets the same value for frame 0 and for no
	 * frame.
	 */
	static int getFrame(int startIdx, int idx)
	{
		return sprites[startIdx][idx][6] >= 0 ? (int)sprites[startIdx][idx][6] : 0;
	}

	static Layer getImage(int startIdx, int idx)
	{
		return images[sprites[startIdx][idx][5]];
	}

	/**
	 * Writes slot 16. drawImageSprite reads this slot as the height percent of its offset, and
	 * drawWidgetSprite as the visibility switch, so a new counter value can move or hide those
	 * elements.
	 */
	static void setCounter(int startIdx, int idx, int counter)
	{
		sprites[startIdx][idx][16] = (short)counter;
	}

	static int getCounter(int startIdx, int idx)
	{
		return sprites[startIdx][idx][16];
	}

	/**
	 * Does nothing until initArrays has created the array. The index must be below 11.
	 */
	public static final void setImage(int index, Layer newImage)
	{
		if (images != null)
			images[index] = newImage;
	}

	/**
	 * There is no null check here, so calling this before initArrays throws a
	 * NullPointerException. The index must be below 3.
	 */
	public static final void setFont(int index, Layer newFont)
	{
		fonts[index] = newFont;
	}

	/**
	 * Frees the set's buffers before dropping the reference. Elements that use this index then
	 * draw nothing until setImage installs a new set.
	 */
	public static final void releaseImage(int index)
	{
		if (images != null)
		{
			if (images[index] != null)
			{
				images[index].releaseBuffers();
				images[index] = null;
			}
		}
	}

	/**
	 * Requires initArrays to have run, and file must be below 40. Any rows already loaded for that
	 * file are replaced.
	 */
	public static final void loadSprites(int file)
	{
		byte[] gameData = GLLib.readLayoutFile(file);
		int elementCount = 0;
		int bytePos = 0;
		int elementSize = 0;
		int sprIdx = 0;

		// first pass: count the elements
		while (bytePos < gameData.length)
		{
			// Every element starts with its type byte. The pass skips the 8-byte header (a type
			// byte, three shorts and one byte) and then the length for that type; a 201 element,
			// for example, takes 9 more bytes, 17 in all.
			elementCount++;
			elementSize = GLLib.readByte(gameData, bytePos) & 0xFF;
			// common header: type, id, x, y, flags
			bytePos += 8;
			switch (elementSize)
			{
				case 201:
					bytePos += 9;
					break;
				case 202:
					bytePos += 10;
					break;
				case 203:
					bytePos += 14;
					break;
				case 204:
					bytePos += 17;
					break;
				case 205:
					bytePos += 19;
					break;
				case 206:
					bytePos += 12;
					break;
				case 207:
					bytePos += 13;
					break;
				case 208:
					bytePos += 1;
					break;
				default:
					break;
			}
		}
		// Gives both arrays one row per counted element. The second pass reads the bytes again
		// from the start.
		rawSprites[file] = new short[elementCount][];
		sprites[file] = new short[elementCount][];
		bytePos = 0;
		for (sprIdx = 0; sprIdx < elementCount; sprIdx++)
		{
			elementSize = GLLib.readByte(gameData, bytePos) & 0xFF;
			// A row's length is the type's field count plus 5 header slots: 12 for 201, and 18 for
			// 204, 205 and 207. Slots a type does not read stay 0, such as slots 16 and 17 of a
			// 204 row.
			rawSprites[file][sprIdx] = new short[getFieldCount(elementSize) + 5];
			switch (elementSize)
			{
				case 201:
					// Byte fields are masked to 0..255, while shorts stay signed. In a 201 row,
					// slots 5 and 6 are the width and height, and slots 7 to 9 are the colour
					// bytes that drawSprites reads.
					rawSprites[file][sprIdx][0] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][1] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][2] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][3] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][4] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][5] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][6] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][7] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][8] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][9] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][10] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][11] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					break;
				case 202:
					rawSprites[file][sprIdx][0] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][1] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][2] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][3] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][4] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][5] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][6] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][7] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][8] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][9] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][10] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][11] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][12] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					break;
				case 203:
					rawSprites[file][sprIdx][0] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][1] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][2] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][3] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][4] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][5] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][6] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][7] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][8] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][9] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][10] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][11] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][12] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][13] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][14] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][15] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][16] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					break;
				case 204:
					rawSprites[file][sprIdx][0] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][1] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][2] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][3] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][4] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][5] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][6] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][7] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][8] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][9] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][10] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][11] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					// A 204 row ends with four shorts: the scroll flag, the width and height
					// percents, and a signed text id in slot 15, where -1 stops drawing.
					rawSprites[file][sprIdx][12] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][13] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][14] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][15] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					break;
				case 205:
					rawSprites[file][sprIdx][0] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][1] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][2] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][3] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][4] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					// In a 205 row, slot 5 is a single-byte image index. Slots 13 to 17 are signed
					// shorts, so they can hold the negative values the draw code tests against 0.
					rawSprites[file][sprIdx][5] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][6] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][7] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][8] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][9] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][10] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][11] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][12] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][13] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][14] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][15] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][16] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][17] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					break;
				case 206:
					rawSprites[file][sprIdx][0] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][1] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][2] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][3] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][4] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][5] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][6] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][7] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][8] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][9] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][10] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][11] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][12] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][13] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][14] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					break;
				case 207:
					rawSprites[file][sprIdx][0] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][1] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][2] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][3] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][4] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					// A 207 row reads slots 5 to 17 as signed bytes, range -128 to 127, so a
					// sequence slot can hold -1. The other types mask their bytes to 0..255.
					rawSprites[file][sprIdx][5] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][6] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][7] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][8] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][9] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][10] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][11] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][12] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][13] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][14] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][15] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][16] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					rawSprites[file][sprIdx][17] = (short)GLLib.readByte(gameData, bytePos);
					bytePos++;
					break;
				case 208:
					rawSprites[file][sprIdx][0] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][1] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][2] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][3] = GLLib.readShort(gameData, bytePos);
					bytePos += 2;
					rawSprites[file][sprIdx][4] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					rawSprites[file][sprIdx][5] = (short)(GLLib.readByte(gameData, bytePos) & 0xFF);
					bytePos++;
					break;
			}
		}

		// Copies each raw row into a new row of the same length, so later setters change only
		// sprites. Copying backwards does not change the result.
		for (sprIdx = rawSprites[file].length - 1; sprIdx >= 0; sprIdx--)
		{
			int size = getFieldCount(rawSprites[file][sprIdx][0]) + 5;
			sprites[file][sprIdx] = new short[size];
			for (int ii = size - 1; ii >= 0; ii--)
				sprites[file][sprIdx][ii] = rawSprites[file][sprIdx][ii];
		}
	}

	// number of fields following the 5-value header for an element type
	private static int getFieldCount(int type)
	{
		// An unknown type gets 0 fields, so its row holds only the header. Types 204, 205 and 207
		// keep the starting count of 13.
		int count = 13;
		switch (type)
		{
			case 201:
				count = 7;
				break;
			case 202:
				count = 8;
				break;
			case 203:
				count = 12;
				break;
			case 204:
			case 205:
			case 207:
				break;
			case 206:
				count = 10;
				break;
			case 208:
				count = 1;
				break;
			default:
				count = 0;
				break;
		}
		return count;
	}

	/**
	 * Must run before loadSprites, setFont and any drawing. It drops all loaded layouts, image and
	 * font references and cached Sprite objects, and allocates 40 layouts, 11 images, 3 fonts and
	 * a 24 by 24 grid of widget slots.
	 */
	static final void initArrays()
	{
		sprites = new short[40][][];
		rawSprites = new short[40][][];
		for (int i = 0; i < 40; i++)
		{
			sprites[i] = null;
			rawSprites[i] = null;
		}

		images = new Layer[11];

		fonts = new Layer[3];

		widgets = new Sprite[24][];

		for (int i = 0; i < 24; i++)
		{
			widgets[i] = new Sprite[24];
		}
	}

	/**
	 * Draws element 0 of layout 0 through drawImageSprite at its stored position, with no extra
	 * shift.
	 */
	static final void refreshFirst(int idx, int posX, int posY, int mode)
	{
		drawImageSprite(0, sprites[0][0], 0, 0, 0);
	}

	/**
	 * Draws layout spr in two passes. The first pass draws the type 207 widgets whose condition
	 * flag 1 is set. The second goes through every row in file order, so those widgets end up
	 * beneath everything else.
	 */
	static void drawSprites(int spr)
	{
		int spriteCount = sprites[spr].length;

		for (int i = 0; i < spriteCount; i++)
		{
			// Only this pass passes true for render. The second pass calls the same widgets with
			// false, which only updates their sequence, so they are not drawn twice.
			if (sprites[spr][i][0] == 207 && checkCondition(spr, i, 1))
				drawWidgetSprite(spr, sprites[spr][i], i, true);
		}

		for (int i = 0; i < spriteCount; i++)
		{
			if (sprites[spr][i] == null)
				continue;
			switch (sprites[spr][i][0])
			{
				case 201:
					int x = sprites[spr][i][2];
					int y = sprites[spr][i][3];
					int width = sprites[spr][i][5];
					int height = sprites[spr][i][6];
					int red = sprites[spr][i][7] & 0xFF;
					int green = sprites[spr][i][8] & 0xFF;
					int blue = sprites[spr][i][9] & 0xFF;
					// Example: slots 7 to 9 of 255, 128 and 0 give 0xFF8000, outlined at slots 2
					// and 3 with the size from slots 5 and 6.
					GLLib.setColor(GLLib.graphics, red << 16 | green << 8 | blue);
					GLLib.drawRect(GLLib.graphics, x, y, width, height);

					break;
				case 202:
					x = sprites[spr][i][2];
					y = sprites[spr][i][3];
					width = sprites[spr][i][5];
					height = sprites[spr][i][6];
					red = sprites[spr][i][8] & 0xFF;
					green = sprites[spr][i][9] & 0xFF;
					blue = sprites[spr][i][10] & 0xFF;
					int alpha = sprites[spr][i][7] & 0xFF;
					// Packs the colour as ARGB. Alpha 128 with red 255 and the other channels 0
					// gives 0x80FF0000.
					int color = red << 16 | alpha << 24 | green << 8 | blue;
					// Alpha 0 draws nothing. 255 uses the opaque pair of calls, and any other
					// value uses the call taking GLLib.graphics.
					if (alpha != 0)
					{
						if (alpha == 0xFF)
						{
							GLLib.setColor(GLLib.graphics, color);
							GLLib.fillRect(GLLib.graphics, x, y, width, height);
						}
						else
						{
							GLLib.setAlphaColor(color);
							GLLib.fillRectAlpha(GLLib.graphics, x, y, width, height);
						}
					}

					break;
				case 205:
					drawImageSprite(spr, sprites[spr][i], i, 0, 0);
					break;
				case 204:
					// Draws nothing when slot 11 is 1 or the text id in slot 15 is -1.
					if (((sprites[spr][i][11] == 1)) || (sprites[spr][i][15] == -1))
					{
					}
					else
					{
						String text = GameEngine.getText(sprites[spr][i][15]);
						int scrollFlag = sprites[spr][i][12];
						int widthPercent = sprites[spr][i][13];
						int heightPercent = sprites[spr][i][14];
						x = 0;
						y = 0;
						// The offset starts at minus 5 percent of the width and height percents.
						x += -(widthPercent * 5) / 100;
						y += -(heightPercent * 5) / 100;
						int frameCount = 20;
						int frameSum = 0;
						int frameSumStart = 0;

						// The loop sums 1 to 20 into 210 and adds only 20 to frameSumStart, so the
						// shift below is 190/210 of each percent. Example: widthPercent 100 gives
						// -5 + 19000/210 = -5 + 90 = 85.
						for (int j = 1; j <= frameCount; j++)
						{
							frameSum += j;
							if (j >= frameCount)
								frameSumStart += j;
						}

						x += (frameSum - frameSumStart) * widthPercent / frameSum;
						y += (frameSum - frameSumStart) * heightPercent / frameSum;
						// Reuses red as the horizontal alignment from slot 9. It is forced to 0,
						// left, when the text scrolls.
						red = sprites[spr][i][9];
						// Saves the clip so the marquee clip below can be undone at the end. The
						// clip is restored whether or not it was changed.
						int clipX = GLLib.getClipX(GLLib.graphics);
						int clipY = GLLib.getClipY(GLLib.graphics);
						int clipWidth = GLLib.getClipWidth(GLLib.graphics);
						int clipHeight = GLLib.getClipHeight(GLLib.graphics);
						int fontIndex = sprites[spr][i][7] != 0 ? 1 : 0;
						if (GameEngine.languageId == 0 && sprites[spr][i][7] == 2)
							fontIndex = 2;
						fonts[fontIndex].measureString(text);
						int textWidth = Layer.getTextWidth();
						// The marquee runs only for single-line rows (slot 12 is 0) whose text is
						// wider than the box width in slot 5.
						if (textWidth > sprites[spr][i][5] && scrollFlag == 0)
						{
							if (scrollEnabled)
							{
								int textRectWidth = sprites[spr][i][5];
								// Because of the pre-increment, starting from 0, slot 0 is never
								// used and at most nine elements scroll. Once scrollIndex reaches
								// 10, the text is drawn without the shift but still clipped.
								if (++scrollIndex < scrollOffsets.length)
								{
									scrollOffsets[scrollIndex] += scrollStep;
									// When the offset reaches the text width, it restarts at minus
									// the box width, so the text comes back in from the right
									// edge. Example: with a 100-wide box, 300-wide text and step
									// 1, the offsets run up to 299 and then jump to -100.
									if (scrollOffsets[scrollIndex] >= textWidth)
										scrollOffsets[scrollIndex] = -textRectWidth;
									x -= scrollOffsets[scrollIndex];
								}
							}

							// The clip covers the box, widened by 15 pixels upward.
							GLLib.setClip(GLLib.graphics, sprites[spr][i][2], sprites[spr][i][3] - 15, sprites[spr][i][5],
									sprites[spr][i][6] + 15);
							red = 0;
						}

						x += sprites[spr][i][2];
						y += sprites[spr][i][3];
						width = sprites[spr][i][5];
						height = sprites[spr][i][6];
						int vAlign = sprites[spr][i][10];
						int hAlign = red;
						int fontId = sprites[spr][i][7];
						int fontFlag = sprites[spr][i][8];
						boolean multiLine = scrollFlag != 0;
						if (text != null && fonts != null)
						{
							int flags = 0;
							int fontInd = fontId == 0 ? 0 : 1;
							if (GameEngine.languageId == 0 && fontId == 2)
								fontInd = 2;
							int savedFrame;
							// Flags 16, 2 and 32 pair with y at the top, middle and bottom of the
							// box. Any other value in slot 10 puts y at 0.
							switch (vAlign)
							{
								case 0:
									flags = 16;
									break;
								case 1:
									flags = 2;
									y += height >> 1;
									break;
								case 2:
									flags = 32;
									y += height;
									break;
								default:
									y = 0;
							}

							// Flags 4, 1 and 8 pair with x at the left, centre and right of the
							// box. Any other value puts x at 0. Example: with hAlign 1, a box at x
							// 40 with width 200 gives 140 plus the percent offset.
							switch (hAlign)
							{
								case 0:
									flags |= 4;
									break;
								case 1:
									flags |= 1;
									x += width >> 1;
									break;
								case 2:
									flags |= 8;
									x += width;
									break;
								default:
									x = 0;
							}

							// Saves the font's palette and restores it after drawing. Slot 8
							// selects a palette only when it is not negative.
							savedFrame = fonts[fontInd].getCurrentPalette();
							if (fontFlag >= 0)
								fonts[fontInd].setPalette(fontFlag);
							// Language 10 with font 1 draws 7 pixels lower.
							if (GameEngine.languageId == 10 && fontInd == 1)
								y += 7;
							if (text == null)
							{
								GLLib.setColor(GLLib.graphics, 0xFF0000);
								GLLib.drawRect(GLLib.graphics, x, y, width, height);
							}
							else if (multiLine)
							{
								// Line breaks come from the box width and height. Languages 1, 4,
								// 5 and 15 draw with line height 12, and language 16 with font 1
								// draws with 30. computeLineHeight then runs for those languages
								// so the temporary height does not carry over to later calls.
								short[] lineData = fonts[fontInd].computeLineBreaks(text, width, height);
								if (GameEngine.languageId == 4 || GameEngine.languageId == 5 || GameEngine.languageId == 15
										|| GameEngine.languageId == 1)
									fonts[fontInd].setLineHeight(12);
								if (GameEngine.languageId == 16 && fontInd == 1)
									fonts[fontInd].setLineHeight(30);
								fonts[fontInd].drawWrappedString(GLLib.graphics, text, lineData, x, y, 0, 20, flags);
								if (GameEngine.languageId == 4 || GameEngine.languageId == 5 || GameEngine.languageId == 15
										|| GameEngine.languageId == 1 || GameEngine.languageId == 16)
									fonts[fontInd].computeLineHeight();
							}
							else
								fonts[fontInd].drawString(GLLib.graphics, text, x, y, flags);

							fonts[fontInd].setPalette(savedFrame);
						}

						GLLib.setClip(GLLib.graphics, clipX, clipY, clipWidth, clipHeight);
					}

					break;
				case 207:
					drawWidgetSprite(spr, sprites[spr][i], i, false);
			}
		}
	}

	/**
	 * Only -1 maps to -1; 0 and every other value map to 1. Example: toDirection(5) is 1 and
	 * toDirection(-1) is -1.
	 */
	private static final int toDirection(int dir)
	{
		int val = 1;
		switch (dir)
		{
			case -1:
				val = -1;
				break;
			case 0:
				break;
		}
		return val;
	}

	/**
	 * Reads the image (slot 5), frame (6), sequence (7), slot 17, a percent (14) and the width and
	 * height percents (15 and 16). It draws at slots 2 and 3 plus a computed offset plus dx and
	 * dy. The palette is changed to slot 8 only while drawing, and only when slot 9 is 1.
	 */
	private static void drawImageSprite(int spr, short[] sprite, int idx, int dx, int dy)
	{
		int imgIdx = sprite[5];
		int frameIdx = sprite[6];
		int tileIdx = sprite[7];
		int widgetIdx = sprite[17];
		int percent = sprite[14];
		int wPercent = sprite[15];
		int hPercent = sprite[16];
		int anchor = sprite[10];
		Layer imageSet = images[imgIdx];
		if (imageSet != null)
		{
			int dx1 = 0;
			int dy1 = 0;
			dx1 += -(wPercent * 5) / 100;
			dy1 += -(hPercent * 5) / 100;
			// Computes (400 - percent) * 50 / 1000: percent 0 gives 20, 200 gives 10 and 400 gives
			// 0. Percents of 420 and above give negative values, because the division truncates
			// toward zero.
			int frameCounter = (400 - percent) * 50 / 1000;
			if (frameCounter >= 0)
			{
				int frameCount = 20;
				int fDivider = 0;
				int fCount = 0;
				// fDivider ends at 210, and fCount sums f from max(frameCounter, 1) to 20.
				// Example: percent 200 and wPercent 100 give frameCounter 10 and fCount 165, so
				// dx1 = -5 + 45*100/210 = -5 + 21 = 16. With percent 0 the result matches the text
				// offset of 85.
				for (int f = 1; f <= frameCount; f++)
				{
					fDivider += f;
					if (f >= frameCounter)
						fCount += f;
				}

				dx1 += (fDivider - fCount) * wPercent / fDivider;
				dy1 += (fDivider - fCount) * hPercent / fDivider;
			}
			else
			{
				int fDivider = 0;
				int fCount = 0;
				// A negative counter scales the -5 percent offset by fCount/15, where fCount sums
				// f from -frameCounter to 5. Example: percent 440 gives -2 and fCount 14, so dx1 =
				// dx1*14/15. Percent 520 gives -6 and fCount 0, so there is no offset.
				for (int f = 1; f <= 5; f++)
				{
					fDivider += f;
					if (f >= -frameCounter)
						fCount += f;
				}

				dx1 = dx1 * fCount / fDivider;
				dy1 = dy1 * fCount / fDivider;
			}

			dx1 += dx;
			dy1 += dy;
			int imageFrame = imageSet.getCurrentPalette();
			if (sprite[9] == 1)
			{
				imageSet.setPalette(sprite[8]);
			}

			if (frameIdx >= 0 || widgetIdx >= 0)
			{
				// With slot 17 >= 0, the element animates through a Sprite kept per element
				// and created on first draw. Once its sequence index is negative, drawing falls to
				// the tile path, which runs only when slot 10 is 1.
				if (widgetIdx >= 0 && (widgets[spr][idx] == null || widgets[spr][idx].getSequenceIndex() >= 0))
				{
					if (widgets[spr][idx] == null)
					{
						widgets[spr][idx] = new Sprite();
						widgets[spr][idx].setAnimSet(imageSet);
					}
					// The sequence comes from slot 7 and the direction from slot 6 through
					// toDirection, which is -1 only when slot 6 is -1. The Sprite advances by
					// GLLib.frameTime on every draw before it is positioned.
					widgets[spr][idx].selectSequence(tileIdx, toDirection(frameIdx));
					widgets[spr][idx].advance(GLLib.frameTime);
					widgets[spr][idx].setPosition(sprite[2] + dx1, sprite[3] + dy1);
					widgets[spr][idx].render();
				}
				else if (anchor == 1)
				{
					imageSet.drawFrame(GLLib.graphics, frameIdx, dx1 + sprite[2], dy1 + sprite[3], 0);
				}
			}

			// Restores the palette saved before any change, so slot 8 does not carry over to other
			// elements that share the set.
			imageSet.setPalette(imageFrame);
		}
	}

	/**
	 * Draws type 207 rows, where slot 6 is the idle sequence, slot 7 the active or highlight
	 * sequence and slot 16 the visibility. Nothing is drawn when slot 16 is 0 or the image is
	 * null. The Sprite is created once, with the idle sequence.
	 */
	private static void drawWidgetSprite(int spr, short[] sprite, int idx, boolean render)
	{
		int imgIdx = sprite[5];
		int frameIdx = sprite[6];
		int tileIdx = sprite[7];
		int x = sprite[2];
		int y = sprite[3];
		int initialVisibility = sprite[16];
		Layer imageSet = images[imgIdx];
		int widgetIdx = idx << 1;
		if (imageSet != null)
		{
			if (initialVisibility != 0)
			{
				// Any visible widget turns marquee scrolling of long text back on.
				scrollEnabled = true;
				if (widgets[spr][widgetIdx] == null)
				{
					widgets[spr][widgetIdx] = new Sprite();
					widgets[spr][widgetIdx].setAnimSet(imageSet);
					widgets[spr][widgetIdx].selectSequence(frameIdx, toDirection(-1));
				}

				// With condition flag 1 set, the idle sequence switches to slot 7 once. Later
				// draws leave the sequence alone so it keeps playing. It is advanced and drawn
				// only when render is true.
				if (checkCondition(spr, idx, 1))
				{
					if (tileIdx >= 0 && widgets[spr][widgetIdx].getSequenceIndex() == frameIdx)
						widgets[spr][widgetIdx].selectSequence(tileIdx, -1);
					if (render)
					{
						widgets[spr][widgetIdx].advance(GLLib.frameTime);
						widgets[spr][widgetIdx].setPosition(x, y);
						widgets[spr][widgetIdx].render();
					}
				}
				else if (!GameEngine.toggleMode && selectedIndex == idx - 1 || GameEngine.toggleMode
						&& (GameEngine.toggleValue != 0 ? 0 : 1) == idx)
				{
					// Reached when the element is the selection. Without toggle mode that is
					// element selectedIndex + 1; in toggle mode it is element 1 when toggleValue
					// is 0 and element 0 otherwise. The highlight sequence is shown without
					// advancing.
					widgets[spr][widgetIdx].selectSequence(tileIdx, -1);
					widgets[spr][widgetIdx].setPosition(x, y);
					widgets[spr][widgetIdx].render();
				}
				else
				{
					// Reached when the element is neither active nor selected. It shows the idle
					// sequence, which is not advanced, and draws whatever render is.
					widgets[spr][widgetIdx].selectSequence(frameIdx, -1);
					widgets[spr][widgetIdx].setPosition(x, y);
					widgets[spr][widgetIdx].render();
				}
			}
		}
	}

	/**
	 * Centres the text in the box of slots 2 to 6 with anchor 3, the horizontal and vertical
	 * centre bits the text rows use. It sets the font's palette to 0 and leaves it there.
	 */
	static void drawText(Layer fontRenderer, int idx, int idx2, String text)
	{
		if (text != null)
		{
			int x = getX(idx, idx2);
			int y = getY(idx, idx2);
			int width = sprites[idx][idx2][5];
			int height = sprites[idx][idx2][6];
			fontRenderer.setPalette(0);
			fontRenderer.drawString(GLLib.graphics, text, x + (width >> 1), y + (height >> 1), 3);
		}
	}

	/**
	 * Sets the box width and height (slots 5 and 6) of element 4 in layout 19, which drawText and
	 * the box cases of drawSprites read.
	 */
	static void setDefaultOffset(int idx, int idx2, int width, int height)
	{
		sprites[19][4][5] = (short)width;
		sprites[19][4][6] = (short)height;
	}

	/**
	 * Looks up the condition flag in GameEngine by layout, element and flag number. drawSprites
	 * and drawWidgetSprite both pass flag 1.
	 */
	static boolean checkCondition(int idx, int idx2, int cf)
	{
		return GameEngine.isFlagSet(GameEngine.getFlagId(idx, idx2, cf));
	}

	public static final void clearWidget(int idx, int widgetId)
	{
		// Clears the cached Sprite at layout 4, slot 13, so the next draw there re-creates it from
		// the start.
		widgets[4][13] = null;
	}

	/**
	 * Drops the cached Sprites of the first sprites[idx].length slots, so each of those animations
	 * restarts on its next draw. Layout idx must already be loaded.
	 */
	public static final void clearWidgets(int idx)
	{
		int count = sprites[idx].length;
		for (int i = 0; i < count; i++)
		{
			widgets[idx][i] = null;
		}
	}

	/**
	 * Returns slot 15 of the element that lies idx places after element selectedIndex + 1.
	 * Example: selectedIndex 2 and idx 0 read element 3.
	 */
	public static final int getNextResult(int initIdx, int idx)
	{
		int ind = selectedIndex + 1 + idx;
		return sprites[initIdx][ind][15];
	}

	/**
	 * Reads the 8-byte header shared by all element types into slots 0 to 4 (a type byte, three
	 * shorts and one byte) and returns the position just after it.
	 */
	private static int readHeader(byte[] fileData, int byteIndex, short[] levelData)
	{
		levelData[0] = (short)(GLLib.readByte(fileData, byteIndex) & 0xFF);
		byteIndex++;
		levelData[1] = GLLib.readShort(fileData, byteIndex);
		byteIndex += 2;
		levelData[2] = GLLib.readShort(fileData, byteIndex);
		byteIndex += 2;
		levelData[3] = GLLib.readShort(fileData, byteIndex);
		byteIndex += 2;
		levelData[4] = (short)(GLLib.readByte(fileData, byteIndex) & 0xFF);
		byteIndex++;
		return byteIndex;
	}

	/**
	 * Sets bit 31 on every entry equal to 47 among the first itemCount entries. A marked entry no
	 * longer equals 47, so repeated calls change nothing, and getCurrentId masks the bit off.
	 */
	public static void markItems(int idx, boolean some)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (menuIds[i] == 47)
				menuIds[i] |= 0x80000000;
		}
	}

	/**
	 * The mask keeps the low 28 bits, which drops the bit markItems sets. selectedIndex must be
	 * between 0 and 19.
	 */
	public static final int getCurrentId()
	{
		return menuIds[selectedIndex] & 0xFFFFFFF;
	}

	/**
	 * The itemCount field takes ids.length, while the itemCount argument goes to maxIndex. More
	 * than 20 ids overrun menuIds.
	 */
	public static void setMenu(int screenId, int[] ids, int itemCount)
	{
		currentScreen = screenId;
		LevelRenderer.itemCount = ids.length;
		for (int i = 0; i < LevelRenderer.itemCount; i++)
			menuIds[i] = ids[i];
		maxIndex = itemCount;
		// Screen ids 0 to 8 read their start from levelOffsets; a negative id starts at 0.
		selectedIndex = screenId < 0 ? 0 : levelOffsets[screenId];
		selectedIndex = ((true) ? -1 : selectedIndex);
		if (selectedIndex > LevelRenderer.itemCount)
			selectedIndex = 0;
	}

	/**
	 * Searches linearly for the position of an item id in the current screen's row of
	 * GameEngine.menuItems, using row 9 while gameState is 11. Returns -1 when the id is absent.
	 */
	private static int indexOfItem(int itemId)
	{
		int screenIdx = currentScreen;
		if (GameEngine.gameState == 11)
			screenIdx = 9;
		int maxNum = GameEngine.menuItems[screenIdx].length;
		for (int i = 0; i < maxNum; i++)
		{
			if (itemId == GameEngine.menuItems[screenIdx][i])
				return i;
		}

		return -1;
	}

	/**
	 * Reads one key per call and steps selectedIndex through the item ids of the current row. Keys
	 * 1 or 8 go to the previous item and 2 or 14 to the next, with no wrap at either end, and do
	 * nothing on screen 8. Keys 3 or 10 and 4 or 12 move between positions 1 and 0, and only on
	 * screens 0 and 8. Every branch returns early when the selection is not in the row.
	 */
	public static final void moveSelection()
	{
		int screenIdx = currentScreen;
		if (GameEngine.gameState == 11)
			screenIdx = 9;
		int key = GLLib.getPressedKey();
		// move to the previous item
		if (key == 1 || key == 8)
		{
			if (screenIdx == 8)
				return;
			int curIndx = indexOfItem(selectedIndex);
			if (curIndx == -1)
				return;
			if (curIndx > 0)
			{
				// Example: for the row {5, 7, 9} with selectedIndex 7, key 1 sets 5. A second
				// press leaves 5, since position 0 has no predecessor.
				selectedIndex = GameEngine.menuItems[screenIdx][curIndx - 1];
			}
		}

		// move to the next item
		if (key == 2 || key == 14)
		{
			if (screenIdx == 8)
				return;
			int curIndx = indexOfItem(selectedIndex);
			if (curIndx == -1)
				return;
			if (curIndx < GameEngine.menuItems[screenIdx].length - 1)
			{
				selectedIndex = GameEngine.menuItems[screenIdx][curIndx + 1];
			}
		}

		// on two-item screens, switch between the first and second item
		if ((key == 3 || key == 10))
		{
			if (screenIdx == 0 || screenIdx == 8)
			{
				int curIndx = indexOfItem(selectedIndex);
				if (curIndx == -1)
					return;
				if (curIndx == 1)
				{
					// Example: on screen 0 with row {3, 6} and selectedIndex 6, key 3 sets 3, and
					// key 4 then returns the selection to 6.
					selectedIndex = GameEngine.menuItems[screenIdx][curIndx - 1];
				}
			}
		}

		if ((key == 4 || key == 12))
		{
			if (screenIdx == 0 || screenIdx == 8)
			{
				int curIndx = indexOfItem(selectedIndex);
				if (curIndx == -1)
					return;
				if (curIndx == 0)
				{
					selectedIndex = GameEngine.menuItems[screenIdx][curIndx + 1];
				}
			}
		}
	}

	/**
	 * Records the current selection in lastIndex.
	 */
	public static final void syncLastIndex()
	{
		if (lastIndex != selectedIndex)
		{
			lastIndex = selectedIndex;
		}

	}

	static void emptyHook()
	{
	}

	static void setFrameAt13(int idx, int idx2, int frame)
	{
		// Writes slot 6, the frame read by the draw code, of element idx2 in layout 13.
		sprites[13][idx2][6] = (short)frame;
	}

	static boolean isEnabled(int idx1, int idx2)
	{
		// True when slot 10 of element idx2 in layout 16 is 1, the value setFlag writes.
		return sprites[16][idx2][10] == 1;
	}
}
