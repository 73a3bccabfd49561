import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * One puzzle's data is held per instance, while the static fields hold the shared state of
 * whichever puzzle applyPuzzle made active. Most static methods require reset to have run first.
 */
public class Puzzle
{
	static final int MAX_TRAY_CARDS = 16;

	static final int BOARD_COLS = 8;
	static final int BOARD_ROWS = 9;
	static final int TILE_SIZE_X = 50;
	static final int TILE_SIZE_Y = 38;
	static final int BOARD_OFFSET_X = 8;
	static final int BOARD_OFFSET_Y = 8;
	
	static final int RESET_BOTH_COUNTS = 3;

	public static final int BACKDROP_CLOUDS = 1;
	public static final int BACKDROP_TREES = 2;

	static final int CLOUDS_SPRITE_FIRST = 8;
	static final int CLOUDS_SPRITE_LAST = 29;
	static final int TREES_SPRITE_FIRST = 30;
	static final int TREES_SPRITE_LAST = 49;
	
	static final int MAX_COLUMN = 7;

	/*===== Static =====*/
	static boolean flipped = true;

	static int activeUnitCount;
	static Unit[] activeUnits;

	static Actor[] carGrid;
	static BoardPiece[] pieceGrid;
	static byte[] switchBits;

	static int deliveredCount;
	static int wrongCount;
	static int carTotal;

	static int trayCount;
	static Widget[] trayCards;
	static TrayPiece[] trayPieces;

	static Offset offset = new Offset();
	Offset viewOffset = new Offset();

	static byte[] tileExits;
	static byte[] exitGrid;

	static byte[] boardCells;
	
	static Puzzle active;

	static SpriteDef[] spriteDefs;

	/*===== Data =====*/
	byte[] title = null;		/* string: length-prefixed, plus terminating null byte */
	byte[] subtitle = null;		/*                ditto                                */
	byte[] summary = null;		/*                ditto                                */
	int difficulty = 1;		/* defaults to 1 */
	byte[] board = new byte[BOARD_COLS * BOARD_ROWS];	/* 2D array [BOARD_ROWS][BOARD_COLS] of tile indices */
	short actionCount = 0;
	SpriteFrame[] actions = null;		/* array [actionCount] of SpriteFrame */
	int pieceCount = 0;
	TrayPiece[] pieces = null;	/* array [pieceCount] of TrayPiece */
	short slotCount = 0;	/* number of non-zero bytes in slotMask */
	short slotPieces = 0;	/* piece index for each slot, packed 4bit */
	short unlockedSlots = 0;
	int slotMask = 0;
	short slotColumns = 0;	/* column for each slot, packed 4bit */
	short slotRows = 0;	/* row for each slot, packed 4bit */
	int unitCount = 0;
	Unit[] units = null;		/* array [unitCount] of Unit */
	int backdropKind = 0;		/* bit 1: sprite types 8..29 present, bit 2: sprite types 30..49 present */
	int id = 0;

	/* === Static puzzle methods === */


	static boolean isFlipped() { return flipped; }
	
	/* This should be called near the beginning of the program. */
	static void reset() {
		tileExits = null;
		// Each board cell owns a 4x4 pixel block, so this holds 9 * 8 * 16 = 1152 bytes laid out
		// as 36 rows of 32 bytes.
		exitGrid = new byte[BOARD_ROWS * BOARD_COLS * 16];
		switchBits = new byte[BOARD_COLS * BOARD_ROWS];
		carGrid = new Actor[BOARD_ROWS * BOARD_COLS * 16];
		pieceGrid = new BoardPiece[BOARD_ROWS * BOARD_COLS];
		for(int i = 0; i < BOARD_COLS * BOARD_ROWS; i++)
			pieceGrid[i] = null;
		active = null;
		activeUnitCount = 0;
		activeUnits = null;
		trayCount = 0;
		trayCards = new Widget[MAX_TRAY_CARDS];
		for(int i = 0; i < MAX_TRAY_CARDS; i++)
			trayCards[i] = null;
		// There are 50 entries so that every sprite type code from 0 to TREES_SPRITE_LAST (49)
		// can index this table directly. A code outside 0..49 would fail on lookup.
		spriteDefs = new SpriteDef[50];
		for(int i = 0; i < 50; i++)
			spriteDefs[i] = null;

		flipped = true;
	}

