package app.config;

/**
 * The reverse-trial offer. RemoteConfigReader overwrites the values its "ReverseTrialOffer" section
 * holds; the others keep these defaults (offer off).
 */
public class ReverseTrialConfig {
    public boolean show = false;
    // days after the first start before the offer is shown
    public int afterDays = 3;
    // also offered to users who subscribed before
    public boolean subscribedPreviously = false;
}
