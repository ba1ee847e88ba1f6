/*
 * Turns URIs into Files with MediaFileResolver and reports them to a Callback. resolveAsync hands
 * the work to the executor and returns at once, while resolveAndNotify does it on the calling
 * thread.
 */
package app.attrs;

import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;

import logging.Logger;
import zendesk.core.Callback;
import zendesk.core.MediaFileResolver;

public class UriTaskResolver {

    public final MediaFileResolver fileResolver;
    public final ExecutorService executor;

    public UriTaskResolver(MediaFileResolver fileResolver,
                    ExecutorService executor) {
        this.fileResolver = fileResolver;
        this.executor = executor;
    }

    public final void resolveAndNotify(List<Uri> uris, Callback<List<File>> callback) {
        List<File> files = fileResolver.fetchFilesFromUris(uris);
        // A null callback is allowed: the files are still fetched but the result is dropped. If
        // fetchFilesFromUris throws, internalSuccess is never called.
        if (callback != null) {
            Logger.debug("UriTaskResolver", "Sending to callback success");
            callback.internalSuccess(files);
        }
    }

    public void resolveAsync(final List<Uri> uris, final Callback<List<File>> callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                resolveAndNotify(uris, callback);
            }
        });
    }
}
