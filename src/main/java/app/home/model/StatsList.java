package app.home.model;

import com.norvotix.widgets.circleProgress.CircleProgressView.StatsData;

import java.util.ArrayList;

/** The segments (flashcards, videos, vocabulary, words) of the stats circle. */
public class StatsList {

    private final ArrayList<StatsData> segments;

    public StatsList(ArrayList<StatsData> segments) {
        this.segments = segments;
    }

    public ArrayList<StatsData> getSegments() { return segments; }
}
