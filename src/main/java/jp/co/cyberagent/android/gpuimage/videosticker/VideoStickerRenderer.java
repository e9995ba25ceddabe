/*
 * Draws a face-anchored sticker with OpenGL ES 2.0 from one texture that holds both color and a
 * mask. The first onOutputSizeChanged call records the view size, builds the shader program and
 * generates the buffer names. After that, renderSticker stores the landmarks and applies the
 * sticker's size, anchor and texture settings. It then builds a quad along the line between two
 * landmark points, scales it against a fixed reference length, uploads it and draws it as two
 * blended triangles.
 */
package jp.co.cyberagent.android.gpuimage.videosticker;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.sticker.StickerConfig;

public class VideoStickerRenderer extends ShaderFilterBase {
    private final static String TAG = "c";
    private int transformLocation;
    private Context context;
    /**
     * Set by renderSticker just before computeQuadVertices reads it; only row 0 is used.
     */
    float[][] faceLandmarks = null;
    /**
     * Applies u_transform to each position and passes two texture coordinates, the second shifted
     * by 0.5 along v.
     */
    private final static String VERTEX_SHADER = "" + "attribute vec4 a_position;\n" + "attribute vec2 a_inputTextureCoordinate;\n" + "uniform mat4 u_transform;\n" + "varying mediump vec2 v_texCoord1;\n" + "varying mediump vec2 v_texCoord2;\n" + "void main()\n" + "{\n" + "    gl_Position =  u_transform * a_position;\n" + "    v_texCoord1 = vec2(a_inputTextureCoordinate.x, a_inputTextureCoordinate.y);\n" + "    v_texCoord2 = vec2(a_inputTextureCoordinate.x, 0.5 + a_inputTextureCoordinate.y);\n" + "}";
    /**
     * Color comes from the first sample and alpha from the red channel of the second, so color and
     * a grayscale mask are read half a texture height apart.
     */
    private final static String FRAGMENT_SHADER = "" + "precision lowp float;\n" + "uniform sampler2D u_inputImageTexture;\n" + "varying vec2 v_texCoord1;\n" + "varying vec2 v_texCoord2;\n" + "void main()\n" + "{\n" + "    lowp vec4 c1 = texture2D(u_inputImageTexture, v_texCoord1);\n" + "    lowp vec4 c2 = texture2D(u_inputImageTexture, v_texCoord2);\n" + "    gl_FragColor =  vec4(c1.rgb, c2.r);\n" + "}";
    private int programId;
    private int inputTextureLocation;
    /**
     * Identity 4x4 matrix, sent as u_transform on every draw.
     */
    private float[] transformMatrix = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    final float extent = 0.3f;
    /**
     * Fixed quad of ±0.3 that createBuffers copies into the vertexBuffer field; drawing uses the
     * vertices from computeQuadVertices instead.
     */
    private float[] vertexCoords = new float[]{-extent, -extent, // bottom left
        extent, -extent, // bottom right
        -extent, extent, // top left
        extent, extent, // top right
    };
    private FloatBuffer vertexBuffer;
    private float[] textureCoords = new float[]{0.0f, 0.0f, // bottom left
        1.0f, 0.0f, // bottom right
        0.0f, 1.0f, // top left
        1.0f, 1.0f, // top right
    };
    private FloatBuffer textureBuffer;
    private int[] vertexBufferIds = new int[1];
    private int[] indexBufferIds = new int[1];
    private int textureId;
    /**
     * Chooses how far along the face axis the sticker centers (see computeAnchorOffset); each
     * applyStickerConfig call overwrites it.
     */
    private int anchorMode = 1;
    private static final int ANCHOR_HALF = 0;
    private static final int ANCHOR_THREE_QUARTER = 1;
    private static final int ANCHOR_FULL = 2;
    /**
     * Reference points as (x, y) pairs; only the first and last are read, giving a reference axis
     * length of 973.0 − 691.5 = 281.5.
     */
    private static float[] anchorPoints = {475.5f, 691.5f,
        475.5f, 764.3f,
        475.5f, 837.0f,
        475.5f, 908.0f,
        475.5f, 973.0f};

    private int viewWidth;
    private int viewHeight;

    /**
     * No GL objects exist yet: programId 0 makes the first onOutputSizeChanged call initialize,
     * and textureId -1 marks the sticker texture as not loaded.
     */
    VideoStickerRenderer(Context context) {
        this.context = context;
        programId = 0;
        textureId = -1;
    }

