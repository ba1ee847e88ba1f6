/*
 * Static int fields copy layout ids from R when the class is first loaded. They are public and not
 * final, so any code that assigns one changes the id that every later reader of that field gets.
 */
package res;

/** Resource ids read by name; each field points at the generated R. */
public abstract class LayoutIds
{
    public static int fragmentReviewList = R.layout.fragment_review_list;
    public static int fragment_age = R.layout.fragment_age;
    public static int fragment_pricing = R.layout.fragment_pricing;
    public static int fragment_subscription = R.layout.fragment_subscription;
    public static int fragment_trial = R.layout.fragment_trial;
    public static int plan_option_default = R.layout.plan_option_default;
    public static int plan_option_duration = R.layout.plan_option_duration;
    public static int plan_option_info = R.layout.plan_option_info;
    public static int plan_option_saving = R.layout.plan_option_saving;
}
