package app.stars;

import java.io.Serializable;

/**
 * Stars (0..3) earned on one item of an alphabet game.
 */
public class StarItem implements Serializable {
    public int itemId;
    public int stars;

    public StarItem(int itemId, int stars) {
        this.itemId = itemId;
        this.stars = stars;
    }

    public int getItemId() { return itemId; }

    public int getStars() { return stars; }
}
