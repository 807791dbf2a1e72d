package com.teltario.gallery.data;

import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Classifier
 *
 * A classifier partitions a set of objects into classes, creating
 * classes as necessary to put all objects in a class.
 * An object can be in only one class.
 * 
 * @param <K> The key type
 * @param <E> The object type
 */
public abstract class Classifier<K, E> extends Classification<K, E> {
    public Classifier(Map<K, List<E>> map) {
        super(map);
    }

    /** Classifies a new object
     */
    public K classify(E element) {
        K key;
        Exception pending = null;
        try {
            key = onClassify(element);
        } catch(Exception e) {
            key = null;
            e.printStackTrace();
            pending = e;
        }
        if (key == null) {
            // If onHandleNullKey handles the null key, return null.
            // Otherwise the element is stored under the null key.
            if (onHandleNullKey(element, pending)) return null;
        }

        List<E> elements = get(key);
        // Lists are created on first use, so a list added here always holds at least one element.
        if (elements == null) {
            elements = new ArrayList<>();
            put(key, elements);
        }
        elements.add(element);

        return key; // The key may or may not be defined.
    }

    /**
     * @return true if handled, caller should return null;
     *         false if not, caller stores the element under the null key;
     */
    protected boolean onHandleNullKey(E element, Exception pending) {
        // The new Throwable attaches the caller's stack to the warning without throwing.
        Log.w(TAG(), "Null key when classifying:" + dumpElement(element), new Throwable());
        return true;
    }

    protected String dumpElement(E element) {
        return String.valueOf(element);
    }

    /** Gets the partition key of an object
     */
    protected abstract K onClassify(E element) throws FileNotFoundException;
}
