/*
 * Gathers animation ids from this package's own R class into static fields. Several resources are
 * reachable under two field names, one camel-case and one snake_case. Callers such as
 * FavoriteRef.show pick between a plain and an Rtl variant themselves.
 */
package app.res2;

/** Resource ids read by name; each field points at the generated R. */
public abstract class AnimIds
{
    public static int enter = R.anim.enter;
    public static int enterAnimation = R.anim.enter_animation;
    /**
     * enterLtr and enter_ltr hold the same id, as do enterRtl/enter_rtl, exitLtr/exit_ltr and
     * exitRtl/exit_rtl. The fields are not final, so assigning a new value to one name leaves its
     * twin unchanged.
     */
    public static int enterLtr = R.anim.enter_ltr;
    public static int enterRtl = R.anim.enter_rtl;
    public static int enter_left_alpha = R.anim.enter_left_alpha;
    public static int enter_ltr = R.anim.enter_ltr;
    public static int enter_right_alpha = R.anim.enter_right_alpha;
    public static int enter_rtl = R.anim.enter_rtl;
    public static int exit = R.anim.exit;
    public static int exitAnimation = R.anim.exit_animation;
    public static int exitLtr = R.anim.exit_ltr;
    public static int exitRtl = R.anim.exit_rtl;
    public static int exit_left_alpha = R.anim.exit_left_alpha;
    public static int exit_ltr = R.anim.exit_ltr;
    public static int exit_right_alpha = R.anim.exit_right_alpha;
    public static int exit_rtl = R.anim.exit_rtl;
    /**
     * FavoriteRef.show passes fragmentEnterRtl and fragmentExitRtl for right-to-left languages,
     * and fragmentEnter and fragmentExit otherwise. fragment_enter and fragment_exit below carry
     * the same two ids.
     */
    public static int fragmentEnter = R.anim.fragment_enter;
    public static int fragmentEnterRtl = R.anim.fragment_enter_rtl;
    public static int fragmentExit = R.anim.fragment_exit;
    public static int fragmentExitRtl = R.anim.fragment_exit_rtl;
    public static int fragment_enter = R.anim.fragment_enter;
    public static int fragment_exit = R.anim.fragment_exit;
    public static int slide_in_btn_fragments = R.anim.slide_in_btn_fragments;
    public static int slide_out_btn_fragments = R.anim.slide_out_btn_fragments;
}
