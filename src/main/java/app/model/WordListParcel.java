/*
 * Carries a raw list of game items between screens by writing the whole list into the Parcel as
 * one Serializable value and rebuilding it through CREATOR.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The items of a game (WordEntry, or GameGroup rounds) handed to the game host and its screens.
 */
public class WordListParcel implements Parcelable {

    private final ArrayList words;

    public WordListParcel(ArrayList words) {
        this.words = words;
    }

    protected WordListParcel(Parcel in) {
        // Mirrors writeToParcel, which makes a single writeSerializable call, so exactly one
        // readSerializable call reads it back.
        words = (ArrayList) in.readSerializable();
    }

    public ArrayList getWords() {
        return words;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole list goes in as one Serializable, so every element must itself be Serializable
        // or the write fails.
        dest.writeSerializable(words);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WordListParcel> CREATOR = new Creator<WordListParcel>() {
        @Override
        public WordListParcel createFromParcel(Parcel in) {
            return new WordListParcel(in);
        }

        @Override
        public WordListParcel[] newArray(int size) {
            return new WordListParcel[size];
        }
    };
}
