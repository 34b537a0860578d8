import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap
{
	/**
	 * Top-left corner of the view in map pixels; setScroll keeps scrollX in 0..592 and scrollY in
	 * 0..1351.
	 */
	public static int scrollX = 0;
	public static int scrollY = 0;
	/**
	 * Tile codes of a grid 32 tiles wide and 64 tall, stored row by row. The tile at column x and
	 * row y is tiles[y * 32 + x], and at 24 pixels a tile the map is 768 by 1536 pixels.
	 */
	private static byte[] tiles;
	/**
	 * Same layout as tiles, holding the marker codes that buildMarkers reads.
	 */
	private static byte[] markers;
	public static Image[] tileImages = { null, null };
	/**
	 * Indexed [path][stop][field]. Fields 0 and 1 are pixel centres of a tile, and fields 2 and 3
	 * are the stop's raw bytes 2 and 3.
	 */
	public static int[][][] stopPositions = null;
	public static int pathCount;
	public static int[] stopCounts;
	public static int[] pathActive;
	public static Image spriteImage;
	public static int spriteWidth;
	public static int spriteHeight;
	public static int offsetX;
	public static int offsetY;
	/**
	 * Item positions are a tile column and row, not pixels. An itemTypes entry of 0 marks an empty
	 * slot, which drawItems skips.
	 */
	public static int[] itemX = null;
	public static int[] itemY = null;
	public static int[] itemTypes = null;

	static final short[][] levelSpecs = new short[][] { {2048, 2048, 64}, {2048, 2048, 160, 152}, {2048, 2048, 272, 104}, {2048, 2048, 336, 296}, {2048, 2048, 248, 216}, {2048, 2048, 248, 196}, {2048, 2048, 220, 160}, {2048, 2048, 376, 100}, {2048, 2048, 56, 56, 56, 56} };

	/**
	 * Reads the level chosen by Game.level and builds its paths, then centres the view on the
	 * level's start tile. For every level but 8 it also fills Game.trackPoints and
	 * Game.obstaclesList, and finally it places the items.
	 */
	LevelMap(boolean randomStart)
	{
		byte[][] blocks = ImageLoader.loadLevel("l" + Game.level, levelSpecs[Game.level]);
		tiles = blocks[0];
		markers = blocks[1];
		// blocks[0] is the tile grid and blocks[1] the marker grid; each spec entry past the first
		// two adds one path block at blocks[path + 2].
		pathCount = levelSpecs[Game.level].length - 2;
		stopPositions = new int[pathCount][][];
		stopCounts = new int[pathCount];
		pathActive = new int[pathCount];
		
		for (int path = 0; path < pathCount; path++)
		{
			int stopCount = blocks[path + 2].length / 4;
			// Each path gets two extra slots past its stops, which hold copies of stops 0 and 1.
			stopPositions[path] = new int[stopCount + 2][4];
			
			for (int stop = 0; stop < stopCount; stop++)
			{
				int dataOffset = stop * 4;
				// The byte is a tile number: (b << 4) + (b << 3) is b * 24, and adding 12 moves to
				// the tile centre, so byte 5 gives 80 + 40 + 12 = 132.
				stopPositions[path][stop][0] = ((0xff & blocks[path + 2][dataOffset + 0]) << 4) + ((0xff & blocks[path + 2][dataOffset + 0]) << 3) + 12;
				stopPositions[path][stop][1] = ((0xff & blocks[path + 2][dataOffset + 1]) << 4) + ((0xff & blocks[path + 2][dataOffset + 1]) << 3) + 12;
				stopPositions[path][stop][2] = 0xff & blocks[path + 2][dataOffset + 2];
				stopPositions[path][stop][3] = 0xff & blocks[path + 2][dataOffset + 3];
			}
			
			// The first two stops are repeated at the end so the path wraps around
			for (int i = 0; i < 4; i++)
			{
				stopPositions[path][stopCount][i] = stopPositions[path][0][i];
			}
			
			for (int i = 0; i < 4; i++)
			{
				stopPositions[path][stopCount + 1][i] = stopPositions[path][1][i];
			}
			
			stopCounts[path] = stopCount;
			pathActive[path] = 1;
		}
		
		// levelSetup holds the start in tiles, so multiplying by 24 gives pixels.
		setScroll(Game.levelSetup[Game.level][0] * 24, Game.levelSetup[Game.level][1] * 24);
		if (Game.level != 8)
		{
			buildTrackPoints();
			buildMarkers();
		}
		
		// The path blocks and markers are dropped only after buildMarkers has read them, so
		// that gc can reclaim them.
		for (int i = 0; i < blocks.length; i++)
		{
			blocks[i] = null;
		}
		markers = null;
		System.gc();
		
		spriteImage = ImageLoader.spriteSheet;
		if (tileImages[0] == null)
		{
			// The image is loaded only while the slot is empty, so it stays loaded across
			// constructions until release clears it; randomStart picks which byte range is read.
			tileImages[0] = !randomStart ? ImageLoader.loadImage(0, 4523, 2) : ImageLoader.loadImage(4523, 7120, 2);
		}
		
		// The sheet holds seven frames side by side, and frames and item types run from 1 to 7.
		spriteWidth = spriteImage.getWidth() / 7;
		spriteHeight = spriteImage.getHeight();
		// Subtraction binds before the shift, so this is (24 - spriteWidth) / 2, the margin that
		// centres a frame in a tile; a 14-pixel frame gives 5.
		offsetX = 24 - spriteWidth >> 1;
		offsetY = 24 - spriteHeight >> 1;
		spawnItems();
	}

	/**
	 * Drops the level data and the first tile strip, while scroll, sprite sizes and tileImages[1]
	 * are left as they are.
	 */
	static void release()
	{
		tiles = null;
		markers = null;
		itemX = null;
		itemY = null;
		itemTypes = null;
		stopCounts = null;
		pathActive = null;
		tileImages[0] = null;
		
		if (stopPositions != null)
		{
			for (int path = 0; path < stopPositions.length; path++)
			{
				if (stopPositions[path] != null)
				{
					for (int stop = 0; stop < stopPositions[path].length; stop++)
					{
						stopPositions[path][stop] = null;
					}
				}
				stopPositions[path] = null;
			}
			stopPositions = null;
		}
	}

	/**
	 * Turns each marker coded 1 to 4 or 7 to 10 into an Indicator; the first pass only sizes
	 * Game.obstaclesList.
	 */
	private static void buildMarkers()
	{
		int markerCount = 0;
		for (int i = 0; i < 2048; i++)
		{
			if (markers[i] != 0 && (markers[i] <= 4 || markers[i] >= 7 && markers[i] <= 10))
			{
				markerCount++;
			}
		}
		
		Game.obstaclesList = new Indicator[markerCount];
		int markerIndex = 0;
		for (int i = 0; i < 2048; i++)
		{
			if (markers[i] == 0 || markers[i] > 10)
			{
				continue;
			}
			
			int offsetX = 0;
			int offsetY = 0;
			// Codes 1 to 4 map to cases 0 to 3, and codes 7 to 10 map to the same cases because (7
			// - 1) % 6 is 0, so codes 1 and 7 share a corner. Codes 5 and 6 are not stored below.
			switch ((markers[i] - 1) % 6)
			{
				case 0:
					offsetX = -12;
					offsetY = -12;
					break;
				case 1:
					offsetX = 12;
					offsetY = 12;
					break;
				case 2:
					offsetX = 12;
					offsetY = -12;
					break;
				case 3:
					offsetX = -12;
					offsetY = 12;
					break;
			}
			
			if (markers[i] >= 1 && markers[i] <= 4)
			{
				// The shift applies to the whole sum, giving a 16.16 fixed-point position. Marker
				// 2 at index 33 (column 1, row 1) gives 24 + 12 + 12 = 48 on both axes before the
				// shift.
				Game.obstaclesList[markerIndex] = new Indicator(i % 32 * 24 + 12 + offsetX << 16, i / 32 * 24 + 12 + offsetY << 16, 0);
				markerIndex++;
			}
			else if (markers[i] >= 7 && markers[i] <= 10)
			{
				Game.obstaclesList[markerIndex] = new Indicator(i % 32 * 24 + 12 + offsetX << 16, i / 32 * 24 + 12 + offsetY << 16, 1);
				markerIndex++;
			}
		}
	}

	/**
	 * Counts the stop tiles coded 23 to 26, then writes one six-int record per matched pair into
	 * Game.trackPoints, with Game.trackLength as the record count.
	 */
	private static void buildTrackPoints()
	{
		int totalStops = 0;
		for (int i = 0; i < 2048; i++)
		{
			if (tiles[i] >= 23 && tiles[i] <= 26)
			{
				totalStops++;
			}
		}
		
		System.out.println("stopsAmount = " + totalStops);
		// Every track point takes three stop tiles and stores six ints in points.
		int pointCount = totalStops / 3;
		int[] points = new int[pointCount * 6];
		int point = 0;
		
		for (int i = 0; i < 2048; i++)
		{
			int y = i / 32;
			int x = i % 32;
			switch (tiles[i])
			{
				case 23:
					// Codes 23 and 24 pair with the same code two rows below, and codes 25 and 26
					// pair with the same code two columns to the right.
					if (tiles[i + 64] == 23)
					{
						int dataOffset = 6 * point;
						// Each record is two pixel points followed by two signed pixel offsets;
						// for code 23 at column 3, row 5 it is 120, 192, 96, 192, -24, -72.
						points[dataOffset++] = x * 24 + 48;
						points[dataOffset++] = y * 24 + 72;
						points[dataOffset++] = x * 24 + 24;
						points[dataOffset++] = y * 24 + 72;
						points[dataOffset++] = -24;
						points[dataOffset] = -72;
						point++;
					}
					break;
				case 24:
					if (tiles[i + 64] == 24)
					{
						int dataOffset = 6 * point;
						points[dataOffset++] = x * 24 - 24;
						points[dataOffset++] = y * 24;
						points[dataOffset++] = x * 24;
						points[dataOffset++] = y * 24;
						points[dataOffset++] = 24;
						points[dataOffset] = 72;
						point++;
					}
					break;
				case 25:
					if (tiles[i + 2] == 25)
					{
						int dataOffset = 6 * point;
						points[dataOffset++] = x * 24 + 72;
						points[dataOffset++] = y * 24 - 24;
						points[dataOffset++] = x * 24 + 72;
						points[dataOffset++] = y * 24;
						points[dataOffset++] = -72;
						points[dataOffset] = 24;
						point++;
					}
					break;
				case 26:
					if (tiles[i + 2] == 26)
					{
						int dataOffset = 6 * point;
						points[dataOffset++] = x * 24;
						points[dataOffset++] = y * 24 + 48;
						points[dataOffset++] = x * 24;
						points[dataOffset++] = y * 24 + 24;
						points[dataOffset++] = 72;
						points[dataOffset] = -24;
						point++;
					}
					break;
			}
			Game.trackLength = pointCount;
			Game.trackPoints = points;
		}
	}

	/**
	 * Converts pixel coordinates to a tiles index, with no bounds check.
	 */
	public static int toTileIndex(int x, int y)
	{
		return y / 24 * 32 + x / 24;
	}

	/**
	 * Takes pixels and returns -1 outside the map.
	 */
	public static byte tileAt(int x, int y)
	{
		if (x >= 0 && x < 768 && y >= 0 && y < 1536)
		{
			return tiles[(y / 24 << 5) + x / 24];
		}
		return -1;
	}

	/**
	 * Here an edge at 0 counts as outside, unlike in tileAt.
	 */
	static boolean isStopTile(int x, int y)
	{
		if (x <= 0 || x >= 768 || y <= 0 || y >= 1536)
		{
			return false;
		}
		byte tile;
		if ((tile = tiles[x / 24 + 32 * (y / 24)]) >= 23 && tile <= 26)
		{
			return true;
		}
		return false;
	}

	/**
	 * The result is clamped so the view never shows past the map.
	 */
	public static void setScroll(int x, int y)
	{
		// The point ends up in the centre of the screen.
		scrollX = x - Game.centerX;
		scrollY = y - Game.centerY;
		if (scrollX < 0)
		{
			scrollX = 0;
		}
		if (scrollY < 0)
		{
			scrollY = 0;
		}
		if (scrollX > 592)
		{
			scrollX = 592;
		}
		if (scrollY > 1351)
		{
			scrollY = 1351;
		}
	}

	public final void paint(Graphics g)
	{
		// The whole tiles scrolled past, and the pixel remainder by which the first column and row
		// start off-screen.
		int firstTileX = scrollX / 24;
		int firstTileY = scrollY / 24;
		int fineX = scrollX % 24;
		int startY = 0 - scrollY % 24;
		int row;
		int col;
		row = firstTileY;
		// Rows are drawn until the 185-pixel-high play area is filled, and the loop leaves row one
		// past the last row drawn.
		for (int y = startY; y < 185; y += 24)
		{
			col = 0 - fineX;
			for (int idx = row * 32 + firstTileX; col < Game.screenWidth; idx++)
			{
				g.setClip(0, 0, Game.screenWidth, 185);
				// The clip is reset to the play area for each tile and narrowed to one 24-pixel
				// cell, so only one frame of the strip shows.
				g.clipRect(col, y, 24, 24);
				
				// Tiles 1..20 come from the first strip, the rest from the second; each tile is 24 px wide
				int index = tiles[idx] - 1;
				if (index < 20)
				{
					// The strip is shifted left by index * 24, written as (index << 4) + (index <<
					// 3); tile 3 gives index 2 and draws the strip at col - 48.
					g.drawImage(tileImages[0], col - ((index << 4) + (index << 3)), y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawImage(tileImages[1], col - ((index - 20 << 4) + (index - 20 << 3)), y, Graphics.TOP | Graphics.LEFT);
				}
				
				col += 24;
			}
			row++;
		}
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// Items are tested against columns firstTileX to firstTileX + 8 and against the rows just
		// painted.
		drawItems(g, firstTileX, firstTileY, firstTileX + 7 + 1, row);
	}

	private static boolean isItemTile(int tile)
	{
		switch (tile)
		{
			case 21:
			case 22:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 49:
			case 50:
			case 51:
			case 55:
			case 56:
			case 57:
			case 58:
				return true;
		}
		return false;
	}

	/**
	 * Only the listed codes are walkable, and pixels on or past the map edge are not.
	 */
	public static boolean isWalkable(int x, int y)
	{
		if (x <= 0 || x >= 768 || y <= 0 || y >= 1536)
		{
			return false;
		}
		switch (tiles[x / 24 + 32 * (y / 24)])
		{
			case 17:
			case 43:
			case 44:
			case 52:
			case 53:
			case 54:
			case 59:
			case 60:
				return true;
		}
		return false;
	}

	/**
	 * Unlike tileAt, this takes a tile column and row. It returns -1 for any code above 16 as well
	 * as outside the grid.
	 */
	public static byte tileIfBasic(int x, int y)
	{
		if (x >= 0 && x < 32 && y >= 0 && y < 64)
		{
			byte b;
			if ((b = tiles[x + 32 * y]) <= 16)
			{
				return b;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Only tiles 49 and 50 can return true, and each needs its own direction and an Indicator
	 * phase offset other than its blocked value.
	 */
	public static boolean canPass(int x, int y, byte direction)
	{
		if (x <= 0 || x >= 768 || y <= 0 || y >= 1536)
		{
			return false;
		}
		switch (tiles[x / 24 + 32 * (y / 24)])
		{
			case 49:
				// A stop line lets you through in only one direction, and only while the current
				// Indicator phase offset is not the blocked value.
				if (direction == 1 && Indicator.phaseOffsets[Indicator.phase] != 0)
				{
					return true;
				}
				return false;
			case 50:
				if (direction == 0 && Indicator.phaseOffsets[Indicator.phase] != 2)
				{
					return true;
				}
				return false;
		}
		return false;
	}

	/**
	 * Unlike the other checks, this one still counts an x of 0 as inside.
	 */
	public static boolean isStopLine(int x, int y)
	{
		if (x < 0 || x >= 768 || y <= 0 || y >= 1536)
		{
			return false;
		}
		switch (tiles[x / 24 + 32 * (y / 24)])
		{
			case 49:
			case 50:
				return true;
		}
		return false;
	}

	/**
	 * Level 0 gets no items. Other levels take a base count from level % 5, so level 6 uses 10 and
	 * level 8 uses 7.
	 */
	private static void spawnItems()
	{
		if (Game.level == 0)
		{
			return;
		}
		int[] baseCounts = { 0, 10, 8, 7, 5 };
		int baseCount = baseCounts[Game.level % baseCounts.length];
		// Lower difficulty adds three items per step; for example, level 2 at difficulty 1 gives
		// 8 + 3 * 2 = 14.
		int itemCount = baseCount + 3 * (3 - ImageLoader.difficulty);
		itemX = new int[itemCount];
		itemY = new int[itemCount];
		itemTypes = new int[itemCount];
		if (Game.level == 8)
		{
			// Level 8 cycles through types 5, 6 and 7 instead of picking them at random.
			int[] fixedTypes = { 5, 6, 7 };
			for (int item = 0; item < itemCount; item++)
			{
				int type = fixedTypes[item % fixedTypes.length];
				spawnItem(item, type);
			}
		}
		else
		{
			for (int item = 0; item < itemCount; item++)
			{
				spawnItem(item, -1);
			}
		}
	}

	// Rejects spots next to another entry or inside the visible screen area
	private static boolean tryPlace(int tileX, int tileY, int item, int type)
	{
		for (int i = 0; i < itemTypes.length; i++)
		{
			// Slots not yet placed still hold 0, 0, so early placements also keep away from the
			// top-left tiles. A spot is rejected as visible only when its tile's top-left pixel
			// lies strictly inside the view.
			if (i != item && (Math.abs(itemX[i] - tileX) < 2 && Math.abs(itemY[i] - tileY) < 2 || scrollX < (tileX << 4) + (tileX << 3) && (tileX << 4) + (tileX << 3) < scrollX + Game.screenWidth && scrollY < (tileY << 4) + (tileY << 3) && (tileY << 4) + (tileY << 3) < scrollY + 185))
			{
				return false;
			}
		}
		itemX[item] = tileX;
		itemY[item] = tileY;
		itemTypes[item] = type;
		return true;
	}

	/**
	 * A type of 0 or less picks one from 1 to 7. The search starts at a random index, scans
	 * forward to the end, then scans back down to index 1. If no item tile accepts the item, it
	 * returns false and leaves the slot unchanged.
	 */
	private static boolean spawnItem(int item, int type)
	{
		int startIdx = Math.abs(Game.rng.nextInt()) % 2048;
		if (type <= 0)
		{
			type = Math.abs(Game.rng.nextInt()) % 7 + 1;
		}
		for (int i = startIdx; i < 2048; i++)
		{
			if (isItemTile(tiles[i]) && tryPlace(i % 32, i / 32, item, type))
			{
				return true;
			}
		}
		for (int i = startIdx; i > 0; i--)
		{
			if (isItemTile(tiles[i]) && tryPlace(i % 32, i / 32, item, type))
			{
				return true;
			}
		}
		return false;
	}

	private static void drawItems(Graphics g, int firstVisibleX, int firstVisibleY, int endVisibleX, int endVisibleY)
	{
		if (itemTypes == null)
		{
			return;
		}
		for (int i = 0; i < itemTypes.length; i++)
		{
			if (itemTypes[i] == 0 || itemX[i] < firstVisibleX || itemX[i] > endVisibleX || itemY[i] < firstVisibleY || itemY[i] > endVisibleY)
			{
				continue;
			}
			// Converts tiles to pixels, subtracts the scroll, and adds the margin that centres the
			// frame in its tile.
			int drawX = (itemX[i] << 4) + (itemX[i] << 3) - scrollX + offsetX;
			int drawY = (itemY[i] << 4) + (itemY[i] << 3) - scrollY + offsetY;
			// The clip is the frame's cell cut to the play area, and shifting the sheet left by
			// (type - 1) frames shows that type's frame.
			g.setClip(drawX, drawY, spriteWidth, spriteHeight);
			g.clipRect(0, 0, Game.screenWidth, 185);
			g.drawImage(spriteImage, drawX - (itemTypes[i] - 1) * spriteWidth, drawY, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

	/**
	 * Draws frame 1 to 7 centred on x, y, and leaves the clip it sets in place for the caller.
	 */
	public static final void drawSprite(Graphics g, int x, int y, int frame)
	{
		g.setClip(x - (spriteWidth >> 1), y - (spriteHeight >> 1), spriteWidth, spriteHeight);
		g.drawImage(spriteImage, x - (frame - 1) * spriteWidth - (spriteWidth >> 1), y - (spriteHeight >> 1), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Each corner of the car goes from 16.16 fixed point to pixels and then to a tile. The first
	 * item found is emptied and respawned elsewhere with the same type, and that type is returned;
	 * if none is found, it returns 0.
	 */
	public static int takeItemAt(Pickup car)
	{
		if (itemTypes == null)
		{
			return 0;
		}
		for (int corner = 0; corner < 4; corner++)
		{
			int px = (car.corners[corner][0] >> 16) / 24;
			int py = (car.corners[corner][1] >> 16) / 24;
			for (int i = 0; i < itemTypes.length; i++)
			{
				if (itemX[i] == px && itemY[i] == py)
				{
					int type = itemTypes[i];
					// The slot is cleared before respawning, so if spawnItem finds no spot, it
					// stays empty at its old tile and drawItems skips it.
					itemTypes[i] = 0;
					spawnItem(i, type);
					return type;
				}
			}
		}
		return 0;
	}
}
