/*
 * Runs a TensorFlow Lite segmentation model on a bitmap and turns its per-pixel class scores into
 * a cutout of the original picture. The constructor loads the model from the sprite cache
 * directory once. Each segment call letterboxes the picture into a gray 513x513 square and runs
 * the interpreter into a shared output buffer. It then keeps the highest-scoring of 21 classes for
 * each pixel and draws the resulting alpha mask back through the inverse letterbox matrix to cut
 * the original out. The matrix and the output buffer are instance state reused by every call, so
 * one instance must not run two segmentations at the same time.
 */
package com.velritia.collage.segment;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.SystemClock;

import androidx.annotation.ColorInt;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velritia.collage.segment.info.SpriteInfoManager;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;

import com.velritia.collage.analytics.Analytics;

/**
 * 图像分割的工具类
 */
public class ImageSegmentExecutor {
    private static final String TAG = "ImageSegmentExecutor";
    /**
     * Appended to the sprite cache directory path both when loading the interpreter and when
     * deleting the model file after a failed run.
     */
    public static final String MODEL_FILE_NAME = "segmentmodel";

    //result
    public Bitmap originalBitmap;
    public Bitmap resultBitmap;
    public Bitmap resultMaskBitmap;

    // 模型与解释器
    private Interpreter interpreter;
    // 模型输出
    private ByteBuffer inputBuffer;
    // 分类数（21类别）
    private static final int NUM_CLASSES = 21;
    // 输入的尺寸
    private final int INPUT_SIZE = 513;
    // 各分类的表示颜色
    private final int[] labelColors = new int[NUM_CLASSES];
    //时间记录
    private long totalTime = 0L;
    private long preprocessTime = 0L;
    private long inferenceTime = 0L;
    private long flattenTime = 0L;

    /**
     * Built fresh by segment on every call to map the original into the 513x513 input; its inverse
     * later maps the mask back to original size.
     */
    private Matrix matrix;
    /**
     * Passed to Interpreter.Options so inference runs on this many CPU threads.
     */
    private int numThreads = 4;

    /**
     * Loads the model right away; if that fails, interpreter stays null and segment's run throws,
     * which its catch turns into a null result.
     */
    public ImageSegmentExecutor(Context context) {
        initModel(context);
    }

    /**
     * Performs an argmax over the 21 class scores of each pixel. The scores are read with absolute
     * indexing at byte offset ((y*w + x)*21 + c)*4; for example x=1, y=0, c=2 gives (21+2)*4 = 92.
     * The winning class picks a color from labelColors, and that color is written into an ALPHA_8
     * mask. The returned resultBitmap is a blank ALPHA_8 bitmap of the same size.
     */
    private ImageSegmentResult decodeSegmentMask
            (ByteBuffer outputBuffer, int imgWidth, int imgHeight,
             Bitmap sourceBitmap, int[] labelColors) {

        Bitmap maskBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ALPHA_8);

