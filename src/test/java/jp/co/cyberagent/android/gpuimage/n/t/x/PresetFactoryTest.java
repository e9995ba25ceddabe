/*
 * Checks that PresetFactory.createFilter maps each FilterType to its filter class, and gives null
 * for a type with no filter of its own and for a null type. It then draws several presets under
 * ShadowUniformGLES20 and reads back, by uniform name, the last values each filter uploaded. This
 * confirms that the preset parameters reach the shader. setUp empties the stored values before
 * each test.
 */
package jp.co.cyberagent.android.gpuimage.n.t.x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.ShadowUniformGLES20;
import jp.co.cyberagent.android.gpuimage.filter.LookupBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.SoftenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GaussianVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.ToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.SelectiveColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BlendModes;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.n.t.LookupFilter;
import jp.co.cyberagent.android.gpuimage.n.t.TextureBlendFilter;
import jp.co.cyberagent.android.gpuimage.n.t.PipFrameFilter;
import jp.co.cyberagent.android.gpuimage.n.t.PhotoFilter;
import jp.co.cyberagent.android.gpuimage.n.t.SaturnRingsFilter;
import jp.co.cyberagent.android.gpuimage.n.t.SkinBeautyFilter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUniformGLES20.class)
public class PresetFactoryTest {

    /**
     * The Robolectric application context, passed to every createFilter call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // clear empties only the stored values; the name-to-location map survives. Within one
        // test, values from an earlier draw stay until a later filter uploads a uniform of the
        // same name.
        ShadowUniformGLES20.clear();
    }

    @Test
    public void eachPresetGetsItsFilterClass() {
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_SOFTEN) instanceof SoftenFilter);
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_LUT_Dramatic) instanceof LookupFilter);
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_PIP_LOVE_0) instanceof PipFrameFilter);
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_MF3) instanceof SkinBeautyFilter);
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_OLDFILM) instanceof TextureBlendFilter);
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_LIGHT_City) instanceof LookupBlendFilter);
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.SIMPLE_CURVE_FILTER_LIGHT) instanceof ToneCurveFilter);
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_SATURNRINGS_5) instanceof SaturnRingsFilter);
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_SELECTIVECOLOR_20) instanceof SelectiveColorFilter);
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_VIGNETEE_GAUSSIANBLUR) instanceof GaussianVignetteFilter);
        assertTrue(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_BLACKWHITE_1) instanceof PhotoFilter);
        // LUT_BEGIN is a FilterType that yields no filter, so both this and a null type return
        // null instead of throwing.
        assertNull(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_LUT_BEGIN));
        assertNull(PresetFactory.createFilter(context, null));
    }

    @Test
    public void thePresetParametersReachTheShader() {
        draw(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_MF3));
        // uniform returns Object. The cast unboxes the Float that the shadow stores for
        // glUniform1f, so it would throw ClassCastException for a value sent through glUniform1i,
        // and NullPointerException if the name was never set.
        assertEquals(3.0f / 9.0f, (float) ShadowUniformGLES20.uniform("beautyLevel"), 1e-6f);

        draw(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_LIGHT_City));
        assertEquals(BlendModes.BlendModeScreen, ShadowUniformGLES20.uniform("blendMode"));
        assertEquals(0.7f, (float) ShadowUniformGLES20.uniform("mixture"), 1e-6f);

        draw(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_PHOTOFILTER_Red));
        // The RGB 194, 26, 26 is scaled from 0–255 into 0–1 (194/255 ≈ 0.7608), with 0.2 as the
        // fourth component. It is read as float[] because the shadow's glUniform4fv copies 4*count
        // floats from the offset.
        assertArrayEquals(new float[]{194f / 255f, 26f / 255f, 26f / 255f, 0.2f},
                (float[]) ShadowUniformGLES20.uniform("filterColor"), 1e-6f);

        // love0: mask rect (74, 124)-(516, 502) on a 612x612 canvas
        draw(PresetFactory.createFilter(context, PresetFactory.FilterType.BEAUTYCAM_FILTER_PIP_LOVE_0));
        // The expected values are x, y, width and height, each divided by the 612 canvas size. The
        // width is 516-74 = 442 and the height is 502-124 = 378, so x becomes 74/612 ≈ 0.1209.
        assertArrayEquals(new float[]{74f / 612f, 124f / 612f, 442f / 612f, 378f / 612f},
                (float[]) ShadowUniformGLES20.uniform("maskRect"), 1e-6f);
    }

    /**
     * Initialises the filter, gives it a 64x64 render size and draws input texture 1 once. That is
     * enough for the asserted uniforms to reach the shadow.
     */
    private static void draw(BaseFilter filter) {
        filter.ifNeedInit();
        filter.onRenderSizeChanged(64, 64);
        filter.draw(1, buffer(GPUImageRenderer.CUBE), buffer(new float[]{0, 1, 1, 1, 0, 0, 1, 0}));
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
