/**
 * Mutable position and kind of one game piece; the constructor sets only kind.
 */
public final class Piece {

    public int x;
    public int row;
    public int y;
    public int kind;
    public int index;

    public Piece(int type) {
        kind = type;
    }
}
