/**
 * A power-up falling from a match toward the catcher; kind is 0 to 6.
 */
public final class Collectible {

    public int x;
    public int y;
    public int kind;

    public Collectible(int x, int y, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }
}
