/**
 * The catcher holds the piece in play and the next one. current.y drops by shotSpeed each update
 * after activate.
 */
public final class PlayerController {

    /**
     * Shared flag: 1 makes attemptCapture claim every slot the flying piece passes instead of
     * stopping at one. It is reset to 0 by update when the shot reaches the top, by kind-8
     * captures, and by pickups of kinds 2, 4, 5 and 6.
     */
    public static int laserMode;

    public Piece current;
    public Piece next;
    /**
     * While above 0, slots count regardless of the shot's height, and misses move the shot faster.
     * advanceQueue lowers it by one on each call.
     */
    public int sureShots;
    /**
     * Added to posX on every update, then clamped to minX..maxX.
     */
    public int moveDelta;
    public int posX;
    public int posY;

    /**
     * Used as the horizontal and vertical tolerance around a slot in attemptCapture.
     */
    private final int halfWidth = GameScreen.fieldWidth >> 1;
    private final int startX = GameScreen.startX;
    private final int maxX;
    private final int minX;
    /**
     * Height the launched piece rises per update.
     */
    private final int shotSpeed = GameScreen.fieldWidth - 1;
    private final int groundY = 112;
    private final int bottomOffset = 9;
    private final int topOffset = 6;
    private final int pickupTop = 103;
    private final int pickupBottom = 118;
    private final int hitRange = 18;
    private final int hitOffsetY = 95;

    /**
     * Power-up kind from collectItems, held back because the piece was locked or absent.
     * advanceQueue applies it to the new current piece and then clears it to -1.
     */
    private int pendingAction = -1;
    private int recoilTimer;
    /**
     * Indexed by the column side taken from a slot code. A 1 means the claim-all shot removed a
     * slot there, so that column needs findPair when the shot ends.
     */
    private int[] claimedColumns = {-1, -1, -1};
    /**
     * update pre-decrements this. Starting from -1 it only goes further negative, so advanceQueue
     * runs from here only after startCountdown.
     */
    private int countdown = -1;
    /**
     * Set while the current piece is in flight; it blocks activate and swapPieces.
     */
    private boolean locked;

    public PlayerController(int left, int right) {
        posY = groundY;
        posX = startX;
        minX = left;
        // posY ends at 145, not groundY.
        maxX = right;
        // Resets the shared static, so a new controller discards claim-all state left by an
        // earlier one.
        laserMode = 0;
        posY = 145;
    }

    /**
     * Launches at most once per piece; locked is only cleared again by advanceQueue. Kind 11 arms
     * the claim-all mode through laserMode.
     */
    public final void activate() {
        if ((!locked) && (null != current)) {
            locked = true;
            // Recoil trace: posY stays at 112 + 35 = 147 for four updates while recoilTimer drops
            // 5 to 1. On the fifth update it reaches 0 and posY returns to 145.
            recoilTimer = 5;
            posY = groundY + 35;
            if (11 == current.kind) {
                laserMode = 1;
                // Widens the claim-all vertical test, which accepts a slot when ty exceeds posY -
                // actionTimer, e.g. 147 - 5 = 142 at launch.
                GameScreen.actionTimer = 5;
            }
            GameScreen.playSound(0, true);
        }
    }

    public final void swapPieces() {
        if ((!locked) && (null != current) && (null != next)) {
            Piece temp = next;
            next = current;
            current = temp;
            // The pieces traded roles, so each is moved to the other's rest height.
            positionPieces();
        }
    }

