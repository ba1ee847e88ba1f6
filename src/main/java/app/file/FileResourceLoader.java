package app.file;

import java.io.File;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import o6.v;

/**
 * Accepts every File and wraps it in a FileResource without checking that the file exists.
 */
public class FileResourceLoader implements ResourceDecoder<File> {
    @Override
    public v a(File model, int i, int i2, Options options) {
        return new FileResource(model);
    }

    @Override
    public boolean b(File model, Options options) {
        return true;
    }
}
