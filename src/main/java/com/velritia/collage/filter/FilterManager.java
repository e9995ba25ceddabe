/*
 * Keeps the app's catalogue of photo filter groups and a flat index of their filters, and persists
 * the group list as JSON in a ResourceCache. getInstance lazily builds a shared instance from the
 * application context. Construction loads the saved list, runs a one-time repair that drops
 * retired groups, then flattens each group's filters into allFilters. Loading must come before
 * that flattening. Callers look groups and filters up by id or name and register new groups
 * through addGroup, which sorts, indexes and saves them. Saves run on an AsyncTask that serialises
 * a snapshot of the list and writes it while holding a static one-permit semaphore.
 */
package com.velritia.collage.filter;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.PrefsUtils;
import com.velritia.collage.util.cache.ResourceCache;
import com.velritia.collage.util.cache.codec.StringArchiveCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class FilterManager {
	public static FilterManager instance;
	/**
	 * Creates the instance with App's context on the first call and returns that same object on
	 * later calls.
	 */
	public static FilterManager getInstance() {
		if(instance==null){
			instance = new FilterManager(App.getInstance());
		}
		return instance;
	}
	
	private Context context;
	/**
	 * Name handed to the ResourceCache constructor, under which this manager's cached data is
	 * kept.
	 */
	private final String tag = "GPUFilterManager";
	/**
	 * Cache key of the JSON group list: loadAchievement reads it, ArchiveTask writes it, and it is
	 * deleted when its content cannot be parsed.
	 */
	private final String achievementKey = "filtersAchievement";
	/**
	 * Flat list of the filters of every group, in group order. The lookups scan it linearly, so a
	 * filter is found only if collectFilters or addGroup put it here.
	 */
	private ArrayList<FilterInfo> allFilters = new ArrayList<FilterInfo>();
	/**
	 * Ordered group list, replaced wholesale by loadAchievement and re-sorted by sortGroups after
	 * each addGroup.
	 */
	private ArrayList<FilterGroup> groups = new ArrayList<FilterGroup>();
	private ArrayList<FilterInfo> pendingFilters = new ArrayList<FilterInfo>();
	private ArrayList<FilterGroup> pendingGroups = new ArrayList<FilterGroup>();
	private ArrayList<FilterInfo>  spareFilters = new ArrayList<FilterInfo>();
	private ResourceCache store;
	/**
	 * Static, so it is shared by every instance; its single permit lets only one ArchiveTask write
	 * to the cache at a time.
	 */
	private static Semaphore archiveLock = new Semaphore(1);
	/*
	 * construct
	 */
	public FilterManager(Context ctx){
		this.context = ctx;
		// The cache must exist before loadAchievement reads from it and before repairLegacyGroups
		// saves through it.
		store = new ResourceCache(context, tag);
		loadAchievement();
		// The repair runs on the loaded groups before collectFilters, so groups it removes add no
		// filters to allFilters.
		repairLegacyGroups();
		collectFilters();
	}
	
	/**
	 * Clears allFilters and rebuilds it from built-in asset groups 114, 123, 102, 103, 104 and
	 * 105, appending those groups to groups without clearing groups first.
	 */
	private void buildCustomGroups(){
		if(context ==null){
			return;
		}
		allFilters.clear();
		FilterGroup group = new FilterGroup();
		group.groupId = 114;
		group.groupName = "Yummy";
		group.groupSmallIcon = "customfilters/114/thumbnail00.jpg";
		group.zipUrl = "";
		group.folderName = "";
		group.groupTitle = "";
		group.groupDes = "";
		group.hexColor = "#FAD958";
		group.filterInfos = new ArrayList<FilterInfo>();
		// The loop counts down while inserting at index 0, which leaves ascending order: i=10 goes
		// in first and is pushed back, so filterInfos ends as ids 11400..11410 with the "OR"
		// origin first. Paths use two-digit indexes, e.g. i=7 gives acv07.acv, lookup07.png and
		// thumbnail07.jpg.
		for(int i=10;i>=0;i--){
			FilterInfo filter = new FilterInfo();

			int id = i+11400;
			filter.setFilterId(id);
			
			if(i==0)
			{
				filter.isOrigin = true;
				filter.setName("OR");
			}else{
				filter.setName(String.format("YU%02d",i));
				filter.isOrigin = false;
				filter.curvePath = String.format(Locale.US, "customfilters/114/acv%02d.acv",i);
				filter.lutPath = String.format(Locale.US, "customfilters/114/lookup%02d.png",i);
			}
			filter.setIcon(String.format(Locale.US, "customfilters/114/thumbnail%02d.jpg",i));

			// This group's filters also go to the front of allFilters. The B&W loop later inserts
			// ahead of them, so allFilters begins 12300..12310, then 11400..11410, and later
			// groups are appended after those.
			allFilters.add(0, filter);
			group.filterInfos.add(0, filter);
		}
		groups.add(group);

		//fitler group: B&W
		group = new FilterGroup();
		group.groupId = 123;
		group.groupName = "B&W";
		group.groupSmallIcon = "customfilters/123/thumbnail00.jpg";
		group.zipUrl = "";
		group.folderName = "";
		group.groupTitle = "";
		group.groupDes = "";
		group.hexColor = "#115F50";
		group.filterInfos = new ArrayList<>();
		// Only non-origin entries get an icon and a LUT path. The LUT index is unpadded while the
		// thumbnail index is padded, e.g. i=3 gives customfilters/123/BW3 and thumbnail03.jpg.
		for(int i=10;i>=0;i--){
			FilterInfo filter = new FilterInfo();
			int id = i+ 12300;
			filter.setFilterId(id);
			if(i==0)
			{
				filter.setName("OR");
				filter.isOrigin = true;
			}else{
				filter.isOrigin = false;
				filter.setName(String.format("BW%02d",i));
				filter.setIcon(String.format(Locale.US, "customfilters/123/thumbnail%02d.jpg",i));
				filter.lutPath = String.format(Locale.US, "customfilters/123/BW%d",i);
			}


			allFilters.add(0, filter);
			group.filterInfos.add(0, filter);
		}
		groups.add(group);

		//filter group : custom 1
		group = new FilterGroup();
		// From here filters are appended, so each group keeps insertion order: the origin
		// (isOrigin true, no LUT) comes first with id groupId*100, e.g. 102*100 = 10200, followed
		// by the LUT filters.
		group.groupId = 102;
		group.groupName = "Violet";
		group.hexColor = "#61AB78";
		group.isOnline = false;
		group.resType = EResType.ASSET;
		group.folderName ="";
		group.groupSmallIcon = "customicon/thumbnial_102_1.jpg";
		group.filterInfos = new ArrayList<FilterInfo>();
		FilterInfo filter = new FilterInfo();
		filter.isOrigin = true;
		int id = 10200;
		filter.setFilterId(id);
		filter.setName("OR");
		filter.setIcon("customicon/origin_102.png");
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.isOrigin = false;
		id = 10201;
		filter.setFilterId(id);
		filter.lutPath = "customfilters/filter0002.png";
		filter.setName("Sexy");
		filter.setIcon("customicon/thumbnial_102_1.jpg");
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Time");

		id = 10202;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_102_2.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0005.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Sunset");

		id = 10203;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_102_3.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0010.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Cheerily");
		id = 10204;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_102_4.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0019.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Matinal");
		id = 10205;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_102_5.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0020.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Children");
		id = 10206;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_102_6.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0021.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Coffee");
		id = 10207;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_102_7.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0023.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		groups.add(group);

		//filter group : custom 2
		group = new FilterGroup();
		group.groupId = 103;
		group.groupName = "Blue";
		group.hexColor = "#628FBB";
		group.isOnline = false;
		group.resType = EResType.ASSET;
		group.folderName ="";
		group.groupSmallIcon = "customicon/thumbnail_103_1.jpg";
		group.filterInfos = new ArrayList<FilterInfo>();
		filter = new FilterInfo();
		filter.isOrigin = true;
		id = 10300;
		filter.setFilterId(id);
		filter.setName("OR");
		filter.setIcon("customicon/origin_103.jpg");
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.isOrigin = false;
		id = 10301;
		filter.setFilterId(id);
		filter.lutPath = "customfilters/filter0003.png";

		filter.setName("Blue");
		filter.setIcon("customicon/thumbnail_103_1.jpg");
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.isOrigin = false;
		id = 10302;
		filter.setFilterId(id);
		filter.lutPath = "customfilters/filter0001.png";
		filter.setName("Smile");
		filter.setIcon("customicon/thumbnail_103_2.jpg");
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();

		filter.setName("Nara");
		id = 10303;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnail_103_3.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0008.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Snow");
		id = 10304;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnail_103_4.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0009.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Solar");
		id = 10305;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnail_103_5.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0014.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Sun");
		id = 10306;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnail_103_6.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0015.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Hera");
		id = 10307;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnail_103_7.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0016.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Wine");
		id = 10308;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnail_103_8.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0017.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("White");
		id = 10309;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnail_103_9.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0018.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("New");
		id = 10310;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnail_103_10.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0022.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		groups.add(group);

		//filter group : custom 3
		group = new FilterGroup();
		group.groupId = 104;
		group.groupName = "Beige";
		group.hexColor = "#51586A";
		group.isOnline = false;
		group.resType = EResType.ASSET;
		group.folderName ="";
		group.groupSmallIcon = "customicon/thumbnial_104_1.jpg";
		group.filterInfos = new ArrayList<FilterInfo>();
		filter = new FilterInfo();
		filter.isOrigin = true;
		filter.setName("OR");
		id = 10400;
		filter.setFilterId(id);
		filter.setIcon("customicon/origin_104.png");
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Story");

		id = 10401;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_104_1.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0004.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Warm");
		id = 10402;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_104_2.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0006.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Heaven");
		id = 10403;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_104_3.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0007.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Desert");
		id = 10404;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_104_4.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0011.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Old Time");
		id = 10405;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_104_5.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0012.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Bright");
		id = 10406;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_104_6.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0013.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		groups.add(group);


		//filter group: custom B&W
		group = new FilterGroup();
		group.groupId = 105;
		group.groupName = "Old Time";
		group.hexColor = "#000000";
		group.isOnline = false;
		group.resType = EResType.ASSET;
		group.folderName ="";
		group.groupSmallIcon = "customicon/thumbnial_105_1.jpg";
		group.filterInfos = new ArrayList<FilterInfo>();
		filter = new FilterInfo();
		filter.isOrigin = true;
		filter.setName("OR");
		id = 10500;
		filter.setFilterId(id);
		filter.setIcon("customicon/origin_105.jpg");
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("B&W PRO");
		id = 10501;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_105_1.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0024.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("B&W");
		id = 10502;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_105_2.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0025.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Film");
		id = 10503;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_105_3.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0026.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Night");
		id = 10505;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_105_5.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0027.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Gray");
		id = 10506;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_105_6.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0028.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("OldFilm");
		id = 10507;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_105_7.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0029.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Smog");
		id = 10508;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_105_8.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0030.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);

		filter = new FilterInfo();
		filter.setName("Antique");
		id = 10509;
		filter.setFilterId(id);
		filter.setIcon("customicon/thumbnial_105_9.jpg");
		filter.isOrigin = false;
		filter.lutPath = "customfilters/filter0031.png";
		allFilters.add(filter);
		group.filterInfos.add(filter);


		groups.add(group);

	}
	
	/**
	 * Appends each group's filters to allFilters without clearing it first, so a second call would
	 * duplicate entries. loadAchievement has already dropped groups whose filterInfos is null or
	 * empty, so addAll gets a list for every loaded group.
	 */
	private void collectFilters(){
		if(groups!=null && groups.size()>0){
			for(int i=0;i<groups.size();i++){
				allFilters.addAll(groups.get(i).filterInfos);
			}
		}
	}


	/**
	 * Builds shader-based group 109 and inserts it at position 1 of groups, which requires at
	 * least one group to be present, since add(1, ...) on an empty list throws
	 * IndexOutOfBoundsException. getVisibleGroups hides group 109.
	 */
	private void addGlitchGroup(){
		int startId = 10900;
		FilterGroup group = new FilterGroup();
		group.groupId = 109;
		group.groupName="Glitch2";
		group.hexColor="#000000";
		group.filterInfos = new ArrayList<FilterInfo>();

		String cutomGlitchPath[]  =new String[]{
				"glitch/glitch_tvglitch.fsh",
				"glitch/glitch_glitch.fsh",
				"glitch/glitch_glitch_burr.fsh",
				"glitch/glitch_distortedtv.fsh",
				"glitch/glitch_vhs.fsh",
				"glitch/glitch_line_glitch.fsh",
				"glitch/glitch_num7_4.fsh",
				"glitch/glitch_raindropsonwindow.fsh",
				"glitch/glitch_oldtv.fsh",
				"glitch/glitch_particleblur.fsh",
				"glitch/glitch_raindrops.fsh",
				"glitch/glitch_num7_5.fsh",

		};

		float glitchLevels[] = new float[]{
				0.50f,
				1.0f,
				0.30f,
				0.25f,
				0.45f,
				0.79f,
				0.89f,
				1.0f,
				1.0f,
				0.90f,
				1.0f,
				1.0f,
		};


		FilterInfo filter;

		// entry 0 is the original, the others map to the shader list shifted by one
		for (int i = 0; i < 13;i++){
			filter = new FilterInfo();
			filter.groupId = 109;
			filter.setFilterId(startId+i);
			filter.setName(String.format("Glitch%02d", i));
			filter.setIcon(String.format(Locale.US, "thumbnial_109_%d", i));
			if(i!=0){
				filter.glitchPath = cutomGlitchPath[i-1];
				filter.filterLevel = glitchLevels[i-1];
			}
			allFilters.add(filter);
			group.filterInfos.add(filter);

		}

		groups.add(1,group);
	}

	/**
	 * One-time repair guarded by the preference repair_1_7_6, which defaults to true and is set to
	 * false after the first run whether or not anything changed. It drops groups 113, 117, 125 and
	 * 127 and switches group 103's first icon to jpg.
	 */
	private void repairLegacyGroups(){
		boolean needRepair = PrefsUtils.getDefaultBooleanOr("repair_1_7_6",true);
		if(needRepair) {
			boolean needUpdated = false;
			int groupId = 0;
			List<Integer> removedGroup = Arrays.asList(113, 117, 125, 127);

			// Removals are collected here and applied after the loop, because removing from groups
			// inside the for-each would throw ConcurrentModificationException.
			ArrayList<FilterGroup> removedGroups = new ArrayList<FilterGroup>();
			for (FilterGroup g : groups) {
				groupId = g.groupId;

				if (removedGroup.contains(groupId)) {
					removedGroups.add(g);
					needUpdated = true;
					continue;
				}

				//repair group Blue
				if (groupId == 103) {
					// get(0) relies on loadAchievement having already removed groups with no
					// filters. replace rewrites every "png" substring, e.g.
					// customicon/origin_103.png becomes customicon/origin_103.jpg.
					FilterInfo fi = g.filterInfos.get(0);
					fi.icon = fi.icon.replace("png", "jpg");
					needUpdated = true;

				}

			}
            // The list is saved only when something changed, and the save runs in the background
            // while the flag is cleared at once.
            if (needUpdated) {
				groups.removeAll(removedGroups);
				saveGroups(groups);
			}
			PrefsUtils.putDefaultBoolean("repair_1_7_6", false);

		} //repair

	}
	
	/**
	 * Sorts by ascending orderIndex with -1 placed last, e.g. indexes 3, -1, 1 become 1, 3, -1.
	 * Collections.sort is stable, so a group that addGroup just put at index 0 stays ahead of
	 * existing groups with the same orderIndex.
	 */
	private void sortGroups(){
		Collections.sort(groups, (FilterGroup lhs, FilterGroup rhs) -> {
			if(lhs.orderIndex ==-1 && rhs.orderIndex==-1)
				return 0;
			if(lhs.orderIndex ==-1)
				return 1;
			if(rhs.orderIndex ==-1)
				return -1;
			if(lhs.orderIndex > rhs.orderIndex)
				return  1;
			else if(lhs.orderIndex < rhs.orderIndex)
				return -1;
			else
				return 0;

		});
	}

	/**
	 * If the cache holds a value that parses to a non-null list, groups is replaced by it;
	 * otherwise the initial empty list stays. A JSON syntax error or any other exception, such as
	 * the cached object not being a String, deletes the cached key so the next load starts empty.
	 */
	@SuppressWarnings("unchecked")
	private void loadAchievement(){
		Object obj = store.get(achievementKey,new StringArchiveCodec());
		if (obj!=null){
			try {
				String json = (String) obj;
				final Gson gson = new Gson();
				try  {
					ArrayList<FilterGroup> list = gson.fromJson(json, new TypeToken<List<FilterGroup>>() {}.getType());
					if(list!=null) {
						groups = list;
					}
					// drop groups that have no filters
					List<FilterGroup> emptyGroups = new ArrayList<FilterGroup>();
					FilterGroup temp2;
					for(int i=0;i<groups.size();i++) {
						temp2 = groups.get(i);
						if(temp2.filterInfos ==null ||temp2.filterInfos.size()==0 )
							emptyGroups.add(temp2);
					}

					if(emptyGroups.size()>0){
						for(int i=0;i<emptyGroups.size();i++){
							groups.remove(emptyGroups.get(i));
						}
					}


				} catch (JsonSyntaxException e) {
					store.remove(achievementKey);
				}
			}catch (Exception e){
				store.remove(achievementKey);
			}
		}
	}


	public void reset(){

	}

	/**
	 * Ignores null and any group whose groupId is already present; containsGroup reports null as
	 * present. Otherwise it inserts the group at index 0, sorts, indexes its filters in allFilters
	 * and schedules a save of the whole list. Exceptions are printed and not rethrown.
	 */
	public void addGroup(FilterGroup groupInfo){
		try {
			if (groupInfo != null && !containsGroup(groupInfo)) {
				this.groups.add(0, groupInfo);
				sortGroups();
				if(allFilters!=null && groupInfo.filterInfos!=null)
					allFilters.addAll(groupInfo.filterInfos);
				saveGroups(groups);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts a new ArchiveTask. The monitor on ArchiveTask.class only serialises
	 * creating and starting tasks; archiveLock guards the cache write itself. The snapshot copies
	 * the list only: the FilterGroup objects are shared, so changes made to a group before the
	 * background write runs are included. AsyncTask.execute is meant to be called from the main
	 * thread.
	 */
	public void saveGroups(List<FilterGroup> gs){
		synchronized (ArchiveTask.class){
			// The task keeps a copy of the list, so the JSON reflects the list as it is when
			// saveGroups is called.
			new ArchiveTask(gs).execute();
		}
	}

	/**
	 * Returns a new list holding groups in their current order, except ids 109 and 110; the group
	 * objects themselves are shared, not copied.
	 */
	public ArrayList<FilterGroup> getVisibleGroups(){
		ArrayList<FilterGroup> ret = new ArrayList<>();
		if(groups!=null){
			for(int i=0;i<groups.size();i++){
				if(groups.get(i).groupId==110 || groups.get(i).groupId==109 )
					continue;

				ret.add(groups.get(i));
			}
		}

		return ret;
	}

	public ResourceCache getStore() {
		return store;
	}

	/**
	 * Linear scan returning the first filter with a matching id. Negative ids return null at once,
	 * and if an id appears twice, the earlier entry in allFilters wins.
	 */
	public FilterInfo findFilterById(int id){
		if(id<0)
			return null;
		for(FilterInfo f:allFilters){
			if(f.getFilterId()==id)
				return f;
		}

		return null;
	}
	/**
	 * Matches case-insensitively and returns the first hit; null or empty names return null. For
	 * example, "or" matches whichever origin filter named "OR" comes first in allFilters.
	 */
	public FilterInfo findFilterByName(String filtername){
		if(filtername==null || filtername.isEmpty())
			return null;
		if(allFilters!=null){
			for(FilterInfo f:allFilters){
				if(filtername.equalsIgnoreCase(f.getName())){
					return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first group with that id, or null when none matches.
	 */
	public FilterGroup findGroupById(int groupid){
		if(groups!=null){
			for(int i=0;i<groups.size();i++){
				if(groups.get(i).groupId==groupid)
					return groups.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the live list, so changes by a caller affect every later lookup.
	 */
	public ArrayList<FilterInfo> getAllFilters() {
		return allFilters;
	}

	public ArrayList<FilterGroup> getGroups() {
		return groups;
	}
	/**
	 * Compares by groupId only. A null argument counts as contained, which is how addGroup rejects
	 * null groups.
	 */
	public boolean containsGroup(FilterGroup group){
		if(group==null)
			return true;
		if(groups!=null && groups.size()>0){
			for(int i=0;i<groups.size();i++){
				if(group.groupId == groups.get(i).groupId){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same id check as containsGroup but from a raw id; returns false when groups is empty.
	 */
	public boolean hasGroup(int groupId){
		if(groups!=null && (groups.size()>0)){
			for(int i=0;i<groups.size();i++){
				if(groupId == groups.get(i).groupId){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Serialises the snapshot to JSON with Gson and writes it to the cache from doInBackground. It
	 * produces no result, and its pre- and post-execute hooks only call super.
	 */
	private class ArchiveTask extends AsyncTask<Void, Void, Void>{
		private List<FilterGroup> groupsToSave = null;
		public ArchiveTask(List<FilterGroup> gs){
			// Shallow copy of the list; a null argument stays null.
			groupsToSave = gs == null ? null : new ArrayList<FilterGroup>(gs);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A null or empty snapshot writes nothing, so saving an empty list leaves the
				// previously stored JSON in place.
				if(groupsToSave!=null && groupsToSave.size()>0){
					Gson gson = null;
					gson = new Gson();
					String json = gson.toJson(groupsToSave);
					try {
						// If acquire is interrupted, the task returns without writing. A failed
						// put is recorded with Crashlytics inside the inner catch, so control
						// still reaches release and the permit is returned.
						archiveLock.acquire();
						try {
							store.put(achievementKey, json,new StringArchiveCodec());
						}catch (Exception e){
							FirebaseCrashlytics.getInstance().recordException(e);
						}
						archiveLock.release();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		}
	}
	
	
}
