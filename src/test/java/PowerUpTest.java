/*
 * Covers each power-up kind 0 to 6 through the same route: take plants the only item at the
 * catcher's x and y 140 and runs one update, in which each test expects it taken. The tests then
 * check the piece the catcher holds, the chain's motion or length, and the score, which counts 100
 * for the catch. headStep measures head progress in fifths, so holding, advancing and reversing
 * the chain can be compared as single numbers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Items fall from matches, the catcher takes them, and each kind does its work. */
public class PowerUpTest {

    /** The catcher takes an item of that kind where it stands. */
    private static GameScreen take(int kind) {
        GameScreen game = Games.game;
        GameScreen.collectibles[0] = new Collectible(game.player.posX, 140, kind);
        GameScreen.collectibleCount = 1;
        game.update();
        return game;
    }

    private static int headStep() {
        // A head on row 20 at index 3 gives 103.
        return 5 * GameScreen.columns[0].cells[0].row + GameScreen.columns[0].cells[0].index;
    }

    @Test
    public void itemFallsFromTheThirdMatchAndIsTaken() throws Exception {
        GameScreen game = Games.fresh(150);
        game.player.current.kind = 0;
        // The same layout as the match test; by update 22 one item has fallen from the matches.
        Games.setKinds(26, 3, 2, 1, 0, 0, 1, 1, 2, 2, 3);
        Games.shootAt(22);
        Games.run(22);
        assertEquals(1, GameScreen.collectibleCount);
        Collectible item = GameScreen.collectibles[0];
        game.player.posX = item.x;
        int score = GameScreen.points[11];
        for (int t = 0; t < 40 && 0 < GameScreen.collectibleCount; t++) game.update();
        assertEquals(0, GameScreen.collectibleCount);
        // Catching the item adds 100 and shows its kind.
        assertEquals(score + 100, GameScreen.points[11]);
        assertEquals(item.kind, GameScreen.effectType);
        assertTrue(0 < GameScreen.effectTimer);
    }

    @Test
    public void stopHoldsTheChainUntilItRunsOut() throws Exception {
        Games.fresh(150);
        take(0);
        int head = headStep();
        Games.run(60);
        // The stop item holds the head for 60 updates; after 100 more the countdown is back at -1
        // and the head has moved on.
        assertEquals(head, headStep());
        Games.run(100);
        assertEquals(-1, GameScreen.dropCountdown);
        assertTrue(head < headStep());
    }

    @Test
    public void reverseSendsTheChainBack() throws Exception {
        Games.fresh(150);
        take(1);
        int head = headStep();
        Games.run(20);
        // In 20 updates the head goes back 10 fifths, two rows.
        assertEquals(head - 10, headStep());
        Games.run(100);
        assertEquals(-1, GameScreen.queuedHits);
    }

    @Test
    public void jokerMatchesOneKindOnEachSide() throws Exception {
        GameScreen game = Games.fresh(150);
        take(2);
        assertEquals(10, game.player.current.kind);
        // Rows 24 to 21 read 3, 1, 2, 3 round the joker shot; 100 for the catch and 30 for the
        // match, and the chain ends two cells shorter.
        Games.setKinds(24, 3, 1, 2, 3);
        int count = GameScreen.columns[0].count;
        Games.shootAt(22);
        Games.run(8);
        assertEquals(100 + 30, GameScreen.points[11]);
        assertEquals(count - 2, GameScreen.columns[0].count);
        // A joker at the tail is no colour of the chain, so the catcher is never handed one from it.
        StackColumn chain = GameScreen.columns[0];
        chain.cells[chain.count - 1].kind = 10;
        Games.run(1);
        // After a joker is put at the tail, every kind recorded in seenTypes is below 8.
        for (int i = chain.seenCount; --i >= 0;) assertTrue(8 > chain.seenTypes[i]);
    }

    @Test
    public void sureShotsTakeTheCellInLineAndMissFast() throws Exception {
        GameScreen game = Games.fresh(150);
        take(3);
        Games.setKinds(0);
        game.player.posX = GameScreen.screenWidth - GameScreen.fieldWidth;
        game.update();
        game.keyPressed(-5);
        game.update();
        int height = game.player.current.y;
        game.update();
        // Once aimed, a shot that misses rises 5 * 11 = 55 px per update.
        assertEquals(height - 5 * (GameScreen.fieldWidth - 1), game.player.current.y);
        Games.run(5);
        int count = GameScreen.columns[0].count;
        game.player.current.kind = 4;
        game.player.posX = GameScreen.slotPositions[9][0];
        game.update();
        game.keyPressed(-5);
        game.update();
        // A shot under row 9 lands in that one update, and the chain has grown 6 updates later.
        assertNull(game.player.current);
        Games.run(6);
        assertEquals(count + 1, GameScreen.columns[0].count);
    }

    @Test
    public void bombTakesTheCellAndTwoNeighboursEachSide() throws Exception {
        GameScreen game = Games.fresh(150);
        take(4);
        assertEquals(8, game.player.current.kind);
        Games.setKinds(0);
        int count = GameScreen.columns[0].count;
        Games.shootAt(22);
        Games.run(4);
        // The bomb takes five cells and is not added: 100 for the catch plus 50.
        assertEquals(count - 5, GameScreen.columns[0].count);
        assertEquals(100 + 50, GameScreen.points[11]);
        assertTrue(0 < GameScreen.shakeTicks);
    }

    @Test
    public void colourPickerTakesItsKindFromEveryChain() throws Exception {
        GameScreen game = Games.fresh(150);
        take(5);
        assertEquals(9, game.player.current.kind);
        StackColumn chain = GameScreen.columns[0];
        int kind = chain.cells[Games.cellAt(0, 22)].kind;
        int left = 0;
        for (int i = chain.count; --i >= 0;) if (kind != chain.cells[i].kind) left++;
        Games.shootAt(22);
        Games.run(4);
        assertEquals(left, GameScreen.columns[0].count);
        // Every cell that shared row 22's kind is gone, and the rest remain.
        for (int i = chain.count; --i >= 0;) assertNotEquals(kind, chain.cells[i].kind);
    }

    @Test
    public void laserTakesEveryCellItTouches() throws Exception {
        GameScreen game = Games.fresh(150);
        take(6);
        assertEquals(11, game.player.current.kind);
        Games.setKinds(0);
        int count = GameScreen.columns[0].count;
        int moves = GameScreen.movesMade;
        Games.shootAt(21);
        Games.run(15);
        assertEquals(0, PlayerController.laserMode);
        int taken = GameScreen.movesMade - moves;
        assertTrue(0 < taken);
        assertEquals(count - taken, GameScreen.columns[0].count);
        // movesMade counts the cells the beam took; each is worth 10 on top of the catch's 100.
        assertEquals(100 + 10 * taken, GameScreen.points[11]);
    }

    @Test
    public void pickupDuringAShotWaitsForTheNextPiece() throws Exception {
        GameScreen game = Games.fresh(150);
        // A piece is fired first, so the bomb is taken while it flies.
        game.keyPressed(-5);
        take(4);
        Games.run(30);
        assertEquals(8, game.player.current.kind);
        take(2);
        // With a bomb loaded, the joker goes to the next piece instead.
        assertEquals(8, game.player.current.kind);
        assertEquals(10, game.player.next.kind);
    }
}
