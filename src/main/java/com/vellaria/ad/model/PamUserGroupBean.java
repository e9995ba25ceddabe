package com.vellaria.ad.model;

/**
 * A user group of the remote configuration: the group a user belongs to while their ad revenue lies
 * in range [start, end).
 */
public class PamUserGroupBean {

    private String groupName;

    private float[] range;

    public String getGroupName() {
        return groupName;
    }

    public float[] getRange() {
        return range;
    }
}
