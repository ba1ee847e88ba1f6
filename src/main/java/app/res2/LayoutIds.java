/*
 * Maps layout resource ids from this package's R class to static fields, for code that inflates
 * screens and dialogs by field name. Most fields keep the resource name.
 */
package app.res2;

/** Resource ids read by name; each field points at the generated R. */
public abstract class LayoutIds
{
    public static int dialog_duel_cards = R.layout.dialog_duel_cards;
    public static int dialog_language = R.layout.dialog_language;
    public static int dialog_points = R.layout.dialog_points;
    public static int dialog_score = R.layout.dialog_score;
    /**
     * The field name differs from the resource: fragmentAppearance inflates
     * fragment_appearance_mode. A search for the layout file name will not find this field.
     */
    public static int fragmentAppearance = R.layout.fragment_appearance_mode;
    public static int fragmentEndGame = R.layout.fragment_end_game;
    public static int fragmentEndGameHandsFree = R.layout.fragment_end_game_hands_free;
    public static int fragmentLimits = R.layout.fragment_limits;
    public static int fragmentRulesListenFill = R.layout.fragment_rules_listen_fill;
    public static int fragmentTutorials = R.layout.fragment_tutorials;
    /**
     * The snake_case fields below match their layout file names exactly. Renaming a layout file
     * changes the R field, so the matching line here must change with it.
     */
    public static int fragment_lesson = R.layout.fragment_lesson;
    public static int fragment_memory = R.layout.fragment_memory;
    public static int fragment_native_language = R.layout.fragment_native_language;
    public static int fragment_reminder = R.layout.fragment_reminder;
    public static int fragment_settings = R.layout.fragment_settings;
    public static int memory_item_word = R.layout.memory_item_word;
}
