/*
 * Builds Fresco memory-cache limits scaled to the app's memory class; get returns a freshly
 * computed MemoryCacheParams on every call, using the cache size picked by computeMaxCacheSize.
 */
package com.calvenor.soundifya.utils;

import android.app.ActivityManager;

import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

public class CacheParamsSupplier implements Supplier
{
    private ActivityManager activityManager;

    @Override
    public Object get() {
        return createCacheParams();
    }

    public CacheParamsSupplier(ActivityManager _activityManager) {
        this.activityManager = _activityManager;
    }

    public MemoryCacheParams createCacheParams() {
        int maxCacheSize = computeMaxCacheSize();
        System.out.println("FRESCO CACHE SIZE ----------- " + maxCacheSize/(1024*1024) + " MB");
        return new MemoryCacheParams(
                maxCacheSize,
                256,
                4 * 1024 * 1024,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE);
    }

    /**
     * getMemoryClass is in megabytes, so it is scaled to bytes; below 32 MiB the cache gets 8 MiB,
     * below 64 MiB it gets 16 MiB, otherwise a quarter, e.g. a 128 MB class gives 32 MiB.
     */
    public int computeMaxCacheSize() {
        int maxCacheSize;
        int maxMemory = Math.min(activityManager.getMemoryClass() * (1024 * 1024), Integer.MAX_VALUE);
        System.out.println("Max Memory for Soundifya ---- " + maxMemory/(1024 * 1024) + " MB");

        if(maxMemory < 32 * (1024 * 1024)) { maxCacheSize = 8 * (1024 * 1024); }
        else if(maxMemory < 64 * (1024 * 1024)) { maxCacheSize = 16 * (1024 * 1024); }
        else { maxCacheSize = maxMemory / 4; }
        return maxCacheSize;
    }
}
