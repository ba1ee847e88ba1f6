/*
 * Wraps an untyped ArrayList so it can travel through a Parcel. writeToParcel writes the list with
 * writeList, and the Parcel constructor, reached through CREATOR, reads it back into a new list.
 * Equality and hash code depend only on the list contents.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class PhraseList implements Parcelable {

    public ArrayList items;

    /**
     * Keeps the caller's list object itself, so changes made through either reference are shared.
     */
    public PhraseList(ArrayList items) {
        this.items = items;
    }


    public ArrayList getItems() {
        return items;
    }


    public static final Creator<PhraseList> CREATOR = new Creator<PhraseList>() {
        @Override
        public PhraseList createFromParcel(Parcel in) {
            return new PhraseList(in);
        }

        @Override
        public PhraseList[] newArray(int size) {
            return new PhraseList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhraseList that = (PhraseList) o;
        // Two instances are equal when their lists hold equal elements in the same order; two null
        // lists also count as equal.
        return Objects.equals(items, that.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items);
    }

    @Override
    public String toString() {
        return "PhrasesDragItemSerializable{" +
                "dropDataFrom2PartsArrayList=" + items +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The element order written here is the order readList restores in the Parcel constructor.
        dest.writeList(this.items);
    }

    public PhraseList(Parcel in) {
        this.items = new ArrayList();
        // Elements are rebuilt with the app's class loader, so every element must be a type that
        // loader can resolve.
        in.readList(this.items, PhraseList.class.getClassLoader());
    }
}
