/*
 * Remembers the key most recently passed to put on a hash map, and uses it to pick a free integer
 * key by scanning upward from that key and then wrapping round to zero.
 */
package com.teltario.gallery.common;

import java.util.HashMap;

public class LastKeyHashMap<K, V> extends HashMap<K, V> {
    /**
     * Still holds a key after that key is removed, and stays null until the first put.
     */
    private K mLastKey;
    
    public LastKeyHashMap() {
        super();
        mLastKey = null;
    }
    
    public K lastKey() {
        return mLastKey;
    }
    
    @Override
    public V put(K key, V value) {
        mLastKey = key;
        return super.put(key, value);
    }
    
    /**
     * 從最後一個 key 往上找未使用的 key，找不到再從 0 開始找
     * @param map      map
     * @param maxLimit 最大上限值
     * @return 對應的 key，都已使用時回傳 -1
     **/
    public static int genNextKey(LastKeyHashMap<Integer, String> map, int maxLimit) {
        if (map.isEmpty()) {
            return 0;
        } else {
            int lastKey = map.lastKey();
            // Example: keys 0, 1 and 3 are put in that order and maxLimit is 5, so the scan checks
            // 3 (used), then 4 (free), and returns 4; -1 comes back only when every key from 0 to
            // maxLimit-1 is taken.
            for (int i = lastKey; i < maxLimit; i++) {
                if (!map.containsKey(i)) {
                    return i;
                }
            }
            for (int i = 0; i < maxLimit; i++) {
                if (!map.containsKey(i)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
