package jp.co.cyberagent.android.gpuimage.filter;

/**
 * A glitch effect read from a shader file (the Glitch2 group): IntensityTimeFilter with the
 * fork's setters. P() sets the strength, R() the moment of the effect (the shader's iTime), which
 * the filter lists drive from the level slider.
 */
public class ShaderGlitchFilter extends IntensityTimeFilter {

    public ShaderGlitchFilter(String fragmentShader) {
        super(fragmentShader);
    }

    /**
     * The strength goes through the base filter level, which is sent after IntensityTimeFilter's
     * own upload and so is the value the shader ends up with.
     */
    public void P(float intensity) {
        B(intensity);
    }

    public void R(float time) {
        setTime(time);
    }
}
