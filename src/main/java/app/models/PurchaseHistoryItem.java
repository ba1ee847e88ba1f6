package app.models;

import android.content.Context;

import java.io.Serializable;

import app.report.ReportManager;

/**
 * One row of the user's report list: the report id (also its key in the list), the reported text
 * as title, the media type and the review status. A row made with only a view type is the loading
 * row at the end of a page (view type 0).
 */
public class PurchaseHistoryItem implements Serializable {

    public int id;
    public int reportId;
    public Object key;
    public int viewType;
    public String project;
    public String title;
    public String type;
    public String status;

    public PurchaseHistoryItem(int id, int viewType, String project, String reported, String type, String status) {
        this.id = this.reportId = id;
        this.key = id;
        this.viewType = viewType;
        this.project = project;
        this.title = reported;
        this.type = type;
        this.status = status;
    }

    public PurchaseHistoryItem(int viewType) {
        this.viewType = viewType;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** No second line: a report row shows its reported text and its status icon. */
    public String getSubtitle() {
        return null;
    }

    public int getIconRes() {
        return new ReportManager().getStatusIcon(status);
    }

    /** The status text shown on the row. */
    public String getLabel(Context context) {
        return new ReportManager().getStatusLabel(context, status);
    }
}
