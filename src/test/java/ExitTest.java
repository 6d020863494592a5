import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The Exit soft key; in a JVM of its own, as it ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitReleasesThePlayersAndEndsTheMidlet() throws Exception {
        GameScreen game = Games.start();
        DVCHelixMidlet midlet = (DVCHelixMidlet) MIDletBridge.getCurrentMIDlet();
        Player first = GameScreen.players[0];
        game.commandAction(new Command("Exit", Command.EXIT, 1), game);
        assertEquals(Player.CLOSED, first.getState());
        for (int i = 0; i < GameScreen.players.length; i++) assertNull(GameScreen.players[i]);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
