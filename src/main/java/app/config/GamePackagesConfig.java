package app.config;

/**
 * Prices of hints and game packages ({easy, smart} pairs). RemoteConfigReader overwrites the values
 * its "Hints" section holds; the others keep these defaults.
 */
public class GamePackagesConfig {
    // flower price of one easy / smart hint
    public int[] flowerPrices = {200, 500};

    // hints given with each game package (easy, smart)
    public int[] gamePackagePrices = {10, 10};
    public int[] gamePackage1Prices = {10, 5};
    public int[] gamePackage2Prices = {25, 15};
    public int[] gamePackage3Prices = {50, 30};
    public int[] gamePackage4Prices = {100, 60};
}
