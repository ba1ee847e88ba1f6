package app.model;

/**
 * One card change of the match game: side 1 top row, 2 bottom row; the card's text, its slot index
 * and whether it is animated in.
 */
public class Move {

    public final int side;
    public final String text;
    public final int index;
    public final boolean animated;

    public Move(int side, String text, int index, boolean animated) {
        this.side = side;
        this.text = text;
        this.index = index;
        this.animated = animated;
    }

    public int getSide() { return side; }

    public String getText() { return text; }

    public int getIndex() { return index; }

    public boolean isAnimated() { return animated; }
}
