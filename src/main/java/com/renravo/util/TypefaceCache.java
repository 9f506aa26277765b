/*
 * Loads font files from app assets once per file name and afterwards returns the cached Typeface.
 * Lookup and loading both run under a lock on the shared map.
 */
package com.renravo.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class TypefaceCache {

	private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
	
	public static Typeface loadTypeface(Context context, String filename) {
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(filename)) {
            	try {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), filename);
                    typefaceCache.put(filename, typeface);
            	} catch(Exception e) {
                    Log.e("TypeFaces", "Typeface not loaded.");
                    return null;
            	}
            }
            return typefaceCache.get(filename);
        }
    }
}
