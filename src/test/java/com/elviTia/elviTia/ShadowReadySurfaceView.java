package com.elviTia.elviTia;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays Android's part for the camera views' SurfaceView in every test (robolectric.properties):
 * the surface exists as soon as a view asks for it, as on a device, but gives no canvas to paint.
 * Without it MjpegView's painting thread waits for a surface that Robolectric never creates.
 */
@Implements(SurfaceView.class)
public class ShadowReadySurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
        @Override
        public void addCallback(SurfaceHolder.Callback callback) {
            super.addCallback(callback);
            callback.surfaceCreated(this);
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }
}
