package app.res;

import com.norvotix.dutch.R;

/** Resource ids read by name; each field points at the generated R. */
public abstract class LayoutIds
{
    public static int fragment_capital_pron = R.layout.fragment_capital_pron;
}
