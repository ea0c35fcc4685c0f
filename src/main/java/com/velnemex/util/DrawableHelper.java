/*
 * Caches drawables by resource id in one process-wide instance, created on the first getInstance
 * call, so repeated lookups of an id return the same Drawable object until clear empties the
 * cache.
 */
package com.velnemex.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

public class DrawableHelper {
	private static DrawableHelper sInstance = null;
	
	public static DrawableHelper getInstance(){
		if(sInstance == null){
			sInstance = new DrawableHelper();
		}
		return sInstance;
	}
	
	SparseArray<Drawable> mDrawableCache = new SparseArray<Drawable>();
	
	private DrawableHelper(){
		
	}

    public Drawable getDrawableResource(Context context, int id){
        Drawable d = mDrawableCache.get(id);
        if(d == null){
            // Only a cache miss uses the Context; later hits return the drawable loaded through
            // whichever context asked first.
            d = context.getResources().getDrawable(id);
            mDrawableCache.put(id, d);
        }
        return d;
    }
    
    public void clear(){
    	mDrawableCache.clear();
    }
    
}