	/**
	 * Requires reset to have allocated trayCards and spriteDefs.
	 */
	static void initSprites() {
		Widget portraits = ResourceLoader.dataBank.getWidget(11);
		Widget template = ResourceLoader.dataBank.getWidget(7);

		/* Copy the tray card template that many times */
		/* and lay it out separately for each node */
		for(int i = 0; i < MAX_TRAY_CARDS; i++)
		{
			Widget c = template.copy();

			/* Give each copy its own frame */
			Layout l = (Layout) (c.firstChild);
			// Each copy needs its own frame because resetBoard sets frame.x and frame.y per node.
			// A shared frame would make every node show the last piece written.
			l.frame = l.frame.copy();
			// Nodes sit 25 pixels apart, so node 15 lands at x = 4 + 375 = 379.
			c.image.x = 4 + 25 * i;
			c.image.y = 6;

			/* Add that into list of portraits */
			portraits.addChild(c);

			trayCards[i] = c;
		}
	
		spriteDefs[ 0] = new SpriteDef(0, 0,  0,  0,  0, ResourceLoader.dataBank.getBounds(114));
		spriteDefs[ 1] = new SpriteDef(1, 0,  1,  0, -2, ResourceLoader.dataBank.getBounds(162));
		spriteDefs[ 2] = new SpriteDef(1, 0,  1,  0, -1, ResourceLoader.dataBank.getBounds(163));
		spriteDefs[ 3] = new SpriteDef(0, 0,  1,  0, -1, ResourceLoader.dataBank.getBounds(140));
		spriteDefs[ 4] = new SpriteDef(0, 0,  1,  0, -2, ResourceLoader.dataBank.getBounds(138));
		spriteDefs[ 5] = new SpriteDef(0, 0,  1,  0, -2, ResourceLoader.dataBank.getBounds(139));
		spriteDefs[ 6] = new SpriteDef(0, 0,  1,  0, -2, ResourceLoader.dataBank.getBounds(136));
		spriteDefs[ 7] = new SpriteDef(0, 0,  1,  0, -3, ResourceLoader.dataBank.getBounds(137));
		spriteDefs[ 8] = new SpriteDef(0, 0,  0,  0, -1, ResourceLoader.dataBank.getBounds(114));
		spriteDefs[ 9] = new SpriteDef(0, 0,  0,  0, -2, ResourceLoader.dataBank.getBounds(115));
		spriteDefs[10] = new SpriteDef(0, 0,  0,  0, -2, ResourceLoader.dataBank.getBounds(116));
		spriteDefs[11] = new SpriteDef(0, 0,  0,  0, -1, ResourceLoader.dataBank.getBounds(117));
		spriteDefs[12] = new SpriteDef(0, 0,  0,  0, -2, ResourceLoader.dataBank.getBounds(118));
		spriteDefs[13] = new SpriteDef(0, 0,  0,  0, -2, ResourceLoader.dataBank.getBounds(119));
		spriteDefs[14] = new SpriteDef(0, 0,  0,  0, -1, ResourceLoader.dataBank.getBounds(120));
		spriteDefs[15] = new SpriteDef(0, 0,  0,  0, -1, ResourceLoader.dataBank.getBounds(121));
		spriteDefs[16] = new SpriteDef(0, 0,  0,  0,  1, ResourceLoader.dataBank.getBounds(122));
		spriteDefs[17] = new SpriteDef(0, 0,  0,  0, -5, ResourceLoader.dataBank.getBounds(123));
		spriteDefs[18] = new SpriteDef(0, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(127));
		spriteDefs[19] = new SpriteDef(0, 1,  1,  0,  0, ResourceLoader.dataBank.getBounds(128));
		spriteDefs[20] = new SpriteDef(0, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(131));
		spriteDefs[21] = new SpriteDef(0, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(130));
		spriteDefs[22] = new SpriteDef(0, 1,  1,  0, -2, ResourceLoader.dataBank.getBounds(129));
		spriteDefs[23] = new SpriteDef(0, 1,  1,  0, -2, ResourceLoader.dataBank.getBounds(134));
		spriteDefs[24] = new SpriteDef(0, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(132));
		spriteDefs[25] = new SpriteDef(0, 1,  1,  0,  0, ResourceLoader.dataBank.getBounds(133));
		spriteDefs[26] = new SpriteDef(0, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(124));
		spriteDefs[27] = new SpriteDef(0, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(125));
		spriteDefs[28] = new SpriteDef(0, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(126));
		spriteDefs[29] = new SpriteDef(0, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(135));
		spriteDefs[30] = new SpriteDef(1, 0,  0,  0,  0, ResourceLoader.dataBank.getBounds(142));
		spriteDefs[31] = new SpriteDef(1, 0,  0,  0,  0, ResourceLoader.dataBank.getBounds(143));
		spriteDefs[32] = new SpriteDef(1, 0,  0,  1,  0, ResourceLoader.dataBank.getBounds(144));
		spriteDefs[33] = new SpriteDef(1, 0,  0,  0,  0, ResourceLoader.dataBank.getBounds(145));
		spriteDefs[34] = new SpriteDef(1, 0,  0,  0,  0, ResourceLoader.dataBank.getBounds(146));
		spriteDefs[35] = new SpriteDef(1, 0,  0,  0,  0, ResourceLoader.dataBank.getBounds(147));
		spriteDefs[36] = new SpriteDef(1, 0,  0,  0, -1, ResourceLoader.dataBank.getBounds(148));
		spriteDefs[37] = new SpriteDef(1, 0,  0,  1,  0, ResourceLoader.dataBank.getBounds(149));
		spriteDefs[38] = new SpriteDef(1, 0,  0,  0, -2, ResourceLoader.dataBank.getBounds(150));
		spriteDefs[39] = new SpriteDef(1, 0,  0,  0, -7, ResourceLoader.dataBank.getBounds(151));
		spriteDefs[40] = new SpriteDef(1, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(152));
		spriteDefs[41] = new SpriteDef(1, 1,  1,  0,  0, ResourceLoader.dataBank.getBounds(154));
		spriteDefs[42] = new SpriteDef(1, 1,  1,  0, -2, ResourceLoader.dataBank.getBounds(155));
		spriteDefs[43] = new SpriteDef(1, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(156));
		spriteDefs[44] = new SpriteDef(1, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(160));
		spriteDefs[45] = new SpriteDef(1, 1,  1,  0, -2, ResourceLoader.dataBank.getBounds(161));
		spriteDefs[46] = new SpriteDef(1, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(157));
		spriteDefs[47] = new SpriteDef(1, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(158));
		spriteDefs[48] = new SpriteDef(1, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(159));
		spriteDefs[49] = new SpriteDef(1, 1,  1,  0, -1, ResourceLoader.dataBank.getBounds(153));

	}

