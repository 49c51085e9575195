package graphics.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A superclass that helps keep track of generated bitmaps by storing
 * the bitmap objects in a hashmap associated to the corresponding subclass. 
 */
public abstract class BitmapCache {
	/**
	 * Static, so one map is shared by every subclass; lists only grow, as nothing here removes
	 * bitmaps.
	 */
	private static Map<String, List<Bitmap>> bitmapsByKey=new HashMap<String, List<Bitmap>>();
	/**
	 * May be optionally set by a subclass to choose its own public cache-retrieval key
	 */
	public String cacheKey=null;
	
	/**
	 * Creates and caches a bitmap under the default key.
	 */
	public Bitmap newBitmap(int width, int height) {
		return newBitmap(null, width, height);
	}
	
	
	/**
	 * Key order is altKey, then cacheKey, then the class name, with empty treated like null. Every
	 * call allocates a new ARGB_8888 bitmap at 4 bytes per pixel (100x50 is 20000 bytes) and
	 * appends it even if one of that size exists.
	 */
	public Bitmap newBitmap(String altKey, int width, int height) {
		// fall back on the cacheKey if the altKey was not set
		altKey= altKey==null || altKey.equals("") ? cacheKey:altKey;
		
		// fall back on the fully qualified classname as a last resort
		altKey= altKey==null || altKey.equals("") ? getClass().getName():altKey;
		Bitmap bitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		// either find or create a list of bitmaps for the altKey
		List<Bitmap> bitmapList=bitmapsByKey.get(altKey);
		if (bitmapList==null) {
			// create a list for the bitmaps with the current altKey
			bitmapList=new ArrayList<Bitmap>();
			// store access to the list
			bitmapsByKey.put(altKey,bitmapList);
		}
		
		bitmapList.add(bitmap);
		return bitmap;
	}
	

	/**
	 * Finds a cached bitmap of the given size under the default key.
	 */
	public Bitmap findBitmap(int width, int height) {
		return findBitmap(null, width, height);
	}
	
	
	/**
	 * Same key order as newBitmap; returns the first exact size match, or null.
	 */
	public Bitmap findBitmap(String altKey, int width, int height) {
		// fall back on the cacheKey if the altKey was not set
		altKey= altKey==null || altKey.equals("") ? cacheKey:altKey;
		
		// fall back on the fully qualified classname as a last resort
		altKey= altKey==null || altKey.equals("") ? getClass().getName():altKey;
		
		// find the list of bitmaps for the altKey
		List<Bitmap> bitmapList=bitmapsByKey.get(altKey);
		if (bitmapList!=null) {
			for (Bitmap bm:bitmapList) {
				if (bm.getWidth()==width && bm.getHeight()==height) {
					return bm;
				}
			}
		}
		return null;
	}
}
