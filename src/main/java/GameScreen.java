/*
 * Builds a helix track of evenly spaced points once, pre-draws one sprite per kind, and then runs
 * a loop that calls update and repaint every 50 ms. Each update first moves the catcher and hands
 * pending power-up values to the fields the chains read. It then wipes slotCodes so the chains can
 * rewrite them, updates the back chain before the front one, and decides whether to start a level,
 * merge the back chain or add a new pair. Last it moves removed pieces, falling items and timers.
 * update, paint and the key handlers are synchronized, so input and drawing never see a
 * half-finished step; start must run for sound and motion.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The canvas and the game loop. Its statics are what the catcher (PlayerController) and the chains
 * (StackColumn) share: the helix track, the columns on it, the score and the power-ups.
 */
public final class GameScreen extends Canvas implements Runnable, CommandListener {

    /**
     * Each id indexes players, which holds one player per resource /soundN.mid for N from 0 to 5.
     */
    public static final int SOUND_DROP = 1;
    public static final int SOUND_CLEAR = 2;
    public static final int SOUND_MATCH = 3;
    public static final int soundHit = 4;
    public static final int soundMiss = 5;
    /**
     * Stays null unless start loads all six players; playSound does nothing while it is null.
     */
    public static Player[] players;

    public static final int fieldWidth = 12;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Centres one field across the screen: a width of 176 gives (176 - 12) / 2 = 82.
     */
    public static int startX;

    // One entry per track row: its point, a removed piece's {state 5, kind}, and the code of the
    // cell on it (0 when empty).
    public static int[][] slotPositions;
    public static int[][] board;
    public static int[] slotCodes;
    /**
     * Row d - 2 holds d * k / 5 for k from 1 to 4: for d = 12 that is 2, 4, 7, 9.
     */
    public static int[][] strideTable;

    /**
     * Slot 0 is the front chain and slot 1 a second chain; slot 2 is made with it and, after
     * StackColumn.merge, is the same object as slot 0.
     */
    public static StackColumn[] columns = new StackColumn[3];
    /**
     * How many of columns paint and update walk: 1, or 2 while a back chain is live.
     */
    public static int columnCount;
    /**
     * Set by onOverflow and cleared only by newLevel; while it is set no new level or chain pair
     * starts, and the game is over once the front chain is empty.
     */
    public static boolean frozen;
    public static GameScreen effects;

    /**
     * Only entry 11 is read here: it is the score, zeroed by newGame and drawn by paint.
     */
    public static int[] points = new int[12];
    /**
     * Both streak counters use -1 for none, so the first checkCombo call takes chain to 0.
     */
    public static int combo = -1;
    public static int chain = -1;
    public static int maxCombo;
    public static int clearedCount;
    public static int movesMade;

    /**
     * Each of these uses -1 for idle; update copies a positive boost into them.
     */
    public static int queuedHits = -1;
    public static int dropCountdown = -1;
    public static int targetRow = -1;
    public static int clearKind = -1;
    public static int heldKind = -1;
    public static int selectedIndex = -1;
    /**
     * Grows by fieldWidth - 1 per update while laser mode is 1; paint draws the beam that many
     * pixels tall.
     */
    public static int actionTimer;
    /**
     * paint flashes this row only while shakeTicks is positive and the row is at least 0.
     */
    public static int lastLandRow;
    public static int lastLandType;
    /**
     * paint shifts the scene 3 px on odd counts, so the screen jitters as update counts it down.
     */
    public static int shakeTicks;

    /**
     * spawnEffect keeps at most 8 items, one slot fewer than the array holds.
     */
    public static Collectible[] collectibles = new Collectible[9];
    public static int collectibleCount;
    public static int effectTimer;
    public static int effectX;
    public static int effectY;
    public static int effectType;
    public static int boostLeft = -1;
    public static int boostRight = -1;

    /**
     * settleBoard fills at most 40 of these 41 slots.
     */
    public static MotionTrail[] trails = new MotionTrail[41];
    public static int trailCount;

