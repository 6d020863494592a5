/**
 * Keeps one column of moving pieces as an array ordered from the front (highest row) to the back,
 * where each position is a row plus a sub-step index from 0 to 4. update is the per-frame entry
 * point. It picks one action by priority: clearing a marked piece, removing a globally chosen
 * kind, sliding in a placed piece, closing the gap behind a same-kind pair, backing off after
 * hits, or pushing the chain forward. It then runs the delayed match check and rebuilds the
 * per-column scan results. place must come first for the slide-in branch to run, because it sets
 * the pending piece and delay; matches, clears and overflow update shared GameScreen state such as
 * points, combo, board and slotCodes.
 */
public final class StackColumn
{
	/**
	 * The adjacency test passes when a cell is exactly four sub-steps ahead of its neighbour, at
	 * five sub-steps per row. Row 3 index 2 passes against row 2 index 3: either a one-row gap
	 * with index one lower, or the same row with index higher by this offset.
	 */
	private final int pairOffset;
	private int dropRate;
	/**
	 * Ticks left before the pending piece is inserted; -1 when nothing is in flight.
	 */
	public int delay;
	public Piece pending;
	public Piece[] cells;
	public int count;
	private int colours;
	private int retries;
	public int limit;
	/**
	 * Counts insertions into this column; spawn adds pieces only while it is below limit.
	 */
	private int depth;
	private int phase;
	/**
	 * Acted ticks until resolveRun checks the pivot. resolveRun sets it to -1 and later acted
	 * ticks keep lowering it, so values below -1 mean no check is pending.
	 */
	private int pendingDelay;
	private int pivot;
	private int recoverTicks;
	private int frame;
	private int columnIndex;
	private boolean cleared;
	private boolean justPlaced;
	private int ceiling;
	public int timer;
	/**
	 * Front cell of two same-kind cells separated by a gap, or -1; collapse works on it.
	 */
	public int pairIndex;
	/**
	 * Row of the cell just behind pairIndex; the gap counts as closed when the pair's front cell
	 * is one row above it.
	 */
	private int lastRow;
	public int cooldown;
	public int[] seenTypes;
	public int seenCount;
	public int markedIndex;
	
	/**
	 * Starts with one random piece at row -1 and ten spare array slots beyond limit; timer 15
	 * drives the entry phase in raise.
	 */
	public StackColumn(int limit, int ceiling, int colours, int retries, int dropRate)
	{
		this.pairOffset = 4;
		this.depth = 1;
		this.pendingDelay = -1;
		this.markedIndex = -1;
		this.delay = -1;
		this.colours = colours;
		this.retries = retries;
		this.dropRate = dropRate;
		this.cells = new Piece[limit + 10];
		this.count = 0;
		int type;
		final Piece piece = new Piece(type = GameScreen.randomInt(colours));
		piece.row = -1;
		this.cells[this.count++] = piece;
		this.timer = 15;
		this.seenTypes = new int[] { type, -1, -1, -1, -1, -1, -1, -1 };
		this.seenCount = 1;
		this.pairIndex = -1;
		this.limit = limit;
		this.ceiling = ceiling;
		this.recoverTicks = -1;
		this.frame = -1;
		this.cooldown = -1;
	}
	
	/**
	 * Joins cols[0] (in front) and cols[1] into cols[2] and stores the result in cols[0]. depth
	 * continues from cols[1] and cooldown from cols[0], and normalize pushes overlapping cells
	 * apart.
	 */
	public static final void merge(final StackColumn[] cols)
	{
		cols[2].count = cols[0].count + cols[1].count;
		cols[2].cells = new Piece[cols[2].count + 10];
		cols[2].depth = cols[1].depth + 1;
		cols[2].timer = 0;
		cols[2].cooldown = cols[0].cooldown;
		System.arraycopy(cols[0].cells, 0, cols[2].cells, 0, cols[0].count);
		System.arraycopy(cols[1].cells, 0, cols[2].cells, cols[0].count, cols[1].count);
		cols[2].normalize();
		cols[0] = cols[2];
	}
	
