/*
 * Downloads the reference table of program genres and types from the API and keeps it in static
 * maps that every instance and every TVProgramCategory read. The constructor only starts the
 * download. Its callback later takes both semaphores, rebuilds each map and its highest id,
 * records the version and releases the semaphores. The map getters take the matching semaphore, so
 * a read waits while a rebuild is in progress and then sees the new map. getInstance starts a
 * download only in a limited case, while reload always starts a new one.
 */
package com.velnemex.telestar.model;

import android.util.Log;

import com.velnemex.util.Dict;
import com.velnemex.util.Singleton;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class TVProgramCategoryList implements Singleton, Serializable {


    private static final String TAG = "TVProgramCategoryList";


    /**
     * Id-to-name maps. Each stays null until a download succeeds and is set back to null when the
     * response or its own section cannot be read.
     */
    private static HashMap<Integer, String> categories_array = null;
    private static HashMap<Integer, String> genres_array = null;


    /**
     * Single-permit semaphores used as locks while the maps are swapped.
     */
    private static final Semaphore sCategorie = new Semaphore(1);
    private static final Semaphore sGenre = new Semaphore(1);


    /**
     * Highest id seen in each map, used for the range checks before lookups. These are read
     * without taking the semaphores.
     */
    private static int maxCategorie = 0;
    private static int maxGenre = 0;



    private int version;

    private static TVProgramCategoryList sInstance = null;

    private TVProgramCategoryList() {

        final String url = TVHttpClient.API_BASE + "/reference" + TVHttpClient.API_SUFFIX;
        Log.i(TAG, "::TVProgramCategoryList:" + "URL: " + url);
        TVHttpClient.getInstance().download(url, new TVHttpClient.ResponseListener() {
            @Override
            public void onResponse(Object result) {

                if (result != null) {
                    try {
                        sCategorie.acquire();
                        sGenre.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Dict d_root = null;
                    try {
                        // A response that is not a msgpack map has its cache entry removed, keyed
                        // by API_HOST plus the URL, so the next download fetches it again instead
                        // of reusing the bad copy.
                        d_root = new Dict(((Value) result).asMapValue());
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + url);
                    }

                    // Clearing both maps makes every name lookup return null until a later
                    // download succeeds.
                    if (d_root == null) {
                        genres_array = null;
                        categories_array = null;
                        sCategorie.release();
                        sGenre.release();

                    } else {
                        try {
                            int id;
                            String str;
                            // Reset before reading so the maximum reflects only the new map. Keys
                            // 3, 4 and 7 leave maxGenre at 7.
                            maxGenre=0;
                            MapValue greDict = d_root.getObject("genres");
                            genres_array = new HashMap<Integer, String>();
                            for (Map.Entry<Value, Value> entry : ((Value) greDict).asMapValue().entrySet()) {
                                id = entry.getKey().asIntegerValue().getInt();
                                str = entry.getValue().asRawValue().getString();
                                genres_array.put(id, str);
                                if (maxGenre < id)
                                    maxGenre = id;

                            }

                        } catch (IOException | RuntimeException ex) {
                            // A failure drops only the genres map. maxGenre keeps whatever was
                            // reached before the error, and the types section below still runs.
                            genres_array = null;
                            Log.i(TAG, ex.toString());
                        }

                        try {
                            int id;
                            String str;
                            maxCategorie=0;
                            MapValue cateDict = d_root.getObject("types");
                            categories_array = new HashMap<Integer, String>();
                            for (Map.Entry<Value, Value> entry : ((Value) cateDict).asMapValue().entrySet()) {

                                id = entry.getKey().asIntegerValue().getInt();
                                str = entry.getValue().asRawValue().getString();
                                categories_array.put(id, str);
                                if (maxCategorie < id)
                                    maxCategorie = id;

                            }

                        } catch (IOException | RuntimeException ex) {
                            categories_array = null;
                            Log.i(TAG, ex.toString());

                        }

                        try {

                            // When the version is missing the field keeps its previous value,
                            // which is 0 for a new instance.
                            version = d_root.getInt("version");

                        } catch (IOException ex) {
                            Log.i(TAG, ex.toString());

                        }

                        sCategorie.release();
                        sGenre.release();

                    }
                }else{
                    // A null result leaves the maps and maxima as they were.
                    Log.i(TAG, "result is null");
                }

            }
        });
    }


    /**
     * A new instance, and with it a new download, is created only when none exists yet and one of
     * the maps is still null.
     */
    public static TVProgramCategoryList getInstance() {
        if (sInstance == null && (categories_array == null || genres_array == null)) {
            sInstance = new TVProgramCategoryList();
        }
        return sInstance;
    }

    public void reload() {

        // The old maps stay readable until the new response arrives and its callback takes the
        // semaphores.
        sInstance = new TVProgramCategoryList();

    }


    /**
     * If interrupted while waiting, it still waits for the permit and then restores the interrupt
     * flag for the caller. The map itself is returned, not a copy.
     */
    public HashMap<Integer, String> getCategories_array() {
        try {
            sCategorie.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            sCategorie.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        HashMap<Integer, String> temp = categories_array;
        sCategorie.release();
        return temp;
    }

    public HashMap<Integer, String> getGenres_array() {
        try {
            sGenre.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            sGenre.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        HashMap<Integer, String> temp = genres_array;
        sGenre.release();
        return temp;
    }


   public int getMaxCategorie()
   {
       return  maxCategorie;
   }

    public int getMaxGenre()
    {
        return  maxGenre;
    }


}