    /**
     * Returns 16 floats, four vertices of (x, y, u, v), centered on the anchor and rotated and
     * scaled to follow the face axis.
     */
    private float[] computeQuadVertices() {
        float[] vertices = new float[16];

        // 1. 根据faceLandmarks计算当前的中轴向量及Anchor点，以及缩放系数
        float[] anchor0 = extractAnchorPoints(faceLandmarks); // 起始点
        Vector2D startPoint = new Vector2D(anchor0[0], anchor0[1]);
        // The axis runs from landmark pair (54,55) to (66,67) of row 0, because
        // extractAnchorPoints copies the first into slots 0..7 and the second into slots 8..9.
        Vector2D endPoint = new Vector2D(anchor0[8], anchor0[9]);
        Vector2D axis = endPoint.subtract(startPoint);
        Vector2D axisDirection = Vector2D.perpendicular(axis);
        Vector2D anchorPoint0 = computeAnchorOffset(startPoint, axis); // 根据anchor模式计算的偏移点

        // 使用标准anchor计算缩小系数
        Vector2D stdAxis = new Vector2D(anchorPoints[8], anchorPoints[9]).subtract(new Vector2D(anchorPoints[0], anchorPoints[1]));
        Vector2D stdAxisDirection = Vector2D.perpendicular(stdAxis);
        // Example: a face axis 140.75 long against 281.5 gives a scale of 0.5, so a configured
        // width of 200 yields halfWidth 50.
        float scaleFactor = axis.length() / stdAxis.length();

        // 2. 计算贴纸的x轴和y轴缩放向量
        Vector2D xAxis = axisDirection.normalized();
        Vector2D yAxis = axis.normalized();
        // widthScale and heightScale hold the values applyStickerConfig parsed from the sticker
        // config.
        float halfWidth = this.widthScale * 0.5f * scaleFactor;
        float halfHeight = this.heightScale * 0.5f * scaleFactor;
        Vector2D xOffLeft = xAxis.multiply(-halfWidth); // X偏移量
        Vector2D xOffRight = xAxis.multiply(halfWidth); // X偏移量
        Vector2D yOffUp = yAxis.multiply(halfHeight); // Y偏移量
        Vector2D yOffDown = yAxis.multiply(-halfHeight); // Y偏移量

        // 3. gen 4个顶点坐标
        Vector2D vertices0 = Vector2D.add(Vector2D.add(xOffLeft, yOffUp), anchorPoint0);
        vertices[0] = (float) vertices0.getX();
        vertices[1] = (float) vertices0.getY();
        vertices[2] = 0;
        vertices[3] = 1;

        Vector2D vertices1 = Vector2D.add(Vector2D.add(xOffRight, yOffUp), anchorPoint0);
        vertices[4] = (float) vertices1.getX();
        vertices[5] = (float) vertices1.getY();
        vertices[6] = 1;
        vertices[7] = 1;

        Vector2D vertices2 = Vector2D.add(Vector2D.add(xOffRight, yOffDown), anchorPoint0);
        vertices[8] = (float) vertices2.getX();
        vertices[9] = (float) vertices2.getY();
        vertices[10] = 1;
        vertices[11] = 0;

        Vector2D vertices3 = Vector2D.add(Vector2D.add(xOffLeft, yOffDown), anchorPoint0);
        vertices[12] = (float) vertices3.getX();
        vertices[13] = (float) vertices3.getY();
        vertices[14] = 0;
        vertices[15] = 0;

        // Any adjustment for the view size must happen inside the array itself, because this same
        // array is returned.
        transformToViewport(vertices, viewHeight, viewWidth);

        return vertices;
    }

    /**
     * anchorMode 0 gives 0.5 and 1 gives 0.75; any other value, ANCHOR_FULL included, keeps 1.0,
     * which is the axis endpoint. Example: start (100,200), axis (0,80), mode 1 → (100,260).
     */
    private Vector2D computeAnchorOffset(Vector2D startPoint, Vector2D axis) {
        float offset = 1.0f;
        switch (anchorMode) {
            case ANCHOR_HALF:
                offset = 0.5f;
                break;
            case ANCHOR_THREE_QUARTER:
                offset = 0.75f;
                break;
        }

        Vector2D anchorPoint = axis.scale(offset);
        anchorPoint = Vector2D.add(startPoint, anchorPoint);

        return anchorPoint;
    }