    // A chain's pieces, its colours, its redraws away from the last cell's kind and its drop rate.
    private static final int LIMIT = 18;
    private static final int COLOURS = 4;
    private static final int RETRIES = 2;
    private static final int RATE = 1;
    /**
     * One colour per kind 0 to 11; drawItem reuses entries 0 to 6 for power-up frames, and the
     * laser beam uses entry 11.
     */
    private static final int[] COLOUR = {0xE02020, 0x20C020, 0x3060FF, 0xF0E020, 0xD040D0, 0x20D0D0, 0xFF8020, 0xA0A0A0, 0x606060, 0xFFFFFF, 0xFFA0A0, 0xFF2060};
    private static final Random random = new Random();

    public PlayerController player;
    private final DVCHelixMidlet midlet;
    /**
     * A strip 12 sprites wide, sprite k starting at x = k * fieldWidth.
     */
    private final Image pieces;

    /**
     * newGame comes last because newChain sizes its ceiling from slotPositions and the catcher's
     * range uses screenWidth.
     */
    public GameScreen(DVCHelixMidlet midlet) {
        this.midlet = midlet;
        effects = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        startX = (screenWidth - fieldWidth) / 2;
        // The helix: an elliptic spiral of two turns from the left edge in toward the centre, a
        // point every fieldWidth along it. The last point is the end of the track.
        int[][] track = new int[100][];
        // About 1257 samples, t stepping by 0.01 up to 4π; the radius factor shrinks from 1 to
        // 1/3. The first sample lands at x = 2, y = 56.
        int n = 0;
        for (double t = 0; t < 4 * Math.PI; t += 0.01) {
            double r = 1 - t / (6 * Math.PI);
            int x = (int) (startX - Math.cos(t) * r * (startX - 2));
            int y = (int) (56 - Math.sin(t) * r * 54);
            // A sample is kept only when its squared distance from the last kept point is at least
            // 144, that is at least 12 px away.
            if (0 == n || fieldWidth * fieldWidth <= (x - track[n - 1][0]) * (x - track[n - 1][0]) + (y - track[n - 1][1]) * (y - track[n - 1][1])) track[n++] = new int[] {x, y};
        }
        // Copied down to exactly n rows, so every per-row array below has the track's length.
        slotPositions = new int[n][];
        System.arraycopy(track, 0, slotPositions, 0, n);
        board = new int[n][2];
        slotCodes = new int[n];
        // No step of the track is longer than fieldWidth on either axis.
        strideTable = new int[fieldWidth - 1][4];
        // Widths 0 and 1 get no row; index d - 2 covers widths 2 to 12.
        for (int d = 2; d <= fieldWidth; d++) {
            for (int k = 1; k < 5; k++) strideTable[d - 2][k - 1] = d * k / 5;
        }
        // One picture per kind; 8 to 11 carry their letter.
        pieces = Image.createImage(12 * fieldWidth, fieldWidth);
        Graphics g = pieces.getGraphics();
        g.setColor(0);
        // Black background, so only each disc and its letter show when the sprites are drawn.
        g.fillRect(0, 0, 12 * fieldWidth, fieldWidth);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for (int k = 0; k < 12; k++) {
            g.setColor(COLOUR[k]);
            g.fillArc(k * fieldWidth, 0, fieldWidth, fieldWidth, 0, 360);
            g.setColor(0);
            // Kind 8 takes "BPJL".charAt(0), and so on up to kind 11.
            if (7 < k) g.drawChar("BPJL".charAt(k - 8), k * fieldWidth + fieldWidth / 2, -1, Graphics.HCENTER | Graphics.TOP);
        }
        // The only command, so commandAction exits whatever it receives.
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
        newGame();
    }

    /**
     * Returns 0 to n - 1; Random.nextInt throws for n of 0 or less.
     */
    public static final int randomInt(int n) {
        return random.nextInt(n);
    }

    public static final boolean isBonus(int kind) {
        // Kinds 2 to 6 arm the catcher's piece; 0 and 1 act on the chains.
        return 1 < kind;
    }

