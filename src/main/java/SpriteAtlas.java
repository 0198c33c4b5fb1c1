/*
 * Loads sprite, group, cell-animation and map tables from two resource streams into static
 * parallel arrays, then draws and animates from them through an ImageBank. Variable-length records
 * are flattened: each owner (group, cell, part, map group, slot) stores a start index into a
 * shared array, and the next owner's start or a closing end entry bounds its range. loadAll must
 * run before any draw or animation call, since all size, offset and frame lookups read the tables
 * it fills. loadMapData fills the slot tables that getTileType and drawTile read. Per-cell frame
 * state lives in private arrays that advanceAnimation moves and the draw methods read.
 */
import java.io.DataInputStream;

public final class SpriteAtlas {
	/**
	 * Pixel sizes of the 113 whole images, indexed by image id; kind 0 group elements and kind 0
	 * cell pieces take their size from here.
	 */
	public static final short[] imageWidths = new short[113];
	public static final short[] imageHeights = new short[113];

	/**
	 * Per-sprite records, 494 of them: source image id, kind, the frame's origin inside that
	 * image, and the frame's width and height. The offsets are passed as the source rectangle
	 * origin to drawTransformed and drawInClip.
	 */
	public static final byte[] spriteImages = new byte[494];
	public static final byte[] spriteKinds = new byte[494];
	public static final short[] spriteOffsetXs = new short[494];
	public static final byte[] spriteOffsetYs = new byte[494];

	public static final short[] frameWidths = new short[494];
	public static final short[] frameHeights = new short[494];

	/**
	 * groupStarts has one more entry than there are groups, so group g owns elements
	 * groupStarts[g] up to, but not including, groupStarts[g + 1].
	 */
	public static final short[] groupWidths = new short[17];
	public static final short[] groupHeights = new short[17];
	public static final short[] groupStarts = new short[18];

	/**
	 * Elements of all 17 groups packed back to back, 75 in total; the file's element counts must
	 * fit this size.
	 */
	public static final byte[] elementTypes = new byte[75];
	public static final short[] elementSprites = new short[75];
	public static final short[] elementXs = new short[75];
	public static final short[] elementYs = new short[75];
	public static final byte[] elementFlags = new byte[75];

	/**
	 * cellPartStarts has one extra entry, so cell c's frames are parts cellPartStarts[c] through
	 * cellPartStarts[c + 1] - 1.
	 */
	public static final short[] cellAnchorXs = new short[96];
	public static final short[] cellWidths = new short[96];
	public static final short[] cellHeights = new short[96];
	public static final short[] cellPartStarts = new short[97];

	/**
	 * partStarts has one more entry than parts (339 vs 338); the last holds the total piece count
	 * so every part, including the final one, can find its end. partDurations is the number of
	 * ticks each part stays on screen.
	 */
	public static final short[] partStarts = new short[339];
	public static final byte[] partDurations = new byte[338];

	public static final byte[] cellOffsetXs = new byte[96];
	public static final byte[] cellOffsetYs = new byte[96];

	/**
	 * Pieces of every part packed back to back, 1610 in total.
	 */
	public static final byte[] pieceKinds = new byte[1610];
	public static final short[] pieceSprites = new short[1610];
	public static final short[] pieceXs = new short[1610];
	public static final short[] pieceYs = new short[1610];
	public static final byte[] pieceFlips = new byte[1610];

	public static final int[] portraitSprites = { 22, 23, 24, 25, 28, 27, 26, 29, 30, 22, 22 };

	/**
	 * Row by row, modelCells and modelActions have the same length, so an entry in one has a
	 * partner at the same position in the other. Every cell index listed here is below 96.
	 */
	public static final int[][] modelCells = {
			{ 8, 9, 10, 12, 11 },
			{ 7, 2, 3, 6, 4, 6, 7, 7, 3, 5, 5, 5, 5, 5, 5, 5, 5 },
			{ 16, 17, 18, 19, 15, 20, 22, 23, 24, 25, 21, 26 },
			{ 76, 77, 78, 79, 80, 81, 82, 80, 80 },
			{ 40, 41, 42, 43, 45, 44, 46, 44, 43 },
			{ 58, 59, 60, 62, 63, 61, 61, 63, 64, 65, 66, 68, 69, 67, 67, 69 },
			{ 89, 90, 91, 92, 93, 94, 95, 93 },
			{ 47, 48, 52, 51, 49, 50, 49, 51, 53, 54, 57, 56, 55, 55, 56 },
			{ 35, 34, 37, 39, 38 },
			{ 70, 71, 72, 73, 74, 75, 73 },
			{ 84 },
	};

