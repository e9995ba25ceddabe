/*
 * Chains several Cache layers into one. Reads go through the layers in the order they were added
 * and stop at the first non-null value, while writes and removals go to every layer.
 */
package com.velritia.collage.util.cache;

import java.util.LinkedList;
import java.util.List;

/**
 * 可以将多个缓存组合在一起，组成多级缓存
 */
public class CompositeCache extends Cache {
    List<Cache> caches = new LinkedList<Cache>();

    @Override
    public Object get(String key,
                      com.velritia.collage.util.cache.serializer.Serializer serializer) {
        // A later layer is consulted only when all earlier ones return null, and a hit in a later
        // layer is not copied back into the earlier ones.
        for (Cache cache : caches) {
            Object value = cache.get(key, serializer);
            if (value != null) {
                return value;
            }
        }
        // Also returned when no layers have been added.
        return null;
    }

    @Override
    public void put(String key, Object value,
                    com.velritia.collage.util.cache.serializer.Serializer serializer) {
        for (Cache cache : caches) {
            cache.put(key, value, serializer);
        }
    }

    @Override
    public void remove(String key) {
        for (Cache cache : caches) {
            cache.remove(key);
        }
    }

    /**
     * 添加一级缓存，读取时按添加顺序查找
     *
     * @param cache
     */
    public void addCache(Cache cache) {
        this.caches.add(cache);
    }
}
