package res;

/** Resource ids read by name; each field points at the generated R. */
public abstract class ColorRes
{
    public static int picker_curtain = R.color.picker_curtain;
    public static int picker_text = R.color.picker_text;
    public static int trial_tip = R.color.trial_tip;
}
