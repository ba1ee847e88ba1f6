package app.res2;

/** Resource ids read by name; each field points at the generated R. */
public abstract class StyleIds
{
    public static int AppTheme_Theme5 = R.style.AppTheme_Theme5;
    public static int DialogAnimation_available_languages = R.style.DialogAnimation_available_languages;
}