	public static final int[][] modelActions = {
			{ 31, 32, 33, 0, 1 },
			{ 31, 33, 0, 2, 6, 7, 17, 18, 13, 105, 107, 74, 76, 81, 91, 92, 87 },
			{ 31, 32, 33, 0, 1, 6, 105, 106, 107, 74, 75, 80 },
			{ 31, 32, 33, 0, 1, 9, 14, 8, 7 },
			{ 31, 32, 33, 0, 5, 1, 17, 8, 11 },
			{ 31, 32, 33, 0, 1, 3, 9, 8, 105, 106, 107, 74, 75, 77, 83, 82 },
			{ 31, 32, 33, 0, 1, 6, 18, 8 },
			{ 31, 32, 33, 0, 2, 6, 7, 13, 105, 106, 107, 74, 76, 81, 87 },
			{ 31, 0, 3, 6, 14 },
			{ 31, 32, 33, 0, 1, 6, 11 },
			{ 31 },
	};

	/**
	 * Map a slot number to table ids 2 * slot and 2 * slot + 1; getTileType reads the odd table
	 * for a slot.
	 */
	public static final int[] evenIndices = { 0, 2, 4, 6, 8, 10, 12, 14 };
	public static final int[] oddIndices = { 1, 3, 5, 7, 9, 11, 13, 15 };

	/**
	 * Each array has 52 entries for 51 map groups; the last is set to the fixed totals 51 and 104
	 * once groups are read.
	 */
	public static final short[] mapSpriteStarts = new short[52];
	public static final short[] mapCellStarts = new short[52];

	public static final byte[] mapSpriteIds = new byte[51];
	public static final short[] mapSpriteRefs = new short[51];
	public static final byte[] mapOffsetXs = new byte[51];
	public static final byte[] mapOffsetYs = new byte[51];

	public static final byte[] mapGroupWidths = new byte[51];
	public static final byte[] mapGroupHeights = new byte[51];
	public static final byte[] mapCellsA = new byte[104];
	public static final byte[] mapCellsB = new byte[104];

	/**
	 * Range of each slot's entries within the 16-entry entry arrays below.
	 */
	public static final short[] slotStarts = new short[8];
	public static final byte[] slotCounts = new byte[8];

	public static final byte[] entryKinds = new byte[16];
	public static final boolean[] slotVisible = new boolean[16];
	public static final short[] entryTableIds = new short[16];
	/**
	 * These three are indexed by the table id read into entryTableIds, not by entry position.
	 */
	public static final short[][] slotCodeValues = new short[16][];
	public static final byte[][] slotKinds = new byte[16][];
	public static final byte[][] slotTiles = new byte[16][];

	public static final byte[] slotFlags = new byte[8];
	public static final short[] slotWidths = new short[8];
	public static final short[] slotHeights = new short[8];
	public static final short[] slotAnchorXs = new short[8];
	public static final short[] slotAnchorYs = new short[8];
	public static final byte[] slotKindFlags = new byte[8];
	public static final short[] slotSpeeds = new short[8];

	/**
	 * Animation state for each of the 96 cells: tick counter within the current part, current part
	 * index relative to the cell's first part, and how many times the loop range has been
	 * replayed.
	 */
	private static int[] frameCounters;
	private static final int[] frameIndices;
	private static final boolean[] finishedFlags;
	private static final boolean[] loopFlags;
	private static final int[] repeatCounts;

	/**
	 * Ticks added to a cell's counter on each advance.
	 */
	private static int frameStep;

	static {
		frameCounters = new int[96];
		frameIndices = new int[96];
		finishedFlags = new boolean[96];
		loopFlags = new boolean[96];
		repeatCounts = new int[96];
		frameStep = 1;
	}