    public final void update() {
        boolean columnUpdated;
        // Whenever recoilTimer reaches 0 in a call, posY ends up 145, which overrides groundY.
        if (0 < recoilTimer) recoilTimer--;
        else posY = groundY;
        if (recoilTimer <= 0) posY = 145;
        // posX is clamped after moving. next always follows posX; current follows it only while
        // unlocked.
        if ((posX += moveDelta) < minX) posX = minX;
        else if (posX > maxX) posX = maxX;
        if (null != next) next.x = posX;
        if (null != current) {
            if (!locked) {
                current.x = posX;
                positionPieces();
            } else if (0 < current.y) {
                if (!attemptCapture()) current.y -= shotSpeed;
                else current = null;
            } else {
                // The shot reached the top. A claim-all shot now runs findPair on each column it
                // took slots from.
                columnUpdated = false;
                if (1 == laserMode) {
                    laserMode = 0;
                    for (int i = claimedColumns.length; --i >= 0;) {
                        if (-1 != claimedColumns[i]) {
                            if (null != GameScreen.columns[i]) GameScreen.columns[i].findPair();
                            columnUpdated = true;
                        }
                    }
                    if (columnUpdated) {
                        GameScreen.resetMatches();
                        claimedColumns = new int[]{-1, -1, -1};
                    }
                }
                advanceQueue();
                // The selection survives only when a claim-all shot changed a column.
                if ((-1 != GameScreen.selectedIndex) && (!columnUpdated)) GameScreen.selectedIndex = -1;
            }
        }
        if (0 < GameScreen.collectibleCount) collectItems();
        if (0 == --countdown) advanceQueue();
    }

    /**
     * Draws both pieces at random. refreshPieces then replaces any kind that column 0 has not seen
     * and separates equal ordinary kinds. This needs GameScreen.columns[0] to exist.
     */
    public final void initPieces() {
        current = new Piece(GameScreen.randomInt(8));
        current.x = posX;
        next = new Piece(GameScreen.randomInt(8));
        next.x = posX;
        positionPieces();
        refreshPieces();
    }

    /**
     * advanceQueue runs on the fifth update after this call, as countdown goes 4, 3, 2, 1, 0.
     */
    public final void startCountdown() {
        countdown = 5;
    }

    /**
     * Needs at least one column. The kept next piece must be a kind seen in column 0, or special
     * (8 and up), or column 0 must have seen nothing. sureShots counts down on every call, even
     * with no columns.
     */
    public final void advanceQueue() {
        boolean nextValid;
        if (0 < GameScreen.columnCount) {
            StackColumn column = GameScreen.columns[0];
            nextValid = 0 == column.seenCount;
            for (int j = column.seenCount; --j >= 0;) {
                if ((column.seenTypes[j] == next.kind) || (8 <= next.kind)) {
                    nextValid = true;
                    break;
                }
            }
            // Example: column 0 has seen {2, 5} and next is kind 3, so next is redrawn from those
            // seen kinds before it becomes current.
            if (!nextValid) {
                next = new Piece(column.seenTypes[GameScreen.randomInt(column.seenCount)]);
                next.x = posX;
            }
            current = next;
            // The new next comes from column 0's seen kinds and can equal current until
            // matchNextColor runs.
            next = new Piece(column.seenTypes[GameScreen.randomInt(column.seenCount)]);
            next.x = posX;
            positionPieces();
            // This runs before the pending action, so a special kind set below is never compared.
            matchNextColor(column);
            switch (pendingAction) {
                case 2:
                    current.kind = 10;
                    break;
                case 3:
                    // The 4 set here becomes 3 after the decrement at the end, matching the 3 that
                    // collectItems grants directly.
                    sureShots = 4;
                    break;
                case 4:
                    current.kind = 8;
                    break;
                case 5:
                    current.kind = 9;
                    break;
                case 6:
                    current.kind = 11;
                    break;
            }
            pendingAction = -1;
            // Unlocks launching for the new current piece.
            locked = false;
        }
        sureShots--;
    }

