package com.velritia.collage.model;

/**
 * Where a resource lives: bundled in the assets, or downloaded. Stored by ordinal, so the order stays.
 */
public enum EResType {
    ASSET,
    NETWORK,
    ONLINE
}
