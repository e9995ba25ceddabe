/*
 * Builds a process-wide list of PatternInfo entries, created lazily: two tiled brushes, eight
 * brushes that are not tiled, tiled images from four themed sets interleaved by index, and
 * fourteen christmas images. The constructor fills the list once, and the getters refill it only
 * when they find it empty. Most entries go in through positional inserts, so each insert's index
 * depends on how many entries earlier calls have already added.
 */
package com.velritia.collage.artstyle;

import com.velritia.collage.model.EResType;
import com.velritia.collage.model.PatternInfo;

import java.util.ArrayList;
import java.util.Locale;

public class PatternCatalog {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * catalog.
     */
    private static volatile PatternCatalog instance;
    /**
     * getPatterns returns this list itself, so a change made by any caller is seen by every user
     * of the singleton.
     */
    private ArrayList<PatternInfo> patterns;

    private PatternCatalog() {
        patterns = new ArrayList<>();
        initPatterns();
    }

    public static PatternCatalog getInstance() {
        if ( instance == null ) {
            synchronized ( PatternCatalog.class ) {
                if ( instance == null ) {
                    instance = new PatternCatalog();
                }
            }
        }

        return instance;
    }

    private void initPatterns() {
        PatternInfo info = PatternInfo.ItemByInfo("brush_blur", "smudge/paintBrush/icon_blur.png",EResType.ASSET,  "maoboli");
        info.isTiledImage = true; // 铺满图像
        addPattern(info);
        
        info = PatternInfo.ItemByInfo("brush_mosaic", "smudge/paintBrush/icon_mosaic.png",EResType.ASSET, "mosaic");
        info.isTiledImage = true; // 铺满图像
        addPattern(info);

        // The list holds exactly i entries at each step, so inserting at i appends:
        // brush_1..brush_8 (icon001..icon008) land at indices 2..9.
        for (int i = 2; i < 10; i++) {
            info = PatternInfo.ItemByInfo(String.format(Locale.US, "brush_%d", i-1), String.format(Locale.US, "smudge/paintBrush/icon%03d.png", i-1),
                    EResType.ASSET, String.format(Locale.US, "smudge/paintBrush/res%03d.png", i-1));
            info.isTiledImage = false;
            addPatternAt(info, i);
        }

        // Each pass inserts four items at indices that grow with i, pushing earlier items right so
        // the sets interleave. For i=0 they land at 10, 11, 12 and 13. For i=1, happy_time_2 goes
        // to 11 and moves dot_line_1 to 12, then dot_line_2 goes to 13, dessert_2 to 15 and
        // vegetable_2 to 17. No index exceeds the current size, and the list ends with 34 entries.
        for (int i = 0; i < 6; i++) {
            info = PatternInfo.ItemByInfo(String.format(Locale.US, "happy_time_%d", i+1), String.format(Locale.US, "pattern/happy_time_%d.jpg", i+1), EResType.ASSET, String.format(Locale.US, "pattern/happy_time_%d.jpg", i+1));
            info.isTiledImage = true; // 铺满图像
            addPatternAt( info, i + 10);

            info = PatternInfo.ItemByInfo(String.format(Locale.US, "dot_line_%d", i+1), String.format(Locale.US, "pattern/dot_line_%d.jpg", i+1), EResType.ASSET, String.format(Locale.US, "pattern/dot_line_%d.jpg", i+1));
            info.isTiledImage = true; // 铺满图像
            addPatternAt( info, i * 2 + 1 + 10);

            info = PatternInfo.ItemByInfo(String.format(Locale.US, "dessert_%d", i+1), String.format(Locale.US, "pattern/dessert_%d.jpg", i+1), EResType.ASSET, String.format(Locale.US, "pattern/dessert_%d.jpg", i+1));
            info.isTiledImage = true; // 铺满图像
            addPatternAt( info, i * 3 + 2 + 10);

            info = PatternInfo.ItemByInfo(String.format(Locale.US, "vegetable_%d", i+1), String.format(Locale.US, "pattern/vegetable_%d.jpg", i+1), EResType.ASSET, String.format(Locale.US, "pattern/vegetable_%d.jpg", i+1));
            info.isTiledImage = true; // 铺满图像
            addPatternAt( info, i * 4 + 3 + 10);
        }
        // Christmas entries fill indices 28..41 in order and push the six entries that were at
        // 28..33 to 42..47, for 48 in total.
        for (int i = 0; i < 14; i++) {
            info = PatternInfo.ItemByInfo(String.format(Locale.US, "christmas_%d", i+1), String.format(Locale.US, "pattern/christmas_%d.jpg", i+1), EResType.ASSET, String.format(Locale.US, "pattern/christmas_%d.jpg", i+1));
            info.isTiledImage = true; // 铺满图像
            addPatternAt( info, i + 18 + 10);
        }
    }

    public void addPattern(PatternInfo info) {
        patterns.add(info);
    }

    /**
     * ArrayList.add throws IndexOutOfBoundsException when idx is negative or larger than the
     * current size.
     */
    public void addPatternAt(PatternInfo info, int idx) {
        patterns.add(idx, info);
    }

    /**
     * Moves every existing entry up one index, so any position a caller saved for getPattern now
     * points one entry earlier.
     */
    public void prependPattern(PatternInfo info) {
        patterns.add(0, info);
    }
    
    public ArrayList<PatternInfo> getPatterns() {
        // Rebuilds only when the list is empty; because callers get the list itself, one that
        // clears it causes a full refill on the next getter call.
        if (patterns.size() == 0) initPatterns();
        return patterns;
    }
    
    public int getPatternCount() {
        if (patterns.size() == 0) initPatterns();
        return patterns.size();
    }
    
    public PatternInfo getPattern(int index) {
        if (patterns.size() == 0) initPatterns();
        // Throws IndexOutOfBoundsException for any index outside 0..size-1.
        return patterns.get(index);
    }
}
