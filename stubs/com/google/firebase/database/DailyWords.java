// Part of the local Realtime Database stand-in (Firebase is not served by any registry): the daily
// word service's database (https://daily-words.example). v1/words/<course>/<year>/<month> answers
// any month: each day {challenge_id, word_id}, the word one of the course's words database in the
// Storage stand-in (android/databases/Words_<course>.db) that the challenge can play (five letters),
// in an order shuffled by the month; the challenge id is the day's number since 1970.
package com.google.firebase.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class DailyWords {
    static final String STORE = "database_daily-words.example";

    private DailyWords() {
    }

    /** The month at path v1/words/<course>/<year>/<month>, or null for another path or a course without words. */
    static Map<String, Object> month(List<String> path) {
        if (path.size() != 5 || !path.get(0).equals("v1") || !path.get(1).equals("words")) return null;
        try {
            int course = Integer.parseInt(path.get(2));
            YearMonth month = YearMonth.of(Integer.parseInt(path.get(3)), Integer.parseInt(path.get(4)));
            File file = new File(FirebaseStorage.getInstance("gs://app-resources.example").bucketDir(), "android/databases/Words_" + course + ".db");
            if (!file.isFile()) return null;
            List<Long> words = new ArrayList<>();
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("select WordID, LanguageTranslation from WordTranslations where LanguageID = ? order by WordID",
                         new String[]{String.valueOf(course)})) {
                while (c.moveToNext()) if (c.getString(1) != null && c.getString(1).matches("\\p{L}{5}")) words.add(c.getLong(0));
            }
            if (words.isEmpty()) return null;
            Collections.shuffle(words, new Random(month.getYear() * 12L + month.getMonthValue()));
            Map<String, Object> days = new LinkedHashMap<>();
            for (int day = 1; day <= month.lengthOfMonth(); day++) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("challenge_id", month.atDay(day).toEpochDay());
                entry.put("word_id", words.get((day - 1) % words.size()));
                days.put(String.valueOf(day), entry);
            }
            return days;
        } catch (RuntimeException e) {
            return null; // not a course or a month
        }
    }
}
