package kr.co.quavora.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The window system's part of a SurfaceView that Robolectric leaves out: its holder hands out a
 * canvas over a bitmap, which a test can read as the screen.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {
    public final Bitmap screen = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** What the window system does when the surface appears. */
    public void create() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, screen.getWidth(), screen.getHeight());
        }
    }

    /** What the window system does when the surface goes away. */
    public void destroy() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }
}
