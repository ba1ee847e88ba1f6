package downloadevents;

/**
 * Posted on the EventBus by ResourceDownloader for a download key: status 1 finished, 2 failed,
 * 3 progress (percent in progress).
 */
public class DownloadEvent {
    public final String key;
    public final int progress;
    public final int status;

    public DownloadEvent(String key, int progress, int status) {
        this.key = key;
        this.progress = progress;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }
}