	/**
	 * Returns true only when the column is empty. One branch acts per call, and most are gated by
	 * frame: at rate 3 a branch fires when frame & 3 is 3, and since frame is reset to -1 and then
	 * incremented to 0, that is every fourth call.
	 */
	public final boolean update(final int col)
	{
		if (0 >= this.count)
		{
			return true;
		}
		this.columnIndex = col;
		this.cleared = false;
		boolean acted = false;
		int dropRate = this.dropRate;
		if (!GameScreen.frozen)
		{
			// The local rate affects only the push branch. It is 4 (every fifth call) while
			// cooldown is above 20 or the front is beyond length minus 10. Inside that window it
			// is 3 while cooldown is positive or the front is beyond length minus 20; otherwise
			// the field rate holds.
			if (20 >= --this.cooldown && GameScreen.slotPositions.length - 10 >= this.cells[0].row)
			{
				if (0 < this.cooldown || GameScreen.slotPositions.length - 20 < this.cells[0].row)
				{
					dropRate = 3;
				}
			}
			else
			{
				dropRate = 4;
			}
		}
		if (-1 != this.markedIndex)
		{
			if (this.dropRate == (this.frame & this.dropRate))
			{
				this.clearSelected();
			}
			acted = true;
		}
		else if (-1 != GameScreen.clearKind)
		{
			// Runs on every call, ungated, while a kind is being cleared.
			this.removeMatched();
		}
		else if (-1 != this.delay)
		{
			if (this.dropRate == (this.frame & this.dropRate))
			{
				this.advance();
				this.frame = -1;
				acted = true;
			}
		}
		else if (-1 != this.pairIndex && !GameScreen.frozen)
		{
			this.collapse(col);
			this.frame = -1;
			acted = true;
		}
		else if (-1 != GameScreen.queuedHits && !GameScreen.frozen)
		{
			if (this.dropRate == (this.frame & this.dropRate))
			{
				// The target column ends the hits once its front is at row 0 or below; other
				// columns still back off but never consume a hit.
				if (GameScreen.targetRow == col + 1 && 0 >= this.cells[0].row)
				{
					GameScreen.queuedHits = -1;
				}
				else
				{
					this.lowerCounters();
					if (GameScreen.targetRow == col + 1)
					{
						--GameScreen.queuedHits;
					}
				}
				this.frame = -1;
				acted = true;
			}
		}
		else if (dropRate == (this.frame & dropRate))
		{
			// Pushing happens only with no drop countdown and cooldown under 30, or always while
			// frozen. Otherwise the target column spends the countdown by the rate used, stopping
			// it once its front is at row 0 or below.
			if ((-1 >= GameScreen.dropCountdown && 30 > this.cooldown) || GameScreen.frozen)
			{
				this.raise();
				if (10 == this.timer)
				{
					GameScreen.playSound(GameScreen.SOUND_DROP, true);
				}
				--this.timer;
			}
			else if (GameScreen.targetRow == col + 1 && 0 >= this.cells[0].row)
			{
				GameScreen.dropCountdown = -1;
			}
			else if (GameScreen.targetRow == col + 1)
			{
				GameScreen.dropCountdown -= dropRate;
			}
			this.frame = -1;
			acted = true;
		}
		if (acted)
		{
			// A true result from resolveRun means a new pair formed, so recoverTicks resets and
			// collapse starts from the gap-closing stage.
			if (0 == this.pendingDelay)
			{
				if (this.resolveRun())
				{
					this.recoverTicks = -1;
				}
			}
			else
			{
				--this.pendingDelay;
			}
			if (-1 == this.pairIndex)
			{
				this.findPair();
			}
		}
		// Distinct kinds below 8 are collected from the back toward the front. While the front is
		// beyond length minus 10, only the five front-most cells count.
		this.seenTypes = new int[] { -1, -1, -1, -1, -1, -1, -1, -1 };
		this.seenCount = 0;
		int i = this.count;
		while (--i >= 0)
		{
			final int kind = this.cells[i].kind;
			boolean seen = false;
			if (GameScreen.slotPositions.length - 10 >= this.cells[0].row || 5 > i)
			{
				for (int j = 0; j < this.seenCount; ++j)
				{
					if (this.seenTypes[j] == kind || 8 <= kind)
					{
						seen = true;
						break;
					}
				}
				if (!seen && 8 > kind)
				{
					this.seenTypes[this.seenCount++] = kind;
				}
			}
			if (0 <= this.cells[i].row && GameScreen.slotCodes.length > this.cells[i].row)
			{
				// Packs column, position and sub-step, e.g. column 1, cell 2, index 3 gives 10000
				// + 30 + 3 = 10033.
				GameScreen.slotCodes[this.cells[i].row] = 10000 * col + (i + 1) * 10 + this.cells[i].index;
			}
		}
		++this.frame;
		if (0 == col && this.cleared && 0 < this.count)
		{
			GameScreen.effects.onClear();
		}
		return false;
	}
	/**
	 * Removes every cell of clearKind and marks each one on the board with state 5. i stays put
	 * after removeAt because the tail shifts into slot i. Only column 0 runs the shared settle,
	 * sound and combo steps and resets clearKind, which ends the removal for any column updated
	 * after it.
	 */
	private void removeMatched() {
		int i = 0;
		int removed = 0;
		while (i < count) {
			if (GameScreen.clearKind == cells[i].kind) {
				if (0 <= cells[i].row) {
					GameScreen.board[cells[i].row][0] = 5;
					GameScreen.board[cells[i].row][1] = cells[i].kind;
				}
				removed++;
				removeAt(i);
			} else i++;
		}
		if (removed > 0) {
			GameScreen.clearedCount += removed;
			cleared = true;
			GameScreen.points[11] += removed * 10;
			findPair();
		}
		if (0 == columnIndex) {
			GameScreen.settleBoard();
			GameScreen.playSound(GameScreen.SOUND_CLEAR, true);
			GameScreen.checkCombo();
			GameScreen.clearKind = -1;
			GameScreen.effects.onLand();
		}
	}

