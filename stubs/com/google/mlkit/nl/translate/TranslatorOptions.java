// Local stand-in for ML Kit on-device translation (com.google.mlkit:translate, served only by Google's
// own repository, not by any registry here). The language list is the real one; a translation model
// can never be had on this machine, so downloadModelIfNeeded fails with MlKitException UNAVAILABLE,
// as the real client does when it cannot fetch the model, and translate fails the same way.
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
    private final String source;
    private final String target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSourceLanguage() {
        return source;
    }

    public String getTargetLanguage() {
        return target;
    }

    public static class Builder {
        private String source;
        private String target;

        public Builder setSourceLanguage(String language) {
            source = language;
            return this;
        }

        public Builder setTargetLanguage(String language) {
            target = language;
            return this;
        }

        public TranslatorOptions build() {
            return new TranslatorOptions(source, target);
        }
    }
}
