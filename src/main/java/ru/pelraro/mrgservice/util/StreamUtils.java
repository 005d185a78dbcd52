package ru.pelraro.mrgservice.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class StreamUtils {

    /**
     * Reads the stream to its end and decodes all bytes as UTF-8. The passed stream is wrapped but
     * not closed here.
     */
    public static String readToString(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamUtils.copy(new BufferedInputStream(stream), baos);
        baos.flush();
        String result = new String(baos.toByteArray(), Charset.forName("utf-8"));
        return result;
    }

    /**
     * <font color="#FFFFFF">Copies contents of one stream to another.<br><br></font>
     * <p>
     * <font color="#00FF00">Internally the method uses 1024 bytes buffer to copy data.<br></font>
     * <font color="#00FF00">To free resources you should close both input and output streams manually after calling it,<br></font>
     * <font color="#00FF00">including when an IOException has occurred.</font>
     *
     * @param in  the input stream
     * @param out the output stream
     * @throws IOException if an I/O exception has occurred
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, 1024);
    }

    /**
     * <font color="#FFFFFF">Copies contents of one stream to another.<br><br></font>
     * <p>
     * <font color="#00FF00">To free resources you should close both input and output streams manually after calling it,<br></font>
     * <font color="#00FF00">including when an IOException has occurred.</font>
     *
     * @param in         the input stream
     * @param out        the output stream
     * @param bufferSize the size of buffer to copy chunks
     * @throws IOException if an I/O exception has occurred
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        CopyBuffer buffer = new CopyBuffer(bufferSize);
        // The loop ends only when the read count is negative, which means end of stream.
        while (buffer.copyChunk(in, out) >= 0) {
            // nothing;
        }
        // Flushed so buffered output reaches the target before returning. Closing both streams
        // stays with the caller.
        out.flush();
    }

    private static class CopyBuffer {
        private byte[] buffer;

        CopyBuffer(int bufferSize) {
            buffer = new byte[bufferSize];
        }

        /**
         * Returns the raw read count. Only a positive count is written, so the end-of-stream -1
         * never reaches write.
         */
        int copyChunk(InputStream in, OutputStream out) throws IOException {
            Arrays.fill(buffer, (byte) 0);
            final int copyLength = in.read(buffer);
            if (copyLength > 0) {
                out.write(buffer, 0, copyLength);
            }
            return copyLength;
        }
    }
}
