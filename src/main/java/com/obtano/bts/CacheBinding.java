/*
 * Declares the listener through which bound clients learn of each item's state change.
 */
package com.obtano.bts;

/**
 * The download cache as its bound clients hold it.
 */
public interface CacheBinding {
    /**
     * Told of every change of an item's state; file is the item's uri.
     */
    interface StatusListener {
        void setStatus(String file, CacheItem.CacheState status);
    }
}