    public static final void checkCombo() {
        chain++;
    }

    public static final void resetMatches() {
        // The gaps that the laser leaves close as a new chain reaction.
        combo = -1;
    }

    public static final void onOverflow() {
        frozen = true;
    }

    /**
     * A negative row is clamped to row 0. The item starts at that row's point, and any item beyond
     * 8 is dropped.
     */
    public static final void spawnEffect(int kind, int row) {
        int[] at = slotPositions[Math.max(0, row)];
        if (collectibles.length - 1 > collectibleCount) collectibles[collectibleCount++] = new Collectible(at[0], at[1], kind);
    }

    /**
     * Sends every removed piece (board state 5) flying off the track.
     */
    public static final void settleBoard() {
        // The state is reset to 0 as soon as it is seen, so each removed piece starts one trail.
        // When 40 trails already fly, the piece vanishes without one; baseX picks its sprite from
        // the kind kept in board[r][1].
        for (int r = board.length; --r >= 0;) {
            if (5 == board[r][0]) {
                board[r][0] = 0;
                if (trails.length - 1 > trailCount) {
                    MotionTrail trail = trails[trailCount++] = new MotionTrail();
                    trail.trailX = slotPositions[r][0];
                    trail.trailY = slotPositions[r][1];
                    trail.baseX = board[r][1] * fieldWidth;
                }
            }
        }
    }

    public static final void playSound(int id, boolean rewind) {
        if (null != players) {
            try {
                // Rewinding to time 0 makes a sound that is already playing start over instead of
                // running on.
                if (rewind) players[id].setMediaTime(0);
                players[id].start();
            } catch (Exception e) {
                // A sound that cannot play is left out.
            }
        }
    }

    // The catcher's pieces follow the kinds that column 0 holds.
    public final void onClear() {
        player.refreshPieces();
    }

    public final void onLand() {
        player.refreshPieces();
    }

    public final void onWarning() {
        player.initPieces();
    }

    /**
     * players is assigned only after all six load, so one failure leaves every sound off. The loop
     * thread starts either way.
     */
    public final void start() {
        Player[] made = new Player[6];
        try {
            for (int i = 0; i < made.length; i++) {
                made[i] = Manager.createPlayer(getClass().getResourceAsStream("/sound".concat(String.valueOf(i)).concat(".mid")), "audio/midi");
                made[i].realize();
            }
            players = made;
        } catch (Exception e) {
            // No player here: the game runs silent.
        }
        new Thread(this).start();
    }

