package jp.co.cyberagent.android.gpuimage.filter.preset.factory;

/**
 * Blend modes of the texture-blend filters, and the GLSL function that applies them. A mode is
 * sent to the shader as an int uniform.
 */
public class BlendModes {

    public static final int BlendModeNormal = 0;
    public static final int BlendModeMultiply = 1;
    public static final int BlendModeScreen = 2;
    public static final int BlendModeLighten = 3;

    /**
     * GLSL: blends an overlay colour onto a base colour by mode (the constants above).
     */
    public static final String BLEND_FUNCTION = ""
            + "lowp vec3 blendColor(lowp vec3 base, lowp vec3 overlay, int mode)\n"
            + "{\n"
            + "    if (mode == " + BlendModeMultiply + ") {\n"
            + "        return base * overlay;\n"
            + "    } else if (mode == " + BlendModeScreen + ") {\n"
            + "        return vec3(1.0) - (vec3(1.0) - base) * (vec3(1.0) - overlay);\n"
            + "    } else if (mode == " + BlendModeLighten + ") {\n"
            + "        return max(base, overlay);\n"
            + "    }\n"
            + "    return overlay;\n"
            + "}\n";
}