	/**
	 * One step of sliding the pending piece in. Cells ahead of the pivot step forward while they
	 * follow, and the first one that does not sets pivotRow; from there forward, cells past
	 * ceiling are dropped as overflow.
	 */
	private void advance() {
		int pivotRow = 0;

		for (int i = pivot; --i >= 0; ) {
			// Cells below the pivot that still follow their neighbour move along with it
			if (0 == pivotRow && (i == pivot - 1 && count == pivot
					|| cells[i].row == cells[i + 1].row + 1 && cells[i].index == cells[i + 1].index - 1
					|| cells[i].row == cells[i + 1].row && cells[i].index == cells[i + 1].index + pairOffset)) {
				if (++cells[i].index > 4 && cells[i].row <= ceiling) {
					cells[i].index = 0;
					cells[i].row++;
				}
				continue;
			}

			if (0 == pivotRow) {
				pivotRow = i + 1;
			}
			if (cells[i].row > ceiling) {
				removeAt(i);
				GameScreen.onOverflow();
				pivot--;
			}
		}

		// With no countdown or hits, the back cell and the cells behind pivotRow that pass the
		// adjacency test step forward. The pending piece moves two sub-steps, e.g. index 4 becomes
		// 6, then 6 % 5 = 1 on the next row.
		if (-1 == GameScreen.dropCountdown && -1 == GameScreen.queuedHits) {
			for (int i2 = pivotRow; i2 < count; i2++) {
				if ((i2 == count - 1
						|| cells[i2].row == cells[i2 + 1].row + 1 && cells[i2].index == cells[i2 + 1].index - 1
						|| cells[i2].row == cells[i2 + 1].row && cells[i2].index == cells[i2 + 1].index + pairOffset)
						&& ++cells[i2].index > 4) {
					if (cells[i2].row < ceiling) {
						cells[i2].index = 0;
						cells[i2].row++;
					} else {
						removeAt(i2);
						GameScreen.onOverflow();
						pivot--;
					}
				}
			}
			pending.index += 2;
			if (pending.index > 4 && pending.row <= ceiling) {
				pending.index = pending.index % 5;
				pending.row++;
			}
		} else {
			for (int j = 0; j < count; j++) {
				if (cells[j].row > ceiling) {
					removeAt(j);
					GameScreen.onOverflow();
					// j-- re-examines the slot the tail shifted into; pivot drops only when the
					// removed cell was ahead of it.
					if (j-- < pivot) {
						pivot--;
					}
				}
			}
			++pending.index;
			if (pending.index > 4 && pending.row <= ceiling) {
				pending.index = 0;
				pending.row++;
			}
		}

		// A new piece joins the back once the last cell has passed row 0, until depth reaches
		// limit.
		if (0 < count && 0 < cells[count - 1].row && depth < limit) {
			spawn();
		}
		// place sets delay to 1, so the first call only counts down and the second inserts the
		// piece. delay then ends at -1, which releases update from this branch.
		if (0 == delay) {
			commitPending();
			normalize();
		}
		--delay;
	}

