/*
 * Keeps values in a HashMap of soft references, so the garbage collector may drop them under
 * memory pressure, and a later get then returns null. The serializer argument is ignored, because
 * objects stay in memory as they are.
 */
package com.velritia.collage.util.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * MemoryCache也就是将东西放到内存中去，快捷简单。
 */
public class MemoryCache extends Cache {
    /**
     * Shared instance created lazily by getInstance. The implicit public constructor still allows
     * separate instances.
     */
    private static MemoryCache instance;

    private Map<String, SoftReference<Object>> map = new HashMap<String, SoftReference<Object>>();

    public static MemoryCache getInstance() {
        if (instance == null) {
            instance = new MemoryCache();
        }
        return instance;
    }

    @Override
    public Object get(String key,
                      com.velritia.collage.util.cache.serializer.Serializer serializer) {
        SoftReference<Object> softObj = map.get(key);
        if (softObj != null) {
            // Returns null both for a key never stored and for one whose value was collected; the
            // cleared entry stays in the map.
            return softObj.get();
        } else {
            return null;
        }
    }

    @Override
    public void put(String key, Object value,
                    com.velritia.collage.util.cache.serializer.Serializer serializer) {
        map.put(key, new SoftReference<Object>(value));
    }

    @Override
    public void remove(String key) {
        map.remove(key);
    }

}
