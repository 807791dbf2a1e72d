/*
 * Converts between gallery Paths and numeric image IDs, and joins ID lists for SQL IN clauses.
 * getIdFromPath parses the Path suffix as a long, and returns -1 for null paths or any path
 * containing "secure".
 */
package com.teltario.gallery.provider;

import com.teltario.gallery.data.Path;

import java.util.ArrayList;
import java.util.List;

public class StampUtils {
	
	public static long getIdFromPath(Path path) {
		long id;
		if (path != null && !path.toString().contains("secure")) {
			id = Long.parseLong(path.getSuffix());
		} else {
			id = -1;
		}
		return id;
	}
	
	public static Path getImagePathFromId(long id) {
		return Path.fromString("/local/image/item/" + id);
	}
	
	public static List<Long> getIdListFromPathList(List<Path> paths) {
		List<Long> ids = new ArrayList<Long>();
		for (Path path : paths) {
			ids.add(getIdFromPath(path));
		}
		return ids;
	}

	/**
	 * For [3, 7, 12] this yields "3,7,12"; an empty list yields an empty string.
	 */
	public static String getImageIdSelection(List<Long> ids) {
		String image_ids = "";
		final int length = ids.size();
		for (int i = 0; i < length; i ++) {
			if (i > 0) {
				image_ids = image_ids + ",";
			}
			image_ids = image_ids + String.valueOf(ids.get(i));
		}
		return image_ids;
	}
	
}
