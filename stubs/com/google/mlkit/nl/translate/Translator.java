// Local stand-in for ML Kit on-device translation (com.google.mlkit:translate, served only by Google's
// own repository, not by any registry here). The language list is the real one; a translation model
// can never be had on this machine, so downloadModelIfNeeded fails with MlKitException UNAVAILABLE,
// as the real client does when it cannot fetch the model, and translate fails the same way.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;

import java.io.Closeable;

public interface Translator extends Closeable {
    Task<Void> downloadModelIfNeeded();

    Task<String> translate(String text);

    @Override
    void close();
}
