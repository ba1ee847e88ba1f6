/*
 * Holds one in-app notification row as final values read through getters. A second constructor
 * builds the empty placeholder row from only an id and an app id.
 */
package app.models;

/**
 * One row of the in-app notification list (InAppNotifications.getNotifications). data is the
 * row's additionalData, which for the lesson notifications holds the subtopic id.
 */
public class NotificationItem {
    private final int id;
    private final int languageId;
    private final int appId;
    private final int state;
    private final String title;
    private final String message;
    private final String subtitle;
    /**
     * buttons and imageUrls keep the arrays passed in, and the getters return those same objects,
     * so a later change to an array shows in this row as well.
     */
    private final String[] buttons;
    private final String[] imageUrls;
    private final boolean repeatable;
    private final long time;
    private final String data;

    public NotificationItem(int id, int languageId, int appId, int state, String title, String message, String subtitle,
                            String[] buttons, String[] imageUrls, boolean repeatable, long time, String data) {
        this.id = id;
        this.languageId = languageId;
        this.appId = appId;
        this.state = state;
        this.title = title;
        this.message = message;
        this.subtitle = subtitle;
        this.buttons = buttons;
        this.imageUrls = imageUrls;
        this.repeatable = repeatable;
        this.time = time;
        this.data = data;
    }

    /**
     * A row without texts (the list's placeholder when nothing is pending).
     */
    public NotificationItem(int id, int appId) {
        // Every other field gets zero, null or false: language 0, state 0, no title, message,
        // subtitle, buttons or images, not repeatable, time 0 and no data.
        this(id, 0, appId, 0, null, null, null, null, null, false, 0L, null);
    }

    public int getId() { return id; }

    public int getLanguageId() { return languageId; }

    public int getAppId() { return appId; }

    public int getState() { return state; }

    public String getTitle() { return title; }

    public String getMessage() { return message; }

    public String getSubtitle() { return subtitle; }

    public String[] getButtons() { return buttons; }

    public String[] getImageUrls() { return imageUrls; }

    public boolean isRepeatable() { return repeatable; }

    public long getTime() { return time; }

    public String getData() { return data; }

    /**
     * Returns the same string as getData, read as a subtopic id; it is null for a row built
     * without data, such as the placeholder.
     */
    public String getSubtopicId() { return data; }
}
