package app.res;

import com.norvotix.dutch.R;

/** Resource ids read by name; each field points at the generated R. */
public abstract class IntResourceIds
{
    public static int tabletConfig = R.integer.tabletConfig;
}
