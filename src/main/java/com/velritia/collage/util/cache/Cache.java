package com.velritia.collage.util.cache;

/**
 * 通用的Cache接口定义
 */
public abstract class Cache {

    /**
     * 读取缓冲中的内容
     *
     * @param key
     * @param serializer
     */
    public abstract Object get(String key,
                               com.velritia.collage.util.cache.serializer.Serializer serializer);

    /**
     * 植入缓冲区
     *
     * @param key
     * @param value
     * @param serializer
     */
    public abstract void put(String key, Object value,
                             com.velritia.collage.util.cache.serializer.Serializer serializer);

    /**
     * 删除某项缓冲
     *
     * @param key
     */
    public abstract void remove(String key);
}
