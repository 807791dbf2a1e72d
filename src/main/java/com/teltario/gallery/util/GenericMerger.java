/*
 * Merges two collections, each expected to be sorted ascending by compareTo, into one list that
 * tags every element as left-only, right-only or in both, like a sorted diff. The whole merge runs
 * once in the constructor, and iteration, size and toString only read the stored list. For
 * example, left [1,3,4] and right [2,3] give (1,LEFT), (2,RIGHT), (3,BOTH), (4,LEFT).
 */
package com.teltario.gallery.util;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class GenericMerger<T extends Comparable<T>> implements Iterable<Pair<T,GenericMerger.Result>> {
    private final List<Pair<T,Result>> mMergedResult = new ArrayList<>();

    public enum Result {
        RIGHT,LEFT,BOTH
    }

    public GenericMerger(Collection<T> left, Collection<T> right) {
        Iterator<T> leftIter = left.iterator();
        Iterator<T> rightIter = right.iterator();

        // Holds at most one pending element from each side. null marks an empty slot, so null
        // elements in the input can't be told apart from a finished side.
        T tmpLeft = null, tmpRight = null;

        while(true) {
            if(tmpLeft==null && leftIter.hasNext()) {
                tmpLeft = leftIter.next();
            }
            if(tmpRight==null && rightIter.hasNext()) {
                tmpRight = rightIter.next();
            }

            if(tmpLeft == null) {
                if(tmpRight == null) {
                    break;
                } else {
                    // no more left element
                    mMergedResult.add(Pair.create(tmpRight, Result.RIGHT));
                    tmpRight = null;
                }
            } else {
                if(tmpRight == null) {
                    // no more right element
                    mMergedResult.add(Pair.create(tmpLeft, Result.LEFT));
                    tmpLeft = null;
                } else {
                    int comp = tmpLeft.compareTo(tmpRight);
                    if(comp < 0) {
                        mMergedResult.add(Pair.create(tmpLeft, Result.LEFT));
                        tmpLeft = null;
                    } else if(comp > 0) {
                        mMergedResult.add(Pair.create(tmpRight, Result.RIGHT));
                        tmpRight = null;
                    } else {
                        // On a match the left instance is kept, and each match consumes only one
                        // element per side: left [3,3] and right [3] give (3,BOTH) then (3,LEFT).
                        mMergedResult.add(Pair.create(tmpLeft, Result.BOTH));
                        tmpLeft = tmpRight = null;
                    }
                }
            }
        }
    }

    @Override
    public Iterator<Pair<T, Result>> iterator() {
        return mMergedResult.iterator();
    }

    @Override
    public String toString() {
        return mMergedResult.toString();
    }

    public int size() {
        return mMergedResult.size();
    }
}