    /**
     * A 50 ms sleep gives about 20 updates a second; an interrupt ends the loop.
     */
    public final void run() {
        while (true) {
            update();
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * The score resets here but not in newLevel. The chain must exist before initPieces, since the
     * catcher's pieces follow column 0's kinds.
     */
    public final void newGame() {
        points[11] = 0;
        player = new PlayerController(0, screenWidth - fieldWidth);
        newLevel();
        player.initPieces();
    }

    /**
     * Clearing slot 2 here is what lets a later update add a new chain pair.
     */
    public final void newLevel() {
        columns[0] = newChain();
        columns[1] = columns[2] = null;
        columnCount = 1;
        frozen = false;
        clearedCount = 0;
    }

    // A chain whose ceiling is the track's last row.
    private static StackColumn newChain() {
        // LIMIT caps the chain at 18 cells, the count GameTest expects once it stops growing.
        return new StackColumn(LIMIT, slotPositions.length - 1, COLOURS, RETRIES, RATE);
    }

    public final boolean isOver() {
        return frozen && 0 == columns[0].count;
    }

    public final synchronized void update() {
        if (isOver()) return;
        // The piece is read before the catcher moves; if it was there and is gone afterwards, a
        // shot has ended and the countdown starts.
        Piece shot = player.current;
        player.update();
        if (null != shot && null == player.current) player.startCountdown();
        if (1 == PlayerController.laserMode) actionTimer += fieldWidth - 1;
        // A held kind becomes clearKind one update after it was set.
        if (-1 != heldKind) {
            clearKind = heldKind;
            heldKind = -1;
        }
        // A left boost becomes the drop countdown and a right boost becomes queued hits; each
        // consumes its boost and clears the other value.
        if (0 < boostLeft) {
            dropCountdown = boostLeft;
            queuedHits = boostLeft = -1;
            targetRow = 1;
        }
        if (0 < boostRight) {
            queuedHits = boostRight;
            dropCountdown = boostRight = -1;
            targetRow = 1;
        }
        // Cleared each update, so slotCodes holds only the codes the chains write in this update.
        for (int i = slotCodes.length; --i >= 0;) slotCodes[i] = 0;
        // The back chain updates first with index 1, then the front with index 0; the back's
        // return value is true once it is empty.
        boolean backEmpty = 2 == columnCount && columns[1].update(1);
        columns[0].update(0);
        StackColumn front = columns[0];
        // An empty front with no live back chain clears the level, and a new one starts unless
        // frozen. When frozen, the empty front stays and isOver turns true.
        if (0 == front.count && (1 == columnCount || backEmpty)) {
            columnCount = 1;
            if (!frozen) newLevel();
        } else if (2 == columnCount) {
            // The second chain leaves when empty, and joins the front one once its first cell
            // meets the front's last.
            if (backEmpty || 0 == front.count || columns[1].cells[0].row + 1 >= front.cells[front.count - 1].row) {
                // After a merge slot 2 still holds a chain, and an emptied back chain leaves its
                // spare there too, so the null test below lets only one pair appear per level.
                if (!backEmpty) StackColumn.merge(columns);
                columns[1] = null;
                columnCount = 1;
            }
        } else if (null == columns[2] && !frozen && 15 < front.cells[front.count - 1].row) {
            // The front chain stopped growing, and its tail is past the 15 rows of a new chain's
            // opening rush.
            columns[1] = newChain();
            columns[2] = newChain();
            columnCount = 2;
        }
        settleBoard();
        for (int i = trailCount; --i >= 0;) {
            // Walking down lets a finished trail be shifted out without skipping the one that
            // moves into its slot.
            if (trails[i].advance()) System.arraycopy(trails, i + 1, trails, i, trailCount-- - i);
        }
        for (int i = collectibleCount; --i >= 0;) {
            // Items fall 2 px per update and are removed once below the screen, shifted out the
            // same way.
            if (screenHeight < (collectibles[i].y += 2)) System.arraycopy(collectibles, i + 1, collectibles, i, collectibleCount-- - i);
        }
        if (0 < effectTimer) effectTimer--;
        if (0 < shakeTicks) shakeTicks--;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int action = KeyUtil.mapKey(this, keyCode);
        // A held direction moves the catcher 4 px per update until keyReleased sets it back to 0.
        if (LEFT == action) player.moveDelta = -4;
        else if (RIGHT == action) player.moveDelta = 4;
        else if (UP == action) player.swapPieces();
        else if (FIRE == action) {
            // FIRE restarts only once the game is over; otherwise it goes to the catcher.
            if (isOver()) newGame();
            else player.activate();
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        int action = KeyUtil.mapKey(this, keyCode);
        if (LEFT == action || RIGHT == action) player.moveDelta = 0;
    }

    protected final synchronized void paint(Graphics g) {
        int half = fieldWidth / 2;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        if (isOver()) {
            g.drawString("GAME OVER", screenWidth / 2, 50, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Score ".concat(String.valueOf(points[11])), screenWidth / 2, 70, Graphics.HCENTER | Graphics.TOP);
            g.drawString("FIRE: new game", screenWidth / 2, 90, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        g.drawString(String.valueOf(points[11]), 1, 0, Graphics.LEFT | Graphics.TOP);
        // This shift also applies to everything drawn after it, including the catcher.
        g.translate((shakeTicks & 1) * 3, 0);
        g.setColor(0x404040);
        // Starts at the second-to-last point and joins each point to the next one, offset by half
        // a field to the sprite centres.
        for (int r = slotPositions.length - 1; --r >= 0;) {
            g.drawLine(slotPositions[r][0] + half, slotPositions[r][1] + half, slotPositions[r + 1][0] + half, slotPositions[r + 1][1] + half);
        }
        g.setColor(0x800000);
        // A ring round the last point, the row that newChain uses as its ceiling.
        g.drawArc(slotPositions[slotPositions.length - 1][0] - 2, slotPositions[slotPositions.length - 1][1] - 2, fieldWidth + 4, fieldWidth + 4, 0, 360);
        // Only live chains are drawn, so the spare in slot 2 stays hidden while two chains run.
        for (int c = columnCount; --c >= 0;) {
            for (int i = columns[c].count; --i >= 0;) drawCell(g, columns[c].cells[i]);
            if (null != columns[c].pending) drawCell(g, columns[c].pending);
        }
        if (0 < shakeTicks && 0 <= lastLandRow) {
            g.setColor(0xFFA000);
            // A disc 3 fields wide starting one field up and left of the point, so it is centred
            // on the cell's middle.
            g.fillArc(slotPositions[lastLandRow][0] - fieldWidth, slotPositions[lastLandRow][1] - fieldWidth, 3 * fieldWidth, 3 * fieldWidth, 0, 360);
        }
        for (int i = trailCount; --i >= 0;) {
            MotionTrail trail = trails[i];
            for (int j = trail.historyLength; --j >= 0;) drawPiece(g, trail.baseX, trail.history[j][0], trail.history[j][1]);
            drawPiece(g, trail.baseX, trail.trailX, trail.trailY);
        }
        for (int i = collectibleCount; --i >= 0;) drawItem(g, collectibles[i].kind, collectibles[i].x, collectibles[i].y);
        if (1 == PlayerController.laserMode && null != player.current) {
            g.setColor(COLOUR[11]);
            // A 3 px beam centred on the piece, reaching actionTimer pixels up from the catcher's
            // y.
            g.fillRect(player.current.x + half - 1, player.posY - actionTimer, 3, actionTimer);
        }
        g.setColor(0x808080);
        g.drawRect(player.posX - 2, player.posY - 12, fieldWidth + 3, fieldWidth + 18);
        // next is drawn first, so current covers it where they overlap.
        if (null != player.next) drawPiece(g, player.next.kind * fieldWidth, player.next.x, player.next.y);
        if (null != player.current) drawPiece(g, player.current.kind * fieldWidth, player.current.x, player.current.y);
        if (0 < effectTimer) drawItem(g, effectType, effectX, effectY);
    }

    // A cell sits at its row's point, moved index fifths of the way to the next row's point.
    private void drawCell(Graphics g, Piece cell) {
        // Rows off the track are not drawn.
        if (0 > cell.row || slotPositions.length <= cell.row) return;
        int[] at = slotPositions[cell.row];
        int[] to = slotPositions.length - 1 > cell.row ? slotPositions[cell.row + 1] : at;
        // With index 2 between (10, 50) and (20, 40) the cell is drawn at (14, 46); the last row
        // has no next point, so its cells stay on their own point.
        drawPiece(g, cell.kind * fieldWidth, at[0] + (to[0] - at[0]) * cell.index / 5, at[1] + (to[1] - at[1]) * cell.index / 5);
    }

    private void drawPiece(Graphics g, int baseX, int x, int y) {
        g.drawRegion(pieces, baseX, 0, fieldWidth, fieldWidth, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Power-ups: S stop, R reverse, J joker, A aim, B bomb, C colour, L laser.
    private void drawItem(Graphics g, int kind, int x, int y) {
        // Item kinds 0 to 6 take the colour at that index and a letter from the string.
        g.setColor(COLOUR[kind]);
        g.drawRect(x, y, fieldWidth, fieldWidth);
        g.drawChar("SRJABCL".charAt(kind), x + fieldWidth / 2 + 1, y, Graphics.HCENTER | Graphics.TOP);
    }
}
