package com.velritia.collage.model;

/**
 * One promo banner of the home screen, read by Gson from the "json_banner_new" remote config list.
 * type and rid say which library page and resource a tap opens; versionCode is the lowest app
 * version that can show it.
 */
public class BannerModel {

    private int bannerId;
    private String name;
    private String icon;
    private int type;
    private int rid;
    private int versionCode;

    public void setBannerId(int bannerId) {
        this.bannerId = bannerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRid() {
        return rid;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
