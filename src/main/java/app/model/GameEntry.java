package app.model;

/**
 * One game of a content type: the type (2 words, 3 phrases ...), the game id and its caption.
 */
public class GameEntry {

    public final int type;
    public final int gameId;
    public final String caption;

    public GameEntry(int type, int gameId, String caption) {
        this.type = type;
        this.gameId = gameId;
        this.caption = caption;
    }

    public int getType() { return type; }

    public int getGameId() { return gameId; }

    public String getCaption() { return caption; }
}
