/**
 * Simulates a falling point that bounces sideways and moves only on every second call to advance.
 * Each move first pushes the old position into history, which holds six samples with historyLength
 * capped at 5. It then adds velocityY, which starts at -8 and grows by 1 per move up to 14.
 * advance returns true once history[historyLength] lies below the threshold.
 */
public final class MotionTrail {
    
    private final int threshold = GameScreen.screenHeight;
    private final int maxX = GameScreen.screenWidth - 16;
    private int stepSize;
    private int direction;
    private int velocityY = -8;
    private int tick;
    public int trailX;
    public int trailY;
    public int baseX;
    public int[][] history;
    public int historyLength;
    
    public MotionTrail() {
        if (1 == GameScreen.randomInt(2)) direction = 2;
        else direction = -2;
        stepSize = 1;
        history = new int[6][2];
    }
    
    public final boolean advance() {
        boolean hit = false;
        if (1 == (tick & 1)) {
            for (int i = historyLength; i >= 1; i--) {
                history[i][0] = history[i - 1][0];
                history[i][1] = history[i - 1][1];
            }
            history[0][0] = trailX;
            history[0][1] = trailY;
            if (5 > historyLength) historyLength++;
            if (threshold < history[historyLength][1]) hit = true;
            if (14 > velocityY) velocityY += stepSize;
            // trailY always moves. x shifts by 2 only while the new y is still under threshold,
            // and it reverses past maxX or below 10.
            if (threshold > (trailY += velocityY)) {
                trailX += direction;
                if ((maxX < trailX && 0 < direction) || (10 > trailX && 0 > direction)) direction *= -1;   
            }
            tick = -1;
        }
        tick++;
        return hit;
    }
    
}
