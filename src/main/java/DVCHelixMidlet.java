/*
 * MIDlet lifecycle for the game. startApp does its setup once, then shows a single GameScreen,
 * which is created and started on first use and reused afterwards. destroyApp releases each player
 * in GameScreen.players.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DVCHelixMidlet extends MIDlet {

    public boolean started = false;
    public Display display;
    public GameScreen game;

    public final void showGameScreen() {
        if (null == game) {
            display = Display.getDisplay(this);
            game =  new GameScreen(this);
            display.setCurrent(game);
            game.start();
        } else display.setCurrent(game);
    }

    public final void destroyApp(boolean unconditional) {
        if (null != GameScreen.players) {
            for (int i = 0; i < GameScreen.players.length; i++) {
                GameScreen.players[i].deallocate();
                GameScreen.players[i].close();
                GameScreen.players[i] = null;
            }
        }
    }

    public final void pauseApp() {}

    public final void startApp() {
        // Later startApp calls, such as a resume after pauseApp, return here, so the screen is
        // never rebuilt.
        if (started) return;
        started = true;
        KeyUtil.initDisplay(this);
        showGameScreen();
    }

}