    public final void refreshPieces() {
        if ((null != current) && (null != next)) {
            boolean columnHasCurrent;
            boolean columnHasNext;
            StackColumn column = GameScreen.columns[0];
            columnHasCurrent = columnHasNext = false;
            for (int j = column.seenCount; --j >= 0;) {
                // While locked, the in-flight piece always passes as long as column 0 has seen any
                // kind, so it is not replaced mid-flight. Special kinds (8 and up) always pass.
                if ((locked) || (column.seenTypes[j] == current.kind) || (8 <= current.kind)) columnHasCurrent = true;
                if ((column.seenTypes[j] == next.kind) || (8 <= next.kind)) columnHasNext = true;
            }
            if (!columnHasCurrent) {
                current = new Piece(column.seenTypes[GameScreen.randomInt(column.seenCount)]);
                current.x = posX;
            }
            if (!columnHasNext) {
                next = new Piece(column.seenTypes[GameScreen.randomInt(column.seenCount)]);
                next.x = posX;
            }
            matchNextColor(column);
        }
    }

    private void matchNextColor(StackColumn column) {
        // Equal kinds with a sum below 16 means both are ordinary kinds under 8. next becomes the
        // first seen kind that differs; e.g. both 3 with seenTypes {3, 6} gives next 6. If column
        // 0 has seen only that kind, they stay equal.
        if ((current.kind == next.kind) && (16 > current.kind + next.kind)) {
            for (int i = 0; column.seenCount > i; i++) {
                if (column.seenTypes[i] != next.kind) {
                    next.kind = column.seenTypes[i];
                    break;
                }
            }
        }
    }

