/*
 * Storage for cached resources by key: check, store and reload.
 */
package org.sysazo.magdown.ctl.cache;

public interface CachePersistStrategy<T> {
    boolean hasPersisted(String cacheKey);
    void persistResource(String cacheKey, T resouce);
    T activeResouce(String cacheKey);
}
