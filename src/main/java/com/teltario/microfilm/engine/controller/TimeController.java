/*
 * Maps an outer timeline onto a media time that advances only while playing. The builder sorts
 * nodes that mark play or pause switches and stamps each one with the media time reached at it.
 * getTime then finds the latest node not after the query and either extends or freezes that node's
 * offset.
 */
package com.teltario.microfilm.engine.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimeController {
    private transient List<Node> mTimeList;
    private static final Node DEFAULT_NODE = new Node(0, true);

    private TimeController(List<Node> timeList) {
        mTimeList = timeList;
    }

    public long getTime(long timeUs) {
        Node now = null;
        for (Node n : mTimeList) {
            if (n.timeUs > timeUs) {
                break;
            }
            now = n;
        }
        // A query before the first node maps to 0.
        if (now == null)
            return 0;
        else if (now.play) {
            // While playing, media time moves with the query. For example, nodes
            // (0,play),(100,pause),(300,play) get offsets 0, 100 and 100, so 350 maps to 150 and
            // 200 maps to 100.
            return now.offset + timeUs - now.timeUs;
        } else {
            return now.offset;
        }
    }

    public static class Node implements Comparable<Node> {
        public Node(long timeUs, boolean play) {
            this.timeUs = timeUs;
            this.play = play;
        }

        public Node(Node n) {
            timeUs = n.timeUs;
            play = n.play;
            offset = n.offset;
        }

        long timeUs;
        boolean play;
        long offset;

        @Override
        public int compareTo(Node rhs) {
            return timeUs < rhs.timeUs ? -1 : (timeUs == rhs.timeUs ? 0 : 1);
        }

        @Override
        public boolean equals(Object object) {
            if (object.getClass() != Node.class) {
                return false;
            }
            Node rhs = (Node) object;
            return timeUs == rhs.timeUs && offset == rhs.offset && play == rhs.play;
        }
    }

    public static class Builder {
        private List<Node> list;

        public Builder() {
            list = new ArrayList<Node>();
        }

        public Builder(List<Node> list) {
            this.list = list;
        }

        public TimeController build() {
            if (list.isEmpty()) {
                // This is a copy, so writing its offset never touches the shared default node.
                list.add(new Node(DEFAULT_NODE));
            }
            Collections.sort(list);
            long offset = 0;
            long last = 0;
            // Starts as playing, so time before the first node counts; a first node at 50 gets
            // offset 50.
            boolean play = true;
            for (Node n : list) {
                if (play) {
                    offset += n.timeUs - last;
                }
                n.offset = offset;
                last = n.timeUs;
                play = n.play;
            }
            return new TimeController(list);
        }
    }
}
