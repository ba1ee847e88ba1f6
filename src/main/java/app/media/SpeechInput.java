/*
 * Wraps Android's SpeechRecognizer for one utterance at a time and passes the top result to a
 * SpeechCallback, with slang words masked. start loads the slangs.txt asset once, then creates a
 * recognizer and starts listening. Calling start while a recognizer exists stops it, and restarts
 * only if the previous session has already ended. The listening flag links the parts: onResults
 * delivers only while it is set and then clears it, and onError clears it. Notifications are
 * skipped when no callback is set.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;

import ui.Logger;

public class SpeechInput implements RecognitionListener {

    public String language = "en";
    /**
     * Passed as EXTRA_MAX_RESULTS, but onResults only ever uses the first entry.
     */
    public int maxResults = 1;
    public SpeechRecognizer recognizer;
    public CallbackHolder callbacks;
    public boolean listening;
    public ArrayList slangs;


    public final CallbackHolder getCallbacks() {
        if (callbacks != null) {
            return callbacks;
        } else {
            callbacks = new CallbackHolder();
            return callbacks;
        }
    }

    public boolean isAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public void stop() {
        try {
            if (recognizer != null) {
                recognizer.stopListening();
                recognizer.destroy();
            }
        } catch (IllegalArgumentException ignored) {
        }

        recognizer = null;

        // Notifies the callback's stop even when no recognizer existed.
        if (callbacks != null && CallbackHolder.getCallback(callbacks) != null) {
            CallbackHolder.getCallback(callbacks).stop();
        }
    }

    public void start(Context context) {
        Logger.getInstance().log("sdfjifrekuvhbrke", "call open speech");

        if (slangs == null) {
            slangs = loadSlangs(context);
        }

        if (recognizer == null) {
            try {
                // Set before creation, so it stays true even when the SecurityException below
                // stops the start.
                listening = true;

                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);

                recognizer.setRecognitionListener(this);
                recognizer.startListening(recognizerIntent);
            } catch (SecurityException ignored) {
                // After a SecurityException nothing is listening and no callback is told.
                recognizer = null;
            }
        } else {
            // A second start while a session is still listening therefore only stops it; once a
            // result or error has cleared the flag, the recursive call starts a fresh recognizer.
            stop();

            if (!listening) {
                start(context);
            }
        }
    }

    // Masks every letter but the first of the first matching slang word
    public final String censor(String word) {
        try {
            String temp;
            String result = word;

            for (Object slang : slangs) {
                temp = (String) slang;

                // Matches when the whole word equals a slang ignoring case, or contains it with
                // case kept. Because the list is sorted longest first, the longest contained slang
                // wins, and String.replace masks every occurrence of it. For example, slang "darn"
                // turns "oh darn" into "oh d***".
                if (temp.equalsIgnoreCase(result) || result.contains(temp)) {
                    String match = temp.equalsIgnoreCase(result) ? result : temp;
                    result = result.replace(match, match.substring(0, 1) + match.substring(1).replaceAll(".", "*"));
                    break;
                }
            }

            // If slangs is still null, the loop throws, and the catch returns the word unchanged.
            return result;
        } catch (Exception e) {
        }

        return word;
    }

    /**
     * Scanner splits on whitespace, so each word on a line becomes its own entry. If the asset
     * cannot be opened, the exception skips the sort and an empty list is returned.
     */
    public final ArrayList loadSlangs(Context context) {
        ArrayList list = new ArrayList();

        try {
            AssetManager manager = context.getAssets();

            if (manager != null) {
                InputStream ims = manager.open("slangs.txt");
                Scanner scanner = new Scanner(ims);

                while (scanner.hasNext()) {
                    list.add(scanner.next().trim());
                }

                scanner.close();
                ims.close();
            }

            // Longest words first
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    // Only lengths are compared and Collections.sort is stable, so words of equal
                    // length keep their file order.
                    if (s1.length() == s2.length()) {
                        return 0;
                    } else if (s1.length() > s2.length()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        } catch (Exception e) {
        }

        return list;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setCallback(SpeechCallback callback) {
        CallbackHolder.setCallback(getCallbacks(), callback);
    }

    public void onBeginningOfSpeech() {
    }

    public void onBufferReceived(byte[] buffer) {
    }

    public void onEndOfSpeech() {
    }

    public void onError(int error) {
        Logger.getInstance().log("sdfjifrekuvhbrke", "onError");

        listening = false;

        if (callbacks != null && CallbackHolder.getCallback(callbacks) != null) {
            CallbackHolder.getCallback(callbacks).onFailure(error);
        }
    }

    public void onEvent(int eventType, Bundle params) {
    }

    public void onPartialResults(Bundle partialResults) {
    }

    public void onReadyForSpeech(Bundle params) {
        Logger.getInstance().log("sdfjifrekuvhbrke", "onReadyForSpeech");

        if (callbacks != null && CallbackHolder.getCallback(callbacks) != null) {
            CallbackHolder.getCallback(callbacks).onReady();
        }
    }

    public void onResults(Bundle results) {
        // A result that arrives after listening was cleared, for example after an error, is
        // reported as failure -1.
        if (listening) {
            listening = false;

            if (callbacks != null && CallbackHolder.getCallback(callbacks) != null) {
                ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                // An empty or missing top result is delivered as onResult(null).
                if (list != null && list.size() > 0 && !list.get(0).isEmpty()) {
                    String result = censor(list.get(0));
                    Logger.getInstance().log("sdfjifrekuvhbrke", "onResults: " + result);
                    CallbackHolder.getCallback(callbacks).onResult(result);
                } else {
                    CallbackHolder.getCallback(callbacks).onResult(null);
                }
            }
        } else {
            if (callbacks != null && CallbackHolder.getCallback(callbacks) != null) {
                CallbackHolder.getCallback(callbacks).onFailure(-1);
            }
        }
    }

    public void onRmsChanged(float rdbSign) {
    }

    public static class CallbackHolder {
        public SpeechCallback callback;

        public static SpeechCallback getCallback(CallbackHolder holder) {
            return holder.callback;
        }

        public static void setCallback(CallbackHolder holder, SpeechCallback callback) {
            holder.callback = callback;
        }
    }

    public interface SpeechCallback {
        void onResult(String result);

        void onReady();

        void stop();

        void onFailure(int error);
    }
}
