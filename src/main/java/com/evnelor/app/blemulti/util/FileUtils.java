package com.evnelor.app.blemulti.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Copies the stream into the file, creating its folder, and closes the stream.
     */
    public static void writeBytesToFile(InputStream in, File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            input.transferTo(out);
        }
    }
}
