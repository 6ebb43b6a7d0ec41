package com.elviTia.elviTia.uiControls;

import android.graphics.Bitmap;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the JPEG frames of a multipart MJPEG HTTP body.
 */
public class MjpegInputStream extends FilterInputStream {
    public MjpegInputStream(InputStream in) {
        super(in);
    }

    public void setSkip(int skip) {
    }

    public Bitmap readMjpegFrame() throws IOException {
        throw new IOException("not read");
    }
}
