// A stand-in for the native Surface a SurfaceTexture yields on a device, for runs that draw with
// Robolectric's native graphics (the start harness); not part of the app.
package io.privovio.stubs;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers;

/**
 * Under native graphics Robolectric gives a Surface made from a SurfaceTexture no native object,
 * so it is invalid. Listed in a run's @Config(shadows), this gives such a Surface a token of its
 * own that stays valid until released and leads {@link PreviewDeviceStandIn}'s decoder to the
 * texture; every other Surface stays native.
 */
@Implements(value = Surface.class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
public class TextureSurface extends ShadowNativeSurface {
    private static final Map<Long, SurfaceTexture> textures = new ConcurrentHashMap<>();
    // Negative, so no token is a native object's address.
    private static final AtomicLong tokens = new AtomicLong();

    static SurfaceTexture textureOf(Surface surface) {
        return textures.get(ReflectionHelpers.<Long>getField(surface, "mNativeObject"));
    }

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        long token = tokens.decrementAndGet();
        textures.put(token, texture);
        return token;
    }

    @Implementation
    protected static boolean nativeIsValid(long surface) {
        return textures.containsKey(surface) || ShadowNativeSurface.nativeIsValid(surface);
    }

    @Implementation
    protected static void nativeRelease(long surface) {
        if (textures.remove(surface) == null) ShadowNativeSurface.nativeRelease(surface);
    }
}
