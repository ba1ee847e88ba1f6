package models;

/**
 * One cell of the game circle grid: a game (id, caption, progress 0..100, icon) in state 1
 * (playable) or 2 (locked), or an empty filler cell in state 3. side is the cell's width and
 * height in pixels.
 */
public class ChipItem {

    private final int gameId;
    private final String name;
    private final int progress;
    private final int iconRes;
    private final int side;
    private final int state;

    public ChipItem(int gameId, String name, int progress, int iconRes, int side, int state) {
        this.gameId = gameId;
        this.name = name;
        this.progress = progress;
        this.iconRes = iconRes;
        this.side = side;
        this.state = state;
    }

    public ChipItem(int side, int state) {
        this(0, null, 0, 0, side, state);
    }

    public int getGameId() { return gameId; }

    public String getName() { return name; }

    public int getProgress() { return progress; }

    public int getIconRes() { return iconRes; }

    public int getSide() { return side; }

    public int getState() { return state; }
}