	/**
	 * This needs tileExits to be loaded first, because reset leaves it null and the copy below
	 * reads it for every cell.
	 */
	static void applyPuzzle(Puzzle p, boolean hide)
	{
		active = p;

		/* Keep a static reference to the board */
		boardCells = active.board;
		/* Prerender the board */
		int x = 0, x0 = 100, x1 = -100;
		int y = 0, y0 = 100, y1 = -100;
		for(int row = 0; row < BOARD_ROWS; row++)
			for(int col = 0; col < BOARD_COLS; col++)
			{
				byte tile = active.board[row * BOARD_COLS + col];
				// The buffer row stride is BOARD_COLS * 4 = 32 bytes, and a board row spans 4
				// buffer rows. For example, row 1, col 2 starts at 1*4*32 + 2*4 = 136.
				int pi = row * 4 * (BOARD_COLS * 4) + col * 4;
				int px = tile * 16;

				/* Update boundaries */
				if(tile != 0)
				{
					if(col < x0) { x0 = col; }
					if(col >= x1) { x1 = col + 1; }
					if(row < y0) { y0 = row; }
					if(row >= y1) { y1 = row + 1; }
				}
				
				/* Copy the 4x4 block of the tile row by row */
				
				/* Row 0 of tile */
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				// Skipping the other 7 tiles' 4 bytes lands on the next pixel row of this same
				// tile.
				pi += (BOARD_COLS - 1) * 4;
				/* Row 1 */
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				pi += (BOARD_COLS - 1) * 4;
				/* Row 2 */
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				pi += (BOARD_COLS - 1) * 4;
				/* Row 3 */
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
				exitGrid[pi++] = tileExits[px++];
			}
		
		/* Convert boundaries to pixels */
		x1 *= TILE_SIZE_X;
		x0 *= TILE_SIZE_X;
		y1 *= TILE_SIZE_Y;
		y0 *= TILE_SIZE_Y;

		/* Extend the boundaries by the sprites */
		for(int i = 0; i < active.actionCount; i++)
		{
			if(active.actions[i].typeCode == 0)
				continue;

			Bounds e = spriteDefs[active.actions[i].typeCode].bounds;

			for(int j = 0; j < active.actions[i].pointCount; j++)
			{
				// A negative x marks a mirrored placement, and its magnitude is the position. y is
				// the sprite's bottom edge, which is why the top is taken as y minus height.
				int x_ = active.actions[i].coords[j * 2 + 0];
				if(x_ < 0) { x_ *= -1; }
				int y_ = active.actions[i].coords[j * 2 + 1];
				if(y_ > y1) { y1 = y_; }
				if(y_ - e.height < y0) { y0 = y_ - e.height; }
				if(x_ + ((e.width >> 1)) > x1) { x1 = x_ + ((e.width >> 1)); }
				if(x_ - ((e.width >> 1)) < x0) { x0 = x_ - ((e.width >> 1)); }
			}
		}
		x = x1 - x0;
		y = y1 - y0;

		/* Center the content in a 400x342 area */
		offset.x = (400 - x) >> 1;
		offset.y = (342 - y) >> 1;

		offset.x -= x0;
		offset.y -= y0;

		// The fields are copied here, so later changes to the static offset do not reach
		// viewOffset.
		active.viewOffset.x = offset.x;
		active.viewOffset.y = offset.y;

		activeUnitCount = active.unitCount;
		activeUnits = active.units;

		trayCount = active.pieceCount;
		trayPieces = active.pieces;

		active.unlockedSlots = 0;

		resetBoard(hide);
	}

