package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The cards (Card) of a match game, kept across a configuration change.
 */
public class AllWordsParcel implements Parcelable {

    private final ArrayList words;

    public AllWordsParcel(ArrayList words) {
        this.words = words;
    }

    protected AllWordsParcel(Parcel in) {
        words = (ArrayList) in.readSerializable();
    }

    public ArrayList getWords() {
        return words;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(words);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AllWordsParcel> CREATOR = new Creator<AllWordsParcel>() {
        @Override
        public AllWordsParcel createFromParcel(Parcel in) {
            return new AllWordsParcel(in);
        }

        @Override
        public AllWordsParcel[] newArray(int size) {
            return new AllWordsParcel[size];
        }
    };
}
