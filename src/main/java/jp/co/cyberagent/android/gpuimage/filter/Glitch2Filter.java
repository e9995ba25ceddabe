/*
 * Drives a glitch fragment shader through seven uniforms, with a pass-through vertex shader. Each
 * parameter is kept in a Java field, and its uniform location is cached as an Integer that stays
 * null until onInit looks it up. The setX methods record a value and upload it only once that
 * location exists, while storeX methods record it without any upload. onInitialized then replays
 * every stored field through its setter, so values chosen before the GL program existed still
 * reach the shader.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES30;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

public class Glitch2Filter extends BaseFilter {
    /**
     * Fixed label returned by getName.
     */
    private final String filterName = "Glitch2";
    /**
     * Cached uniform locations, null until onInit fills them; the setters use null to mean there
     * is no program to upload to yet.
     */
    private Integer offsetLocation;
    private Integer phaseShiftLocation;
    private Integer displacementLocation;
    private Integer colorModeLocation;
    private Integer directionLocation;
    private Integer noiseScaleLocation;
    private Integer amplitudeLocation;
    /**
     * Defaults are what onInitialized uploads when nothing was set earlier, e.g. colorMode 2 and
     * noiseScale 0.05.
     */
    private int direction = 1;
    private float offset = 0.0F;
    private float phaseShift = 0.0F;
    private float displacement = 0.0F;
    private int colorMode = 2;
    private float amplitude = 1.0F;
    private float noiseScale = 0.05F;

    public final int getColorMode() {
        return this.colorMode;
    }

    public final float getAmplitude() {
        return this.amplitude;
    }

    public final int getDirection() {
        return this.direction;
    }

    public final float getNoiseScale() {
        return this.noiseScale;
    }

    public final float getOffset() {
        return this.offset;
    }

    public final float getPhaseShift() {
        return this.phaseShift;
    }

    public final float getDisplacement() {
        return this.displacement;
    }

    /**
     * Stores the value and, once onInit has run, passes it to BaseFilter.setFloat; before that
     * only the field changes.
     */
    public final void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
        Integer location = this.amplitudeLocation;
        if (location != null) {
            this.setFloat(location, this.amplitude);
        }

    }

    public final void setColorMode(int colorMode) {
        this.colorMode = colorMode;
        Integer location = this.colorModeLocation;
        if (location != null) {
            this.setInteger(location, colorMode);
        }

    }

    public final void setDirection(int direction) {
        this.direction = direction;
        Integer location = this.directionLocation;
        if (location != null) {
            this.setInteger(location, this.direction);
        }

    }

    /**
     * Changes only the field, even after initialization; the shader sees it when the matching
     * setter or onInitialized runs.
     */
    public final void storeAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    public final void storeDirection(int direction) {
        this.direction = direction;
    }

    public final void storeNoiseScale(float noiseScale) {
        this.noiseScale = noiseScale;
    }

    public final void storeOffset(float offset) {
        this.offset = offset;
    }

    public final void storePhaseShift(float phaseShift) {
        this.phaseShift = phaseShift;
    }

    public final void storeDisplacement(float displacement) {
        this.displacement = displacement;
    }

    public final void setNoiseScale(float noiseScale) {
        this.noiseScale = noiseScale;
        Integer location = this.noiseScaleLocation;
        if (location != null) {
            this.setFloat(location, this.noiseScale);
        }

    }

    public final void setOffset(float offset) {
        this.offset = offset;
        Integer location = this.offsetLocation;
        if (location != null) {
            this.setFloat(location, this.offset);
        }

    }

    public final void setPhaseShift(float phaseShift) {
        this.phaseShift = phaseShift;
        Integer location = this.phaseShiftLocation;
        if (location != null) {
            this.setFloat(location, this.phaseShift);
        }

    }

    public final void setDisplacement(float displacement) {
        this.displacement = displacement;
        Integer location = this.displacementLocation;
        if (location != null) {
            this.setFloat(location, this.displacement);
        }

    }

    /**
     * Looks up every uniform location in the linked program; a later setter call uploads only
     * after this has set its location.
     */
    @Override
    public void onInit() {
        super.onInit();
        this.directionLocation = GLES30.glGetUniformLocation(this.getProgram(), "direction");
        this.colorModeLocation = GLES30.glGetUniformLocation(this.getProgram(), "colorMode");
        this.offsetLocation = GLES30.glGetUniformLocation(this.getProgram(), "offset");
        // The displacement field is bound to the shader uniform named vDisplacement, not
        // displacement.
        this.displacementLocation = GLES30.glGetUniformLocation(this.getProgram(), "vDisplacement");
        this.phaseShiftLocation = GLES30.glGetUniformLocation(this.getProgram(), "phaseShift");
        this.amplitudeLocation = GLES30.glGetUniformLocation(this.getProgram(), "amplitude");
        this.noiseScaleLocation = GLES30.glGetUniformLocation(this.getProgram(), "noiseScale");
    }

    /**
     * Runs after onInit, so every location is set; each setter re-uploads the value its field
     * already holds.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        this.setDirection(this.direction);
        this.setColorMode(this.colorMode);
        this.setOffset(this.offset);
        this.setPhaseShift(this.phaseShift);
        this.setAmplitude(this.amplitude);
        this.setDisplacement(this.displacement);
        this.setNoiseScale(this.noiseScale);
    }

    public final String getName() {
        return this.filterName;
    }

    /**
     * The fragment source comes from the caller and must declare the uniforms that onInit looks
     * up; the vertex stage copies position and the xy texture coordinate through unchanged.
     */
    public Glitch2Filter(String fragmentSource) {
        super(
                "attribute highp vec4 position;\n" +
                        "attribute highp vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                fragmentSource
        );
    }
}
