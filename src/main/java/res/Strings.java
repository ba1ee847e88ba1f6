package res;

/** Resource ids read by name; each field points at the generated R. */
public abstract class Strings
{
    public static int billingString = R.string.billingString;
    public static int installsCount = R.string.installsCount;
    public static int onboardReviewsTitle = R.string.onboardReviewsTitle;
    public static int purchaseEndButton = R.string.purchaseEndButton;
    public static int purchaseEndMessage = R.string.purchaseEndMessage;
    public static int purchaseEndTitle = R.string.purchaseEndTitle;
    public static int reviewsDescription = R.string.reviewsDescription;
}
