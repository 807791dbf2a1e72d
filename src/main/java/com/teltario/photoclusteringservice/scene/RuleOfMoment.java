/*
 * Decides which images in a shared list count as moments by clearing or restoring each image's
 * flag and adding a remark for each rejection. The constructor first rejects images outside both
 * camera folders. The caller then runs the public filters, which each act only on images still
 * flagged. The qualify methods test the images that are left. Every method changes the same list
 * in place, so call order changes the result; for example, the 30-image cap counts only what the
 * earlier filters kept. Perceptual hashes are computed lazily and cached on the images.
 */
package com.teltario.photoclusteringservice.scene;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.teltario.gallery.common.BitmapUtils;
import com.teltario.photoclusteringservice.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class RuleOfMoment {
	/**
	 * One minute: the largest creation-time gap at which two images are checked for
	 * near-duplicates.
	 */
	private final int MILLISECOND_FILTER_NEIGHBOR = 60000;
	private final int COUNT_LABEL_CONTAINS_EVENT = 5;
	/**
	 * Largest hash distance at which two images count as similar.
	 */
	private final int DISTANCE_PHASH = 20;
    private final String[] PREFER_LABELS =
                {"SKY", "OCEAN", "GREEN_LAND", "SUNSET", "FOOD",
                 "SNOW", "PLANT", "FLOWER", "GENDER"};
    private final String[] UNUSED_LABELS =
                {"TEXT"};
    
    private final String REMARK_UNUSED_LABEL = "unused label";
    private final String REMARK_SIMILAR_TO_NEIGHBOR = "similar to neighbor";
    private final String REMARK_NOT_IN_CAMERA = "not in camera folder";

	private List<ImageWithLabel> images;
	
	public RuleOfMoment(List<ImageWithLabel> images){
		this.images = images;
		// Runs during construction, so every later filter sees non-camera images as already
		// rejected.
		filterImageNotInCameraFolder();
	}
	
	private void filterImageNotInCameraFolder(){
		for(ImageWithLabel image : images){
			if(!image.getPath().startsWith(PathUtils.getInternalCameraPath()) &&
					!image.getPath().startsWith(PathUtils.getSdCameraPath())){
				image.setMoment(false);
				image.addRemark(REMARK_NOT_IN_CAMERA);
			}
		}
	}
	
	public void filterImageByUnusedLabel(){
		List<String> UnusedLabels = new ArrayList<String>(Arrays.asList(UNUSED_LABELS));
		for(ImageWithLabel iwl : images){
			if(iwl.isMoment() && isOneOfLabelsDuplicate(iwl.getLabels() , UnusedLabels)){
				iwl.setMoment(false);
				iwl.addRemark(REMARK_UNUSED_LABEL);
			}
		}
	}
	
	/**
	 * Only images that are kept become the neighbor, so in a burst of near-duplicates each one is
	 * compared with the last kept image, not the last rejected one. The gap is neighbor minus
	 * current. With images ordered newest first, a neighbor at 120000 and a current image at 90000
	 * give 30000, which is inside the window and triggers the hash comparison.
	 */
	public void filterNeighborImageByTime(){
		ImageWithLabel neighbor = new ImageWithLabel();
		for(ImageWithLabel iwl : images){
			if(iwl.isMoment()){
				if(neighbor.getCreateTime() != -1 && neighbor.getCreateTime() - iwl.getCreateTime()
						<= MILLISECOND_FILTER_NEIGHBOR){
					// A similar image loses its flag, and the continue keeps it from becoming the
					// new neighbor.
					if(distanceOfTwoImage(neighbor, iwl) <= DISTANCE_PHASH){
						iwl.setMoment(false);
						iwl.addRemark(REMARK_SIMILAR_TO_NEIGHBOR);
						continue;
					}
				}
				neighbor = iwl;
			}
		}
	}
	
	/**
	 * Once more than 30 moments remain, keeps exactly 30 chosen at random, taking preferred-label
	 * images first. For example, 12 preferred and 40 other images give all 12 preferred plus 18
	 * random others.
	 */
	public void filterPreferLabelsPriorityFirst(){
		List<Integer> NonPreferlabelsIndex = new ArrayList<Integer>();
		List<Integer> PreferlabelsIndex = new ArrayList<Integer>();
		List<String> preferLabels = new ArrayList<String>(Arrays.asList(PREFER_LABELS));
		Random rand = new Random();
		
		//split moment images by whether they carry a preferred label
		for(ImageWithLabel iwl : images){
			if(!iwl.isMoment()){
				continue;
			}
			if(isOneOfLabelsDuplicate(iwl.getLabels(), preferLabels)){
				PreferlabelsIndex.add(images.indexOf(iwl));
			}else{
				NonPreferlabelsIndex.add(images.indexOf(iwl));
			}
		}
		
		//keep at most 30 images for moment, preferred labels first
		if(NonPreferlabelsIndex.size() + PreferlabelsIndex.size() <= 30){
			return;
		}
		// Clears every image, including earlier rejects, and then the loop below restores only the
		// picked indices. Remarks from earlier rejections stay in place.
		for(ImageWithLabel iwl : images){
			iwl.setMoment(false);
		}
		int temp;
		for(int remain = 30 ; remain > 0 ; remain--){
			if(PreferlabelsIndex.size() > 0){
				temp = rand.nextInt(PreferlabelsIndex.size());
				images.get(PreferlabelsIndex.get(temp)).setMoment(true);
				PreferlabelsIndex.remove(temp);
			}else if(NonPreferlabelsIndex.size() > 0){
				temp = rand.nextInt(NonPreferlabelsIndex.size());
				images.get(NonPreferlabelsIndex.get(temp)).setMoment(true);
				NonPreferlabelsIndex.remove(temp);
			}
		}
	}
	
	/**
	 * Returns true when at least five moment images have one or more preferred labels; eventKinds
	 * counts the distinct preferred labels seen across those images.
	 */
	public boolean qualifyCheckingImagesContainsLabels(){
		List<String> preferLabels = new ArrayList<String>(Arrays.asList(PREFER_LABELS));
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		for(String label : preferLabels){
			map.put(label, false);
		}
		int imagesHaveEvent = 0;
		int eventKinds = 0;
		for(ImageWithLabel iwl : images){
			if(!iwl.isMoment()){
				continue;
			}
			// Repeated matches only set the same map entry again, so each label kind is counted
			// once.
			List<String> dupliLabel = getDuplicateLabels(iwl.getLabels(), preferLabels);
			if(dupliLabel.size() == 0){
				continue;
			}
			imagesHaveEvent++;
			for(String label : dupliLabel){
				map.put(label, true);
			}
		}
		Iterator it = map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry pair = (Map.Entry)it.next();
			if((boolean)pair.getValue()){
				eventKinds++;
			}
		}
		if(imagesHaveEvent >= COUNT_LABEL_CONTAINS_EVENT&&eventKinds >= 1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns true when at least ten images are still moments.
	 */
	public boolean qualifyLeastCountOfMomentImage(){
		int count = 0;
		for(ImageWithLabel iwl : images){
            if (!iwl.isMoment()) {
                continue;
            }
            count++;
		}
		if(count >= 10){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Preferred-label moments get priority 10; all other images keep whatever priority they
	 * already had, which starts at 0.
	 */
	public void setImagePriorityByPreferedLabels(){
		List<String> preferLabels = new ArrayList<String>(Arrays.asList(PREFER_LABELS));
		for(ImageWithLabel iwl : images){
			if(!iwl.isMoment()){
				continue;
			}
			if(isOneOfLabelsDuplicate(iwl.getLabels(), preferLabels)){
				iwl.setPriority(10);
			}
		}
	}
	
	/**
	 * Returns each element of ls1 once for every equal element in ls2, in ls1 order, so a label
	 * repeated in ls1 is also repeated in the result.
	 */
	private List<String> getDuplicateLabels(List<String> ls1, List<String> ls2){
		List<String> dupliLabels = new ArrayList<String>();
		for(String str1 : ls1){
			for(String str2 :ls2){
				if(str1.equals(str2)){
					dupliLabels.add(str1);
				}
			}
		}
		return dupliLabels;
	}
	
	private boolean isOneOfLabelsDuplicate(List<String> ls1, List<String> ls2){
		return !Collections.disjoint(ls1, ls2);
	}
	
	/**
	 * Stores any newly computed hash on the image itself, so later comparisons reuse it. An image
	 * whose hash came back empty is hashed again on its next comparison.
	 */
	private int distanceOfTwoImage(ImageWithLabel iwl1, ImageWithLabel iwl2){
		ImagePHash imagePHash = new ImagePHash();
		if(TextUtils.isEmpty(iwl1.getPHash())){
			iwl1.setPHash(getPHashString(imagePHash, iwl1.getPath()));
		}
		if(TextUtils.isEmpty(iwl2.getPHash())){
			iwl2.setPHash(getPHashString(imagePHash, iwl2.getPath()));
		}
		return imagePHash.distance(iwl1.getPHash(), iwl2.getPHash());
	}
	
	/**
	 * Returns an empty string when the file does not exist or the screen-sized bitmap cannot be
	 * decoded.
	 */
	private String getPHashString(ImagePHash imagePHash, String path) {
		File f = new File(path);
		if(!f.exists()){
			return "";
		}
		Bitmap mBitmap = BitmapUtils.getBitMapWithScreenSizeFromPath(f.getAbsolutePath());
		if(mBitmap == null){
			return "";
		}
		return imagePHash.culcPHash(mBitmap);
	}
}
