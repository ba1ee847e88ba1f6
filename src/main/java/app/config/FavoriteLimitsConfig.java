package app.config;

/**
 * Limits of the favourites, repetition and search lists. RemoteConfigReader overwrites the values
 * its "Favorite" section holds; the others keep these defaults.
 */
public class FavoriteLimitsConfig {
    // favourites groups (remote "Favorite" section)
    public int maxTitle = 50;
    public int maxFreeGroups = 3;
    public int maxShareGroups = 10;
    public int maxSubgroups = 10;
    public int maxDepth = 3;
    public int maxItemsInGroup = 500;
    public int nrGames = 3;
    public int playItems = 20;
    // playItems, or the user's own "ir" setting when one is stored
    public int activePlayItems = 20;
    public int roundsCount = 2;

    // repetition interval ("ir", 10..500)
    public int currentValue = 20;
    public int minValue = 10;
    public int limit = 500;
    public int minLimit = 10;
    public int unitsPerSession = 20;

    // lists and search
    public int maxLevel = 6;
    public int searchLimit = 50;
    public int maxResults = 50;
    public int maxItems = 50;
    public int folderLimit = 50;
    public int itemLimit = 500;
    public int listLimit = 100;
    public int typeThreeListLimit = 100;
}
