package com.elviTia.elviTia.uiControls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the JPEG frames of a multipart MJPEG HTTP body. A part's boundary and headers are the bytes
 * before the JPEG start marker FFD8; the JPEG is the part's Content-Length bytes when the headers
 * give one, else it runs to the JPEG end marker FFD9.
 */
public class MjpegInputStream extends FilterInputStream {
    private static final Pattern CONTENT_LENGTH = Pattern.compile("content-length\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private int mSkip = 1;

    public MjpegInputStream(InputStream in) {
        super(in);
    }

    /**
     * Only every skip-th frame is decoded; the frames before it are read and dropped.
     */
    public void setSkip(int skip) {
        mSkip = skip;
    }

    /**
     * Throws IOException at the end of the stream and for a frame that does not decode.
     */
    public Bitmap readMjpegFrame() throws IOException {
        byte[] jpeg = readJpeg();
        for (int i = 1; i < mSkip; i++) {
            jpeg = readJpeg();
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bmp == null) {
            throw new IOException("MJPEG frame does not decode");
        }
        return bmp;
    }

    private byte[] readJpeg() throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        int prev = nextByte();
        int cur = nextByte();
        while (prev != 0xFF || cur != 0xD8) {
            headers.write(prev);
            prev = cur;
            cur = nextByte();
        }

        Matcher length = CONTENT_LENGTH.matcher(headers.toString("ISO-8859-1"));
        if (length.find()) {
            byte[] jpeg = new byte[Integer.parseInt(length.group(1))];
            jpeg[0] = (byte) 0xFF;
            jpeg[1] = (byte) 0xD8;
            for (int n = 2; n < jpeg.length; ) {
                int read = in.read(jpeg, n, jpeg.length - n);
                if (read < 0) {
                    throw new EOFException();
                }
                n += read;
            }
            return jpeg;
        }

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        jpeg.write(prev);
        do {
            jpeg.write(cur);
            prev = cur;
            cur = nextByte();
        } while (prev != 0xFF || cur != 0xD9);
        jpeg.write(cur);
        return jpeg.toByteArray();
    }

    private int nextByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