	/**
	 * Any IOException, including a null piece or unit, makes this return null rather than a
	 * partial puzzle.
	 */
	static Puzzle read(DataReader in)
	{
		try
		{
			Puzzle p = new Puzzle();
			int count;

			count = in.readByte();
			// Each string is stored as one count byte and then count bytes of text. A zero is
			// appended so the array is count + 1 long.
			p.title = new byte[count + 1];
			for(int i = 0; i < count; i++)
			{
				p.title[i] = in.readByte();
			}
			p.title[count] = 0;

			count = in.readByte();
			p.subtitle = new byte[count + 1];
			for(int i = 0; i < count; i++)
			{
				p.subtitle[i] = in.readByte();
			}
			p.subtitle[count] = 0;

			count = in.readByte();
			p.summary = new byte[count + 1];
			for(int i = 0; i < count; i++)
			{
				p.summary[i] = in.readByte();
			}
			p.summary[count] = 0;

			p.difficulty = in.readByte();

			for(int i = 0; i < BOARD_COLS * BOARD_ROWS; i++)
			{
				p.board[i] = in.readByte();
			}

			p.actionCount = in.readShort();
			p.actions = new SpriteFrame[p.actionCount];
			p.backdropKind = 0;

			for(int i = 0; i < p.actionCount; i++)
			{
				p.actions[i] = SpriteFrame.read(in);

				/* Pick the backdrop */
				short at = p.actions[i].typeCode;
				// A type outside both ranges sets no flag. Types from both ranges leave backdropKind
				// at 3.
				if(at >= CLOUDS_SPRITE_FIRST && at <= CLOUDS_SPRITE_LAST)
					p.backdropKind |= BACKDROP_CLOUDS;
				else if(at >= TREES_SPRITE_FIRST && at <= TREES_SPRITE_LAST)
					p.backdropKind |= BACKDROP_TREES;
			}

			p.pieceCount = in.readByte();
			// With a count of zero, pieces stays null.
			if(p.pieceCount > 0)
			{
				p.pieces = new TrayPiece[p.pieceCount];
				for(int i = 0; i < p.pieceCount; i++)
				{
					p.pieces[i] = TrayPiece.read(in);

					if(null == p.pieces[i])
					{
						throw new IOException();
					}
				}
			}

			p.slotPieces = in.readShort();
			p.slotMask = in.readInt();
			p.slotCount = 0;
			// Masking after the shift keeps a set sign bit from being copied back in, so the loop
			// always ends. For example, 0x01000300 has the non-zero bytes 0x03 and 0x01, giving 2.
			for(int i = p.slotMask; i != 0; i = (i >> 8) & 0x00FFFFFF)
				if((i & 0xFF) != 0)
					p.slotCount++;

			p.slotColumns = in.readShort();
			p.slotRows = in.readShort();

			p.unitCount = in.readByte();
			if(p.unitCount > 0)
			{
				p.units = new Unit[p.unitCount];
				for(int i = 0; i < p.unitCount; i++)
				{
					p.units[i] = Unit.read(in);
					if(null == p.units[i])
					{
						throw new IOException();
					}
				}
			}

			/* Backdrop entries, 7 bytes each */
			int backdropCount = in.readByte();
			if(backdropCount > 0)
			{
				/* Skip them */
				in.seek(in.position + backdropCount * 7);
			}

			p.id = 0;
			for(int i = 0; i < BOARD_ROWS; i++)
				for(int j = 0; j < BOARD_COLS; j++)
				{
					// Adding 1 makes empty tiles count, but row 0 and column 0 add nothing because
					// of the i * j weight. For example, tile 2 at row 3, col 4 adds 3 * 4 * 3 =
					// 36.
					int c = p.board[i * BOARD_COLS + j] + 1;
					p.id += c * j * i;
				}

			return p;
		}
		catch(IOException e)
		{
			return null;
		}
	}

