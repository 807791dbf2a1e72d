package com.teltario.photoclusteringservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Groups unclustered images into photo events: images are taken oldest first, each joins the
 * first event that accepts it (PhotoEvent.checkShouldIncludeImage), else it starts a new event.
 * New events get negative ids until they are saved.
 */
public class EventClusterer {

    public static List<PhotoEvent> cluster(List<PhotoEvent> existedEvents, List<Image> unclustered) {
        List<PhotoEvent> events = new ArrayList<PhotoEvent>(existedEvents);
        List<Image> images = new ArrayList<Image>(unclustered);
        Collections.sort(images, new Comparator<Image>() {
            @Override
            public int compare(Image a, Image b) {
                return a.createdWhen < b.createdWhen ? -1 : (a.createdWhen == b.createdWhen ? 0 : 1);
            }
        });

        int newId = -1;
        for (Image image : images) {
            PhotoEvent target = null;
            for (PhotoEvent event : events) {
                if (event.getState() == PhotoEvent.EVENT_STATE.VIRTUAL
                        && event.checkShouldIncludeImage(image)) {
                    target = event;
                    break;
                }
            }
            if (target == null) {
                target = new PhotoEvent(newId--);
                events.add(target);
            }
            target.addImage(image);
        }
        Collections.sort(events);
        return events;
    }
}
