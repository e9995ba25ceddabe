package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Test shadow of GLES20 that gives each uniform name its own location and keeps the last value
 * sent to it, so a test can read what a filter uploaded by uniform name.
 */
@Implements(GLES20.class)
public class ShadowUniformGLES20 extends ShadowGLES20 {

    private static final Map<String, Integer> locations = new HashMap<>();
    private static final Map<Integer, Object> values = new HashMap<>();

    public static void clear() {
        values.clear();
    }

    public static Object uniform(String name) {
        Integer location = locations.get(name);
        return location == null ? null : values.get(location);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return locations.computeIfAbsent(name, key -> locations.size() + 1);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        values.put(location, x);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        values.put(location, x);
    }

    @Implementation
    protected static void glUniform4fv(int location, int count, float[] v, int offset) {
        values.put(location, Arrays.copyOfRange(v, offset, offset + 4 * count));
    }
}
