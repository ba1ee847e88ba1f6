/*
 * Static int fields copy string resource ids from R when the class is first loaded, giving each
 * string a name callers can reach as a field. The fields are public, static and not final, so a
 * reassignment at run time is seen by every later reader. The class is abstract and holds no
 * instance state, so it is used only through these static fields.
 */
package res;

/** Resource ids read by name; each field points at the generated R. */
public abstract class StringIds
{
    public static int age_continue = R.string.age_continue;
    public static int card1_price_format = R.string.card1_price_format;
    public static int card2_price_format = R.string.card2_price_format;
    public static int continue_label = R.string.continue_label;
    public static int discount_format = R.string.discount_format;
    public static int period_default = R.string.period_default;
    public static int period_six_months = R.string.period_six_months;
    public static int plan_info_default = R.string.plan_info_default;
    public static int plan_info_html = R.string.plan_info_html;
    public static int plan_info_six_months = R.string.plan_info_six_months;
    public static int plan_period_unit = R.string.plan_period_unit;
    public static int purchase_error_message = R.string.purchase_error_message;
    public static int purchase_error_title = R.string.purchase_error_title;
    public static int save_percent_format = R.string.save_percent_format;
    public static int stats_format = R.string.stats_format;
    public static int trial_offer_discount = R.string.trial_offer_discount;
    public static int trial_price_label = R.string.trial_price_label;
    public static int trial_price_label_switched = R.string.trial_price_label_switched;
    public static int trial_title = R.string.trial_title;
    public static int trial_title_switched = R.string.trial_title_switched;
}
