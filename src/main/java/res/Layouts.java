package res;

/** Resource ids read by name; each field points at the generated R. */
public abstract class Layouts
{
    public static int onboardReviews = R.layout.onboard_reviews;
    public static int whatsNew = R.layout.whats_new;
}
