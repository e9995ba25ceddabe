package jp.co.cyberagent.android.gpuimage.sticker;

/**
 * Configuration of a face sticker, as read from its JSON (field names match the keys): the
 * texture image and how the sticker is sized and anchored on the face.
 */
public class StickerConfig {

    private Params params;

    public Params getParams() {
        return params;
    }

    /**
     * Values are kept as the JSON strings; width and height are scales of the face axis, the
     * anchor type 0 (half), 1 (three quarters) or 2 (full length of the axis).
     */
    public static class Params {
        private String textureName;
        private String width;
        private String height;
        private String anchorType;

        public String getTextureName() {
            return textureName;
        }

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }

        public String getAnchorType() {
            return anchorType;
        }
    }
}