	/**
	 * Tokens are only cleared, filtered and the tray cards relaid when hide is true. Otherwise
	 * earlier tokens stay in place and only the active units are written over them.
	 */
	static void resetBoard(boolean hide)
	{
		/* Reset state */
		for(int i = 0; i < BOARD_COLS * BOARD_ROWS; i++)
		{
			switchBits[i] = 10;
			if(hide)
				pieceGrid[i] = null;
		}
		for(int i = 0; i < BOARD_ROWS * BOARD_COLS * 16; i++)
			carGrid[i] = null;
		deliveredCount = 0;
		wrongCount = 0;
		carTotal = 0;

		for(int i = 0; i < activeUnitCount; i++)
		{
			Unit unit = activeUnits[i];
			// A unit's x and y must lie inside the 8x9 board.
			pieceGrid[unit.offsetY * BOARD_COLS + unit.offsetX] = unit;
			unit.reset(RESET_BOTH_COUNTS);
		}

		/* Compute a bonus multiplier */
		for(int i = 0; i < activeUnitCount; i++)
		{
			Unit unit = activeUnits[i];

			/* This is an actor that has a bonus. Do the bonus. */
			if(unit.flags != 1)
				continue;

			/* "contagious" bonus */
			int total = 0;

			for(int j = 0; j < activeUnitCount; j++)
			{
				Unit other = activeUnits[j];
				// Cards that match here, with maxCharges 1, are looked up by packedCharges, not
				// packedSecondCharges.
				if(other.packedCharges == unit.packedSecondCharges && other.maxCharges == 1)
					total += other.initialCount;
			}

			if(total > 0)
			{
				for(int j = 0; j < activeUnitCount; j++)
				{
					Unit other = activeUnits[j];
					if(other.packedSecondCharges == unit.packedSecondCharges && other.flags == 1)
						other.secondCount = total;
				}
			}
			else
			{
				// When nothing matched above, the group instead shares the sum of its members' own
				// initialSecondCount.
				total = 0;

				/* Sum up all the counts in that bonus category */
				for(int j = 0; j < activeUnitCount; j++)
				{
					Unit other = activeUnits[j];
					if(other.packedSecondCharges == unit.packedSecondCharges && other.flags == 1)
						total += other.initialSecondCount;
				}

				for(int j = 0; j < activeUnitCount; j++)
				{
					Unit other = activeUnits[j];
					if(other.packedSecondCharges == unit.packedSecondCharges && other.flags == 1)
						other.secondCount = total;
				}
			}
		}

		if(hide)
		{
			/* Drop entries whose status is zero */
			for(int cell = 0; cell < BOARD_COLS * BOARD_ROWS; cell++)
			{
				BoardPiece unit = pieceGrid[cell];
				if(null != unit && unit.status == 0)
					pieceGrid[cell] = null;
			}

			/* Patch up node colors */
			for(int node = 0; node < trayCount; node++)
			{
				trayCards[node].flags |= 1;
				Layout l = (Layout) (trayCards[node].firstChild);

				/* Touch the piece state as well */
				trayPieces[node].owner = l;
				trayPieces[node].offsetY = -1;
				trayPieces[node].offsetX = -1;

				l.flags |= 1;
				// Frames are 32-pixel cells, with column = mode and row = kind - 1, so kind is
				// 1-based. For example, mode 2 and kind 3 give (64, 64).
				l.frame.x = 32 * trayPieces[node].mode;
				l.frame.y = 32 * (trayPieces[node].kind - 1);
			}
			/* Hide the ones we don't have */
			for(int node = trayCount; node < MAX_TRAY_CARDS; node++)
			{
				trayCards[node].flags &= ~1;
			}
		}
	}

	void drawBackdrop(Renderer g)
	{
		/* First, check which backdrop the sprites ask for */
		if(backdropKind == 0)
		{
			/* Plain sky fill */
			g.setDepth(0x7FFF);
			g.setColor(new Color(128, 128, 255));

			g.fillRect(0, 0, (400), (347));
		}
		else if(backdropKind == BACKDROP_CLOUDS)
			Scenery.drawClouds(g, (400), (347));
		else if(backdropKind == BACKDROP_TREES)
			Scenery.drawTrees(g, (400), (347));
		/* Do we have an ambiguous condition? */
		else if((Application.getTicks() & 0x01) == 0)
			Scenery.drawClouds(g, (400), (347));
		else
			Scenery.drawTrees(g, (400), (347));
	}

