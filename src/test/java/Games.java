import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once, headless in MicroEmulator, and stops its loop: each test runs the
 * updates itself, so that nothing moves between two of its steps.
 */
final class Games {

    static GameScreen game;

    static GameScreen start() throws InterruptedException {
        if (null == game) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DVCHelixMidlet"});
            game = ((DVCHelixMidlet) MIDletBridge.getCurrentMIDlet()).game;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if ("GameScreen".equals(frame.getClassName()) && "run".equals(frame.getMethodName())) {
                        thread.getKey().interrupt();
                        thread.getKey().join();
                    }
                }
            }
        }
        return game;
    }

    /** A new game whose chain has moved for that many updates, with nothing falling. */
    static GameScreen fresh(int updates) throws InterruptedException {
        start().newGame();
        GameScreen.collectibleCount = 0;
        GameScreen.chain = -1;
        run(updates);
        return game;
    }

    static void run(int updates) {
        while (0 < updates--) game.update();
    }

    /** The index of column c's cell on that row, or -1. */
    static int cellAt(int c, int row) {
        for (int i = GameScreen.columns[c].count; --i >= 0;) {
            if (row == GameScreen.columns[c].cells[i].row) return i;
        }
        return -1;
    }

    /** Gives column 0's cells kinds 4 and 5 in turn, which make no run, and from that row down the kinds in order. */
    static void setKinds(int row, int... kinds) {
        for (int i = GameScreen.columns[0].count; --i >= 0;) GameScreen.columns[0].cells[i].kind = 4 + (i & 1);
        for (int j = 0; j < kinds.length; j++) GameScreen.columns[0].cells[cellAt(0, row - j)].kind = kinds[j];
    }

    /** Puts the catcher under that row's point and fires. */
    static void shootAt(int row) {
        game.player.posX = GameScreen.slotPositions[row][0];
        game.update();
        game.keyPressed(-5);
    }
}
