/*
 * Reads an input stream to its end into a byte array.
 */
package uk.co.valrirex.petrolhead.download;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    public static byte[] read(InputStream input) throws IOException {
        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1);
        int i;
        // Reads one byte at a time through the buffer until -1. The stream is not closed here, so
        // the caller must close it.
        while ((i = in.read()) != -1) {
            buffer.write(i);
        }
        return buffer.toByteArray();
    }

}
