package com.velritia.collage.util.permission;

/**
 * One runtime permission to check, by its manifest name (android.permission.CAMERA and the like).
 */
public class PermissionItem {
    private final String permission;

    public PermissionItem(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
