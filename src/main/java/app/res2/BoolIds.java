package app.res2;

/** Resource ids read by name; each field points at the generated R. */
public abstract class BoolIds
{
    public static int largeScreen = R.bool.largeScreen;
    public static int moldovaEnabled = R.bool.moldovaEnabled;
}
