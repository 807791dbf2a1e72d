/*
 * Builds a tree with one node per pattern segment, where patterns that start alike share nodes,
 * and walks it with each path given to match. At each step an exact segment wins over "*", and the
 * walk never goes back to try the other branch. The segments that "*" took go into one list that
 * each match clears and refills, so getVar and its kin read the last match only.
 */
package com.teltario.gallery.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Matches a Path against the patterns added with add(pattern, kind), where "*" stands for any
 * one segment, and returns the kind; the segments that "*" took are read with getVar/getIntVar.
 */
public class PathMatcher {
    /**
     * Returned by match when a segment has no child, and the kind of every node that no pattern
     * ends at.
     */
    public static final int NOT_FOUND = -1;

    private ArrayList<String> mVariables = new ArrayList<String>();
    private Node mRoot = new Node();

    public PathMatcher() {
        mRoot = new Node();
    }

    public void add(String pattern, int kind) {
        String[] segments = Path.split(pattern);
        Node current = mRoot;
        for (int i = 0; i < segments.length; i++) {
            current = current.addChild(segments[i]);
        }
        // Adding the same pattern again reuses its nodes, and the later kind replaces the earlier
        // one.
        current.setKind(kind);
    }

    public int match(Path path) {
        String[] segments = path.split();
        mVariables.clear();
        Node current = mRoot;
        for (int i = 0; i < segments.length; i++) {
            Node next = current.getChild(segments[i]);
            if (next == null) {
                next = current.getChild("*");
                if (next != null) {
                    mVariables.add(segments[i]);
                } else {
                    return NOT_FOUND;
                }
            }
            current = next;
        }
        return current.getKind();
    }

    public String getVar(int index) {
        return mVariables.get(index);
    }

    public int getIntVar(int index) {
        // Throws NumberFormatException when the capture is not a number, and
        // IndexOutOfBoundsException past the last capture.
        return Integer.parseInt(mVariables.get(index));
    }

    public long getLongVar(int index) {
        return Long.parseLong(mVariables.get(index));
    }

    private static class Node {
        private HashMap<String, Node> mMap;
        private int mKind = NOT_FOUND;

        Node addChild(String segment) {
            // The map is made with the first child; nodes without children keep none, so getChild
            // answers null for them.
            if (mMap == null) {
                mMap = new HashMap<String, Node>();
            } else {
                Node node = mMap.get(segment);
                if (node != null) return node;
            }

            Node n = new Node();
            mMap.put(segment, n);
            return n;
        }

        Node getChild(String segment) {
            if (mMap == null) return null;
            return mMap.get(segment);
        }

        void setKind(int kind) {
            mKind = kind;
        }

        int getKind() {
            return mKind;
        }
    }
}