    /**
     * Scans each occupied slot (nonzero code) for one the flying piece can hit. It returns true
     * once a target is chosen and handled. In claim-all mode it instead removes each slot in reach
     * and returns false, so the shot keeps rising.
     */
    private boolean attemptCapture() {
        int offsetX;
        int offsetY;
        int dir;
        int tx;
        int ty;
        int target = -1;
        boolean currentIsSlotTarget = true;
        int dist = Integer.MAX_VALUE;
        int rows = GameScreen.slotCodes.length;
        offsetX = offsetY = dir = 0;
        for (int j = 0; j < rows; j++) {
            if (0 != GameScreen.slotCodes[j]) {
                tx = GameScreen.slotPositions[j][0];
                ty = GameScreen.slotPositions[j][1];
                if (GameScreen.slotPositions.length - 1 > j) {
                    offsetX = GameScreen.slotPositions[j + 1][0] - tx;
                    offsetY = GameScreen.slotPositions[j + 1][1] - ty;
                    // Shifts the aim point toward the next slot by a stride from strideTable. For
                    // example, offsetX = 5 adds strideTable[3][colorIndex] to tx, and offsetX = -5
                    // subtracts it. Offsets from -1 to 1, or a code whose last digit is 0, leave
                    // it unshifted.
                    int colorIndex = GameScreen.slotCodes[j] % 10 - 1;
                    if (0 <= colorIndex) {
                        if (1 < offsetX) tx += GameScreen.strideTable[offsetX - 2][colorIndex];
                        else if (-1 > offsetX) tx -= GameScreen.strideTable[Math.abs(offsetX) - 2][colorIndex];
                        if (1 < offsetY) ty += GameScreen.strideTable[offsetY - 2][colorIndex];
                        else if (-1 > offsetY) ty -= GameScreen.strideTable[Math.abs(offsetY) - 2][colorIndex];
                    }
                }
                if (1 == laserMode) {
                    if (((current.x + halfWidth >= tx) && (current.x - halfWidth <= tx)) && (posY - GameScreen.actionTimer < ty)) {
                        // slot code: column = code / 10000, cell = code % 9999 / 10 - 1
                        int side = GameScreen.slotCodes[j] / 10000;
                        int idx = (GameScreen.slotCodes[j] % 9999) / 10 - 1;
                        // With a single column, a side-1 code still maps to column 0.
                        if (1 == side && 1 == GameScreen.columnCount) side = 0;
                        claimedColumns[side] = 1;
                        Piece slotPiece = GameScreen.columns[side].cells[idx];
                        // Copies the removed piece's kind onto its board row, with 5 in the first
                        // field, before the cell is removed.
                        GameScreen.board[slotPiece.row][0] = 5;
                        GameScreen.board[slotPiece.row][1] = slotPiece.kind;
                        GameScreen.columns[side].removeAt(idx);
                        GameScreen.movesMade++;
                        GameScreen.points[11] += 10;
                    }
                } else if (0 < sureShots || (ty + GameScreen.fieldWidth + halfWidth >= current.y && ty - halfWidth <= current.y)) {
                    int distX = Math.abs(current.x - tx);
                    // Only slots less than fieldWidth away horizontally count. Once a target
                    // exists, dist is below fieldWidth and the second test always passes. The
                    // choice then falls to the comparison below: a lower slot (larger y) wins, and
                    // at equal y the closer one wins.
                    if (GameScreen.fieldWidth > distX && (dist > distX || GameScreen.fieldWidth > dist)) {
                        if (-1 != target) {
                            if ((GameScreen.slotPositions[j][1] > GameScreen.slotPositions[target][1]) || ((GameScreen.slotPositions[j][1] >= GameScreen.slotPositions[target][1]) && (dist > distX))) {
                                target = j;
                                dist = distX;
                                // currentIsSlotTarget is true when the shot lies on the side of
                                // the slot that faces the next slot, or when the next slot lies
                                // mostly below. The exception is a next slot at least fieldWidth -
                                // 2 higher. Otherwise it is true only when the next slot is at
                                // least fieldWidth - 2 lower.
                                if (((tx <= current.x) && (0 < offsetX)) || ((tx > current.x) && (0 > offsetX)) || ((0 < offsetY) && (Math.abs(offsetX) < offsetY))) {
                                    if (-(GameScreen.fieldWidth - 2) >= offsetY) currentIsSlotTarget = false;
                                    else currentIsSlotTarget = true;
                                } else if (GameScreen.fieldWidth - 2 <= offsetY) currentIsSlotTarget = true;
                                else {
                                    currentIsSlotTarget = false;
                                }
                            }
                        } else {
                            // The first candidate is taken outright and given the same side rule.
                            target = j;
                            dist = distX;
                            if (((tx <= current.x) && (0 < offsetX)) || ((tx > current.x) && (0 > offsetX)) || ((0 < offsetY) && (Math.abs(offsetX) < offsetY))) {
                                if (-(GameScreen.fieldWidth - 2) >= offsetY) currentIsSlotTarget = false;
                                else currentIsSlotTarget = true;
                            } else if (GameScreen.fieldWidth - 2 <= offsetY) {
                                currentIsSlotTarget = true;
                            } else {
                                currentIsSlotTarget = false;
                            }
                        }
                    }
                }
            }
        }
        if (-1 != target) {
            // Picks the column the same way as the claim-all branch.
            StackColumn column = GameScreen.columns[1 == GameScreen.columnCount ? 0 : GameScreen.slotCodes[target] / 10000];
            int idx = (GameScreen.slotCodes[target] % 9999) / 10 - 1;
            int slotRow = column.cells[idx].row;
            // Kind 8 only marks the slot, and kind 9 only copies its kind into heldKind; neither
            // changes the column. Other kinds are placed.
            if (8 == current.kind) {
                column.markedIndex = idx;
                current = null;
                laserMode = 0;
            } else if (9 == current.kind) {
                GameScreen.heldKind = column.cells[idx].kind;
                current = null;
            } else if (0 == laserMode) {
                // The piece goes at idx unless it is not the slot target and the row is below
                // rows - 1; then it goes at idx + 1.
                if ((rows - 1 <= slotRow) || (currentIsSlotTarget)) dir = 0;
                else dir = 1;
                column.place(current, idx + dir, currentIsSlotTarget);
            }
            // Any chosen target ends the flight; update then sets current to null.
            return true;
        }
        if (0 < sureShots && 0 == laserMode && null != current) {
            // sureShots makes the piece move four times shotSpeed extra per miss.
            current.y -= (shotSpeed << 2);
        }
        return false;
    }

