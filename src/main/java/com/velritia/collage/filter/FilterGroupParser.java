/*
 * Turns filter-group JSON into FilterGroup and FilterInfo objects, and unpacks downloaded group
 * zips into the filter store. parseFilterGroups reads the top-level "data" array of an online
 * listing. loadGroupFromCache writes the bytes to FilterGroupRes_<id>.zip, unzips them into
 * FilterGroupRes_<id>, reads <id>/config.json from there, parses it, and copies the listing
 * metadata onto the result. The parse methods catch exceptions and return whatever was filled in
 * so far, so a partly read object can come back instead of null.
 */
package com.velritia.collage.filter;

import com.velritia.collage.model.EResType;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.common.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterGroupParser {
    public static final String LOCAL_CONFIG_FILE = "localFilterConfig.json";
    /**
     * Prefix shared by the temporary zip file name and the unpack folder name.
     */
    private static final String FOLDER_PREFIX = "FilterGroupRes";
	
	// 读取json文件
	private static String readFile(String path) throws IOException {
		FileReader fr =new FileReader(path);
     
		BufferedReader br = new BufferedReader(fr);
		StringBuffer sb=new StringBuffer();
     	
		String str = "";
		// readLine drops line terminators, so the lines are joined with nothing between them.
		while((str = br.readLine()) != null){
			sb.append(str);
		}
        
        br.close();
        fr.close();
        
        return sb.toString();
    }

	// 解析单个filter
	public static FilterInfo parseFilterInfo(JSONObject filterInfoJson) {
		if (filterInfoJson == null) {
			return null;
		}

		FilterInfo info = null;

		try {
			info = new FilterInfo();
			
			if (filterInfoJson.has("resid")) {
				info.filterId = filterInfoJson.getInt("resid");
			}
			
			if (filterInfoJson.has("name")) {
				info.name = filterInfoJson.getString("name");
			}
			
			if (filterInfoJson.has("icon")) {
				info.icon = filterInfoJson.getString("icon");
			}
			if (filterInfoJson.has("curvePath")) {
				info.curvePath = filterInfoJson.getString("curvePath");
			}
			if (filterInfoJson.has("lookupPath")) {
				// The JSON key "lookupPath" fills the lutPath field.
				info.lutPath = filterInfoJson.getString("lookupPath");
			}
			if (filterInfoJson.has("blendPath")) {
				info.blendPath = filterInfoJson.getString("blendPath");
			}
			if (filterInfoJson.has("blendType")) {
				info.blendType = filterInfoJson.getInt("blendType");
			}
			if (filterInfoJson.has("glitchPath")) {
				info.glitchPath = filterInfoJson.getString("glitchPath");
			}

			if (filterInfoJson.has("filterLevel")) {
				// The value is read as a double and narrowed to float.
				info.filterLevel = (float) filterInfoJson.getDouble("filterLevel");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * Returns null when either argument is null, when unzipping fails, when config.json is
	 * missing, or when its text is empty or not valid JSON.
	 */
	public static FilterGroup loadGroupFromCache(byte[] bytes, FilterGroup filterGroupInfo) {
		if (bytes == null || filterGroupInfo == null) 
			return null;;
		
		boolean unzip = unzipGroup(bytes, filterGroupInfo.groupId);
		if (!unzip)
			return null;
		
		FilterGroup groupInfo = null;
		String folder = FilterManager.getInstance().getStore().getPath();
		// For groupId 12 this gives "FilterGroupRes_12/12", so the zip must hold a top-level
		// folder named after the group id.
		String fileDir = String.format(Locale.US, "%s_%d/%d", FOLDER_PREFIX, filterGroupInfo.groupId, filterGroupInfo.groupId);
		String filePath = folder + "/" + fileDir + "/config.json";
		File configFile = new File(filePath);
		if (!configFile.exists()){
			return null;
		}
		
		String str = null;
		try {
			// An IOException leaves str null, so the method then returns a null group.
			str = readFile(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		JSONObject jsonObject = null;
		
		if (str!=null && str.length() > 0) {
			try {
				jsonObject = new JSONObject(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (jsonObject != null) {
			// cache=true makes every parsed filter info NETWORK-typed.
			groupInfo = parseFilterGroup(jsonObject, filterGroupInfo.groupId, true);
			// The listing values overwrite those from config.json. isVip, zipUrl and orderIndex
			// are not copied, so they keep the config.json values.
			groupInfo.groupId = filterGroupInfo.groupId;
			groupInfo.groupName = filterGroupInfo.groupName;
			groupInfo.groupTitle = filterGroupInfo.groupTitle;
			groupInfo.groupDes = filterGroupInfo.groupDes;
			groupInfo.groupSmallIcon = filterGroupInfo.groupSmallIcon;
			groupInfo.groupBigIcon = filterGroupInfo.groupBigIcon;
			groupInfo.bannerIcon = filterGroupInfo.bannerIcon;
			groupInfo.needRate = filterGroupInfo.needRate;
			groupInfo.minVersion = filterGroupInfo.minVersion;
			groupInfo.hexColor = filterGroupInfo.hexColor;
			// Setting folderName and NETWORK lets FilterGroup.getBitmap load the icon from the
			// unpacked folder.
			groupInfo.folderName = fileDir;
			groupInfo.resType = EResType.NETWORK;
		}
		
		return groupInfo;
	}
	
	/**
	 * Returns true only when both writing and unzipping succeed, and the zip is deleted only in
	 * that case.
	 */
	private static boolean unzipGroup(byte[] bytes, int gruopId) {
		boolean unzip = false;
		String folder = FilterManager.getInstance().getStore().getPath();
		// 这里会加入一个 "_", 是为了区分, unzip 后会建立最终路径, 所以不相同
		String fileDir = String.format(Locale.US, "%s_%d", FOLDER_PREFIX, gruopId);
		// For group 12, "<store>/FilterGroupRes_12.zip" is unpacked into
		// "<store>/FilterGroupRes_12".
		String filePath = folder + "/" + fileDir + ".zip";
		String sourcePath = folder + "/" + fileDir;
		DebugLog2.logMessage("folder = " + filePath);
		File file = new File(filePath);
		
		// 验证路径是否存在
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		// 写入文件
		boolean write = ZipUtils.writeBytes(bytes, filePath);
		if (write) {
			try {
				// Any unzip exception is swallowed, which leaves unzip false and the zip file on
				// disk.
				ZipUtils.unzip(file, sourcePath);
				unzip = true;
			} catch (Exception e) {
				
			}
			
			if (unzip && file.exists()) {
				file.delete();
			}
		}
		
		return unzip;
	}

	// 解析单个组
	public static FilterGroup parseFilterGroup(JSONObject filterGroupJson, int groupId, boolean cache) {
		if (filterGroupJson == null) {
			return null;
		}
		
		FilterGroup filterGroup = null;

		try {
			filterGroup = new FilterGroup();

			if (filterGroupJson.has("groupId")) {
				filterGroup.groupId = filterGroupJson.getInt("groupId");
			} else if (groupId > 0) {
				filterGroup.groupId = groupId;
			}
			
			if (filterGroupJson.has("groupTitle")) {
				filterGroup.groupTitle = filterGroupJson.getString("groupTitle");
			}
			
			if (filterGroupJson.has("groupName")) {
				filterGroup.groupName = filterGroupJson.getString("groupName");
			}
			
			if (filterGroupJson.has("groupDes")) {
				filterGroup.groupDes = filterGroupJson.getString("groupDes");
			}
			
			if (filterGroupJson.has("groupBigIcon")) {
				filterGroup.groupBigIcon = filterGroupJson.getString("groupBigIcon");
			}
			
			if (filterGroupJson.has("groupSmallIcon")) {
				filterGroup.groupSmallIcon = filterGroupJson.getString("groupSmallIcon");
			}
			
			if (filterGroupJson.has("bannerIcon")) {
				filterGroup.bannerIcon = filterGroupJson.getString("bannerIcon");
			}
			
			if (filterGroupJson.has("needRate")) {
				filterGroup.needRate = filterGroupJson.getBoolean("needRate");
			} 
			
			if (filterGroupJson.has("isVip")) {
				filterGroup.isVip = filterGroupJson.getBoolean("isVip");
			}
			
			 
			if (filterGroupJson.has("minVersion")) {
				filterGroup.minVersion = filterGroupJson.getInt("minVersion");
			}
			
			if (filterGroupJson.has("zipUrl")) {
				filterGroup.zipUrl = filterGroupJson.getString("zipUrl");
			}
			
			if (filterGroupJson.has("orderIndex")) {
				filterGroup.orderIndex = filterGroupJson.getInt("orderIndex");
			}
			
			if (filterGroupJson.has("hexColor")) {
				filterGroup.hexColor = filterGroupJson.getString("hexColor");
			}

			// Both branches give ONLINE, so this method always marks the group ONLINE.
			// loadGroupFromCache later sets NETWORK itself.
			filterGroup.resType = cache ? EResType.ONLINE : EResType.ONLINE;
			filterGroup.filterInfos = new ArrayList<FilterInfo>();

			if (filterGroupJson.has("infos")) {
				JSONArray infoArray = filterGroupJson.getJSONArray("infos");
				// Built from the already resolved groupId, so it matches the folder path used by
				// loadGroupFromCache.
				String folderName = String.format(Locale.US, "%s_%d/%d", FOLDER_PREFIX, filterGroup.groupId, filterGroup.groupId);

				if (infoArray != null) {
					for (int i = 0; i < infoArray.length(); ++i) {
						JSONObject filterInfoJson = infoArray.getJSONObject(i);
						FilterInfo filterInfo = parseFilterInfo(filterInfoJson);
						// Only the first entry in "infos" is marked as the origin filter.
						filterInfo.isOrigin = (i == 0);
						filterInfo.groupId = filterGroup.groupId;
						filterInfo.folderName = folderName;
						// Cached groups get NETWORK filters so their files are read from the
						// unpacked folder; listing groups get ONLINE.
						filterInfo.resType = cache ? EResType.NETWORK : EResType.ONLINE;
						filterGroup.filterInfos.add(filterInfo);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return filterGroup;
	}

	// 解析所有的组
	public static ArrayList<FilterGroup> parseFilterGroups(JSONObject filterGroupsJson) {
		if (filterGroupsJson == null) {
			return null;
		}

		ArrayList<FilterGroup> filterGroups = new ArrayList<FilterGroup>();

		try {
			if (filterGroupsJson.has("data")) {
				JSONArray arrayAll = filterGroupsJson.getJSONArray("data");

				for (int i = 0; i < arrayAll.length(); ++i) {
					JSONObject filterGroupJson = arrayAll.getJSONObject(i);
					FilterGroup group = parseFilterGroup(filterGroupJson, -1, false);
					filterGroups.add(group);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return filterGroups;
	}
}
