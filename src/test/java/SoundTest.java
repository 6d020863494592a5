/*
 * Checks that a shot, a later match and touching a collectible each leave their entry in
 * GameScreen.players in the STARTED state; every player is stopped first, so a started state can
 * only come from the test's own steps.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** A shot, a match and a pickup start their sounds. */
public class SoundTest {

    private static boolean played(int id) {
        return Player.STARTED == GameScreen.players[id].getState();
    }

    @Test
    public void shotMatchAndPickupStartTheirSounds() throws Exception {
        GameScreen game = Games.fresh(150);
        for (int i = 0; i < GameScreen.players.length; i++) GameScreen.players[i].stop();
        game.player.current.kind = 0;
        Games.setKinds(23, 1, 0, 0, 1);
        Games.shootAt(22);
        assertTrue(played(0));
        assertFalse(played(GameScreen.SOUND_MATCH));
        // The shot alone does not start the match sound; only further runs do.
        Games.run(8);
        assertTrue(played(GameScreen.SOUND_MATCH));
        // The collectible sits at the player's x, so one update reaches it.
        GameScreen.collectibles[0] = new Collectible(game.player.posX, 140, 2);
        GameScreen.collectibleCount = 1;
        assertFalse(played(GameScreen.soundHit));
        game.update();
        assertTrue(played(GameScreen.soundHit));
    }
}