	/**
	 * Walks from the back. During the timer phase, a cell stacked on the one behind it climbs a
	 * row and normalize drags the cells ahead, spreading the initial pile. Afterwards a cell steps
	 * forward when its already-moved neighbour sits four sub-steps behind, so a chain spaced five
	 * apart shifts as one and any wider gap stops the push.
	 */
	private void raise() {
		// The front is pushed off only when no match check is pending.
		if (cells[0].row >= ceiling && -1 > pendingDelay) {
			removeAt(0);
			GameScreen.onOverflow();
		}

		for (int i = count; --i >= 0; ) {
			if (!GameScreen.frozen) {
				final Piece running = cells[i];
				if (0 < timer) {
					if (i == count - 1 || (running.row == cells[i + 1].row && running.index == cells[i + 1].index)) {
						running.row++;
						normalize();
					}
					// The warning fires on the last entry tick only if nothing has been cleared
					// yet.
					if (1 == timer && 0 == GameScreen.clearedCount) {
						GameScreen.effects.onWarning();
					}
				} else if (i == count - 1
						|| (running.row == cells[i + 1].row + 1 && running.index == cells[i + 1].index - 1)
						|| (running.row == cells[i + 1].row && running.index == cells[i + 1].index + pairOffset)) {
					if (++running.index > 4) {
						if (running.row >= ceiling - 1 && -1 >= pendingDelay) {
							removeAt(i);
							GameScreen.onOverflow();
						} else {
							running.index = 0;
							running.row++;
						}
					}
				}
			} else {
				++cells[i].row;
				if (cells[i].row >= ceiling) {
					removeAt(i);
				}
			}
		}

		if (0 < count && 0 < cells[count - 1].row && depth < limit) {
			spawn();
		}
	}
	/**
	 * The mirror of the forward step, walking from the front. The front cell backs off one
	 * sub-step, wrapping index 0 to 4 on the row behind, and each later cell follows only if it
	 * now sits four sub-steps behind its moved neighbour.
	 */
	private void lowerCounters() {
		for (int i = 0; i < count; i++) {
			final Piece c = cells[i];
			if ((i == 0
					|| c.row == cells[i - 1].row - 1 && c.index == cells[i - 1].index + 1
					|| c.row == cells[i - 1].row && c.index == cells[i - 1].index - pairOffset) && --c.index < 0) {
				c.index = 4;
				c.row--;
			}
		}
	}
	/**
	 * While recoverTicks is -1, the front through pairIndex drops back a row per call until the
	 * gap closes. Then pivot moves to the pair unless it was just placed, and a check is scheduled
	 * in four acted ticks. Recoil lasts (phase + 1) * 3 + 1 ticks, e.g. 7 for phase 1: a row back
	 * at 7, a sub-step back at 6, 5 and 4, then the pair is cleared at 0.
	 */
	private void collapse(final int col) {
		if (cells[0].row >= ceiling + 1) {
			GameScreen.onOverflow();
			return;
		}
		final int shiftStart = -1 != recoverTicks ? count - 1 : pairIndex;

		if (-1 == recoverTicks || (phase + 1) * 3 + 1 == recoverTicks) {
			for (int i = shiftStart; i >= 0; i--) {
				if (count > shiftStart) {
					--cells[i].row;
				}
			}
		} else if (3 < recoverTicks) {
			for (int i = shiftStart; i >= 0; i--) {
				final Piece c = cells[i];
				if (0 > --c.index) {
					c.index = 4;
					c.row--;
				}
			}
		}

		if (0 < recoverTicks) {
			--recoverTicks;
		}
		if (count > pairIndex) {
			final boolean collapsing = lastRow + 1 == cells[pairIndex].row;

			if (collapsing || -1 != recoverTicks) {
				if (collapsing && !justPlaced) {
					pivot = pairIndex;
					pendingDelay = 4;
				}
				if (-1 == recoverTicks) {
					phase++;
					recoverTicks = (phase + 1) * 3 + 1;
				}
				if (0 == recoverTicks) {
					pairIndex = -1;
					recoverTicks = -1;
					phase = 0;
				}
			}

			if (!collapsing && 0 == recoverTicks) {
				pairIndex = -1;
			}
			// A front above row -1 abandons the pair and its recoil.
			if (-1 > cells[0].row) {
				pairIndex = -1;
				recoverTicks = -1;
				phase = 0;
				normalize();
			}
		} else {
			pairIndex = -1;
			recoverTicks = -1;
		}
		normalize();
	}

