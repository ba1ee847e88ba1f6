package app.config;

/**
 * Which local reminder kinds are on, and the holiday-discount products in the order they are
 * offered. RemoteConfigReader overwrites the values its "Notifications" section holds.
 */
public class NotificationsConfig {
    public boolean streak = true;
    public boolean dailyReminder = true;
    public boolean review = true;
    public boolean dailyGoal = true;
    public boolean subscriptionFree = true;
    public boolean shareApp = true;
    public boolean holidayDiscountShow = true;
    public boolean holidayCourse = true;
    public String[] holidayDiscountOrder;

    public String[] defaultHolidayDiscountOrder() {
        return new String[]{"m12d50", "com.fel.one.premium.lifetime.50off"};
    }
}
