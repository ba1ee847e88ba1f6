/*
 * Immutable value for one access record: the constructor sets every final field once and each
 * getter returns its field unchanged, so an instance never changes after it is built.
 */
package app.model;

/**
 * One access record of the user as the server keeps it (app/subscription_v1/status/<uid>/access):
 * which product gives which access (0 lifetime, 1 store subscription, 2 flowers, 4/5 other) to
 * which course (0 = all), on which platform, in which state, and for which dates.
 */
public class RemoteProduct {

    public final String documentId;
    public final int courseId;
    public final String productId;
    public final int familyType;
    public final int access;
    public final int platform;
    public final int state;
    public final int period;
    public final boolean autoRenewing;
    public final long startDate;
    public final long endDate;
    public final long autoResume;

    /**
     * Arguments come in field order and are stored as given, with no checks, so a courseId of 0
     * (all courses) or zero dates pass through unchanged to whoever reads the record.
     */
    public RemoteProduct(String documentId, int courseId, String productId, int familyType, int access, int platform,
                         int state, int period, boolean autoRenewing, long startDate, long endDate, long autoResume) {
        this.documentId = documentId;
        this.courseId = courseId;
        this.productId = productId;
        this.familyType = familyType;
        this.access = access;
        this.platform = platform;
        this.state = state;
        this.period = period;
        this.autoRenewing = autoRenewing;
        this.startDate = startDate;
        this.endDate = endDate;
        this.autoResume = autoResume;
    }

    /**
     * Each getter mirrors one public final field one to one, so callers may read the field or the
     * getter and always get the same value.
     */
    public String getDocumentId() { return documentId; }
    public int getCourseId() { return courseId; }
    public String getProductId() { return productId; }
    public int getFamilyType() { return familyType; }
    public int getAccess() { return access; }
    public int getPlatform() { return platform; }
    public int getState() { return state; }
    public int getPeriod() { return period; }
    public boolean isAutoRenewing() { return autoRenewing; }
    public long getStartDate() { return startDate; }
    public long getEndDate() { return endDate; }
    public long getAutoResume() { return autoResume; }
}