    private void collectItems() {
        // Walks backwards, so removing entry i shifts only entries that were already checked.
        for (int i = GameScreen.collectibleCount; --i >= 0;) {
            // Pickup box: y strictly between 135 and 155, and x strictly within 18 of posX.
            if (((pickupTop + 32 < GameScreen.collectibles[i].y) && (pickupBottom + 37 > GameScreen.collectibles[i].y)) && ((posX + hitRange > GameScreen.collectibles[i].x) && (posX - hitRange < GameScreen.collectibles[i].x))) {
                GameScreen.points[11] += 100;
                // Each pickup first clears any deferred action. Only the latest deferred power-up
                // survives, and kinds 0 and 1 cancel one.
                pendingAction = -1;
                GameScreen.effectTimer = 20;
                GameScreen.effectX = posX;
                // The effect is drawn at the catcher's x and y 95 + 30 = 125.
                GameScreen.effectY = hitOffsetY + 30;
                GameScreen.effectType = GameScreen.collectibles[i].kind;
                switch (GameScreen.collectibles[i].kind) {
                    case 0:
                        // Kinds 0 and 1 each start one boost at 50 and set the other to -1.
                        GameScreen.boostLeft = 50;
                        GameScreen.boostRight = -1;
                        break;
                    case 1:
                        GameScreen.boostRight = 50;
                        GameScreen.boostLeft = -1;
                        break;
                    case 2:
                        // Kinds 2, 4, 5 and 6 give kinds 10, 8, 9 and 11 and cancel claim-all
                        // mode. An idle ordinary current piece converts, a special current passes
                        // the kind to next, and a locked or missing piece defers it to
                        // advanceQueue.
                        laserMode = 0;
                        if ((locked) || (null == current)) {
                            pendingAction = GameScreen.collectibles[i].kind;
                            break;
                        }
                        if (8 <= current.kind) {
                            next.kind = 10;
                            break;
                        }
                        current.kind = 10;
                        break;
                    case 3:
                        if ((locked) || (null == current)) {
                            pendingAction = GameScreen.collectibles[i].kind;
                            break;
                        }
                        // This applies at once. The deferred route sets 4, which advanceQueue
                        // lowers to 3.
                        sureShots = 3;
                        break;
                    case 4:
                        laserMode = 0;
                        if ((locked) || (null == current)) {
                            pendingAction = GameScreen.collectibles[i].kind;
                            break;
                        }
                        if (8 <= current.kind) {
                            next.kind = 8;
                            break;
                        }
                        current.kind = 8;
                        break;
                    case 5:
                        laserMode = 0;
                        if ((locked) || (null == current)) {
                            pendingAction = GameScreen.collectibles[i].kind;
                            break;
                        }
                        if (8 <= current.kind) {
                            next.kind = 9;
                            break;
                        }
                        current.kind = 9;
                        break;
                    case 6:
                        laserMode = 0;
                        if ((locked) || (null == current)) {
                            pendingAction = GameScreen.collectibles[i].kind;
                            break;
                        }
                        if (8 <= current.kind) {
                            next.kind = 11;
                            break;
                        }
                        current.kind = 11;
                        break;
                }
                if (GameScreen.isBonus(GameScreen.collectibles[i].kind)) GameScreen.playSound(GameScreen.soundHit, true);
                else GameScreen.playSound(GameScreen.soundMiss, true);
                // Shifts the later entries down over i and lowers collectibleCount.
                System.arraycopy(GameScreen.collectibles, i + 1, GameScreen.collectibles, i, GameScreen.collectibleCount-- - i);
            }
        }
    }

    private void positionPieces() {
        // Rest heights are next at posY + 6 and current at posY - 10; with posY 145 that gives 151
        // and 135.
        next.y = posY + topOffset;
        current.y = posY - bottomOffset - 1;
    }
}
