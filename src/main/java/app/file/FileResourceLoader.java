package app.file;

import java.io.File;

import m6.h_2;
import m6.j_2;
import o6.v;

/**
 * Accepts every File and wraps it in a FileResource without checking that the file exists.
 */
public class FileResourceLoader implements j_2<File> {
    @Override
    public v a(File model, int i, int i2, h_2 options) {
        return new FileResource(model);
    }

    @Override
    public boolean b(File model, h_2 options) {
        return true;
    }
}
