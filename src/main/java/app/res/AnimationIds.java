package app.res;

import com.norvotix.dutch.R;

/** Resource ids read by name; each field points at the generated R. */
public abstract class AnimationIds
{
    public static int enter = R.anim.enter;
    public static int exit = R.anim.exit;
}
