package app.media;

import timesync.TimeClient;

public class NtpSyncTask extends BackgroundTask<Void, Void, Void> {

    @Override
    public Void doInBackground(Void[] params) {
        return requestNtpTime(params);
    }

    public Void requestNtpTime(Void... params) {
        try {
            TimeClient.builder()
                    .withNtpHost("ntp0.ntp-servers.net")
                    .withLoggingEnabled(false)
                    .withConnectionTimeout(31428)
                    .initialize();
        } catch (Exception ignored) {}

        return null;
    }
}
