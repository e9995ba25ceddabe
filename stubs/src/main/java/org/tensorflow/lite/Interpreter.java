// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite), whose served library
// holds only Android native code and cannot run here. It stands for the app's segmentation model
// (a DeepLab-style net: a float RGB image in, one score per pixel and class out). Loading checks that
// the model file is there and carries the TFLite file identifier, as the real loader does; running
// computes a foreground mask from the input image itself: pixels close to a colour that fills a good
// share of the image border count as background (class 0), every other pixel as a person (class 15).
package org.tensorflow.lite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Interpreter {

    /** Class that foreground pixels get: "person" in the PASCAL VOC labels the model was trained on. */
    private static final int FOREGROUND_CLASS = 15;
    /** A border colour counts when it covers at least this share of the border pixels. */
    private static final float BORDER_SHARE = 0.05f;
    /** Largest RGB distance (channels in 0..1) at which a pixel still matches a border colour. */
    private static final float MATCH_DISTANCE = 0.2f;

    public static class Options {
        int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }

    public Interpreter(File modelFile, Options options) {
        if (modelFile == null || !modelFile.isFile()) {
            throw new IllegalArgumentException("Could not open model file: " + modelFile);
        }
        byte[] header = new byte[8];
        int read = 0;
        try (InputStream in = new FileInputStream(modelFile)) {
            int n;
            while (read < header.length && (n = in.read(header, read, header.length - read)) > 0) {
                read += n;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read model file: " + modelFile, e);
        }
        // A TFLite flatbuffer carries its file identifier "TFL3" at bytes 4..7.
        if (read < header.length || header[4] != 'T' || header[5] != 'F' || header[6] != 'L' || header[7] != '3') {
            throw new IllegalArgumentException("Contents of " + modelFile + " does not encode a valid TensorFlow Lite model");
        }
    }

    /**
     * input: a square image of float RGB triples; output: room for one float score per pixel and
     * class, written from byte 0 in the output's byte order.
     */
    public void run(Object input, Object output) {
        if (!(input instanceof ByteBuffer) || !(output instanceof ByteBuffer)) {
            throw new IllegalArgumentException("input and output must be ByteBuffers");
        }
        ByteBuffer in = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order());
        ByteBuffer out = (ByteBuffer) output;
        int pixels = in.capacity() / 4 / 3;
        int side = (int) Math.round(Math.sqrt(pixels));
        if (side * side != pixels || pixels == 0) {
            throw new IllegalArgumentException("input is not a square float RGB image: " + in.capacity() + " bytes");
        }
        int classes = out.capacity() / 4 / pixels;
        if (classes <= FOREGROUND_CLASS || classes * pixels * 4 != out.capacity()) {
            throw new IllegalArgumentException("output of " + out.capacity() + " bytes does not fit " + pixels + " pixels");
        }

        float[] rgb = new float[pixels * 3];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = in.getFloat(i * 4);
        }
        List<float[]> background = borderColours(rgb, side);

        for (int p = 0; p < pixels; p++) {
            int winner = isBackground(rgb, p, background) ? 0 : FOREGROUND_CLASS;
            for (int c = 0; c < classes; c++) {
                out.putFloat((p * classes + c) * 4, c == winner ? 1f : 0f);
            }
        }
    }

    /** Mean colours of the coarse colour cells that fill at least BORDER_SHARE of the border ring. */
    private static List<float[]> borderColours(float[] rgb, int side) {
        Map<Integer, float[]> cells = new HashMap<>();
        int count = 0;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (y != 0 && y != side - 1 && x != 0 && x != side - 1) {
                    continue;
                }
                int p = y * side + x;
                int key = cell(rgb[p * 3]) << 8 | cell(rgb[p * 3 + 1]) << 4 | cell(rgb[p * 3 + 2]);
                float[] sum = cells.get(key);
                if (sum == null) {
                    sum = new float[4];
                    cells.put(key, sum);
                }
                sum[0] += rgb[p * 3];
                sum[1] += rgb[p * 3 + 1];
                sum[2] += rgb[p * 3 + 2];
                sum[3]++;
                count++;
            }
        }
        List<float[]> colours = new ArrayList<>();
        for (float[] sum : cells.values()) {
            if (sum[3] >= count * BORDER_SHARE) {
                colours.add(new float[]{sum[0] / sum[3], sum[1] / sum[3], sum[2] / sum[3]});
            }
        }
        return colours;
    }

    private static int cell(float channel) {
        return Math.max(0, Math.min(7, (int) (channel * 8)));
    }

    private static boolean isBackground(float[] rgb, int p, List<float[]> background) {
        for (float[] colour : background) {
            float dr = rgb[p * 3] - colour[0];
            float dg = rgb[p * 3 + 1] - colour[1];
            float db = rgb[p * 3 + 2] - colour[2];
            if (dr * dr + dg * dg + db * db <= MATCH_DISTANCE * MATCH_DISTANCE) {
                return true;
            }
        }
        return false;
    }
}
