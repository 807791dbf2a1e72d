/*
 * Translates scene classifications between enum names, integer ids and display strings. The
 * SCENE_TYPE enum owns the ids and the name and id lookups, and the outer static methods delegate
 * to it and add display rules. Two pairs of scenes are folded together: getMergeSceneType maps a
 * member id to the shared id, getMergeTypeMember maps it back, and getSceneName merges before it
 * looks up a string resource. mNotShowList and mTypeName are static tables filled at class load.
 */
package com.teltario.gallery.provider;

import android.content.Context;
import android.util.Log;

import com.teltario.gallery.R;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class SceneTag{
	private static final String TAG = "SceneTag";

	/**
	 * Ids that isShow rejects: the three negative bookkeeping values plus OTHERS (13) and PEOPLE
	 * (12). getNotShowList hands out this same array, not a copy.
	 */
	private static int[] mNotShowList = new int[]{
        SCENE_TYPE.USER_MODIFIED.getTypeValue(), SCENE_TYPE.UNKNOWN.getTypeValue(), SCENE_TYPE.NONE.getTypeValue(),
        SCENE_TYPE.OTHERS.getTypeValue(),
        SCENE_TYPE.PEOPLE.getTypeValue()
	};

    /**
     * Maps a scene id to a string resource id. The four special ids map to 0 because getSceneName
     * returns fixed strings for them instead of resolving a resource.
     */
    private static final Map<Integer, Integer> mTypeName = new HashMap<Integer, Integer>();
    static {
    	mTypeName.put(SCENE_TYPE.USER_MODIFIED.getTypeValue(), 0);// manually set as 0
    	mTypeName.put(SCENE_TYPE.NONE.getTypeValue(), 0);// manually set as 0
    	mTypeName.put(SCENE_TYPE.UNKNOWN.getTypeValue(), 0);// manually set as 0

        mTypeName.put(0, R.string.scene_sky);
        mTypeName.put(1, R.string.scene_ocean);
        mTypeName.put(2, R.string.scene_green_space);
        mTypeName.put(3, R.string.scene_sunset);
        mTypeName.put(4, R.string.scene_food);
        mTypeName.put(5, R.string.scene_snow);
        mTypeName.put(6, R.string.scene_text);
        mTypeName.put(7, R.string.scene_stage);

        // getSceneName also shows the entry for 9 for DOG, since it merges 8 into 9 before this
        // lookup.
        mTypeName.put(8, R.string.scene_dog);
        mTypeName.put(9, R.string.scene_cat_and_dog);
        mTypeName.put(10, R.string.scene_plant);
        mTypeName.put(11, R.string.scene_flower);
        mTypeName.put(12, R.string.scene_portrait);
    	mTypeName.put(SCENE_TYPE.OTHERS.getTypeValue(), 0);// manually set as 0
    }

    public static enum SCENE_TYPE {

        USER_MODIFIED(-3),
        UNKNOWN(-2),
        NONE(-1),

        SKY(0),
        OCEAN(1),
        GREEN_LAND(2),
        SUNSET(3),
        FOOD(4),
        SNOW(5),
        TEXT(6),
        STAGE(7),
        DOG(8),
        CAT(9),
        PLANT(10),
        FLOWER(11),
        PEOPLE(12),
        OTHERS(13);

        private int mTypeValue;

        /**
         * Reverse index from id to constant, built once in the static block below and read by
         * getSceneType.
         */
        private static final Map<Integer, SCENE_TYPE> mLookup = new HashMap<Integer, SCENE_TYPE>();

        static {
            for (SCENE_TYPE type : EnumSet.allOf(SCENE_TYPE.class))
                mLookup.put(type.getTypeValue(), type);
        }

        private SCENE_TYPE(int value) {
            this.mTypeValue = value;
        }

        public int getTypeValue() {
            return mTypeValue;
        }

        /**
         * Any string that starts with "FLOWER " matches the whole pattern, so "FLOWER rose" yields
         * 11. Otherwise the string must equal a constant name exactly: "SKY" gives 0, and anything
         * else is logged and gives -2.
         */
        public static int getSceneId(String type) {            
            if (type.matches("FLOWER (.*)"))
                return SCENE_TYPE.FLOWER.getTypeValue();

            try {
                return valueOf(type).getTypeValue();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid type = "+ type);
                return SCENE_TYPE.UNKNOWN.getTypeValue();
            }
        }

        /**
         * An id with no constant, such as 99, gives the text "UNKNOWN". A known id gives the
         * constant name, so 4 gives "FOOD".
         */
        public static String getSceneType(int id) {
            SCENE_TYPE type = mLookup.get(id);
            return type != null ? type.toString() : "UNKNOWN";
        }
    }
    
    public static int getSceneId(String type) {
    	return SCENE_TYPE.getSceneId(type);
    }
    
    public static String getSceneType(int id) {
    	return SCENE_TYPE.getSceneType(id);
    }

	/**
	 * The result is the map's values view, so it also holds the 0 placeholders of the special ids.
	 */
	public static Collection<Integer> getTypeResIdList() {
    	return mTypeName.values();
    }
	
	public static String getSceneName(Context context, int sceneType) {
		// Because of this merge, GREEN_LAND (2) is shown with the plant label and DOG (8) with the
		// cat-and-dog label.
		sceneType = getMergeSceneType(sceneType);
    	
		// Special ids return their constant names rather than a resource, since their map value is
		// 0. Ids absent from the map fall through to "UNKNOWN".
		if (mTypeName.containsKey(sceneType)) {
			if (SceneTag.SCENE_TYPE.NONE.getTypeValue() == sceneType) {
	    		return "NONE";
	    	}
			
			if (SceneTag.SCENE_TYPE.OTHERS.getTypeValue() == sceneType) {
	    		return "OTHERS";
	    	}
			
			if (SceneTag.SCENE_TYPE.UNKNOWN.getTypeValue() == sceneType) {
				return "UNKNOWN";
			}
			
			if (SceneTag.SCENE_TYPE.USER_MODIFIED.getTypeValue() == sceneType) {
				return "USER_MODIFIED";
			}
	    	
            return context.getString(mTypeName.get(sceneType));
		}
		
    	return "UNKNOWN";
    }
    
    /**
     * True only for 10 and 9, the ids that stand for a merged pair. For example, 9 maps back to 8,
     * which differs, while 8 maps to itself.
     */
    public static boolean isMergeSceneType(int sceneType) {
    	if (sceneType != getMergeTypeMember(sceneType))
    		return true;
    	
    	return false;
    }
    
    public static boolean isShow(int sceneType) {
		for (int s : mNotShowList){
    		if (s == sceneType)
    			return false;
    	}
    	
		return true;
	}
    
    public static int[] getNotShowList() {
        return mNotShowList;
    }
    
    /**
     * Ids outside the two pairs pass through unchanged, including the negative ids.
     */
    public static int getMergeSceneType(int originScene) {
    	switch (originScene) {
    	case 2:// green_land + plant = plant
    		return 10;
    	case 8:// dog + cat = cat
    		return 9;
    	default:
    		return originScene;
    	}
    }
    
    /**
     * Inverse of getMergeSceneType for the two merged ids. Every other value is returned as given.
     */
    public static int getMergeTypeMember(int mergeScene) {
    	switch (mergeScene) {
    	case 10:// plant + green_land = green_land
    		return 2;
    	case 9:// cat + dog = dog
    		return 8;
    	default:
    		return mergeScene;
    	}
    }
}
