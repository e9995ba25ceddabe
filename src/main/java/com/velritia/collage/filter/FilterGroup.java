/*
 * Holds one filter group's metadata and filter list, loads the group's small icon, and decides
 * whether the group is locked for the current user. The parser fills the public fields. getBitmap
 * picks the icon source from resType and folderName. isLockedForUser combines the group's VIP flag
 * with the user's VIP setting and the group's ad-unlock state.
 */
package com.velritia.collage.filter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velritia.collage.App;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.model.EResType;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.cache.loader.BitmapCacheLoader;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.BitmapUtils;

import java.util.ArrayList;

/**
 * 滤镜组数据.
 *
 */
public class FilterGroup {
	public int groupId;
	public String groupName;
	public String groupTitle;
	public String groupDes;
	public String groupBigIcon;
	public String groupSmallIcon;
	public String bannerIcon;
	public boolean needRate;
	public boolean isVip;
	public int minVersion = 0;
	public String zipUrl;
	/**
	 * Stays -1 when the parsed JSON has no orderIndex.
	 */
	public int orderIndex = -1;
	public String hexColor = "#000000";
	public boolean isHidden;
	public boolean isNew; // the store list marks the group with a new badge
	public boolean isOnline; // 组是否在线(未内置)
	public EResType resType = EResType.ASSET; // 资源路径是本地还是http还是asset
	public String folderName; // 存储资源的文件夹名
	public ArrayList<FilterInfo> filterInfos = new ArrayList<FilterInfo>();

	/**
	 * Needs at least two filter infos; with fewer, get(1) throws IndexOutOfBoundsException. Index
	 * 0 is the entry the parser marks as isOrigin.
	 */
	public FilterInfo getSecondFilterInfo() {
		return filterInfos.get(1);
	}
	
	/**
	 * Network icons load from the filter store under folderName, and all others through
	 * DensityUtil. Any load error gives null.
	 */
	public Bitmap getBitmap() {
		// 网络组未下载或图标为网络地址时不加载
		if ((resType == EResType.NETWORK && TextUtils.isEmpty(folderName))
				|| TextUtils.isEmpty(groupSmallIcon) 
				|| groupSmallIcon.contains("http")){
			return null;
		}
		
		Bitmap bitmap = null;
		
		try {
			if (resType == EResType.NETWORK) {
				// For example, folderName "FilterGroupRes_12/12" and icon "icon.png" give
				// "FilterGroupRes_12/12/icon.png", which the filter store resolves against its own
				// path.
				String path = folderName + "/" + groupSmallIcon;
				bitmap = (Bitmap) FilterManager.getInstance().getStore().get(path, new BitmapCacheLoader());
			} else {
				// Non-network groups treat groupSmallIcon as an asset path and load it through
				// BitmapUtils.
				bitmap = BitmapUtils.loadAssetBitmap(groupSmallIcon);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Locked only when all three hold: the group is VIP, the user is not VIP, and the group has
	 * not been unlocked by an ad.
	 */
	public boolean isLockedForUser() {
		return isVip
				&& !PreferenceHelper.isVip(App.getAppContext())
				&& !AdUnlockManager.getInstance().isFilterAdUnlocked(groupId);
	}
}
