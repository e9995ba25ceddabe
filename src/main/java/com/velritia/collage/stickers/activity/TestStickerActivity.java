/*
 * Loads sticker definitions from two bundled asset files on a background thread and queues every
 * sticker whose id is not already bundled. It downloads each queued sticker's zip over HTTP,
 * unpacks it into the public Downloads folder and renames the unpacked images to fixed names using
 * the zip's conf.json. The download button starts the queue only after loading has finished and no
 * earlier run is still being counted. The rename button then moves src.png and icon.png out of
 * each unpacked folder. The counters and result list are shared between a worker thread, OkHttp
 * callback threads and the UI thread; the callbacks update them while holding the lock on the
 * stickers list.
 */
package com.velritia.collage.stickers.activity;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velritia.collage.download.StickerParser;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.info.StickerTypeInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.common.JsonUtils;
import com.velritia.collage.util.common.ZipUtils;
import com.velritia.collagemaker.R;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestStickerActivity extends AppCompatActivity {

    private TextView tvDownloading;
    private TextView tvNumLeft;
    private TextView tvResName;
    private Button btnDownload;
    private Button btnRename;
    private OkHttpClient httpClient;
    /**
     * Set to the size of pendingStickers once loading ends; a run is treated as finished when
     * downloadedCount reaches it.
     */
    private int totalCount = 0;
    /**
     * Counts stickers whose request has failed, answered, or been skipped for a non-http URL, not
     * only successful saves.
     */
    private int downloadedCount = 0;
    private boolean downloading = false;
    /**
     * Grows on every downloadSticker call across runs and is only used in log lines.
     */
    private int downloadIndex = 0;
    /**
     * Volatile because loadStickers sets it on a background thread and the click handler reads it
     * on the UI thread; it is written last, so the lists are filled before a click can see true.
     */
    private volatile boolean loaded = false;
    /**
     * Seeded with a comma so each skipped id is appended after a separator; skipped ids 5 and 9
     * give ",,5,9".
     */
    private String nullUrlIds = ",";


    // 图标下载
    private ArrayList<StickerInfo> stickers = new ArrayList<>();
    /**
     * Stickers from body_sticker.json with an http URL whose id is not in loadedStickers, sorted
     * by id before a run.
     */
    private ArrayList<StickerInfo> pendingStickers = new ArrayList<>();
    private ArrayList<StickerCategoryInfo> categories = new ArrayList<>();
    private ArrayList<StickerTypeInfo> types = new ArrayList<>();
    /**
     * Every sticker item from sticker_json.json, used only to filter out ids that are already
     * bundled.
     */
    private ArrayList<StickerInfo> loadedStickers = new ArrayList<>();


    // 文件相关
    private final String bodyJsonName = "body_sticker.json";    // 分类配置文件
    private final String resFolderPrefix = "res_sticker";       // 资源文件前缀
    private final String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    private final String stickerJsonName = "sticker_json.json";

    /**
     * Runs one task on a fresh pool that walks every type, group and item from body_sticker.json
     * and requests each sticker in order, then logs the ids skipped for lacking an http URL;
     * shutdown lets that task finish but accepts no new ones.
     */
    private void downloadAllTypes(){
        nullUrlIds = ",";
        //创建线程池
        ExecutorService executorService = Executors.newCachedThreadPool();
        Semaphore semaphore = new Semaphore(3);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one task takes a permit from this three-permit semaphore, so the
                    // acquire does not block.
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    for(int index = 0 ; index < types.size() ; index++){
                        StickerTypeInfo type = types.get(index);
                        for(int groupIndex = 0 ; groupIndex < type.typeArray.size() ; groupIndex++){
                            StickerCategoryInfo group = type.typeArray.get(groupIndex);
                            for(int stIndex = 0 ; stIndex < group.items.size() ; stIndex++){
                                StickerInfo st = group.items.get(stIndex);
                                downloadSticker(st);
                            }
                        }
                    }

                    DebugLog2.logMessage("null url ids = " + nullUrlIds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                semaphore.release();
            }
        });
        //关闭线程池
        executorService.shutdown();
    }

    /**
     * Same single-task pattern as downloadAllTypes, but only over pendingStickers; the loop just
     * enqueues requests, so it ends before the downloads themselves complete.
     */
    private void downloadOthers(){
        DebugLog2.logMessage("downloadOthers count = " + pendingStickers.size());
        //创建线程池
        ExecutorService executorService = Executors.newCachedThreadPool();
        Semaphore semaphore = new Semaphore(3);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    for(int index = 0 ; index < pendingStickers.size() ; index++){
                        StickerInfo st = pendingStickers.get(index);
                        downloadSticker(st);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                semaphore.release();
            }
        });
        //关闭线程池
        executorService.shutdown();
    }

    private void initViews() {
        tvDownloading = findViewById(R.id.tv_downloading);
        tvResName = findViewById(R.id.tv_res_name);
        tvNumLeft = findViewById(R.id.tv_num_left);
        btnDownload = findViewById(R.id.btn_download);
        btnRename = findViewById(R.id.btn_rename);

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the sticker lists are loaded, and repeated taps until
                // every pending sticker has been counted.
                if(downloading || !loaded){
                    return;
                }

                // Reset before starting so the completion check against totalCount starts from
                // zero for this run.
                downloadedCount = 0;
                downloading = true;
                downloadOthers();
            }
        });

        btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameDownloadFiles();
            }
        });
    }

    /**
     * Linear scan over loadedStickers, so filtering n parsed items against m bundled ones costs n
     * times m comparisons; it must run after loadConfigStickers has filled the list.
     */
    private boolean containsResId(int rid) {
        for(int index = 0 ; index < loadedStickers.size() ; index++){
            if(loadedStickers.get(index).resId == rid){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs off the UI thread from onCreate; the bundled list must load before parseBodyJson,
     * because parsing checks each id against it.
     */
    private void loadStickers(){
        loadConfigStickers(stickerJsonName);
        parseBodyJson();

        totalCount = pendingStickers.size();
        DebugLog2.logMessage("totalCount = " + totalCount);
        // Sorts ascending by resId using comparisons instead of subtraction, so ids far apart
        // cannot overflow; the smallest and largest ids then sit at the two ends.
        Collections.sort(pendingStickers, new Comparator<StickerInfo>() {
            @Override
            public int compare(StickerInfo leftInfo, StickerInfo rightInfo) {
                if (leftInfo.resId > rightInfo.resId) {
                    return 1;
                } else if (leftInfo.resId < rightInfo.resId) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        if(pendingStickers.size() > 0) {
            int minId = pendingStickers.get(0).resId;
            int maxId = pendingStickers.get(pendingStickers.size() - 1).resId;
            DebugLog2.logMessage("maxId = " + maxId + " minId = " + minId);
        }
        loaded = true;
    }

    /**
     * Joins the lines without any separator, which is enough for the JSON in conf.json but drops
     * line breaks from any other text.
     */
    private String readTextFile(String filename) throws IOException {
        FileReader fileReader = new FileReader(filename);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        StringBuffer strBuffer = new StringBuffer();
        String itemIconName = "";
        while ((itemIconName = bufferedReader.readLine()) != null){
            strBuffer.append(itemIconName);
        }
        bufferedReader.close();
        fileReader.close();
        return strBuffer.toString();
    }

    /**
     * Walks data[].tags[].typeArray[].listArray[] to build types, categories and items; an item is
     * kept only if its zipUrl starts with "http", and a missing id becomes 0.
     */
    private void parseBodyJson() {
        try {
            final String content = AssetUtils.readAssetText(TestStickerActivity.this, bodyJsonName);
            if (content != null) {
                final JSONObject jsonObject = new JSONObject(content);
                final JSONArray datasJsonArray = jsonObject.getJSONArray("data");
                for (int index = 0; index < datasJsonArray.length(); index++) {
                    JSONObject tempJsonObj = datasJsonArray.getJSONObject(index);
                    // 所有Array
                    JSONArray tagsJsonArray = JsonUtils.getJsonArray(tempJsonObj, "tags");
                    for (int tagIndex = 0; tagIndex < tagsJsonArray.length(); tagIndex++) {

                        JSONObject tagJsonObject = tagsJsonArray.getJSONObject(tagIndex);

                        StickerTypeInfo typeInfo = new StickerTypeInfo();
                        typeInfo.typeId = JsonUtils.getInt(tagJsonObject, "typeId");
                        typeInfo.typeNameEN = JsonUtils.getString(tagJsonObject, "typeNameEN");
                        typeInfo.typeArray = new ArrayList<>();

                        // 类别array
                        JSONArray typeJsonArray = JsonUtils.getJsonArray(tagJsonObject, "typeArray");
                        for (int typeIndex = 0; typeIndex < typeJsonArray.length(); typeIndex++) {

                            JSONObject typeJsonObject = typeJsonArray.getJSONObject(typeIndex);

                            StickerCategoryInfo groupBaseInfo = new StickerCategoryInfo();
                            groupBaseInfo.groupId = JsonUtils.getInt(typeJsonObject, "groupId");
                            groupBaseInfo.groupName = JsonUtils.getString(typeJsonObject, "groupName");
                            groupBaseInfo.items = new ArrayList<>();

                            JSONArray listJsonArray = JsonUtils.getJsonArray(typeJsonObject, "listArray");
                            for(int listIndex = 0 ; listIndex < listJsonArray.length() ; listIndex++){
                                JSONObject listJsonObject = listJsonArray.getJSONObject(listIndex);

                                StickerInfo info = new StickerInfo();
                                info.resId = JsonUtils.getIntOrDefault(listJsonObject, "id", 0);
                                info.zipUrl = JsonUtils.getString(listJsonObject, "zipUrl");

                                // A kept item always joins its group, but joins pendingStickers
                                // only when its id is not already bundled; the same id listed
                                // twice in this file is queued twice because only loadedStickers
                                // is checked.
                                if(!TextUtils.isEmpty(info.zipUrl) && info.zipUrl.startsWith("http")){
                                    groupBaseInfo.items.add(info);
                                    if(!containsResId(info.resId)){
                                        pendingStickers.add(info);
                                    }
                                }
                            }
                            // 添加
                            typeInfo.typeArray.add(groupBaseInfo);

                            categories.add(groupBaseInfo);
                        }
                        types.add(typeInfo);
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Reads a top-level JSON array of types from the named asset, lets StickerParser build each
     * type, and flattens all of their group items into loadedStickers; an empty name or empty file
     * leaves the list empty.
     */
    private void loadConfigStickers(String configUrl){
        if (TextUtils.isEmpty(configUrl)) {
            return;
        }

        String json = AssetUtils.readAssetText(this, configUrl);

        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONArray typeArray = new JSONArray(json);
            for (int index = 0 ; index < typeArray.length() ; index++) {
                JSONObject typeObject = typeArray.getJSONObject(index);
                StickerTypeInfo info = StickerParser.parseType(typeObject);
                for(int groupIndex = 0 ; groupIndex < info.typeArray.size() ; groupIndex++){
                    StickerCategoryInfo tempGroupInfo = info.typeArray.get(groupIndex);
                    loadedStickers.addAll(tempGroupInfo.items);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks in Downloads for directories whose absolute path contains the resource prefix and has
     * more than one entry, then moves src.png and icon.png out beside the folder; for
     * .../res_sticker_1203 they become .../res_sticker_1203_src.png and
     * .../res_sticker_1203_icon.png.
     */
    private void renameDownloadFiles(){
        File folder = new File(downloadDir);
        if(!folder.exists() || !folder.isDirectory()){
            return;
        }

        DebugLog2.logMessage("进入Download文件夹");

        File[] files = folder.listFiles();

        for(int index = 0 ; index < files.length ; index++){
            File tempFile = files[index];
            if(!tempFile.exists() || !tempFile.isDirectory() || !tempFile.getAbsolutePath().contains(resFolderPrefix)){
                continue;
            }

            try{
                File[] images = tempFile.listFiles();
                String path = tempFile.getAbsolutePath();
                DebugLog2.logMessage("FillePath = " + path);
                // A folder with one entry or none is passed over; each renameTo result is only
                // logged, so a missing src.png or icon.png leaves nothing changed.
                if(images.length > 1){
                    File srcFile = new File(String.format("%s/src.png", path));
                    File icoFile = new File(String.format("%s/icon.png", path));

                    boolean succed1 = srcFile.renameTo(new File(String.format("%s_src.png", path)));
                    boolean succed2 = icoFile.renameTo(new File(String.format("%s_icon.png", path)));

                    if(succed1){ DebugLog2.logMessage("src rename succeed"); }
                    if(succed2){ DebugLog2.logMessage("icon rename succeed"); }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
        DebugLog2.logMessage("离开Download文件夹");
    }

    /**
     * Renames a file within folderPath and does nothing when the old file is absent; both names
     * come from a downloaded conf.json, so each resolved path must stay inside the folder.
     */
    private void renameFile(String folderPath, String oldName, String newName){
        String oldPath = folderPath + "/" + oldName;
        String newPath = folderPath + "/" + newName;
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        File folder = new File(folderPath);
        if(!isInsideFolder(folder, oldFile) || !isInsideFolder(folder, newFile)){
            DebugLog2.logMessage("rename skipped from:" + oldName + " to:" + newName);
            return;
        }
        if(oldFile.exists()){
            if(oldFile.renameTo(newFile)){
                DebugLog2.logMessage("rename succeed from:" + oldName + " to:" + newName);
            } else {
                DebugLog2.logMessage("rename failed from:" + oldName + " to:" + newName);
            }
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first; the trailing
     * separator makes the folder itself and a sibling such as res_sticker_12 next to res_sticker_1
     * count as outside, and an IOException also counts as outside.
     */
    private boolean isInsideFolder(File folder, File file) {
        try {
            String basePath = folder.getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called on the executor thread; a null info or empty URL returns without touching
     * downloadedCount, so such an entry keeps the run from ever reaching totalCount.
     */
    private void downloadSticker(final StickerInfo info) {

        if (info == null || TextUtils.isEmpty(info.zipUrl)) {
            return;
        }

        // Labels can only be set on the UI thread, so the current count and id are posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvDownloading.setText("正在下载素材：" + downloadedCount);
                tvResName.setText("素材id :" + info.resId);
            }
        });

        downloadIndex++;

        DebugLog2.logMessage("download index:" + downloadIndex + " id:" + info.resId + " url:" + info.zipUrl);

        String iconUrl = info.zipUrl;
        // 确保ZipUrl非空
        if (!TextUtils.isEmpty(iconUrl) && (iconUrl.startsWith("http") || iconUrl.startsWith("https"))) {
            Request request = new Request.Builder().url(iconUrl).build();
            // enqueue returns at once and the callbacks run on OkHttp threads, so several
            // downloads can overlap and finish in any order.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    DebugLog2.logMessage("download onFailure error:");
                    // Locks on the stickers list, the same monitor used in onResponse, so the
                    // counter and the downloading flag change together.
                    synchronized (stickers) {
                        downloadedCount++;
                        if (downloadedCount >= totalCount) {
                            downloading = false;
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    DebugLog2.logMessage("download onResponse");

                    // The whole save, including unzip and rename, runs while holding this lock, so
                    // responses are written to disk one at a time.
                    synchronized (stickers) {
                        // Counted before the body is read, so a failed HTTP status or a save error
                        // still advances the run.
                        downloadedCount++;

                        if (response.isSuccessful()) {
                            String code = "response.code()==" + response.code();
                            byte[] bytes = response.body().bytes();

                            saveSticker(bytes, info.resId, "icon.png");
                        }
                        response.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Remaining is derived as the pending size minus the counted
                                // answers; with 40 pending and 12 counted it shows 28.
                                tvNumLeft.setText("还剩下素材：" + (pendingStickers.size() - downloadedCount));
                            }
                        });

                        if (downloadedCount >= totalCount) {
                            downloading = false;
                        }
                    }
                }
            });
        } else {
            // A URL that does not start with http is counted as done at once and its id recorded
            // in nullUrlIds.
            downloadedCount++;

            nullUrlIds = String.format("%s,%d", nullUrlIds, info.resId);
        }

    }

    /**
     * Writes the bytes to Downloads/res_sticker_<id>.zip and unpacks them into
     * Downloads/res_sticker_<id>; for id 1203 that is res_sticker_1203.zip and folder
     * res_sticker_1203.
     */
    private boolean saveZip(byte[] data, int resId) {
        final String folder = String.format(Locale.US, "%s_%d", resFolderPrefix, resId);
        final String dir = downloadDir + "/" + folder + ".zip";
        final String unzipDir = downloadDir + "/" + folder;
        DebugLog2.logMessage("folder = " + dir);
        boolean zipRet = false;
        File zipFile = new File(dir);
        // An existing zip of the same name is kept and overwritten by writeBytes rather than
        // recreated.
        if (!zipFile.exists()) {
            try {
                zipFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // 保存zip文件
        zipRet = ZipUtils.writeBytes(data, dir);
        if (zipRet) {
            boolean unzip = false;
            try {
                ZipUtils.unzip(zipFile, unzipDir);
                unzip = true;
            } catch (Exception e) {
            }
            // The zip is deleted only after a successful unpack, and the result reports the
            // unpack, so a broken archive stays on disk and returns false.
            if (unzip && zipFile.exists()) {
                zipFile.delete();
            }
            zipRet = unzip;
        }

        return zipRet;
    }

    /**
     * Saves and unpacks the zip, then reads conf.json in the unpacked folder to find the original
     * icon and source names and renames them to icon.png and src.png.
     */
    public boolean saveSticker(byte[] data, int resId, String fileName) {
        try {
            final String folder = String.format(Locale.US, "%s_%d", resFolderPrefix, resId);
            final String dir = downloadDir + "/" + folder + "/" + fileName;
            // 保存zip文件
            boolean zipRet = saveZip(data, resId);
            if (zipRet) {

                DebugLog2.logMessage("zipFile succeed :" + resId);
                // 此时从conf.json文件中读取原始文件名，改成简单的命名
                String confPath = downloadDir + "/" + folder + "/conf.json";
                File confFile = new File(confPath);
                if(confFile.exists()){

                    String confJsonStr = null;
                    try {
                        confJsonStr = readTextFile(confPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    JSONObject confObject = null;

                    if(confJsonStr != null && confJsonStr.length() > 0){
                        try{
                            confObject = new JSONObject(confJsonStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(confObject != null){
                        // getString throws when either key is missing; the outer catch then skips
                        // the renames and the new StickerInfo entry.
                        String iconName = confObject.getString("iconUrl");
                        String srcName = confObject.getString("src");

                        renameFile(downloadDir + "/" + folder, iconName, "icon.png");
                        renameFile(downloadDir + "/" + folder, srcName, "src.png");

                        // Records the sticker with the fixed file names only after conf.json has
                        // been parsed; renames that fail or are skipped are only logged and do not
                        // stop this entry.
                        StickerInfo sInfo = new StickerInfo();
                        sInfo.resId = resId;
                        sInfo.icon = "icon.png";
                        sInfo.src = "src.png";

                        stickers.add(sInfo);
                    }
                } else {
                    DebugLog2.logMessage("config file does not exist");
                }

            } else {
                DebugLog2.logMessage("zipFile failed :" + resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_sticker);

        initViews();

        // Created before the loader thread starts, so it is set before loaded can become true and
        // a download can run.
        httpClient = new OkHttpClient();

        // Asset reading and JSON parsing run off the main thread; the download button stays inert
        // until this thread sets loaded.
        new Thread(() -> loadStickers()).start();

        DebugLog2.logMessage("rootPath:" + downloadDir);
    }
}
