package jp.co.cyberagent.android.gpuimage.filter;

/**
 * A glitch effect read from a shader file (the Glitch2 group), drawn by IntensityTimeFilter.
 * setFilterLevel() sets the strength, setTime() the moment of the effect (the shader's iTime),
 * which the filter lists drive from the level slider. The strength goes through the base filter
 * level, which is sent after IntensityTimeFilter's own upload and so is the value the shader ends
 * up with.
 */
public class ShaderGlitchFilter extends IntensityTimeFilter {

    public ShaderGlitchFilter(String fragmentShader) {
        super(fragmentShader);
    }
}
