/*
 * Carries the dashboard topic list through a Parcel by writing the whole list as one Serializable
 * value. This relies on DashboardItem and everything it holds being Serializable.
 */
package dashboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The dashboard's topic list handed to the game host (extra "wpDashboardListData").
 */
public class DashboardData implements Parcelable {

    private final ArrayList<DashboardItem> items;

    public DashboardData(ArrayList<DashboardItem> items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    protected DashboardData(Parcel in) {
        items = (ArrayList<DashboardItem>) in.readSerializable();
    }

    public ArrayList<DashboardItem> getItems() { return items; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new ArrayList holding the same items is written, and a null list stays null. The
        // Parcel constructor reads this single value back with readSerializable, so both sides
        // must keep to one value.
        dest.writeSerializable(items != null ? new ArrayList<>(items) : null);
    }

    public static final Creator<DashboardData> CREATOR = new Creator<DashboardData>() {
        @Override
        public DashboardData createFromParcel(Parcel in) { return new DashboardData(in); }

        @Override
        public DashboardData[] newArray(int size) { return new DashboardData[size]; }
    };
}
