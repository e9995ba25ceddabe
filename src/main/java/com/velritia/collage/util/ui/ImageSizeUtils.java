/*
 * Chooses the maximum pixel size for loaded images from the number of images and the device class
 * reported by App. getMaxSizeForImageCount buckets the count and defers to getDefaultImageSize for
 * one or two images. That method reads the saved photo-resolution preference and picks from tables
 * by memory class and API level.
 */
package com.velritia.collage.util.ui;

import android.os.Build;

import com.velritia.collage.App;
import com.velritia.collage.settings.PreferenceHelper;

public class ImageSizeUtils {

    /**
     * Low memory is tested before high memory in each bucket. Counts of 0 or above 9 keep the 640
     * starting value; for example 4 images give 1080 on a high-memory device and 800 on a
     * low-memory one.
     */
    public static int getMaxSizeForImageCount(int imageCount) {
        boolean isLowMemory = App.isLowMemory();
        boolean isHighMemory = App.isHighMemory();

        int maxImageSize = 640;
        switch (imageCount) {
            case 1:
            case 2:
                maxImageSize = ImageSizeUtils.getDefaultImageSize();
                break;
            case 3:
            case 4:
                maxImageSize = isLowMemory ? 800 : (isHighMemory ? 1080 : 960);
                break;
            case 5:
            case 6:
            case 7:
                maxImageSize = isLowMemory ? 640 : (isHighMemory ? 1080 : 960);
                break;
            case 8:
            case 9:
                maxImageSize = isLowMemory ? 400 : 500;
                break;
            default:
                break;
        }
        return maxImageSize;
    }

    /**
     * Tablets and low-memory devices use defaultImageSize; otherwise saveSolution 1 and 2 pick
     * larger sizes and any other value the smallest of its row, so solution 2 on a high-memory
     * phone gives 2048.
     */
    public static int getDefaultImageSize() {
        int saveSolution = PreferenceHelper.getPhotoSaveSolution(App.getAppContext());

        if (App.isTablet() || App.isLowMemory()) {
            return defaultImageSize(saveSolution);
        }

        int resultVal;
        if (App.isHighMemory()) {
            switch (saveSolution) {
                case 1:
                    resultVal = 1660;
                    break;
                case 2:
                    resultVal = 2048;
                    break;
                default:
                    resultVal = 1280;
                    break;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            switch (saveSolution) {
                case 1:
                    resultVal = 1280;
                    break;
                case 2:
                    resultVal = 1660;
                    break;
                default:
                    resultVal = 1080;
                    break;
            }
        } else {
            switch (saveSolution) {
                case 1:
                    resultVal = 1080;
                    break;
                case 2:
                    resultVal = 1280;
                    break;
                default:
                    resultVal = 960;
                    break;
            }
        }
        return resultVal;
    }

    // sizes for tablets and low-memory devices
    private static int defaultImageSize(int saveSolution) {
        // 720 covers every saveSolution other than 1 or 2.
        int resultVal = 720;
        switch (saveSolution) {
            case 1:
                resultVal = 960;
                break;
            case 2:
                resultVal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 1280 : 1080;
                break;
        }
        return resultVal;
    }
}