	void draw(Renderer g)
	{
		/* We have to do our own clipping */
		int x, y;

		Rectangle r = g.getClip();

		g.setClip(0, 0, (400), (346));

		/* Draw weather behind it all */
		drawBackdrop(g);

		g.setBlendMode(2);

		g.translate(offset.x, offset.y);

		/* Board tiles */
		y = 0;
		x = 0;

		g.setBlend(1, 0x40000000);
		g.setDepth(0x6FFF);
		for(int row = 0; row < BOARD_ROWS; row++)
			for(int col = 0; col < BOARD_COLS; col++)
			{
				// Tile 0 is empty. Other values are 1-based indices into a sheet 4 tiles wide, so
				// tile 6 maps to index 5 at source (50, 38).
				x = board[y++];
				if(x == 0)
					continue;
				x--;
				int tx = TILE_SIZE_X * (x %4), ty = TILE_SIZE_Y * (x / 4);

				/* Draw one tile */
				g.drawImage(ResourceLoader.tileSheet,
						BOARD_OFFSET_X + TILE_SIZE_X * col,
						BOARD_OFFSET_Y + TILE_SIZE_Y * row,
						BOARD_OFFSET_X + TILE_SIZE_X * (col + 1),
						BOARD_OFFSET_Y + TILE_SIZE_Y * (row + 1),
						tx, ty,
						tx + TILE_SIZE_X, ty + TILE_SIZE_Y);
			}

		/* Clear flag 2 of the unit sheet while drawing the unit icons */
		ResourceLoader.unitSheet.flags &= ~2;

		/* Unit icons */
		for(int i = 0; i < unitCount; i++)
		{
			int srcI = units[i].mode;

			x = BOARD_OFFSET_X + (units[i].offsetX * TILE_SIZE_X);
			// Icons start 9 pixels above the cell top. Modes 0 and 2 sit 4 pixels lower. The
			// source column is mode * 50.
			y = BOARD_OFFSET_Y + (units[i].offsetY * TILE_SIZE_Y) - 9;

			if(units[i].mode == 2 || units[i].mode == 0)
				y += 4;

			/* Draw it all as a unit */
			g.drawImage(ResourceLoader.unitSheet,
					x, y,
					x + 50, y + 47,
					srcI * 50, 0,
					(srcI + 1) * 50, 47
			);
		}
		ResourceLoader.unitSheet.flags |= 2;

		/* Draw characters and their positions */
		for(int i = 0; i < actionCount; i++)
		{
			SpriteFrame frame = actions[i];
			SpriteDef chr = spriteDefs[frame.typeCode];
			for(int j = 0; j < frame.pointCount; j++)
			{
				int srcX, srcY;
				int ox = frame.coords[j * 2 + 0];
				int oy = frame.coords[j * 2 + 1];

				/* Flip? */
				if(ox < 0)
				{
					ox = -ox - (chr.bounds.width >> 1);
					if(chr.flippable != 0)
					{
						/* Reverse -> forward */
						srcX = chr.bounds.x + chr.bounds.width;
						// Despite its name, srcY holds the right source edge. Swapping the edges
						// passes the source span in reverse order for flippable sprites.
						srcY = srcX - chr.bounds.width;
					}
					else
					{
						srcX = chr.bounds.x;
						srcY = srcX + chr.bounds.width;
					}
				}
				else
				{
					srcX = chr.bounds.x;
					srcY = srcX + chr.bounds.width;
					ox -= (chr.bounds.width >> 1);
				}

				/* Apply the sprite offsets */
				ox += chr.offsetX;
				oy += chr.offsetY;
				g.drawImage(ResourceLoader.backdropSheets[chr.sheet],
						BOARD_OFFSET_X + ox,
						BOARD_OFFSET_Y + oy - chr.bounds.height,
						BOARD_OFFSET_X + ox + chr.bounds.width,
						BOARD_OFFSET_Y + oy,
						srcX, chr.bounds.y,
						srcY, chr.bounds.y + chr.bounds.height
				);
			}
		}

		/* Second pass over the board cells, without the border offset */
		g.setBlend(0, 0x400000);

		g.setDepth(0x3FFF);
		for(x = 0, y = 0; y < BOARD_ROWS; y++)
			for(int col = 0; col < BOARD_COLS; col++)
			{
				int tile = board[x++];
				if(tile == 0)
				{
					continue;
				}
				tile--;
				int tx = TILE_SIZE_X * (tile %4), ty = TILE_SIZE_Y * (tile / 4);

				/* Draw one tile */
				g.drawImage(ResourceLoader.tileSheet,
						0 + TILE_SIZE_X * col,
						0 + TILE_SIZE_Y * y,
						0 + TILE_SIZE_X * (1 + col),
						0 + TILE_SIZE_Y * (1 + y),
						tx, ty,
						tx + TILE_SIZE_X, ty + TILE_SIZE_Y);
			}

		/* Start a depth-sorted batch */
		g.setSorted(true);

		/* Buffs */

		for(int i = 0; i < actionCount; i++)
		{
			SpriteFrame frame = actions[i];
			short at = frame.typeCode;
			switch(at)
			{
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38: {
				SpriteDef chr = spriteDefs[at];
				for(int j = 0; j < frame.pointCount; j++)
				{
					int srcX, srcY;
					int ox = frame.coords[j * 2 + 0];
					int oy = frame.coords[j * 2 + 1];

					/* Flip? */
					if(ox < 0)
					{
						// On the mirrored side offsetX is subtracted, so the offset mirrors along
						// with the sprite.
						ox = -ox - (chr.bounds.width >> 1) - chr.offsetX;
						if(chr.flippable != 0)
						{
							/* Reverse -> forward */
							srcX = chr.bounds.x + chr.bounds.width - 1;
							srcY = srcX - chr.bounds.width;
						}
						else
						{
							srcX = chr.bounds.x;
							srcY = srcX + chr.bounds.width;
						}
					}
					else
					{
						srcX = chr.bounds.x;
						srcY = srcX + chr.bounds.width;
						ox -= (chr.bounds.width >> 1) - chr.offsetX;
					}

					oy += chr.offsetY;

					/* Depth follows the sprite's bottom edge */
					g.setDepth(0x3800 - oy);
					g.drawImage(ResourceLoader.backdropSheets[chr.sheet],
							ox,
							oy - chr.bounds.height,
							ox + chr.bounds.width,
							oy,
							srcX, chr.bounds.y,
							srcY, chr.bounds.y + chr.bounds.height
					);
				}
			}
			break;
			}
		}

		g.flushSorted();
		g.setSorted(false);

		/* Debuffs */
		g.setDepth(0x3400);

		for(int i = 0; i < actionCount; i++)
		{
			SpriteFrame frame = actions[i];
			short at = frame.typeCode;
			switch(at)
			{
			case 17:
			case 39: {
				SpriteDef chr = spriteDefs[at];
				for(int j = 0; j < frame.pointCount; j++)
				{
					int srcX, srcY;
					int ox = frame.coords[j * 2 + 0];
					int oy = frame.coords[j * 2 + 1];

					/* Flip? */
					if(ox < 0)
					{
						if(chr.flippable != 0)
						{
							/* Reverse -> forward */
							srcX = chr.bounds.x + chr.bounds.width - 1;
							srcY = srcX - chr.bounds.width;
						}
						else
						{
							srcX = chr.bounds.x;
							srcY = srcX + chr.bounds.width;
						}
						ox = -ox - (chr.bounds.width >> 1) - chr.offsetX;
					}
					else
					{
						srcX = chr.bounds.x;
						srcY = srcX + chr.bounds.width;
						ox -= (chr.bounds.width >> 1) - chr.offsetX;
					}


					oy += chr.offsetY;

					g.drawImage(ResourceLoader.backdropSheets[chr.sheet],
							ox,
							oy - chr.bounds.height,
							ox + chr.bounds.width,
							oy,
							srcX, chr.bounds.y,
							srcY, chr.bounds.y + chr.bounds.height
					);
				}
			}
			break;
			}
		}

		g.setSorted(true);

		/* Remaining sprite types */
		for(int i = 0; i < actionCount; i++)
		{
			SpriteFrame frame = actions[i];

			int at = frame.typeCode;
			switch(at)
			{
			// These types were drawn by the two passes above, or are type 0, and must stay
			// excluded here or they would be drawn twice.
			case 0:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				/* Do nothing */
				break;
			default: {
				SpriteDef chr = spriteDefs[at];
				for(int j = 0; j < frame.pointCount; j++)
				{
					int srcX, srcY;
					int ox = frame.coords[j * 2 + 0];
					int oy = frame.coords[j * 2 + 1];

					/* Flip? */
					if(ox < 0)
					{
						ox = -ox - (chr.bounds.width >> 1) - chr.offsetX;
						if(chr.flippable != 0)
						{
							/* Reverse -> forward */
							srcX = chr.bounds.x + chr.bounds.width - 1;
							srcY = srcX - chr.bounds.width;
						}
						else
						{
							srcX = chr.bounds.x;
							srcY = srcX + chr.bounds.width;
						}
					}
					else
					{
						srcX = chr.bounds.x;
						srcY = srcX + chr.bounds.width;
						ox -= (chr.bounds.width >> 1) - chr.offsetX;
					}

					oy += chr.offsetY;

					/* Depth follows the sprite's bottom edge */
					g.setDepth(0x0280 - oy);
					g.drawImage(ResourceLoader.backdropSheets[chr.sheet],
							ox,
							oy - chr.bounds.height,
							ox + chr.bounds.width,
							oy,
							srcX, chr.bounds.y,
							srcY, chr.bounds.y + chr.bounds.height
					);
				}
			} break;
			}
		}

		g.flushSorted();
		g.setSorted(false);

		/* Units */
		for(int i = 0; i < unitCount; i++)
		{
			x = units[i].offsetX * TILE_SIZE_X;
			y = units[i].offsetY * TILE_SIZE_Y - 9;

			if(units[i].mode == 2 || units[i].mode == 0)
				y += 4;
			int srcI = units[i].mode;

			/* Draw it all as a unit */
			g.setDepth(640 - y - 47);
			g.drawImage(ResourceLoader.unitSheet,
					x, y,
					x + 50, y + 47,
					srcI * 50, 0,
					(srcI + 1) * 50, 47
			);
		}

		/* Restore clipping and translation */
		g.setClip(r.x, r.y, r.width, r.height);
		g.translate(-offset.x, -offset.y);
	}

