/*
 * Static helpers that each make one direct platform call: building a SurfaceControl transaction or
 * a named sync group, setting a decode color space, or setting gesture exclusion areas on a time
 * bar. They share no state and need no call order.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static /* synthetic */ SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    public static /* synthetic */ void m_2() {
    }

    /**
     * Changes the caller's options object in place.
     */
    public static /* synthetic */ void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Passes the list straight to the view's gesture exclusion setter.
     */
    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