	/**
	 * Order of reads must match the file layout exactly: sprite records, then groups with their
	 * elements, then cells with parts and pieces, then the image width and height tables. Any
	 * read failure is swallowed, leaving tables partly filled.
	 */
	public static void loadAll() {
		// Cleared first so that a repeated load keeps only the fixed set of looping cells below.
		for (int i = 0; i < 96; i++) {
			loopFlags[i] = false;
		}
		// Cells whose animations wrap around instead of stopping
		loopFlags[86] = true;
		loopFlags[87] = true;
		loopFlags[0] = true;
		loopFlags[14] = true;
		loopFlags[2] = true;
		loopFlags[85] = true;
		loopFlags[27] = true;
		loopFlags[52] = true;
		loopFlags[91] = true;
		final DataInputStream in = SaveStore.openResource("/x.dat");
		try {
			for (int i = 0; i < 494; ++i) {
				spriteImages[i] = in.readByte();
				spriteKinds[i] = in.readByte();
				spriteOffsetXs[i] = in.readShort();
				spriteOffsetYs[i] = in.readByte();
				frameWidths[i] = in.readShort();
				frameHeights[i] = in.readShort();
			}
			// Running count of elements read so far becomes each group's start. Example: if group
			// 0 has 3 elements and group 1 has 2, groupStarts begins 0, 3, 5.
			short elementStart = 0;
			for (int group = 0; group < 17; ++group) {
				groupWidths[group] = in.readShort();
				groupHeights[group] = in.readShort();
				groupStarts[group] = elementStart;
				final short elementCount = in.readShort();
				for (int e = 0; e < elementCount; ++e) {
					elementTypes[elementStart + e] = in.readByte();
					elementSprites[elementStart + e] = in.readShort();
					elementXs[elementStart + e] = in.readShort();
					elementYs[elementStart + e] = in.readShort();
					elementFlags[elementStart + e] = in.readByte();
				}
				elementStart += elementCount;
			}
			// Closing entry so the last group's range has an end.
			groupStarts[17] = elementStart;
			short partStart = 0;
			short pieceStart = 0;
			for (int cell = 0; cell < 96; ++cell) {
				cellAnchorXs[cell] = in.readShort();
				cellWidths[cell] = in.readShort();
				cellHeights[cell] = in.readShort();
				cellOffsetXs[cell] = in.readByte();
				cellOffsetYs[cell] = in.readByte();
				final short partCount = in.readShort();
				// Recorded before the parts are read so it points at this cell's first part.
				cellPartStarts[cell] = partStart;
				for (int part = 0; part < partCount; ++part) {
					partDurations[partStart + part] = in.readByte();
					final short pieceCount = in.readShort();
					// Same running-start scheme one level down: each part records where its pieces
					// begin in the piece arrays.
					partStarts[partStart + part] = pieceStart;
					for (int piece = 0; piece < pieceCount; ++piece) {
						pieceKinds[pieceStart + piece] = in.readByte();
						pieceSprites[pieceStart + piece] = in.readShort();
						pieceXs[pieceStart + piece] = in.readShort();
						pieceYs[pieceStart + piece] = in.readShort();
						pieceFlips[pieceStart + piece] = in.readByte();
					}
					pieceStart += pieceCount;
				}
				partStart += partCount;
			}
			// Closing entries for the last cell and the last part; partStarts[338] assumes the
			// file holds exactly 338 parts in total.
			cellPartStarts[96] = partStart;
			partStarts[338] = pieceStart;
			for (int i = 0; i < 113; ++i) {
				imageWidths[i] = in.readShort();
			}
			for (int i = 0; i < 113; ++i) {
				imageHeights[i] = in.readShort();
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws the cell at its current animation frame with every piece taken from the one given
	 * image.
	 */
	public static void drawCell(final ImageBank bank, final int image, final int cellIndex, final int x, final int y,
			final int flip) {
		drawCellParts(bank, false, image, cellIndex, frameIndices[cellIndex], x, y, flip);
	}

	/**
	 * Passing -1 lets each piece choose its own source image.
	 */
	public static void drawCellAt(final ImageBank bank, final int cell, final int x, final int y, final int flip) {
		drawCellParts(bank, false, -1, cell, frameIndices[cell], x, y, flip);
	}

	/**
	 * Like drawCellAt, but can trim pieces at the bottom of the play area.
	 */
	public static void drawCellFlagged(final ImageBank bank, final boolean clipBottom, final int cell, final int x,
			final int y, final int flip) {
		drawCellParts(bank, clipBottom, -1, cell, frameIndices[cell], x, y, flip);
	}

	public static void drawCellOffset(final ImageBank bank, final boolean clipBottom, final int image, final int cell,
			final int x, final int y, final int flip) {
		drawCellParts(bank, clipBottom, image, cell, frameIndices[cell], x, y, flip);
	}

	public static void drawGroup(final ImageBank bank, final int group, final int x, final int y) {
		drawGroupMirrored(bank, group, x, y, 0);
	}

	/**
	 * Flip 1 mirrors horizontally, flip 2 vertically, 0 leaves positions as stored. Each element
	 * position is reflected inside the group box: with groupWidth 100, an element at x 10 that is
	 * 20 wide lands at 100 - 10 - 20 = 70.
	 */
	public static void drawGroupMirrored(final ImageBank bank, final int group, final int x, final int y,
			final int flip) {
		final short start = groupStarts[group];
		final short end = groupStarts[group + 1];
		final short groupWidth = groupWidths[group];
		final short groupHeight = groupHeights[group];
		for (int e = start; e < end; ++e) {
			int elementX = elementXs[e];
			int elementY = elementYs[e];
			final short sprite = elementSprites[e];
			switch (elementTypes[e]) {
				// Type 0 draws a whole image, sized from the image tables.
				case 0: {
					final short width = imageWidths[sprite];
					final short height = imageHeights[sprite];
					if (flip == 1) {
						elementX = groupWidth - elementX - width;
					} else if (flip == 2) {
						elementY = groupHeight - elementY - height;
					}
					if (!isOutside(elementX, elementY, width, height)) {
						// The element's own transform XOR the requested flip gives the final one;
						// only when that is zero is the plain clipped drawImage path taken.
						if ((elementFlags[e] ^ flip) != 0x0) {
							bank.drawTransformed(sprite, elementX + x, elementY + y, width, height, 0x0, 0x0,
									elementFlags[e] ^ flip);
							break;
						}
						bank.clipTo(elementX + x, elementY + y, width, height);
						bank.drawImage(sprite, elementX + x, elementY + y);
						break;
					}
					break;
				}
				// Type 1 draws a sprite frame; any other type draws nothing.
				case 1:
					if (flip == 1) {
						elementX = groupWidth - elementX - frameWidths[sprite];
					} else if (flip == 2) {
						elementY = groupHeight - elementY - frameHeights[sprite];
					}
					if (!isOutside(elementX, elementY, frameWidths[sprite], frameHeights[sprite])) {
						drawSpriteFlipped(bank, sprite, elementX + x, elementY + y, elementFlags[e] ^ flip);
						break;
					}
					break;
			}
		}
	}

	/**
	 * A reversed start puts the frame on the cell's last part: a cell with 4 parts starts at frame
	 * 3. The tick counter and repeat count are zeroed so the first part gets its full duration.
	 */
	public static void resetAnimation(final int cell, final boolean reverse) {
		final short partStart = cellPartStarts[cell];
		final int partCount = cellPartStarts[cell + 1] - partStart;
		frameCounters[cell] = 0;
		repeatCounts[cell] = 0;
		if (!reverse) {
			frameIndices[cell] = 0;
		} else {
			frameIndices[cell] = partCount - 1;
		}
		finishedFlags[cell] = false;
	}

	/**
	 * frame is relative to the cell's first part, so the piece range is partStarts[partBase +
	 * frame] up to partStarts[partBase + frame + 1]. The cell offset is subtracted from every
	 * piece so that (x, y) marks the cell's anchor point, not its top-left corner.
	 */
	private static void drawCellParts(final ImageBank bank, final boolean clipBottom, final int image, final int cell,
			final int frame, final int x,
			final int y, final int flip) {
		final short cellWidth = cellWidths[cell];
		final short cellHeight = cellHeights[cell];
		int pieceDrawX = 0;
		int pieceDrawY = 0;
		int offsetX = cellOffsetXs[cell];
		int offsetY = cellOffsetYs[cell];
		// The anchor is reflected along with the pieces: cellWidth 40 and offset 10 give 30 when
		// mirrored horizontally.
		if (flip == 1) {
			offsetX = cellWidth - offsetX;
		} else if (flip == 2) {
			offsetY = cellHeight - offsetY;
		}
		final short partBase = cellPartStarts[cell];
		final short end = partStarts[partBase + frame + 1];
		for (int piece = partStarts[partBase + frame]; piece < end; ++piece) {
			final short sprite = pieceSprites[piece];
			short drawWidth = 0;
			int drawHeight = 0;
			short imageOffsetX = 0;
			byte imageOffsetY = 0;
			// Kind 0 pieces use the 113-entry image size tables and no image offset; other
			// kinds use the 494-entry frame tables and draw from spriteImages.
			if (pieceKinds[piece] == 0) {
				drawWidth = imageWidths[sprite];
				drawHeight = imageHeights[sprite];
			} else {
				drawWidth = frameWidths[sprite];
				drawHeight = frameHeights[sprite];
				imageOffsetX = spriteOffsetXs[sprite];
				imageOffsetY = spriteOffsetYs[sprite];
			}
			if (flip == 0) {
				pieceDrawX = pieceXs[piece];
				pieceDrawY = pieceYs[piece];
			} else if (flip == 1) {
				// Mirrors within the cell box using the piece's drawn width, so a piece keeps its
				// extent after flipping.
				pieceDrawX = cellWidth - pieceXs[piece] - drawWidth;
				pieceDrawY = pieceYs[piece];
			} else if (flip == 2) {
				pieceDrawX = pieceXs[piece];
				pieceDrawY = cellHeight - pieceYs[piece] - drawHeight;
			}
			if (!isOutside(pieceDrawX - offsetX + x, pieceDrawY - offsetY + y, drawWidth, drawHeight)) {
				final int transform = pieceFlips[piece] ^ flip;
				// Cut the piece off at the bottom of the play area
				if (clipBottom && pieceDrawY - offsetY + y + drawHeight > 186) {
					// Example: a piece whose top lands at 180 and is 12 tall is cut to 186 - 180 =
					// 6 rows.
					drawHeight = 186 - (pieceDrawY - offsetY + y);
				}
				// Source image priority: the caller's image if given, else the image id itself for
				// kind 0, else the sprite's own image.
				if (image != -1) {
					bank.drawTransformed(image, pieceDrawX - offsetX + x, pieceDrawY - offsetY + y, drawWidth,
							drawHeight, imageOffsetX, imageOffsetY, transform);
				} else if (pieceKinds[piece] == 0) {
					bank.drawTransformed(sprite, pieceDrawX - offsetX + x, pieceDrawY - offsetY + y, drawWidth,
							drawHeight, imageOffsetX, imageOffsetY, transform);
				} else {
					bank.drawTransformed(spriteImages[sprite], pieceDrawX - offsetX + x, pieceDrawY - offsetY + y,
							drawWidth, drawHeight, imageOffsetX, imageOffsetY, transform);
				}
			}
		}
	}

	/**
	 * With zero repeats the loop range is never replayed, so the cell plays once and then reports
	 * false.
	 */
	public static boolean stepAnimation(final int cell, final boolean reverse) {
		return advanceAnimation(cell, reverse, 0, 0, 0);
	}

	/**
	 * Adds frameStep to the cell's counter; once it reaches the current part's duration, the
	 * duration is subtracted, so extra ticks carry over, and the frame moves one step. Looping
	 * cells wrap around. Other cells replay loopStart..loopEnd up to maxRepeats times before
	 * running on to the end. Returns true while the animation continues.
	 */
	public static boolean advanceAnimation(final int cell, final boolean reverse, final int maxRepeats,
			final int loopStart, final int loopEnd) {
		int frame = frameIndices[cell];
		final int counter = frameCounters[cell];
		final short partStart = cellPartStarts[cell];
		final int partCount = cellPartStarts[cell + 1] - partStart;
		final byte duration = partDurations[partStart + frame];
		int elapsed = counter + frameStep;
		if (reverse) {
			if (elapsed >= duration) {
				elapsed -= duration;
				if (loopFlags[cell]) {
					// Wrap backwards: with 4 parts, frame 0 goes to 3.
					frame = (frame - 1 + partCount) % partCount;
				} else if (frame <= loopStart && repeatCounts[cell] < maxRepeats) {
					++repeatCounts[cell];
					frame = loopEnd;
				} else {
					// At the first frame with nothing left to replay the animation ends: the
					// repeat count resets and it returns early, so the frame and counter stay as
					// they were.
					if (frame <= 0) {
						repeatCounts[cell] = 0;
						return false;
					}
					--frame;
				}
			}
		} else if (elapsed >= duration) {
			elapsed -= duration;
			if (loopFlags[cell]) {
				frame = (frame + 1) % partCount;
			} else if (frame >= loopEnd && repeatCounts[cell] < maxRepeats) {
				++repeatCounts[cell];
				frame = loopStart;
			} else {
				if (frame >= partCount - 1) {
					repeatCounts[cell] = 0;
					return false;
				}
				++frame;
			}
		}
		// Only reached while the animation continues, so the new frame and leftover ticks are
		// stored together.
		frameIndices[cell] = frame;
		frameCounters[cell] = elapsed;
		return true;
	}

	/**
	 * A slot of -1 loads all 8 slots; any other value loads only that slot. loadGroups chooses
	 * whether the map group tables are read or skipped.
	 */
	public static void loadMapData(final int slot, final boolean loadGroups) {
		final DataInputStream in = SaveStore.openResource("/x.map");
		try {
			// Header: an unused int, the byte size of the group block, then the byte size of each
			// slot, so unwanted blocks can be skipped.
			in.readInt();
			final int groupDataSize = in.readInt();
			final int[] slotSizes = new int[8];
			for (int i = 0; i < 8; ++i) {
				slotSizes[i] = in.readInt();
			}
			if (!loadGroups) {
				in.skip(groupDataSize);
			} else {
				short spriteStart = 0;
				short cellStart = 0;
				// Map groups use the same running-start layout; sprite and cell counts must total
				// 51 and 104 to match the fixed closing entries set below.
				for (int group = 0; group < 51; ++group) {
					mapGroupWidths[group] = in.readByte();
					mapGroupHeights[group] = in.readByte();
					mapSpriteStarts[group] = spriteStart;
					mapCellStarts[group] = cellStart;
					final short spriteCount = in.readShort();
					for (int i = 0; i < spriteCount; ++i) {
						mapSpriteIds[spriteStart + i] = in.readByte();
						mapSpriteRefs[spriteStart + i] = in.readShort();
						mapOffsetXs[spriteStart + i] = in.readByte();
						mapOffsetYs[spriteStart + i] = in.readByte();
					}
					spriteStart += spriteCount;
					final short cellCount = in.readShort();
					for (int i = 0; i < cellCount; ++i) {
						mapCellsA[cellStart + i] = in.readByte();
						mapCellsB[cellStart + i] = in.readByte();
					}
					cellStart += cellCount;
				}
				mapCellStarts[51] = 104;
				mapSpriteStarts[51] = 51;
			}
			// Only counts slots actually read, so a single loaded slot's entries start at index 0.
			short entryStart = 0;
			for (int index = 0; index < 8; ++index) {
				// Skips other slots by their header size and stops right after the requested one.
				if (slot != -1 && slot != index) {
					in.skip(slotSizes[index]);
				} else {
					slotFlags[index] = in.readByte();
					final short slotWidth = slotWidths[index] = in.readShort();
					final short slotHeight = slotHeights[index] = in.readShort();
					slotAnchorXs[index] = in.readShort();
					slotAnchorYs[index] = in.readShort();
					slotKindFlags[index] = in.readByte();
					slotSpeeds[index] = in.readShort();
					// The decoded tile map holds one byte per grid cell, row-major, width times
					// height.
					final int tileCount = slotWidth * slotHeight;
					slotStarts[index] = entryStart;
					final short entryCount = in.readShort();
					slotCounts[index] = (byte) entryCount;
					for (int entry = 0; entry < entryCount; ++entry) {
						entryKinds[entryStart + entry] = in.readByte();
						slotVisible[entryStart + entry] = (in.readByte() == 1);
						entryTableIds[entryStart + entry] = in.readShort();
						final short tableId = entryTableIds[entryStart + entry];
						final byte kind = entryKinds[entryStart + entry];
						final boolean visible = slotVisible[entryStart + entry];
						// Only visible entries of kind 0 carry a code table and tile map;
						// entryTableIds doubles as the table index they are stored under.
						if (kind == 0 && visible) {
							final short codeCount = in.readShort();
							slotKinds[tableId] = new byte[codeCount];
							slotCodeValues[tableId] = new short[codeCount];
							for (int i = 0; i < codeCount; ++i) {
								slotKinds[tableId][i] = in.readByte();
								slotCodeValues[tableId][i] = in.readShort();
							}
							int pos = 0;
							slotTiles[tableId] = new byte[tileCount];
							// Run-length coded tiles: negative = run of empty tiles, positive = single tile,
							// zero = run length followed by the repeated tile
							do {
								byte code;
								if ((code = in.readByte()) < 0) {
									for (int run = code * -1, i = 0; i < run; ++i) {
										slotTiles[tableId][pos++] = -1;
									}
								} else if (code > 0) {
									slotTiles[tableId][pos++] = (byte) (code - 1);
								} else {
									final byte runLength = in.readByte();
									for (byte value = (byte) (in.readByte() - 1), i = 0; i < runLength; ++i) {
										slotTiles[tableId][pos++] = value;
									}
								}
							} while (pos < tileCount);
						}
					}
					entryStart += entryCount;
					if (slot == index) {
						break;
					}
				}
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the tile index at row * width + column from the slot's odd table, then that tile's
	 * code kind and value, and maps code ranges to a category. Example: kind 1 with code 272 gives
	 * 1, and code 276 gives 4. Empty tiles, other kinds and codes outside every range give -1.
	 */
	public static byte getTileType(final int slot, final int column, final int row) {
		if (slotTiles[oddIndices[slot]][row * slotWidths[slot] + column] != -1) {
			if (slotKinds[oddIndices[slot]][slotTiles[oddIndices[slot]][row * slotWidths[slot] + column]] == 1) {
				final short code;
				if ((code = slotCodeValues[oddIndices[slot]][slotTiles[oddIndices[slot]][row * slotWidths[slot] + column]]) >= 231 && code <= 253) {
					return 0;
				}
				if (code >= 254 && code <= 271) {
					return 2;
				}
				if (code >= 273 && code <= 274) {
					return 3;
				}
				if (code >= 272 && code <= 272) {
					return 1;
				}
				if (code >= 275 && code <= 280) {
					return 4;
				}
			} else if (slotKinds[oddIndices[slot]][slotTiles[oddIndices[slot]][row * slotWidths[slot] + column]] == 0) {
				final short code;
				if ((code = slotCodeValues[oddIndices[slot]][slotTiles[oddIndices[slot]][row * slotWidths[slot] + column]]) >= 37 && code <= 45) {
					return 0;
				}
				if (code >= 46 && code <= 46) {
					return 2;
				}
				if (code >= 49 && code <= 49) {
					return 3;
				}
				if (code >= 47 && code <= 48) {
					return 1;
				}
			}
		}
		return -1;
	}

	/**
	 * layerTables picks which decoded table this slot draws from. Tiles sit on a 25-by-24 grid
	 * that starts 18 pixels down and scrolls left by scrollX: column 3, row 2, scrollX 10 draws at
	 * (65, 66).
	 */
	public static void drawTile(final ImageBank bank, final int slot, final int[] layerTables, final int scrollX,
			final int column, final int row) {
		final int table = layerTables[slot];
		if (slotTiles[table][row * slotWidths[slot] + column] != -1) {
			byte kind = slotKinds[table][slotTiles[table][row * slotWidths[slot] + column]];
			short code = slotCodeValues[table][slotTiles[table][row * slotWidths[slot] + column]];
			byte offsetX = 0;
			byte offsetY = 0;
			// Kind 9 goes through the map sprite tables: the code indexes them, supplying the real
			// kind, the real code and an extra offset.
			if (kind == 9) {
				kind = mapSpriteIds[code];
				offsetX = mapOffsetXs[code];
				offsetY = mapOffsetYs[code];
				code = mapSpriteRefs[code];
			}
			switch (kind) {
				case 0:
					if (!isOutside(column * 25 - scrollX + 0 + offsetX, row * 24 + 18 + offsetY, bank.getImageWidth(code),
							bank.getImageHeight(code))) {
						// Whole images are clipped to the 240-by-186 play area.
						bank.clipTo(0, 0, 240, 186);
						bank.drawImage(code, column * 25 - scrollX + 0 + offsetX, row * 24 + 18 + offsetY);
						break;
					}
					break;
				case 1:
					if (!isOutside(column * 25 - scrollX + 0 + offsetX, row * 24 + 18 + offsetY, frameWidths[code],
							frameHeights[code])) {
						int height = frameHeights[code];
						// Sprite frames are cut at row 186 by hand, matching the play area bottom.
						if (row * 24 + 18 + offsetY + height > 186) {
							height = 186 - (row * 24 + 18 + offsetY);
						}
						bank.drawInClip(spriteImages[code], column * 25 - scrollX + 0 + offsetX, row * 24 + 18 + offsetY,
								frameWidths[code], height, spriteOffsetXs[code], spriteOffsetYs[code]);
						break;
					}
					break;
				// Kind 3 draws an animated cell at its current frame; any other kind draws
				// nothing.
				case 3:
					if (!isOutside(column * 25 - scrollX + 0 + offsetX, row * 24 + 18 + offsetY, cellWidths[code],
							cellHeights[code])) {
						drawCellAt(bank, code, column * 25 + -scrollX + 0 + offsetX, row * 24 + 18 + offsetY, 0);
					}
					break;
			}
		}
	}

	/**
	 * Draws a sprite from its own source image.
	 */
	public static void drawSpriteById(final ImageBank bank, final int sprite, final int x, final int y) {
		drawSprite(bank, spriteImages[sprite], sprite, x, y);
	}

	/**
	 * image chooses the source image, while sprite supplies the frame size and offsets.
	 */
	public static void drawSprite(final ImageBank bank, final int image, final int sprite, final int x,
			final int y) {
		if (!isOutside(x, y, frameWidths[sprite], frameHeights[sprite])) {
			bank.drawInClip(image, x, y, frameWidths[sprite], frameHeights[sprite], spriteOffsetXs[sprite],
					spriteOffsetYs[sprite]);
		}
	}

	/**
	 * transform is passed through to drawTransformed unchanged.
	 */
	public static void drawSpriteFlipped(final ImageBank bank, final int sprite, final int x, final int y,
			final int transform) {
		if (!isOutside(x, y, frameWidths[sprite], frameHeights[sprite])) {
			bank.drawTransformed(spriteImages[sprite], x, y, frameWidths[sprite], frameHeights[sprite],
					spriteOffsetXs[sprite], spriteOffsetYs[sprite], transform);
		}
	}

	/**
	 * Sprite 35 is drawn at the left edge, and mirrored with transform 1 at the right edge. Sprite
	 * 36 repeats between them while one more still fits, then one last 36 is placed against the
	 * right cap to close any gap. Example: cap 4, tile 8, width 30 draws tiles at x+4 and x+12,
	 * then x+18.
	 */
	public static void drawBar(final ImageBank bank, final int x, final int y, final int width) {
		drawSpriteById(bank, 35, x, y);
		drawSpriteFlipped(bank, 35, x + width - frameWidths[35], y, 1);
		int i;
		for (i = 0; 2 * frameWidths[35] + (i + 1) * frameWidths[36] < width; ++i) {
			drawSpriteById(bank, 36, x + frameWidths[35] + i * frameWidths[36], y);
		}
		drawSpriteById(bank, 36, x + width - frameWidths[35] - frameWidths[36], y);
	}

	/**
	 * True only when the rectangle lies wholly past 240 on the right or bottom, or ends before 0.
	 * A rectangle that ends exactly at 0 still counts as inside.
	 */
	public static boolean isOutside(final int x, final int y, final int width, final int height) {
		return x > 240 || y > 240 || x + width < 0 || y + height < 0;
	}
}