        Bitmap resultBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ALPHA_8);
        // Indexed as [x][y], the reverse of the row-major order used to read the buffer.
        int[][] segmentArray = new int[imgWidth][imgHeight];
        outputBuffer.rewind();
        for (int y = 0; y < imgHeight; y++) {
            for (int x = 0; x < imgWidth; ++x) {
                float maxVal = 0f;
                segmentArray[x][y] = 0;
                for (int c = 0; c < NUM_CLASSES; c++) {
                    float value = outputBuffer.getFloat((y * imgWidth * NUM_CLASSES + x * NUM_CLASSES + c) * 4);
                    // Seeding with class 0 unconditionally lets negative scores still produce a
                    // winner, since maxVal starts at 0.
                    if (c == 0 || value > maxVal) {
                        maxVal = value;
                        segmentArray[x][y] = c;
                    }
                }
                // ALPHA_8 keeps only the alpha of the color, so class 0 becomes alpha 0 and every
                // other class becomes alpha 255.
                maskBitmap.setPixel(x, y, labelColors[segmentArray[x][y]]);
            }
        }

        ImageSegmentResult result = new ImageSegmentResult(resultBitmap, maskBitmap);
        return result;
    }

    /**
     * Carries segmentation outputs: segment fills resultBitmap and maskBitmap, and
     * resizeResultToOrigin reads and replaces scaledMaskBitmap, maskBitmap and resultBitmap.
     */
    public static class ImageSegmentResult {
        public Bitmap resultBitmap;
        public Bitmap maskBitmap;
        public Bitmap scaledMaskBitmap;
        public String message;
        public ImageSegmentResult(Bitmap resultBitmap, Bitmap maskBitmap) {
            this.resultBitmap = resultBitmap;
            this.maskBitmap = maskBitmap;
        }
    }

    /**
     * Builds an interpreter from a model file on disk using numThreads CPU threads; the
     * Interpreter constructor throws if the file cannot be loaded, which initModel catches.
     */
    private Interpreter createInterpreter(Context context, String modelPath) {
        Interpreter.Options options = new Interpreter.Options();
        //使用CPU多线程
        options.setNumThreads(numThreads);
        Interpreter i = new Interpreter(new File(modelPath), options);
        return i;
    }

    private void recycleBitmap(Bitmap bitmap) {
    }

    /**
     * Scales the original so its longest side equals the mask width and centers it, then inverts
     * that transform so the mask is drawn at original size. For a 1026x513 original and a 513-wide
     * mask: scale 0.5, dx = 0, dy = (513 - 256.5)/2 = 128.25. The original is then drawn with
     * SRC_IN, keeping its pixels only where the mask is opaque.
     */
    private Bitmap applyMaskToOriginal(Bitmap oriBmp, Bitmap m) {
        Bitmap maskBmp = Bitmap.createBitmap(oriBmp.getWidth(), oriBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskBmp);

        Paint targetPaint = new Paint();
        targetPaint.setAntiAlias(true);
        targetPaint.setFilterBitmap(true);
        targetPaint.setMaskFilter(new BlurMaskFilter(0.5f, BlurMaskFilter.Blur.NORMAL));


        Matrix matrix = new Matrix();

        float maskWidth = m.getWidth();
        float scale = maskWidth / Math.max(oriBmp.getWidth(),
                oriBmp.getHeight());
        float dx = computeOffset(oriBmp.getWidth(), scale, maskWidth, 2.f);
        float dy = computeOffset(oriBmp.getHeight(), scale, maskWidth, 2.f);
        matrix.preScale(scale, scale);
        matrix.postTranslate(dx, dy);

        // Inverts in place, so the matrix now maps mask coordinates onto the original's
        // coordinates.
        matrix.invert(matrix);
        canvas.drawBitmap(m, matrix, targetPaint);

        // SRC_IN keeps the incoming original pixels only where the already drawn mask has alpha,
        // weighted by that alpha.
        targetPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(oriBmp, null,new RectF(0,0,oriBmp.getWidth(),oriBmp.getHeight()), targetPaint);

        DebugLog2.logMessage("zzz mask bitmap by ori>>> m = , m = " + matrix.toShortString());

        return maskBmp;
    }


    /**
     * Any failure while creating the interpreter is printed, sent to Crashlytics and logged as an
     * analytics event, and interpreter stays null. The output buffer holds one float per pixel per
     * class: 513*513*21*4 = 22,106,196 bytes.
     */
    private void initModel(Context context) {

        try {
            interpreter = createInterpreter(context, SpriteInfoManager.getInstance().getCache().getPath() +"/" + MODEL_FILE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Analytics.logEvent("initSegmentError");
        }

        // 每个像素每个分类一个float
        inputBuffer = ByteBuffer.allocateDirect(INPUT_SIZE *
                INPUT_SIZE * NUM_CLASSES * 4);
        // Native order matches how the interpreter writes floats, so getFloat in decodeSegmentMask
        // reads correct values.
        inputBuffer.order(ByteOrder.nativeOrder());

        // 0号背景透明，其余分类为不透明黑色
        labelColors[0] = 0x00000000; // 0号背景
        // Index 0 stays fully transparent; classes 1 to 20 all map to opaque black, so the mask
        // separates background from everything else.
        for (int i = 1; i < labelColors.length; i++) {
            labelColors[i] = 0xFF000000; // 0xAARRGGBB
        }


        // Created once here and reset at the start of every segment call.
        matrix = new Matrix();
    }

    private void cleanup() {
    }

    /**
     * Map a MODEL file and convert into a memory buffer
     *
     * @param context   context object
     * @param modelName file name of the MODEL in the assets folder
     * @return a byte buffer containing all the data of MODEL
     */
    private MappedByteBuffer loadModelFile(Context context, String modelName) {
        // Memory-maps the asset's byte range read-only; openFd works only for assets stored
        // uncompressed, and any IOException yields null.
        try {
            AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(modelName);
            FileInputStream inputStream = new FileInputStream(assetFileDescriptor.getFileDescriptor());
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = assetFileDescriptor.getStartOffset();
            long declaredLength = assetFileDescriptor.getDeclaredLength();
            MappedByteBuffer outByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
            assetFileDescriptor.close();
            return outByteBuffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Build a color overlay by processing predicted float value from the modelFile
     * result
     */
    @ColorInt
    private int[] buildColorOverlay(
            ByteBuffer byteBuffer,
            int w,int h
    ) {
        // Reads w*h floats with relative getFloat, so it starts at the buffer's current position
        // and advances it. Each float v gives b = 1 - v. If b > 0.9, the pixel is transparent. If
        // 0.2 < b <= 0.9, the pixel is blue with alpha (int)(b*182.9 - 36.6 + 0.5); b=0.5 gives 55
        // and b=0.9 gives 128. Otherwise the pixel is opaque white.
        int[] colorArray = new int[w*h];
        for (int i = 0; i < w*h; i++) {
            double backgroundColor = 1.0f - byteBuffer.getFloat();
            if (backgroundColor > 0.9d) {
                // High values are transparent
                colorArray[i] = Color.argb(0, 255, 0, 0);
            } else if (backgroundColor > 0.2d) {
                // Blue with an alpha growing with the value
                int alpha = (int) ((backgroundColor * 182.9) - 36.6 + 0.5);
                colorArray[i] = Color.argb(alpha, 0, 0, 255);
            } else {
                // Low values are opaque white
                colorArray[i] = Color.argb(255, 255, 255, 255);
            }
        }

        return colorArray;
    }

    /**
     * Returns the margin left on one side when a side of length miniSize is scaled into max; with
     * factor 2 the image is centered. For example, an 800x400 image in a 513 square gives scale
     * 0.64125, dx 0 and dy (513 - 256.5)/2 = 128.25.
     */
    private float computeOffset(int miniSize, float scale, float max, float factor) {
        return  (max - miniSize * scale) / factor;
    }


    /**
     * 调整分割结果为原图比例
     * */
    private void resizeResultToOrigin(ImageSegmentResult result, Bitmap oriBmp, int originSize, int size) {
        if(result == null || oriBmp == null || result.scaledMaskBitmap == null){
            return;
        }
        float h_div_w = result.scaledMaskBitmap.getHeight() * 1.0f / result.scaledMaskBitmap.getWidth();
        float h_div_w_origin = oriBmp.getHeight() * 1.0f / oriBmp.getWidth();

        if(h_div_w == h_div_w_origin){//相同比例，不需要处理
            DebugLog2.logMessage("resizeSegmentResultFromOriginScale the same scale. return ");
            return;
        }

        try {
            int max = Math.max(originSize,size);

            int origin_w = oriBmp.getWidth();
            int origin_h = oriBmp.getHeight();
            int target_w;
            int target_h;
            if(origin_h > origin_w){
                target_h = max;
                target_w = (int) ((origin_w * 1.0f / origin_h) * max);
            }else if(origin_h < origin_w){
                target_w = max;
                target_h = (int) ((origin_h * 1.0f / origin_w) * max);
            }else{
                target_w = origin_w;
                target_h = origin_h;
            }

            // createBitmap throws if the target region exceeds a source bitmap; the catch only
            // prints, so fields assigned before the throw keep their new values.
            result.scaledMaskBitmap = Bitmap.createBitmap(result.scaledMaskBitmap,0,0, target_w, target_h);
            result.maskBitmap = Bitmap.createBitmap(result.maskBitmap,0,0, target_w, target_h);
            result.resultBitmap = Bitmap.createBitmap(result.resultBitmap, 0, 0, target_w, target_h);

            DebugLog2.logMessage("result Bitmap w = " + result.resultBitmap.getWidth() + " h = " + result.resultBitmap.getHeight());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null if inference throws; otherwise maskBitmap holds the original-size cutout, and
     * resultBitmap is the blank 513x513 bitmap from decodeSegmentMask.
     */
    public ImageSegmentResult segment(Bitmap oriBmp) {
        // 把图片缩放为513*513，以输入给模型
        Bitmap scaledBitmap = Bitmap.createBitmap(INPUT_SIZE, INPUT_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);

        // Scaling by the longest side fits the whole picture inside the square; the shorter axis
        // is centered through dx or dy.
        float max = Math.max(oriBmp.getWidth(), oriBmp.getHeight());
        float edge = INPUT_SIZE;
        float scale = 1.0f * edge / max;
        float dx = computeOffset(oriBmp.getWidth(), scale, edge, 2.0f);
        float dy = computeOffset(oriBmp.getHeight(), scale, edge, 2.0f);

        matrix.reset();
        matrix.preScale(scale, scale);
        matrix.postTranslate(dx, dy);

        // The gray fill pads the area of the square the scaled picture leaves uncovered.
        canvas.drawColor(Color.parseColor("#808080"));
        canvas.drawBitmap(oriBmp, matrix, null);

        // 将Bitmap转换成模型输入的ByteBuffer
        ByteBuffer ibuffer = BitmapUtils.toNormalizedBuffer(scaledBitmap, INPUT_SIZE, INPUT_SIZE, 0.0f, 255.0f);

        preprocessTime = SystemClock.uptimeMillis() - preprocessTime;
        inferenceTime = SystemClock.uptimeMillis();

        // 送入模型显示执行分割
        try {
            // 执行模型
            interpreter.run(ibuffer, inputBuffer);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            // Deletes the cached model file at the same path initModel loaded from, so the file is
            // gone for later loads.
            String modelPath = SpriteInfoManager.getInstance().getCache().getPath() +"/" + MODEL_FILE_NAME;
            File file = new File(modelPath);
            if(file.exists()){
                file.delete();
            }
            e.printStackTrace();
            return null;
        }

        inferenceTime = SystemClock.uptimeMillis() - inferenceTime;
        DebugLog2.logMessage(  "ImageSegmentExecutor Time to run the model $imageSegmentationTime");

        flattenTime = SystemClock.uptimeMillis();
        ImageSegmentResult result = decodeSegmentMask(inputBuffer, INPUT_SIZE, INPUT_SIZE, scaledBitmap, labelColors);
        flattenTime = SystemClock.uptimeMillis() - flattenTime;
        DebugLog2.logMessage(  "ImageSegmentExecutor Time to flatten the mask result $maskFlatteningTime");
        totalTime = SystemClock.uptimeMillis() - totalTime;
        DebugLog2.logMessage(  "ImageSegmentExecutor Total time execution $fullTimeExecutionTime");

        if(result.maskBitmap!= null){
            Bitmap maskBmp = Bitmap.createBitmap(oriBmp.getWidth(), oriBmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(maskBmp);

            Paint targetPaint = new Paint();
            targetPaint.setAntiAlias(true);
            targetPaint.setFilterBitmap(true);
            targetPaint.setMaskFilter(new BlurMaskFilter(0.5f, BlurMaskFilter.Blur.NORMAL));
            Matrix mMatrix = new Matrix();
            // The inverse of the letterbox matrix carries mask pixels back onto the original
            // canvas; with scale 0.64125 and dy 128.25, mask row 128.25 lands on original row 0.
            matrix.invert(mMatrix);
            mCanvas.drawBitmap(result.maskBitmap, mMatrix, targetPaint);
            // Drawing the original with SRC_IN keeps its pixels only where the mask is opaque,
            // leaving the background transparent.
            targetPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mCanvas.drawBitmap(oriBmp,null,new RectF(0,0,oriBmp.getWidth(),oriBmp.getHeight()),targetPaint);
            // Replaces the 513x513 mask with the original-size cutout; scaledMaskBitmap is never
            // set here.
            result.maskBitmap = maskBmp;
        }

        return result;
    }



}
