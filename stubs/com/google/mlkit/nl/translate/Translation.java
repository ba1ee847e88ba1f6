// Local stand-in for ML Kit on-device translation (com.google.mlkit:translate, served only by Google's
// own repository, not by any registry here). The language list is the real one; a translation model
// can never be had on this machine, so downloadModelIfNeeded fails with MlKitException UNAVAILABLE,
// as the real client does when it cannot fetch the model, and translate fails the same way.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;

public final class Translation {
    private Translation() {
    }

    public static Translator getClient(final TranslatorOptions options) {
        return new Translator() {
            private boolean closed;

            private MlKitException unavailable() {
                return new MlKitException(closed ? "Translator has been closed."
                        : "The translation model " + options.getSourceLanguage() + "-" + options.getTargetLanguage()
                        + " could not be downloaded.", MlKitException.UNAVAILABLE);
            }

            @Override
            public Task<Void> downloadModelIfNeeded() {
                return Tasks.forException(unavailable());
            }

            @Override
            public Task<String> translate(String text) {
                return Tasks.forException(unavailable());
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
