/*
 * Robolectric tests of how GroupFilter chains its filters. The Recording filters log their name
 * and input texture id instead of rendering. With a 64x48 render size, the group must call its
 * filters in list order and hand the first one the caller's texture. Each later filter must get a
 * different texture, and the group's output texture must be one that no filter read. With no size
 * set, the group draws nothing and reports -1.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

@RunWith(RobolectricTestRunner.class)
public class FilterGroupTest {

    /**
     * These inner-class fields are shared by every Recording in a test, so they hold the draw
     * order across the whole chain. JUnit makes a new test instance for each method, so each test
     * starts with them empty.
     */
    private final List<String> drawn = new ArrayList<>();
    private final List<Integer> inputs = new ArrayList<>();

    private class Recording extends BaseFilter {
        private final String name;

        Recording(String name) {
            this.name = name;
        }

        @Override
        public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            drawn.add(name);
            inputs.add(textureId);
        }
    }

    @Test
    public void eachFilterReadsWhatThePreviousOneRenderedAndTheLastResultIsTheGroups() {
        GroupFilter group = new GroupFilter();
        group.ifNeedInit();
        group.setFilters(Arrays.asList(new Recording("curve"), new Recording("lookup"), new Recording("blend")), false);
        // This must come before draw: aGroupWithoutSizeDrawsNothing shows that without a size no
        // filter is called.
        group.onRenderSizeChanged(64, 48);

        group.draw(7, buffer(GPUImageRenderer.CUBE), buffer(new float[]{0, 1, 1, 1, 0, 0, 1, 0}));

        assertEquals(Arrays.asList("curve", "lookup", "blend"), drawn);
        assertEquals(7, (int) inputs.get(0));
        assertNotEquals(inputs.get(0), inputs.get(1));
        assertNotEquals(inputs.get(1), inputs.get(2));
        assertTrue(group.getOutputTexture() > 0);
        assertTrue(!inputs.contains(group.getOutputTexture()));
    }

    @Test
    public void aGroupWithoutSizeDrawsNothing() {
        GroupFilter group = new GroupFilter();
        group.ifNeedInit();
        group.setFilters(Arrays.asList(new Recording("curve")), false);

        group.draw(7, buffer(GPUImageRenderer.CUBE), buffer(new float[]{0, 1, 1, 1, 0, 0, 1, 0}));

        assertTrue(drawn.isEmpty());
        assertEquals(-1, group.getOutputTexture());
    }

    /**
     * Builds a direct, native-order buffer of 4 bytes per float, rewound to position 0 so the
     * filter reads from the first value.
     */
    private static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
