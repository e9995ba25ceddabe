package jp.co.cyberagent.android.gpuimage.filter;

/**
 * The built-in glitch (group 110): Glitch2Filter with its shader. The picture is cut into bands
 * across the glitch direction (noiseScale thick), each band shifted along it by a pseudo-random
 * amount of up to offset * amplitude (phaseShift reseeds the bands, vDisplacement adds a common
 * shift), and two colour channels are pulled offset apart. setColorMode() picks which channels
 * split (1: red/blue, 2: green/blue, 3: blue/red), setDirection() the direction (1 horizontal,
 * 2 vertical), setOffset() the offset; an offset of 0 leaves the picture as it is.
 */
public class GlitchFilter extends Glitch2Filter {

    private static final String FRAGMENT_SHADER = ""
            + "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform int direction;\n"
            + "uniform int colorMode;\n"
            + "uniform float offset;\n"
            + "uniform float vDisplacement;\n"
            + "uniform float phaseShift;\n"
            + "uniform float amplitude;\n"
            + "uniform float noiseScale;\n"
            + "float random(vec2 seed)\n"
            + "{\n"
            + "    return fract(sin(dot(seed, vec2(12.9898, 78.233))) * 43758.5453);\n"
            + "}\n"
            + "void main()\n"
            + "{\n"
            + "    vec2 along = direction == 2 ? vec2(0.0, 1.0) : vec2(1.0, 0.0);\n"
            + "    float across = direction == 2 ? textureCoordinate.x : textureCoordinate.y;\n"
            + "    float band = floor(across / max(noiseScale, 0.001));\n"
            + "    float shift = (random(vec2(band, phaseShift)) * 2.0 - 1.0) * offset * amplitude + vDisplacement * offset;\n"
            + "    vec2 uv = textureCoordinate + along * shift;\n"
            + "    vec4 center = texture2D(inputImageTexture, uv);\n"
            + "    vec4 ahead = texture2D(inputImageTexture, uv + along * offset);\n"
            + "    vec4 behind = texture2D(inputImageTexture, uv - along * offset);\n"
            + "    vec3 color;\n"
            + "    if (colorMode == 1) {\n"
            + "        color = vec3(ahead.r, center.g, behind.b);\n"
            + "    } else if (colorMode == 2) {\n"
            + "        color = vec3(center.r, ahead.g, behind.b);\n"
            + "    } else {\n"
            + "        color = vec3(behind.r, center.g, ahead.b);\n"
            + "    }\n"
            + "    gl_FragColor = vec4(color, center.a);\n"
            + "}";

    public GlitchFilter() {
        super(FRAGMENT_SHADER);
    }
}