	/**
	 * Clears the marked cell plus up to two neighbours per side: two away if that cell is exactly
	 * two rows off, otherwise one away if it is within two rows. Marked cell 5 at row 10, with
	 * cell 3 at row 12 and cell 7 at row 8, clears cells 3 to 7, five cells for 50 points.
	 */
	public final void clearSelected()
	{
		GameScreen.lastLandRow = this.cells[this.markedIndex].row;
		GameScreen.lastLandType = 3;
		int start = this.markedIndex;
		int end = this.markedIndex;
		if (0 <= this.markedIndex - 2 && this.cells[this.markedIndex].row + 2 == this.cells[this.markedIndex - 2].row)
		{
			start = this.markedIndex - 2;
		}
		else if (0 <= this.markedIndex - 1 && this.cells[this.markedIndex].row + 2 >= this.cells[this.markedIndex - 1].row)
		{
			start = this.markedIndex - 1;
		}
		if (this.count > this.markedIndex + 2 && this.cells[this.markedIndex].row - 2 == this.cells[this.markedIndex + 2].row)
		{
			end = this.markedIndex + 2;
		}
		else if (this.count > this.markedIndex + 1 && this.cells[this.markedIndex].row - 2 <= this.cells[this.markedIndex + 1].row)
		{
			end = this.markedIndex + 1;
		}
		for (int i = start; i <= end; ++i)
		{
			if (-1 < i && GameScreen.slotPositions.length > i && 0 <= this.cells[i].row)
			{
				GameScreen.board[this.cells[i].row][0] = 5;
				GameScreen.board[this.cells[i].row][1] = this.cells[i].kind;
			}
		}
		// When nothing follows end, lowering count alone drops the cleared cells.
		if (this.count > end + 1)
		{
			System.arraycopy(this.cells, end + 1, this.cells, start, this.count - (end + 1));
		}
		GameScreen.points[11] += 10 * (end - start + 1);
		GameScreen.clearedCount += end - start + 1;
		this.cleared = true;
		GameScreen.checkCombo();
		this.count -= end - start + 1;
		this.markedIndex = -1;
		this.pairIndex = -1;
		// If the cells now meeting share a kind, they become the tracked pair so collapse closes
		// the gap.
		if (0 < start && this.count - 1 > start && this.cells[start].kind == this.cells[start - 1].kind)
		{
			this.pairIndex = start - 1;
			this.lastRow = this.cells[this.pairIndex + 1].row;
		}
		GameScreen.settleBoard();
		GameScreen.playSound(GameScreen.SOUND_CLEAR, true);
		GameScreen.effects.onLand();
		GameScreen.shakeTicks = 4;
	}
	/**
	 * From the pivot, the run extends backward and forward over cells with no gap above one row
	 * and the anchor's kind. An anchor of kind 10 instead accepts any single kind per side.
	 * Returns true only when the removal brings two same-kind cells together as a new pair.
	 */
	private boolean resolveRun() {
		boolean recheck = false;
		boolean cleared = false;

		if (count <= pivot) {
			justPlaced = false;
			return false;
		}
		final Piece anchor = cells[pivot];
		int run = pivot + 1;
		final boolean joker = 10 == anchor.kind;
		final int targetKind = anchor.kind;

		int leftBound = pivot;
		int rightBound = pivot;

		int runLength = 0;
		int leftKind = -1;
		int rightKind = -1;
		while (count > run && cells[run - 1].row <= cells[run].row + 1 && (targetKind == cells[run].kind || (joker && (-1 == rightKind || rightKind == cells[run].kind)))) {
			rightBound = run;
			rightKind = cells[run].kind;
			++run;
			++runLength;
		}
		run = pivot - 1;
		while (0 <= run && cells[run].row <= cells[run + 1].row + 1 && (targetKind == cells[run].kind || (joker && (-1 == leftKind || leftKind == cells[run].kind)))) {
			leftBound = run;
			leftKind = cells[run].kind;
			--run;
			++runLength;
		}
		// A clear needs the anchor plus two cells, or a kind 10 anchor; when the pivot is the
		// pair's front cell, something must have joined behind it.
		if ((2 <= runLength || joker) && ((pairIndex == pivot && rightBound != pivot) || pairIndex != pivot)) {
			GameScreen.playSound(GameScreen.SOUND_MATCH, true);
			for (int j = 0; j <= runLength; ++j) {
				final Piece piece;
				if (0 <= (piece = cells[leftBound + j]).row && GameScreen.slotPositions.length > piece.row) {
					GameScreen.board[piece.row][0] = 5;
					GameScreen.board[piece.row][1] = piece.kind;
				}
			}
			// combo starts at -1, so a first 3-cell clear scores 30 + 0 and a follow-up 3-cell
			// clear scores 30 + 50 = 80.
			++runLength;
			GameScreen.points[11] += 10 * runLength + ++GameScreen.combo * 50;
			GameScreen.clearedCount += runLength;
			cleared = true;
			if (0 == GameScreen.combo)
			{
				GameScreen.checkCombo();
			}
			if (2 == GameScreen.chain % 3 && 0 == GameScreen.combo
					|| 2 == GameScreen.combo % 3 && 0 == GameScreen.combo / 3)
			{
				GameScreen.spawnEffect(GameScreen.randomInt(7), this.cells[leftBound].row);
			}
			// When the run reached the back, cooldown 50 holds off pushing, which needs cooldown
			// under 30.
			if (leftBound + runLength == this.count)
			{
				this.cooldown = 50;
			}
			System.arraycopy(this.cells, leftBound + runLength, this.cells, leftBound, this.count - runLength - leftBound);
			this.count -= runLength;
			this.cleared = true;
			if (this.count > leftBound && leftBound > 0 && this.cells[leftBound].kind == this.cells[leftBound - 1].kind)
			{
				this.pairIndex = leftBound - 1;
				this.lastRow = this.cells[this.pairIndex + 1].row;
				recheck = true;
			}
		}
		this.pendingDelay = -1;
		if (!cleared)
		{
			if (-1 == GameScreen.combo && this.justPlaced)
			{
				GameScreen.chain = -1;
			}
			if (GameScreen.combo > GameScreen.maxCombo)
			{
				GameScreen.maxCombo = GameScreen.combo;
			}
			GameScreen.combo = -1;
		}
		// combo survives only when a new pair formed, so the collapse-triggered check can extend
		// it.
		if (!recheck)
		{
			if (GameScreen.combo > GameScreen.maxCombo)
			{
				GameScreen.maxCombo = GameScreen.combo;
			}
			GameScreen.combo = -1;
		}
		this.justPlaced = false;
		return recheck;
	}
	/**
	 * With count 5 and index 1, count becomes 4 and cells 2 to 4 move to slots 1 to 3; the old
	 * last slot lies beyond count.
	 */
	public final void removeAt(final int index)
	{
		if (this.count > index + 1)
		{
			System.arraycopy(this.cells, index + 1, this.cells, index, --this.count - index);
		}
		else
		{
			--this.count;
		}
	}
	/**
	 * The piece starts on the pivot cell when aligning and that cell exists, otherwise one row
	 * behind cell pivot-1, so pivot must then be at least 1. With pendingDelay 2, a normal piece
	 * is checked on the acted tick after insertion; with 1, a kind 10 piece is checked on the
	 * insertion tick.
	 */
	public final void place(final Piece piece, final int pivot, final boolean alignToPivot)
	{
		this.pending = piece;
		this.delay = 1;
		if (pivot < this.count && alignToPivot)
		{
			this.pending.row = this.cells[pivot].row;
			this.pending.index = this.cells[pivot].index;
		}
		else
		{
			this.pending.row = this.cells[pivot - 1].row - 1;
			this.pending.index = this.cells[pivot - 1].index;
		}
		this.pivot = pivot;
		this.pendingDelay = 10 != piece.kind ? 1 + this.delay : 1;
		this.justPlaced = true;
		if (-1 != this.pairIndex)
		{
			++this.lastRow;
		}
	}
	private void commitPending()
	{
		this.insert(this.pending, this.pivot);
		this.pending = null;
		GameScreen.effects.onLand();
	}
	/**
	 * Walks back to front so each cell sits at least one row ahead of the next. With the next cell
	 * at row 4 index 3, a cell at row 4 index 1 becomes row 5 index 3.
	 */
	public final void normalize()
	{
		int i = this.count - 1;
		while (--i >= 0)
		{
			if (this.cells[i].row == this.cells[i + 1].row + 1)
			{
				if (this.cells[i].index < this.cells[i + 1].index)
				{
					this.cells[i].index = this.cells[i + 1].index;
				}
			}
			else if (this.cells[i].row < this.cells[i + 1].row + 1)
			{
				this.cells[i].row = this.cells[i + 1].row + 1;
				this.cells[i].index = this.cells[i + 1].index;
			}
		}
	}
	/**
	 * When full, the array grows to ten slots beyond count.
	 */
	private void insert(final Piece piece, final int position)
	{
		if (this.count >= this.cells.length)
		{
			final Piece[] cells = new Piece[this.count + 10];
			System.arraycopy(this.cells, 0, cells, 0, this.count);
			this.cells = cells;
		}
		if (position >= this.count)
		{
			this.cells[this.count] = piece;
		}
		else
		{
			System.arraycopy(this.cells, position, this.cells, position + 1, this.count - position);
			this.cells[position] = piece;
		}
		++this.count;
		++this.depth;
	}
	/**
	 * Draws at most retries times, rerolling while the kind matches the back cell, so the last
	 * draw can still repeat it.
	 */
	private void spawn()
	{
		int nextKind = 0;
		int attempts = this.retries;
		while (--attempts >= 0 && (nextKind = GameScreen.randomInt(this.colours)) == this.cells[this.count - 1].kind)
		{
		}
		this.insert(new Piece(nextKind), this.count);
	}
	/**
	 * The back-most match wins because the loop never breaks.
	 */
	public final void findPair()
	{
		this.pairIndex = -1;
		final int last = this.count - 1;
		for (int i = 0; i < last; ++i)
		{
			if (this.cells[i].row > this.cells[i + 1].row + 1 && this.cells[i].kind == this.cells[i + 1].kind)
			{
				this.pairIndex = i;
			}
		}
		if (-1 != this.pairIndex)
		{
			this.lastRow = this.cells[this.pairIndex + 1].row;
		}
	}
}
