/*
 * Holds a process-wide map of bitmaps keyed by string. The map is created lazily by the first
 * getInstance call, which must happen before any other method touches it. When an add fails, the
 * oldest entries are evicted and the add is retried.
 */
package com.jaltalia.jaltalia.helpers;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CacherSingleton {

    private static CacherSingleton instance = null;

    // Cache with objects loaded to screen
    private static Map<String,Bitmap> imgCache;

    protected CacherSingleton() {
    }

    public static CacherSingleton getInstance() {
        if(instance == null) {
            imgCache = new LinkedHashMap<>();
            instance = new CacherSingleton();
        }

        return instance;
    }

    public void addCacheImage(String key, Bitmap value){
        try {
            imgCache.put(key, value);
        } catch (Exception e) {
            if (value != null) {
                clearMemory();
                addCacheImage(key, value);
            }
        } catch (OutOfMemoryError n) {
            clearMemory();
            addCacheImage(key, value);
        }

    }

    public Bitmap getCacheImage(String key){
        if (imgCache.containsKey(key)) return imgCache.get(key);
        return null;
    }

    public void clearMemory(){
        // The map keeps insertion order, so each pass removes the first ten keys. Up to three
        // passes run while i is below the size, e.g. 25 entries lose 10, then 10, then 5.
        for (int i = 0; i < imgCache.size() && i<3; i++) {

            List<String> cacheKeys =  new ArrayList<String>(imgCache.keySet());

            for (int j = 0; j < cacheKeys.size() && j<10; j++) {

                imgCache.remove(cacheKeys.get(j));

            }
        }
    }
}
