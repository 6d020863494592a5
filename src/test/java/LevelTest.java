/*
 * Covers a level's life through many updates: the chain reaching the track's end and freezing, a
 * full clear starting a new chain, and the second chain appearing and merging. The last two tests
 * call StackColumn.merge and update directly on chains built here, to pin exact rows and counts.
 * Loops that wait for a state stop after a fixed number of updates, so a failure ends with an
 * assertion.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Losing, clearing a level, and the second chain that merges into the first. */
public class LevelTest {

    @Test
    public void chainAtTheEndRunsOutAndFireStartsAgain() throws Exception {
        GameScreen game = Games.fresh(0);
        GameScreen.points[11] = 70;
        for (int t = 0; t < 5000 && !GameScreen.frozen; t++) game.update();
        assertTrue(GameScreen.frozen);
        // Frozen is not yet over: the front still holds cells that have to run out.
        assertFalse(game.isOver());
        for (int t = 0; t < 1000 && !game.isOver(); t++) game.update();
        assertTrue(game.isOver());
        assertEquals(70, GameScreen.points[11]);
        // FIRE after the end starts again with score 0 and a one-cell chain.
        game.keyPressed(-5);
        assertFalse(game.isOver());
        assertEquals(0, GameScreen.points[11]);
        assertEquals(1, GameScreen.columns[0].count);
    }

    @Test
    public void clearingEveryCellStartsTheNextChain() throws Exception {
        GameScreen game = Games.fresh(150);
        StackColumn chain = GameScreen.columns[0];
        // Every cell has kind 2 and the shot is kind 9, which clears the whole chain at 10 points
        // a cell.
        for (int i = chain.count; --i >= 0;) chain.cells[i].kind = 2;
        game.player.current.kind = 9;
        GameScreen.points[11] = 500;
        int count = chain.count;
        Games.shootAt(22);
        Games.run(4);
        assertNotSame(chain, GameScreen.columns[0]);
        assertEquals(1, GameScreen.columns[0].count);
        assertEquals(500 + 10 * count, GameScreen.points[11]);
        assertFalse(GameScreen.frozen);
    }

    @Test
    public void secondChainTakesShotsAndMergesIntoTheFirst() throws Exception {
        GameScreen game = Games.fresh(0);
        for (int t = 0; t < 2000 && 2 > GameScreen.columnCount; t++) game.update();
        assertEquals(2, GameScreen.columnCount);
        Games.run(40);
        assertEquals(2, GameScreen.columnCount);
        StackColumn back = GameScreen.columns[1];
        // Aims one row behind the back chain's head, where the shot joins the back chain.
        int row = back.cells[0].row - 1;
        int count = back.count;
        int front = GameScreen.columns[0].count;
        for (int i = count; --i >= 0;) back.cells[i].kind = 4 + (i & 1);
        game.player.current.kind = 4;
        Games.shootAt(row);
        Games.run(8);
        assertEquals(count + 1, back.count);
        for (int t = 0; t < 2000 && 2 == GameScreen.columnCount; t++) game.update();
        assertEquals(1, GameScreen.columnCount);
        // After the merge the front slot holds the chain that was in slot 2.
        assertSame(GameScreen.columns[2], GameScreen.columns[0]);
        assertTrue(front + count < GameScreen.columns[0].count);
        // A shot that reaches a slot of the chain that has just merged lands in the merged one.
        int j = GameScreen.slotCodes.length;
        // Walks down from the last slot to the nearest one whose code is at least 10000.
        while (10000 > GameScreen.slotCodes[--j]) {}
        game.keyPressed(-5);
        // The piece is moved onto that slot's point so it lands within the single update that
        // follows.
        game.player.current.x = GameScreen.slotPositions[j][0];
        game.player.current.y = GameScreen.slotPositions[j][1];
        game.update();
        assertNull(game.player.current);
    }

    @Test
    public void mergeAppendsTheBackChainAfterTheFront() throws Exception {
        Games.fresh(0);
        // Two 5-cell chains with ceiling 40; each starts with one cell, as the merged count of 2
        // shows.
        StackColumn[] cols = {GameScreen.columns[0], new StackColumn(5, 40, 4, 1, 1), new StackColumn(5, 40, 4, 1, 1)};
        Piece back = cols[1].cells[0];
        back.row = 3;
        StackColumn.merge(cols);
        assertSame(cols[2], cols[0]);
        assertEquals(2, cols[0].count);
        assertSame(back, cols[0].cells[1]);
        // The front's head sits on row 4, one row ahead of the back cell on row 3.
        assertEquals(4, cols[0].cells[0].row);
    }

    @Test
    public void overflowFreezesAndFrozenChainsRunOutByRows() throws Exception {
        Games.fresh(0);
        // One cell allowed, ceiling 5, head on row 4 and timer at 0: it runs out within 20 updates
        // and freezes the game.
        StackColumn chain = new StackColumn(1, 5, 4, 1, 1);
        chain.cells[0].row = 4;
        chain.timer = 0;
        for (int t = 0; t < 20 && 0 < chain.count; t++) chain.update(0);
        assertEquals(0, chain.count);
        assertTrue(GameScreen.frozen);
        assertTrue(chain.update(0));
        chain = new StackColumn(1, 5, 4, 1, 1);
        chain.cells[0].row = 2;
        // From row 2, one update reaches row 3, two more reach row 4, and two more empty the
        // chain.
        chain.update(0);
        assertEquals(3, chain.cells[0].row);
        chain.update(0);
        chain.update(0);
        assertEquals(4, chain.cells[0].row);
        chain.update(0);
        chain.update(0);
        assertEquals(0, chain.count);
    }
}
