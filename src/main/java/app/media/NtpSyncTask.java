/*
 * Background task that initializes the TrueTime library from an NTP host so that other code can
 * read network time. It always returns null and swallows every failure, timeouts included, which
 * leaves TrueTime uninitialized.
 */
package app.media;

import com.instacart.library.truetime.TrueTime;

public class NtpSyncTask extends BackgroundTask<Void, Void, Void> {

    @Override
    public Void doInBackground(Void[] params) {
        return requestNtpTime(params);
    }

    public Void requestNtpTime(Void... params) {
        try {
            TrueTime.build()
                    .withNtpHost("ntp0.ntp-servers.net")
                    .withLoggingEnabled(false)
                    .withConnectionTimeout(31428)
                    .initialize();
        } catch (Exception ignored) {}

        return null;
    }
}
