package com.velritia.collage.ui.artlab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velritia.collage.artstyle.ArtStyleConfig;
import com.velritia.collage.artstyle.ArtStyleDownloader;
import com.velritia.collage.model.ArtStyleInfo;
import com.velritia.collage.ui.artlab.view.ArtStyleInfoScrollView;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.ConfirmDialog;
import com.velritia.collage.ui.photoselector.PhotoLoadTask;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.FileEnDecrypt;
import com.velritia.collage.util.NCNNStyleModel;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collagemaker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Art Lab editor: shows the photo picked in NewSinglePhotoSelectorActivity (startForArtLab) under the
 * strip of art styles. A style that is not on the device is downloaded first; it is then applied to
 * the photo by the ncnn style model (NCNNStyleModel, with the encrypted model and parameter files read
 * through FileEnDecrypt), and the result can be saved.
 */
public class ArtLabEditActivity extends BaseActivity implements View.OnClickListener,
        PhotoLoadTask.PhotoSelectorListener, ArtStyleInfoScrollView.OnStyleClickListener,
        ArtStyleDownloader.ArtStyleCallback {

    private static final String TAG = "ArtLabEditActivity";

    private static final String EXTRA_IMAGE_URI = "Image_Uri";
    private static final String EXTRA_STYLE_ID = "Style_ID"; // 指定风格Id

    /**
     * The longer side of the image the style model works on; the photo is handed over at its own size
     * and the model scales it to this.
     */
    private static final int STYLE_INPUT_SIZE = 512;

    private FrameLayout backButton, saveButton;
    private ImageView imageView;
    private View loadingView;
    private ArtStyleInfoScrollView styleScrollView;

    private Bitmap srcBitmap; // 原图
    private Bitmap styledBitmap; // 风格化之后的图
    private String imageUri;
    private int styleId;

    private ArtStyleInfo currentStyle;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private PhotoLoadTask photoSelector;

    /**
     * styleId 0 opens the strip at its first style; no style is applied until one is tapped.
     */
    public static void start(Activity act, String imageUri, int styleId) {
        Intent intent = new Intent(act, ArtLabEditActivity.class);
        intent.putExtra(EXTRA_IMAGE_URI, imageUri);
        intent.putExtra(EXTRA_STYLE_ID, styleId);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_art_lab_edit);

        initViews();

        readIntentData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (photoSelector != null) {
            photoSelector.setListener(null);
        }
        executor.shutdown();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);

        imageView = findViewById(R.id.iv_art_image);
        loadingView = findViewById(R.id.ly_loading);

        styleScrollView = findViewById(R.id.art_style_scroll_view);
        styleScrollView.setItemClickListener(this);
        styleScrollView.setArtStyleInfos(ArtStyleConfig.getInstance().getStyleInfos());

        // The remote list replaces the bundled one once it arrives.
        ArtStyleConfig.getInstance().fetchRemoteConfig(s -> {
            if (!isFinishing()) {
                styleScrollView.setArtStyleInfos(ArtStyleConfig.getInstance().getStyleInfos());
                styleScrollView.scrollToStyle(styleId);
            }
        });
    }

    private void readIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            styleId = intent.getIntExtra(EXTRA_STYLE_ID, 0);
            imageUri = intent.getStringExtra(EXTRA_IMAGE_URI);
        }

        // The named style is only shown; it is applied, or unlocked, when tapped like any other.
        styleScrollView.scrollToStyle(styleId);
        styleScrollView.setItemSelectedById(styleId);

        if (imageUri != null) {
            startPhotoSelector(Uri.parse(imageUri));
        } else {
            showPhotoErrorDialog();
        }
    }

    /**
     * 加载Uri对应的图片
     */
    private void startPhotoSelector(Uri uri) {
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);

            photoSelector = new PhotoLoadTask();
            photoSelector.setListener(this);
            photoSelector.setUris(uris);
            photoSelector.setMaxCount(1);
            photoSelector.setMaxSize(ImageSizeUtils.getDefaultImageSize());
            photoSelector.execute(uris);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPhotosSelected(ArrayList<Bitmap> bitmaps, int requestCode) {
        if (bitmaps == null || bitmaps.isEmpty() || bitmaps.get(0) == null) {
            showPhotoErrorDialog();
            return;
        }

        srcBitmap = bitmaps.get(0);
        imageView.setImageBitmap(srcBitmap);
    }

    @Override
    public void onProcessFailed(int requestCode) {
        showPhotoErrorDialog();
    }

    /**
     * 显示图片错误弹窗，确认后关闭本页
     */
    private void showPhotoErrorDialog() {
        String title = "Photo Error";
        String message = getString(R.string.photo_crop_error);

        ConfirmDialog.showWithoutClose(getSupportFragmentManager(), title, message, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_save) {
            saveImage();
        }
    }

    /**
     * Called by the strip for a style that is free, rated or unlocked. One that is not on the device
     * yet is downloaded first.
     */
    @Override
    public void onStyleSelected(ArtStyleInfo artStyleInfo) {
        if (artStyleInfo == null || srcBitmap == null) {
            return;
        }

        currentStyle = artStyleInfo;
        styleScrollView.setItemSelectedById(artStyleInfo.resId);
        showLoading();

        if (ArtStyleConfig.getInstance().isDownloaded(artStyleInfo)) {
            applyStyle(artStyleInfo);
        } else {
            ArtStyleDownloader.getInstance().downloadArtStyle(artStyleInfo, this);
        }
    }

    @Override
    public void onSuccess2(ArtStyleInfo styleInfo) {
        runOnUiThread(() -> {
            styleScrollView.notifyAdapter();
            // Only the style tapped last is applied, and only while the editor is still open.
            if (styleInfo == currentStyle && !executor.isShutdown()) {
                applyStyle(styleInfo);
            }
        });
    }

    @Override
    public void onFailure2(ArtStyleInfo styleInfo) {
        runOnUiThread(() -> {
            hideLoading();
            Toast.makeText(this, getString(R.string.process_failed), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The style model runs on the worker thread; the result, or the error, comes back on the UI
     * thread.
     */
    private void applyStyle(ArtStyleInfo styleInfo) {
        final Bitmap source = srcBitmap;
        executor.execute(() -> {
            Bitmap result = null;
            try {
                result = transformStyle(source, styleInfo);
            } catch (Exception | UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError: the ncnn_style library could not be loaded.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            final Bitmap styled = result;
            runOnUiThread(() -> onStyleApplied(styleInfo, styled));
        });
    }

    /**
     * Returns null when the model or its parameters can't be read or the model does not accept them.
     */
    private Bitmap transformStyle(Bitmap source, ArtStyleInfo styleInfo) {
        byte[] param = FileEnDecrypt.readCommonParam(this);
        byte[] model = FileEnDecrypt.readEncryptedFile(styleInfo.getRealModelPath());
        if (param == null || model == null) {
            DebugLog2.logTagged(TAG, "style model not readable: " + styleInfo.getRealModelPath());
            return null;
        }

        NCNNStyleModel styleModel = new NCNNStyleModel();
        if (!styleModel.InitNCNNmodelFromArray(model, param)) {
            DebugLog2.logTagged(TAG, "style model init failed: " + styleInfo.resId);
            return null;
        }

        int w = source.getWidth();
        int h = source.getHeight();
        float scale = Math.min(1f, STYLE_INPUT_SIZE / (float) Math.max(w, h));
        int sendW = Math.max(1, Math.round(w * scale));
        int sendH = Math.max(1, Math.round(h * scale));

        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // The model hands the pixels back at the photo's size.
        int[] styled = styleModel.NCNNStyleTransformInt(w, h, pixels, sendW, sendH);
        if (styled == null || styled.length < w * h) {
            return null;
        }
        return Bitmap.createBitmap(styled, w, h, Bitmap.Config.ARGB_8888);
    }

    private void onStyleApplied(ArtStyleInfo styleInfo, Bitmap styled) {
        if (isFinishing()) {
            return;
        }
        hideLoading();

        if (styled == null) {
            Toast.makeText(this, getString(R.string.process_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        styledBitmap = styled;
        imageView.setImageBitmap(styledBitmap);
    }

    /**
     * 保存图片. Saves the styled photo, or the photo itself while no style has been applied.
     */
    private void saveImage() {
        final Bitmap bitmap = styledBitmap != null ? styledBitmap : srcBitmap;
        if (bitmap == null) {
            return;
        }

        showLoading();
        executor.execute(() -> {
            File file = PhotoFileUtils.saveBitmapToStorage(bitmap);
            if (file != null) {
                PhotoFileUtils.refreshMediaStore(file.getAbsolutePath(), this);
            }

            runOnUiThread(() -> {
                hideLoading();
                if (file != null) {
                    PhotoShareActivity.start(this, Uri.fromFile(file));
                } else {
                    Toast.makeText(this, getString(R.string.process_failed), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }
}