	/**
	 * Slot n lives in bits 4n..4n+3, so a short holds 4 slots. For example, slotColumns 0x3210 at
	 * slot 2 gives 2. Slots at or above slotCount give -1.
	 */
	int getSlotColumn(int slot)
	{
		if(slot >= slotCount)
			return -1;

		return (slotColumns >> (slot * 4)) & 0xF;
	}

	int getSlotRow(int slot)
	{
		if(slot >= slotCount)
			return -1;

		return (slotRows >> (slot * 4)) & 0xF;
	}

	TrayPiece getSlotPiece(int slot)
	{
		if(slot >= slotCount)
			return null;

		return pieces[(slotPieces >> (slot * 4)) & 0xF];
	}

	/**
	 * The column is cut to 4 bits. This returns 0 and changes nothing for slots past slotCount.
	 */
	int setSlotColumn(int slot, int level)
	{
		if(slot >= slotCount)
			return 0;

		slotColumns &= ~(0xF << (slot * 4));
		slotColumns |= (level & 0xF) << (slot * 4);

		return 1;
	}

	/**
	 * This mirrors the puzzle left to right: board columns j and 7 - j swap, and every dependent
	 * piece is flipped to match.
	 */
	void flip()
	{
		for(int i = 0; i < BOARD_ROWS; i++)
			for(int j = 0; j < BOARD_COLS / 2; j++)
			{
				byte a = board[i * BOARD_COLS + j], b = board[i * BOARD_COLS + (BOARD_COLS - 1) - j];
				board[i * BOARD_COLS + (BOARD_COLS - 1) - j] = a;
				board[i * BOARD_COLS + j] = b;
			}

		for(int i = 0; i < pieceCount; i++)
		{
			TrayPiece piece = pieces[i];
			piece.flip();
		}

		for(int i = 0; i < unitCount; i++)
		{
			Unit unit = units[i];
			unit.flip();
		}

		// Columns are mirrored around MAX_COLUMN, so 2 becomes 5.
		for(int i = 0; i < slotCount; i++)
			setSlotColumn(i, MAX_COLUMN - getSlotColumn(i));

		/* Mirror the sprite placements and swap the mirrored types */
		for(int i = 0; i < actionCount; i++)
		{
			actions[i].flip();

			// These types come in left and right pairs, so each member of a pair swaps with the
			// other.
			switch(actions[i].typeCode) {
			case 12:   actions[i].typeCode = 13; break;
			case 13:   actions[i].typeCode = 12; break;
			case 14:   actions[i].typeCode = 15; break;
			case 15:   actions[i].typeCode = 14; break;

			case 34:   actions[i].typeCode = 35; break;
			case 35:   actions[i].typeCode = 34; break;
			case 36:   actions[i].typeCode = 37; break;
			case 37:   actions[i].typeCode = 36; break;
			}
		}

		/* Recompute the view offset from the bounding box */
		int x, x0 = 100, x1 = -100;
		int y, y0 = 100, y1 = -100;
		for(int row = 0; row < BOARD_ROWS; row++)
			for(int col = 0; col < BOARD_COLS; col++)
			{
				byte tile = board[row * BOARD_COLS + col];

				/* Update boundaries */
				if(tile != 0)
				{
					if(col < x0) { x0 = col; }
					if(col >= x1) { x1 = col + 1; }
					if(row < y0) { y0 = row; }
					if(row >= y1) { y1 = row + 1; }
				}
			}

		/* Convert boundaries to pixels */
		x1 *= TILE_SIZE_X;
		x0 *= TILE_SIZE_X;
		y1 *= TILE_SIZE_Y;
		y0 *= TILE_SIZE_Y;

		/* Extend the boundaries by the sprites */
		for(int i = 0; i < actionCount; i++)
		{
			if(actions[i].typeCode == 0)
				continue;

			Bounds e = spriteDefs[actions[i].typeCode].bounds;

			for(int j = 0; j < actions[i].pointCount; j++)
			{
				int x_ = actions[i].coords[j * 2 + 0];
				if(x_ < 0) { x_ *= -1; }
				int y_ = actions[i].coords[j * 2 + 1];
				if(y_ > y1) { y1 = y_; }
				if(y_ - e.height < y0) { y0 = y_ - e.height; }
				if(x_ + (e.width >> 1) > x1) { x1 = x_ + ((e.width >> 1)); }
				if(x_ - (e.width >> 1) < x0) { x0 = x_ - ((e.width >> 1)); }
			}
		}
		x = x1 - x0;
		y = y1 - y0;

		/* Center the content in a 400x342 area */
		offset.x = (400 - x) >> 1;
		offset.y = (342 - y) >> 1;

		offset.x -= x0;
		offset.y -= y0;

		// The fields are copied here, so later changes to the static offset do not reach
		// viewOffset.
		viewOffset.x = offset.x;
		viewOffset.y = offset.y;
	}

	/**
	 * deliveredCount and wrongCount are only zeroed here. carTotal sums initialCount over active
	 * units whose initialCount and maxCharges are both non-zero.
	 */
	static void recount()
	{
		deliveredCount = 0;
		wrongCount = 0;
		carTotal = 0;

		for(int i = 0; i < activeUnitCount; i++)
		{
			Unit c = activeUnits[i];
			if(c.initialCount == 0)
				continue;

			if(c.maxCharges == 0)
				continue;

			carTotal += c.initialCount;
		}
	}
}
