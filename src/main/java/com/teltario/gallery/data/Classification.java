package com.teltario.gallery.data;

import java.util.List;
import java.util.Map;

/** Map of objects
 *
 * A classification represents the result of a classification of objects,
 * that is, a partition of a set of items, where each partition is identified by a key and
 * contains a list of objects.
 * 
 * @param <K> The type of the partition keys
 * @param <E> The type of the objects
 */
public class Classification<K, E> extends MapWrapper<K, List<E>> {
    public Classification(Map<K, List<E>> map) {
        super(map);
    }

    /**
     * A null partition list counts as zero elements.
     */
    public int getTotalCount() {
         int count = 0;
         for (List<E> list : values()) {
             count += (list == null ? 0 : list.size());
         }
         return count;
    }
    
    /** Gets the key of the first partition
     */
    public final K getFirstKey() {
        // "First" follows the iteration order of keySet(); null when there are no partitions.
        return (size() == 0? null: keySet().iterator().next());
    }

    /** Gets the first object of the first partition
     */
    public final E getFirstElement() {
        if (size() == 0) {
            return null;
        }
        // Only the first partition is checked; if its list is null or empty the result is null,
        // even when later partitions have elements.
        List<E> list = values().iterator().next();
        return (list == null || list.size() == 0) ? null : list.get(0);
    }
}
