/*
 * Keeps the app's catalogue of tiled background pattern groups as a lazily created singleton. On
 * creation it restores the groups from a string archive in a ResourceCache and, if that yields
 * nothing, fills it with built-in asset groups. Every later change is saved through a task that
 * writes a Gson snapshot under one archive key, with a shared semaphore so writes don't overlap. A
 * separate list comes from the bundled asset config and then the remote config. getDisplayGroups
 * merges it with the stored groups by resId, marking groups that have no stored match as online.
 */
package com.velritia.collage.artstyle;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.cache.codec.StringArchiveCodec;
import com.velritia.photoselector.image.BaseAsyncTask;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class BackgroundGridsManager {
    private static final String TAG = "BackgroundGridsManager";
    /**
     * Static and holding a single permit, so every AsyncArchiveTask from every instance waits its
     * turn before putting the JSON into the archive.
     */
    private static Semaphore archiveLock = new Semaphore(1);
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile BackgroundGridsManager instance = null;
    private static final String ARCHIVE_KEY = "background_archive_file";
    /**
     * Starts as a Vector but is replaced by whatever Gson builds in loadArchive, and can become
     * null there when the archived text parses to nothing.
     */
    private List<PatternGroupInfo> groups = new Vector<>();
    /**
     * Cache named "BackgroundGridsManager"; the whole group list lives in it as one JSON string
     * under ARCHIVE_KEY.
     */
    private ResourceCache archive;
    /**
     * 远程配置更新的配置
     */
    private List<PatternGroupInfo> parsedGroups;

    /**
     * Order matters: the archive must be read before the empty check, so defaults are only added,
     * and re-saved, when nothing usable was stored.
     */
    public BackgroundGridsManager(){
        archive = new ResourceCache(App.getAppContext(), "BackgroundGridsManager");
        loadArchive();
        if(groups == null || groups.size() == 0){
            applyDefaultGroups();
        }
    }

    public void onResume(){
    }

    public void onPause(){

    }

    /**
     * Merges the bundled asset config right away; the remote result, if it arrives and is
     * non-empty, is merged again and replaces parsedGroups.
     */
    public void loadRemoteConfig(){
        try {
            //配置文件
            String configJson = AssetUtils.readAssetText(App.getAppContext(), "json_home_pattern_config.json");
            if(!TextUtils.isEmpty(configJson)){
                mergeConfigJson(configJson);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        RemoteConfigManager configManager = RemoteConfigManager.getInstance();
        // Runs whenever RemoteConfigManager delivers the fetch result; a failed or empty result
        // leaves the asset-based parsedGroups as they are.
        configManager.fetchConfig("home_pattern_config", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                if(remoteConfigResult.success){
                    String jsonStr = remoteConfigResult.value;
                    if(!TextUtils.isEmpty(jsonStr)){
                        mergeConfigJson(jsonStr);
                    }
                }
                return null;
            }
        });
    }

    /**
     * The first check skips locking once the instance exists; the second, inside the class lock,
     * stops two threads from both constructing it.
     */
    public static BackgroundGridsManager getInstance(){
        if(instance == null){
            synchronized (BackgroundGridsManager.class){
                if(instance == null){
                    instance = new BackgroundGridsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live list, not a copy, so callers that modify it change what later lookups and
     * saves see.
     */
    public List<PatternGroupInfo> getGroups() {
        return groups;
    }

    public ResourceCache getArchive() {
        return archive;
    }

    /**
     * Items of the first group only, which after a fresh default build is the "Flower" group; null
     * when there are no groups.
     */
    public List<PatternInfo> getDefaultBgInfos(){
        if(groups == null || groups.size() <= 0){
            return null;
        }
        return groups.get(0).getBgInfos();
    }
    /**
     * 默认的背景分组
     */
    private List<PatternGroupInfo> buildDefaultGroups(){
        // Builds new objects on each call, so callers can change them without touching another
        // call's result. Each item is an asset marked as a tiled image.
        List<PatternGroupInfo> results = new ArrayList<>();
        PatternGroupInfo group = new PatternGroupInfo();
        group.resId = 1000;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1000_icon.png";
        group.name = "Flower";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<6;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "flower_bg_%d", i+1),
                    String.format(Locale.US, "pattern/flower_%d.png", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/flower_%d.png", i+1));
            // Item ids nest under the group id, e.g. group 1000 with i = 0 gives 1000 * 100 + 0 +
            // 1 = 100001, and its sixth item is 100006.
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);

        group = new PatternGroupInfo();
        group.resId = 1007;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1007_icon.png";
        group.name = "Love";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<5;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "love_bg_%d", i+1),
                    String.format(Locale.US, "pattern/pattern_e1_%02d.png", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/pattern_e1_%02d.png", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        group = new PatternGroupInfo();
        group.resId = 1001;
        group.setResType(EResType.ASSET);
        group.icon =  "pattern/1001_icon.png";
        group.name = "Happy Time";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<6;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "happy_time_%d", i+1),
                    String.format(Locale.US, "pattern/happy_time_%d.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/happy_time_%d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);

        //Dot Line
        group = new PatternGroupInfo();
        group.resId = 1004;
        group.setResType(EResType.ASSET);
        group.icon =  "pattern/1004_icon.png";
        group.name = "Dot Line";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<6;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "dot_line_%d", i+1),
                    String.format(Locale.US, "pattern/dot_line_%d.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/dot_line_%d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        //Christmas
        group = new PatternGroupInfo();
        group.resId = 1010;
        group.setResType(EResType.ASSET);
        group.icon =  "pattern/1010_icon.png";
        group.name = "Christmas";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<14;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "christmas_%d", i+1),
                    String.format(Locale.US, "pattern/christmas_%d.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/christmas_%d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        //Halloween
        group = new PatternGroupInfo();
        group.resId = 1008;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1008_icon.png";
        group.name = "Halloween";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<8;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "halloween_%d", i+1),
                    String.format(Locale.US, "pattern/halloween_%d.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/halloween_%d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        //Thanksgiving
        group = new PatternGroupInfo();
        group.resId = 1009;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1009_icon.png";
        group.name = "Thanksgiving";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<7;i++){
            // Here the second and fourth arguments differ: the second points at a "_icon" file,
            // e.g. "pattern/thanksgiving_1_icon.jpg", and the fourth at
            // "pattern/thanksgiving_1.jpg".
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "thanksgiving_%d", i+1),
                    String.format(Locale.US, "pattern/thanksgiving_%d_icon.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/thanksgiving_%d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        //Vegetable
        group = new PatternGroupInfo();
        group.resId = 1002;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1002_icon.png";
        group.name = "Vegetable";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<6;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "vegetable_%d", i+1),
                    String.format(Locale.US, "pattern/vegetable_%d.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/vegetable_%d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        //Dessert
        group = new PatternGroupInfo();
        group.resId = 1003;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1003_icon.png";
        group.name = "Dessert";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<6;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "dessert_%d", i+1),
                    String.format(Locale.US, "pattern/dessert_%d.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/dessert_%d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        //Leopard
        group = new PatternGroupInfo();
        group.resId = 1005;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1005_icon.png";
        group.name = "Leopard";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<6;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "leopard_bg_%d", i+1),
                    String.format(Locale.US, "pattern/leopard_%d.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/leopard_%d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        //Japanese
        group = new PatternGroupInfo();
        group.resId = 1006;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1006_icon.png";
        group.name = "Japanese";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<6;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "japanese_bg_%d", i+1),
                    String.format(Locale.US, "pattern/japanese_%d.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/japanese_%d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        //1011
        group = new PatternGroupInfo();
        group.resId = 1011;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1011_icon.jpg";
        group.name = "1011";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<12;i++){
            // %02d pads the index, so i = 0 gives name "101101", icon "pattern/101101_icon.jpg"
            // and image "pattern/101101.jpg".
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "1011%02d", i+1),
                    String.format(Locale.US, "pattern/1011%02d_icon.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/1011%02d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        //1012
        group = new PatternGroupInfo();
        group.resId = 1012;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1012_icon.jpg";
        group.name = "1012";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<15;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "1012%02d", i+1),
                    String.format(Locale.US, "pattern/1012%02d_icon.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/1012%02d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        //1013
        group = new PatternGroupInfo();
        group.resId = 1013;
        group.setResType(EResType.ASSET);
        group.icon = "pattern/1013_icon.jpg";
        group.name = "1013";
        group.setBgInfos(new ArrayList<PatternInfo>());
        for(int i=0; i<13;i++){
            PatternInfo bgInfo = PatternInfo.ItemByInfo(String.format(Locale.US, "1013%02d", i+1),
                    String.format(Locale.US, "pattern/1013%02d_icon.jpg", i+1),
                    EResType.ASSET,
                    String.format(Locale.US, "pattern/1013%02d.jpg", i+1));
            bgInfo.resId = group.resId * 100 + i + 1;
            bgInfo.isTiledImage = true;
            group.getBgInfos().add(bgInfo);
        }
        results.add(group);
        return results;
    }

    /**
     * Appends rather than replaces, so anything already in groups stays ahead of the defaults, and
     * the combined list is then archived.
     */
    private void applyDefaultGroups(){
        // the archive may have parsed to null
        if(groups == null){
            groups = new Vector<>();
        }
        groups.addAll(buildDefaultGroups());
        // Saves a snapshot asynchronously, so the archive may not hold these groups yet when the
        // constructor returns.
        saveGroups(groups);
    }

    /**
     * 解析配置中的背景分组，并补上默认分组
     */
    private void mergeConfigJson(String jsonConfig){
        // A parse exception is swallowed and leaves parsedGroups holding the result of the
        // previous merge, if any. An empty string returns before the default groups are added.
        try {
            if (TextUtils.isEmpty(jsonConfig)) {
                return;
            }
            //解析json
            parsedGroups = PatternGroupParser.parseGroups(jsonConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //默认的
        if(parsedGroups == null) {
            // Null here means no merge has succeeded yet, so the defaults alone become the config
            // list.
            parsedGroups = new ArrayList<>();
        }
        // Uses the group class's equals to skip defaults the config already has; missing ones go
        // to the end, after the config's own order.
        List<PatternGroupInfo> gs = buildDefaultGroups();
        for(PatternGroupInfo g : gs){
            // Only groups are compared; a default group that the config already has is not filled
            // with the default items.
            if(!parsedGroups.contains(g)){
                parsedGroups.add(g);
            }
        }
    }

    /**
     * Reads the archived JSON string; a missing entry leaves groups as the empty Vector.
     * clearGroups stores "", which Gson turns into null. groups.size() then throws, the catch
     * below deletes the entry, and the constructor rebuilds defaults.
     */
    private void loadArchive(){
        Object obj = archive.get(ARCHIVE_KEY, new StringArchiveCodec());
        if(obj != null){
            try{
                String json = (String)obj;
                Gson gson = new Gson();
                try {
                    groups = gson.fromJson(json, new TypeToken<List<PatternGroupInfo>>(){}.getType());
                    //丢弃那些没有图标的背景
                    for(int i=0; i<groups.size(); i++) {
                        // Filters in place, so the loaded groups keep their order and only items
                        // whose icon is null or empty are dropped.
                        PatternGroupInfo groupStickerInfo = groups.get(i);
                        List<PatternInfo> stickers = groupStickerInfo.getBgInfos();
                        // Items are collected first and removed afterwards, because removing
                        // inside the indexed loop would shift later items past j.
                        List<PatternInfo> wasteStickers = new ArrayList<>();
                        for (int j = 0; j < stickers.size(); j++) {
                            PatternInfo bgInfo = stickers.get(j);
                            if (bgInfo.icon == null || bgInfo.icon.length() == 0) {
                                wasteStickers.add(bgInfo);
                            }
                        }
                        if (wasteStickers.size() > 0) {
                            for (int j = 0; j < wasteStickers.size(); j++) {
                                // Removes by equality, so if the item class defines equals,
                                // another item equal to a dropped one could be removed instead.
                                stickers.remove(wasteStickers.get(j));
                            }
                        }
                    }
                }catch(JsonSyntaxException ex){
                    // Corrupt JSON is deleted so it is not re-parsed on every start; groups then
                    // keeps the Vector it held before the failed parse.
                    archive.remove(ARCHIVE_KEY);
                }
            }catch(Exception e){
                // Any other failure, such as a non-String value or the null list from empty text,
                // also deletes the entry; groups may be null or only partly filtered.
                archive.remove(ARCHIVE_KEY);
            }
        }
    }

    /**
     * Ignores null and any group whose resId is already present, so a group id appears at most
     * once through this path; each accepted group triggers a full save.
     */
    public void addGroup(PatternGroupInfo group){
        if(group == null){
            return;
        }
        PatternGroupInfo groupInfo = findGroupById(group.resId);
        if(groupInfo != null){
            return;
        }
        groups.add(group);
        saveGroups(groups);
    }

    /**
     * The task keeps a copy of the list taken when this is called, so later changes are not
     * included.
     */
    public void saveGroups(List<PatternGroupInfo> copy){
        // The lock covers only creating and starting the task; the semaphore, not this block,
        // keeps the archive writes apart.
        synchronized (AsyncArchiveTask.class){
            // The copy is shallow: the task serializes the same group objects, so changes made to
            // them before it runs may still be written.
            new AsyncArchiveTask(new ArrayList<>(copy)).execute();
        }
    }

    /**
     * Writes "" synchronously and directly, unlike saveGroups; on the next load that empty string
     * makes loadArchive fall back to the defaults.
     */
    public void clearGroups(){
        groups.clear();
        if(parsedGroups != null){
            parsedGroups.clear();
        }
        getArchive().put(ARCHIVE_KEY, "", new StringArchiveCodec());
    }

    /**
     * Returns a new "white" asset item on each call; it is not added to any group, so the find
     * methods won't return it.
     */
    public PatternInfo createWhitePattern(){
        return PatternInfo.ItemByInfo("white",
                "pattern/icon_white.png",
                EResType.ASSET,
                -1);
    }

    /**
     * Inner class, so it writes through the enclosing manager's archive; each instance serializes
     * only the list handed to its constructor.
     */
    private class AsyncArchiveTask extends BaseAsyncTask<Void, Void, Void> {
        /**
         * The snapshot taken in saveGroups; it is never changed after construction.
         */
        private List<PatternGroupInfo> pendingGroups = null;

        public AsyncArchiveTask(List<PatternGroupInfo> array) {
            super();
            pendingGroups = array;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // An empty or null snapshot writes nothing, so an emptied list is never archived
                // through this task; clearGroups handles that case itself.
                if (pendingGroups != null && pendingGroups.size() > 0) {
                    DebugLog2.logTagged(TAG, " AsyncArchiveTask archive backgroundInfos begin size:"+pendingGroups.size());
                    DebugLog2.logMessage("background json = " + pendingGroups.get(0).toString());
                    // The whole list becomes one JSON array string; loadArchive reads it back with
                    // a List<PatternGroupInfo> type token.
                    String json = new Gson().toJson(pendingGroups);
                    DebugLog2.logMessage(json);
                    try {
                        // Blocks until no other task is writing; an interrupt here skips this
                        // write entirely.
                        archiveLock.acquire();
                        try {
                            archive.put(ARCHIVE_KEY, json, new StringArchiveCodec());
                        }catch(Exception ex){
                            // Put failures are recorded with Crashlytics rather than rethrown, so
                            // the release below still runs.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        // Released after the inner catch, so a failed put still frees the permit
                        // for the next queued save.
                        archiveLock.release();
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            DebugLog2.logTagged(TAG, "AsyncArchiveTask  archive end");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Case-insensitive linear search returning the first group with a matching item. A null name
     * never matches. An item with a null name throws, and the catch returns null even if a later
     * group would match.
     */
    public PatternGroupInfo findGroupByItemName(String name){
        try {
            for (int i = 0; i < groups.size(); i++) {
                PatternGroupInfo groupInfo = groups.get(i);
                List<PatternInfo> patternInfos = groupInfo.getBgInfos();
                for(PatternInfo patternInfo : patternInfos){
                    if(patternInfo.name.equalsIgnoreCase(name)){
                        return groupInfo;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据groupId查找
     */
    public PatternGroupInfo findGroupById(int groupId){
        // First match wins, in list order. Unlike the name lookups there is no catch, so a null
        // groups list throws here.
        for(int i=0; i<groups.size();i++){
            PatternGroupInfo groupInfo = groups.get(i);
            if(groupInfo.resId == groupId){
                return groupInfo;
            }
        }
        return null;
    }

    /**
     * 根据名字查找背景
     */
    public PatternInfo findBgInfoByName(String name){
        // Same scan and failure rules as findGroupByItemName, but returns the matching item itself
        // rather than its group.
        try {
            for (int i = 0; i < groups.size(); i++) {
                PatternGroupInfo groupInfo = groups.get(i);
                List<PatternInfo> patternInfos = groupInfo.getBgInfos();
                for(PatternInfo patternInfo : patternInfos){
                    if(patternInfo.name.equalsIgnoreCase(name)){
                        return patternInfo;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 需要显示出去的详细
     */
    public List<PatternGroupInfo> getDisplayGroups(){
        // Until a config has been merged and is non-empty, the live groups list itself is
        // returned, not a copy.
        if(parsedGroups == null || parsedGroups.size() <= 0){
            return groups;
        }else{
            // Built in config order, so the config decides display order even for groups that are
            // also stored locally.
            List<PatternGroupInfo> displays = new ArrayList<>();
            for(int i=0; i<parsedGroups.size();i++){
                PatternGroupInfo g = parsedGroups.get(i);
                //查找本地是否存在
                PatternGroupInfo eg = findGroupById(g.resId);
                // A stored group with the same resId wins over the config's version, so items
                // already held locally are shown.
                if(eg != null){
                    displays.add(eg);
                }else{
                    // Changes the object inside parsedGroups itself, so the ONLINE mark stays on
                    // it for later calls.
                    g.setResType(EResType.ONLINE);
                    displays.add(g);
                }
            }
            return displays;
        }
    }
}