    /**
     * landmarks[0] needs at least 68 entries, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private float[] extractAnchorPoints(float[][] landmarks) {
        float[] anchors = new float[10];
        for (int i = 0; i < 4; i++) {
            anchors[i * 2] = landmarks[0][54];
            anchors[i * 2 + 1] = landmarks[0][55];
        }
        anchors[8] = landmarks[0][66];
        anchors[9] = landmarks[0][67];

        return anchors;
    }

    private void createProgram() {
        programId = GLES20.glCreateProgram();
        int vertexShader = ShaderFilterBase.loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = ShaderFilterBase.loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(programId, vertexShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);
        // Attached shaders can be flagged for deletion now; they are freed together with the
        // program.
        if (vertexShader != 0) {
            GLES20.glDeleteShader(vertexShader);
        }
        if (fragmentShader != 0) {
            GLES20.glDeleteShader(fragmentShader);
        }
        GLES20.glUseProgram(programId);
        // Attribute bindings take effect only at the next link, hence the second glLinkProgram.
        // renderSticker relies on positions at location 0 and texture coordinates at location 1.
        GLES20.glBindAttribLocation(programId, 0, "a_position");
        GLES20.glBindAttribLocation(programId, 1, "a_inputTextureCoordinate");
        GLES20.glLinkProgram(programId);
        GLES20.glUseProgram(0);
    }

    private void createBuffers() {
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexCoords);
        vertexBuffer.position(0);
        textureBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(textureCoords);
        textureBuffer.position(0);
        // Only names are generated here; the data is uploaded per draw in renderSticker, whose
        // guard skips drawing while these are still 0.
        GLES20.glGenBuffers(1, vertexBufferIds, 0);
        GLES20.glGenBuffers(1, indexBufferIds, 0);
    }

    /**
     * 渲染单个贴纸
     */
    public void renderSticker(int index, StickerConfig sticker, float[][] landmarks) {
        // Draws nothing until initialize has produced buffer names, or while landmarks is null or
        // empty.
        if (vertexBufferIds[0] != 0 && indexBufferIds[0] != 0 && landmarks != null && landmarks.length != 0 && landmarks[0].length != 0) {
            this.faceLandmarks = landmarks;
            // Must run before computeQuadVertices, since it sets widthScale, heightScale and
            // anchorMode, which that method reads.
            applyStickerConfig(transformMatrix, sticker);
            // 1.计算贴纸位置及大小（以人脸中轴向量为基准）
            // 每个顶点依次存放位置(x, y)和纹理坐标(u, v)
            float[] vertices = computeQuadVertices();

            // 2.创建顶点buffer
            FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);

            // 3. 创建索引buffer
            ShortBuffer drawListBuffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asShortBuffer();
            drawListBuffer.put(new short[]{0, 1, 2, 0, 2, 3});
            drawListBuffer.position(0);

            // 4. 绑定顶点和索引，数据传入GPU
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds[0]);
            // Re-uploaded on every call because the quad follows the landmarks of each frame.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glEnableVertexAttribArray(0);
            // Stride 16 bytes = 4 floats per vertex; positions start at byte 0 and texture
            // coordinates at byte 8.
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
            GLES20.glEnableVertexAttribArray(1);
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 12, drawListBuffer, GLES20.GL_STATIC_DRAW);

            // 5. 使用贴纸纹理，开启混色
            GLES20.glUseProgram(programId);
            transformLocation = GLES20.glGetUniformLocation(programId, "u_transform");
            GLES20.glUniformMatrix4fv(transformLocation, 1, false, this.transformMatrix, 0);
            inputTextureLocation = GLES20.glGetUniformLocation(programId, "u_inputImageTexture");
            // The sticker texture is bound on unit 2, and the sampler uniform is set to 2 to
            // match.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
            GLES20.glUniform1i(inputTextureLocation, 2);
            GLES20.glEnable(GLES20.GL_BLEND);
            // The source is added at full weight and the destination is scaled by 1 − source
            // alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // 6. draw!
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
            GLES20.glDisable(GLES20.GL_BLEND);

            // 7. 清场
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            GLES20.glDisableVertexAttribArray(0);
            GLES20.glDisableVertexAttribArray(1);
            GLES20.glBindTexture(3553, 0);
            GLES20.glUseProgram(0);
        }
    }

    /**
     * Float.parseFloat and Integer.valueOf throw NumberFormatException on text that is not a
     * number, so a malformed config stops rendering of the sticker.
     */
    public void applyStickerConfig(float[] transform, StickerConfig sticker) {
        String textureName = sticker.getParams().getTextureName();

        // 1. 获取配置信息
        float width = Float.parseFloat(sticker.getParams().getWidth());
        float height = Float.parseFloat(sticker.getParams().getHeight());
        anchorMode = Integer.valueOf(sticker.getParams().getAnchorType());

        widthScale = width;
        heightScale = height;

        // 2. 根据配置创建贴纸的纹理
        if (textureName != null && !textureName.isEmpty() && !textureName.equals("null")) {
            // Only the first usable name is loaded; later stickers with a different name keep
            // drawing the first texture.
            if (textureId == -1) {
                textureId = OpenGlUtils.loadTexture(ShaderFilterBase.loadBitmap(context, textureName), -1, true);
            }
        }
    }


    public void initialize() {
        createProgram();
        createBuffers();
    }

    /**
     * Needs a current GL context on the calling thread, because the first call with programId 0
     * creates the program and buffers.
     */
    public void onOutputSizeChanged(final int width, final int height) {
        this.viewHeight = height;
        this.viewWidth = width;
        if (programId <= 0) {
            initialize();
        }
    }

}
