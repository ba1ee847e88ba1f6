package app.media;

import android.util.SparseArray;

/**
 * Colour pair of each language (its flag colours), by language id: the hands-free notification
 * is tinted with the primary colour, list headers use both. Ids without an entry get the app's
 * blue and white.
 */
public class ColorPalette {

    public static class ColorEntry {
        private final String primaryColor;
        private final String secondaryColor;

        public ColorEntry(String primaryColor, String secondaryColor) {
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
        }

        public String getColor() {
            return primaryColor;
        }

        public String getPrimaryColor() {
            return primaryColor;
        }

        public String getSecondaryColor() {
            return secondaryColor;
        }
    }

    public static final ColorEntry DEFAULT = new ColorEntry("#1E88E5", "#FFFFFF");

    private final SparseArray<ColorEntry> entries = new SparseArray<>();

    public ColorPalette() {
        put(3, "#007A3D", "#FFFFFF");   // Arabic
        put(8, "#00966E", "#D62612");   // Bulgarian
        put(9, "#FCDD09", "#DA121A");   // Catalan
        put(10, "#DE2910", "#FFDE00");  // Chinese
        put(11, "#FE0000", "#000095");  // Chinese (traditional)
        put(12, "#FF0000", "#171796");  // Croatian
        put(13, "#11457E", "#D7141A");  // Czech
        put(14, "#C8102E", "#FFFFFF");  // Danish
        put(15, "#AE1C28", "#21468B");  // Dutch
        put(16, "#012169", "#C8102E");  // English
        put(20, "#003580", "#FFFFFF");  // Finnish
        put(21, "#0055A4", "#EF4135");  // French
        put(24, "#000000", "#DD0000");  // German
        put(25, "#0D5EAF", "#FFFFFF");  // Greek
        put(28, "#0038B8", "#FFFFFF");  // Hebrew
        put(29, "#FF9933", "#138808");  // Hindi
        put(30, "#CD2A3E", "#436F4D");  // Hungarian
        put(32, "#FF0000", "#FFFFFF");  // Indonesian
        put(34, "#009246", "#CE2B37");  // Italian
        put(35, "#BC002D", "#FFFFFF");  // Japanese
        put(37, "#003478", "#C60C30");  // Korean
        put(46, "#DC143C", "#FFFFFF");  // Polish
        put(47, "#006600", "#FF0000");  // Portuguese
        put(48, "#002B7F", "#FCD116");  // Romanian
        put(49, "#0039A6", "#D52B1E");  // Russian
        put(53, "#AA151B", "#F1BF00");  // Spanish
        put(55, "#006AA7", "#FECC00");  // Swedish
        put(58, "#2D2A4A", "#A51931");  // Thai
        put(59, "#E30A17", "#FFFFFF");  // Turkish
        put(60, "#0057B7", "#FFD700");  // Ukrainian
        put(65, "#009C3B", "#FFDF00");  // Brazilian
        put(80, "#3C3B6E", "#B22234");  // English (American)
    }

    private void put(int id, String primary, String secondary) {
        entries.put(id, new ColorEntry(primary, secondary));
    }

    public ColorEntry getEntry(int id) {
        return entries.get(id, DEFAULT);
    }

    public ColorEntry getColors(int id) {
        return getEntry(id);
    }
}
