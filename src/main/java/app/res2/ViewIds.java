/*
 * Mirrors view ids from the generated R.id class into static int fields, one field per id, so
 * other code can read them through ViewIds. The static initializer fills the fields in declaration
 * order the first time ViewIds is initialized, and the class holds no methods.
 */
package app.res2;

/** Resource ids read by name; each field points at the generated R. */
public abstract class ViewIds
{
    /**
     * Each value is copied from R.id once, at class initialization. The fields are not final, so a
     * later assignment here changes what every reader of ViewIds sees but leaves R.id unchanged.
     */
    public static int backgroundCard = R.id.backgroundCard;
    public static int bottomContainer = R.id.bottomContainer;
    public static int cIcon = R.id.cIcon;
    public static int cardContainer = R.id.cardContainer;
    public static int checkAnswers = R.id.checkAnswers;
    public static int checkButton = R.id.checkButton;
    public static int chipLayout = R.id.chipLayout;
    public static int chipText = R.id.chipText;
    public static int chipsRecycler = R.id.chipsRecycler;
    public static int close = R.id.close;
    /**
     * Field names keep the exact spelling of their R.id entry, underscores and mixed case
     * included.
     */
    public static int consonant_button = R.id.consonant_button;
    public static int contHolder = R.id.contHolder;
    public static int cvContH = R.id.cvContH;
    public static int cvStatus = R.id.cvStatus;
    public static int dl_close = R.id.dl_close;
    public static int dl_lang_btnClose = R.id.dl_lang_btnClose;
    public static int dl_plh_title_tv = R.id.dl_plh_title_tv;
    public static int game_container = R.id.game_container;
    public static int hint_button = R.id.hint_button;
    public static int hint_count_text = R.id.hint_count_text;
    public static int itemTitle = R.id.itemTitle;
    public static int listenButton = R.id.listenButton;
    public static int main = R.id.main;
    public static int native_language_list = R.id.native_language_list;
    public static int next_button = R.id.next_button;
    public static int pop_root_2 = R.id.pop_root_2;
    public static int pop_tv_1 = R.id.pop_tv_1;
    public static int settings_main_list = R.id.settings_main_list;
    public static int settings_options_list = R.id.settings_options_list;
    public static int slowListenButton = R.id.slowListenButton;
    public static int subtitle_text = R.id.subtitle_text;
    public static int svg_view = R.id.svg_view;
    public static int title = R.id.title;
    public static int title_text = R.id.title_text;
    public static int topContainer = R.id.topContainer;
    public static int tvSubTitle = R.id.tvSubTitle;
    public static int tvTitle = R.id.tvTitle;
    public static int view_mover = R.id.view_mover;
    public static int vowel_button = R.id.vowel_button;
    /**
     * All members are static, so the class is used without instances.
     */
    public static int wordText = R.id.wordText;
}
