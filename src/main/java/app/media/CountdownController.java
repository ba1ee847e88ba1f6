/*
 * Shows a live countdown to an end time in a text view and notifies a FinishListener when it runs
 * out. The constructor does all the work. It computes the end instant, then either starts a
 * one-second CountDownTimer whose ticks rebuild the label from the device clock, or, if the end
 * has already passed, writes the zero label at once. The listener field is still null while the
 * constructor runs, so only timer callbacks can reach a listener set later through setListener.
 * startTimer and cancelTimer act on the same timer field and do nothing when no timer was made.
 */
package app.media;

import android.content.Context;
import android.os.CountDownTimer;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.Date;
import java.util.Locale;

import app.res2.StringIds;

public class CountdownController {
    public CountDownTimer timer;
    public FinishListener listener;

    public CountdownController(final Context context, final TextViewCustom textView, long startDate, long endDate) {
        if (context != null) {
            long currentDate = AppUtils.getCurrentTime();
            // startDate + (endDate - startDate) always equals endDate, so the target is the end
            // time; for example, start 1,000 and end 61,000 give 61,000.
            final Date forTestTimeEnd = new Date(startDate + (endDate - startDate));
            final String moreTime = context.getResources().getString(StringIds.countdownLabel);

            // An end time equal to now still creates and starts a timer, with zero length.
            if (forTestTimeEnd.getTime() >= currentDate) {
                // The timer length is the remaining milliseconds and it ticks every 1,000 ms;
                // millisUntilFinished is ignored because each tick recomputes from new Date().
                timer = new CountDownTimer(forTestTimeEnd.getTime() - currentDate, 1000) {
                    public void onTick(long millisUntilFinished) {
                        if (textView != null) {
                            try {
                                Date cd = new Date();

                                if (!cd.after(forTestTimeEnd)) {
                                    // Splits the remaining milliseconds into days, hours, minutes
                                    // and seconds. For example, 90,061,000 ms gives 1 day, leaving
                                    // 3,661,000; then 1 hour, leaving 61,000; then 1 minute,
                                    // leaving 1,000; then 1 second.
                                    long different = forTestTimeEnd.getTime() - cd.getTime();

                                    long secondsInMilli = 1000;
                                    long minutesInMilli = secondsInMilli * 60;
                                    long hoursInMilli = minutesInMilli * 60;
                                    long daysInMilli = hoursInMilli * 24;

                                    long elapsedDays = different / daysInMilli;
                                    different = different - (elapsedDays * daysInMilli);

                                    long elapsedHours = different / hoursInMilli;
                                    different = different - (elapsedHours * hoursInMilli);

                                    long elapsedMinutes = different / minutesInMilli;
                                    different = different - (elapsedMinutes * minutesInMilli);

                                    long elapsedSeconds = different / secondsInMilli;

                                    // Days fold back into hours, so the first field can pass 24:
                                    // the example above shows 25:01:01. %02d pads each field to at
                                    // least two digits.
                                    textView.setText(moreTime + " " + context.getResources().getString(StringIds.countdownTimeFormat, String.format(Locale.getDefault(), "%02d", elapsedDays * 24 + elapsedHours), String.format(Locale.getDefault(), "%02d", elapsedMinutes), String.format(Locale.getDefault(), "%02d", elapsedSeconds)));
                                } else {
                                    // Once the clock is past the end, a tick shows zeros and
                                    // notifies the listener; onFinish notifies it as well, so the
                                    // listener can be called more than once.
                                    textView.setText(moreTime + " " + context.getResources().getString(StringIds.countdownTimeFormat, "00", "00", "00"));

                                    if (getListener() != null) {
                                        getListener().onFinished();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no view to update, the timer cancels itself, and a cancelled
                            // CountDownTimer does not call onFinish.
                            cancelTimer();
                        }
                    }

                    public void onFinish() {
                        if (textView != null) {
                            textView.setText(moreTime + " " + context.getResources().getString(StringIds.countdownTimeFormat, "00", "00", "00"));
                        }

                        if (getListener() != null) {
                            getListener().onFinished();
                        }
                    }
                };

                timer.start();
            } else {
                // Past-end path: no timer is created, so startTimer and cancelTimer do nothing
                // later.
                if (textView != null) {
                    textView.setText(moreTime + " " + context.getResources().getString(StringIds.countdownTimeFormat, "00", "00", "00"));
                }

                if (getListener() != null) {
                    listener.onFinished();
                }
            }
        }
    }

    public void setListener(FinishListener listener) {
        this.listener = listener;
    }

    private FinishListener getListener() {
        return listener;
    }

    /**
     * CountDownTimer.start restarts from the full length fixed at construction, not from the time
     * left.
     */
    public void startTimer() {
        if (timer != null) {
            timer.start();
        }
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public interface FinishListener {
        void onFinished();
    }
}
