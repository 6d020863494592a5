/*
 * Converts raw Canvas key codes into game actions. With useNativeGameAction set, getGameAction
 * decides alone. Otherwise a fixed table is checked first, and getGameAction resolves only the
 * codes the table lacks. Either path returns 999 when getGameAction throws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KeyUtil {

    public static boolean useNativeGameAction = false;

    public static final int mapKey(Canvas canvas, int code) {
        if (useNativeGameAction) {
            int res = -1;
            try {
                res = canvas.getGameAction(code);
            } catch (Exception ex) {
                System.out.println("invalid getGameAction key");
                return 999;
            }
            return res;
        }
        // Codes found in the table never reach the platform, and codes paired with 0 give no
        // action. Example: 53 returns Canvas.FIRE and -6 returns 0.
        int[][] mappings = {
            {-1, Canvas.UP},
            {-4, Canvas.RIGHT},
            {-2, Canvas.DOWN},
            {-3, Canvas.LEFT},
            {-6, 0},
            {-7, 0},
            {-5, Canvas.FIRE},
            {-10, Canvas.FIRE},
            {49, 0},
            {50, Canvas.UP},
            {51, 0},
            {52, Canvas.LEFT},
            {53, Canvas.FIRE},
            {54, Canvas.RIGHT},
            {55, Canvas.GAME_A},
            {56, Canvas.DOWN},
            {57, Canvas.GAME_B},
            {48, 0},
            {42, Canvas.GAME_C},
            {35, Canvas.GAME_D}
        };
        for (int i = 0; i < mappings.length; i++) {
            if (mappings[i][0] == code) return mappings[i][1];
        }

        int mapped = 999;
        try {
            mapped = canvas.getGameAction(code);
        } catch (Exception ex) {
            // Ignore unsupported keys.
        }
        return mapped;
    }

    public static final void initDisplay(MIDlet midlet) {
        // The returned Display is discarded, so only the lookup itself happens.
        Display.getDisplay(midlet);
    }
}
