/*
 * Drives the real game in steps through Games: each test starts a new game moved a set number of
 * updates, rewrites cell kinds, aims the catcher under a track row and fires, then counts updates
 * before checking chain length, row order and score. The raw codes act as follows: -3 moves left,
 * 54 right, -1 swaps and -5 fires. Nothing moves between steps, so the update counts set the exact
 * moment each check runs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game's jobs from the MIDlet's start (start, steer, shoot, swap, match, flow, keys), then the
 * rules under them.
 */
public class GameTest {

    @Test
    public void startShowsTrackChainAndCatcher() throws Exception {
        GameScreen game = Games.start();
        assertSame(game, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        // After 30 updates the chain has more than 10 cells and its tail is still on row 0.
        Games.fresh(30);
        StackColumn chain = GameScreen.columns[0];
        assertTrue(10 < chain.count);
        assertEquals(0, chain.cells[chain.count - 1].row);
        assertNotNull(game.player.current);
        assertNotNull(game.player.next);
        Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        game.paint(screen.getGraphics());
        int[] head = GameScreen.slotPositions[chain.cells[0].row];
        int[] pixel = new int[1];
        // The centre of the head cell's sprite, 6 px in from its point, must not be black once
        // painted.
        screen.getRGB(pixel, 0, 1, head[0] + 6, head[1] + 6, 1, 1);
        assertNotEquals(0, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void steerStopsAtTheEdges() throws Exception {
        GameScreen game = Games.fresh(0);
        game.keyPressed(-3);
        // At 4 px per update, 60 updates pin the catcher to 0 from any start, and the next piece
        // follows it.
        Games.run(60);
        assertEquals(0, game.player.posX);
        assertEquals(0, game.player.next.x);
        game.keyReleased(-3);
        game.keyPressed(54);
        // Three updates at 4 px take the catcher from 0 to 12.
        Games.run(3);
        assertEquals(12, game.player.posX);
        Games.run(60);
        assertEquals(GameScreen.screenWidth - GameScreen.fieldWidth, game.player.posX);
    }

    @Test
    public void shotJoinsTheChainAndTheCatcherReloads() throws Exception {
        GameScreen game = Games.fresh(150);
        StackColumn chain = GameScreen.columns[0];
        // Kinds alternate 1, 2, so the shot of kind 1 finds no run of three and simply joins.
        for (int i = chain.count; --i >= 0;) chain.cells[i].kind = 1 + (i & 1);
        game.player.current.kind = 1;
        Piece next = game.player.next;
        next.kind = 2;
        int count = chain.count;
        Games.shootAt(22);
        Games.run(12);
        assertEquals(count + 1, chain.count);
        // Each cell sits one row ahead of the cell behind it, with no gap left where the shot went
        // in.
        for (int i = chain.count - 1; --i >= 0;) assertEquals(chain.cells[i + 1].row + 1, chain.cells[i].row);
        assertEquals(0, GameScreen.points[11]);
        assertSame(next, game.player.current);
        assertNotNull(game.player.next);
    }

    @Test
    public void swapOnlyWhileNoPieceFlies() throws Exception {
        GameScreen game = Games.fresh(40);
        Piece current = game.player.current;
        Piece next = game.player.next;
        game.keyPressed(-1);
        assertSame(next, game.player.current);
        assertSame(current, game.player.next);
        // With a shot in flight the second swap leaves the pieces as they are.
        game.keyPressed(-5);
        game.keyPressed(-1);
        assertSame(next, game.player.current);
    }

    @Test
    public void matchesScoreAndGapsCloseIntoAChainReaction() throws Exception {
        GameScreen game = Games.fresh(150);
        game.player.current.kind = 0;
        // Rows 26 down to 17 get 3, 2, 1, 0, 0, 1, 1, 2, 2, 3. The shot of kind 0 makes three 0s,
        // then the 1s on rows 24, 21 and 20 meet, then the 2s; the two 3s never match. That is 9
        // cells gone and 1 added, hence count - 8.
        Games.setKinds(26, 3, 2, 1, 0, 0, 1, 1, 2, 2, 3);
        int count = GameScreen.columns[0].count;
        Games.shootAt(22);
        Games.run(8);
        assertEquals(30, GameScreen.points[11]);
        assertEquals(count - 2, GameScreen.columns[0].count);
        Games.run(15);
        // The 1s, then the 2s meet across the gaps: 30, then 30 + 50, then 30 + 100.
        assertEquals(240, GameScreen.points[11]);
        assertEquals(count - 8, GameScreen.columns[0].count);
    }

    @Test
    public void chainCreepsGrowsToItsLimitAndRemovedPiecesFlyOff() throws Exception {
        Games.fresh(0);
        StackColumn chain = GameScreen.columns[0];
        int head = -1;
        // Over 400 updates the head row never goes back.
        for (int t = 0; t < 40; t++) {
            Games.run(10);
            assertTrue(head <= chain.cells[0].row);
            head = chain.cells[0].row;
        }
        assertEquals(18, chain.count);
        assertTrue(0 < chain.cells[17].row);
        // Marks row 20 as removed: one trail flies, and it is gone within 100 updates.
        GameScreen.board[20][0] = 5;
        Games.run(1);
        assertEquals(1, GameScreen.trailCount);
        Games.run(100);
        assertEquals(0, GameScreen.trailCount);
        // A new piece is redrawn when it repeats the last kind: about 1 pair in 16 repeats.
        int repeats = 0;
        for (int g = 0; g < 5; g++) {
            Games.fresh(400);
            chain = GameScreen.columns[0];
            // 17 pairs a chain over 5 chains gives 85 pairs; the bound allows fewer than 20
            // repeats.
            for (int i = 17; --i >= 0;) if (chain.cells[i].kind == chain.cells[i + 1].kind) repeats++;
        }
        assertTrue(20 > repeats);
    }

    @Test
    public void placedPieceMovesTheChainAlongAndKeepsItsPlaceWhenTheFrontRunsOut() throws Exception {
        Games.fresh(150);
        StackColumn chain = GameScreen.columns[0];
        while (4 != chain.cells[0].index) Games.run(1);
        chain.place(new Piece(5), chain.count, false);
        Games.run(2);
        assertNotNull(chain.pending);
        for (int i = chain.count - 1; --i >= 0;) assertEquals(chain.cells[i + 1].row + 1, chain.cells[i].row);
        Games.fresh(150);
        chain = GameScreen.columns[0];
        // Moves every cell 21 rows forward before the piece goes in at position 5.
        for (int i = chain.count; --i >= 0;) chain.cells[i].row += 21;
        Piece piece = new Piece(5);
        Piece behind = chain.cells[5];
        chain.place(piece, 5, true);
        Games.run(4);
        assertSame(piece, chain.cells[4]);
        assertSame(behind, chain.cells[5]);
    }

    @Test
    public void twoOfAKindDoNotMatchAndEndTheStreak() throws Exception {
        GameScreen game = Games.fresh(150);
        game.player.current.kind = 0;
        // Rows 23 to 21 read 1, 0, 1; a second 0 makes only two, so the shot joins, scores nothing
        // and resets a chain of 1 to -1.
        Games.setKinds(23, 1, 0, 1);
        GameScreen.chain = 1;
        int count = GameScreen.columns[0].count;
        Games.shootAt(22);
        Games.run(12);
        assertEquals(count + 1, GameScreen.columns[0].count);
        assertEquals(0, GameScreen.points[11]);
        assertEquals(-1, GameScreen.chain);
    }

    @Test
    public void frontWaitsAtAGapOfTwoKindsUntilTheBackCloses() throws Exception {
        Games.fresh(150);
        Games.setKinds(0);
        StackColumn chain = GameScreen.columns[0];
        // With kinds alternating by index, the cells either side of the two-row gap differ in
        // kind.
        chain.removeAt(Games.cellAt(0, 20));
        chain.removeAt(Games.cellAt(0, 19));
        int head = chain.cells[0].row;
        Games.run(18);
        assertEquals(head, chain.cells[0].row);
        Games.run(30);
        assertTrue(head < chain.cells[0].row);
        for (int i = chain.count - 1; --i >= 0;) assertEquals(chain.cells[i + 1].row + 1, chain.cells[i].row);
        assertEquals(0, GameScreen.points[11]);
    }

    @Test
    public void missFliesOffAndTheNextPieceComesAtOnce() throws Exception {
        GameScreen game = Games.fresh(150);
        Piece next = game.player.next;
        // The next piece gets the head's kind, and the shot from the right edge misses.
        next.kind = GameScreen.columns[0].cells[0].kind;
        int count = GameScreen.columns[0].count;
        game.player.posX = GameScreen.screenWidth - GameScreen.fieldWidth;
        game.update();
        game.keyPressed(-5);
        Games.run(15);
        assertSame(next, game.player.current);
        assertEquals(count, GameScreen.columns[0].count);
    }

    @Test
    public void keysMapThroughTheTableOrTheCanvas() throws Exception {
        GameScreen game = Games.start();
        assertEquals(Canvas.FIRE, KeyUtil.mapKey(game, 53));
        assertEquals(Canvas.UP, KeyUtil.mapKey(game, 50));
        assertEquals(0, KeyUtil.mapKey(game, 49));
        assertEquals(Canvas.LEFT, KeyUtil.mapKey(game, -3));
        // The flag is reset in finally so later tests map keys through the table again.
        KeyUtil.useNativeGameAction = true;
        try {
            assertEquals(game.getGameAction(49), KeyUtil.mapKey(game, 49));
            assertEquals(Canvas.GAME_A, KeyUtil.mapKey(game, 49));
        } finally {
            KeyUtil.useNativeGameAction = false;
        }
    }
}
