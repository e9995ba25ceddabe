/*
 * Feeds a caller-supplied shader three uniforms: intensity, a three-component resolution and a
 * time value. The setters only update fields. onInit is the single place the shown code reads
 * those fields and uploads them, so values must be set before initialization to reach the shader.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

public class IntensityTimeFilter extends BaseFilter
{
    private float intensity = 1.0f;
    /**
     * Three components to match the vec3 upload in onInit; the default is all ones.
     */
    private float[] resolution = {1, 1, 1};
    private float time = 0;

    /**
     * Pairs the given fragment shader with a pass-through vertex shader that copies position and
     * the xy texture coordinate.
     */
    public IntensityTimeFilter(String shader) {
        super("attribute highp vec4 position;\n" +
                "attribute highp vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", shader);
    }

    public IntensityTimeFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public void setIntensity(float intensity){
        this.intensity = intensity;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array are seen at the next
     * upload.
     */
    public void setResolution(float[] resolution){
        this.resolution = resolution;
    }

    public void setTime(float time){
        this.time = time;
    }


    /**
     * Looks up each uniform and uploads the current field value in one pass; nothing here re-sends
     * values changed after this call.
     */
    @Override
    public void onInit() {
        super.onInit();
        int uniformLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        setFloat(uniformLocation, intensity);

        uniformLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
        setFloatVec3(uniformLocation, resolution);

        uniformLocation = GLES20.glGetUniformLocation(getProgram(), "iTime");
        setFloat(uniformLocation, time);
    }
}
