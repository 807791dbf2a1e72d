/*
 * Maps media-store content URIs to the gallery's internal path strings and guesses a media kind
 * from such a path by substring. Both methods return a fallback (null or UNDEFINED) instead of
 * throwing on unrecognized input.
 */
package com.teltario.gallery.util;

import android.content.ContentUris;
import android.net.Uri;

public final class PathUtils {
    /**
     * For example, a URI whose path is "/external/images/media/42" maps to "/local/image/item/42".
     * Any other URI kind gives null.
     */
    public static String uriToGalleryPathString(Uri uri){
        final String uriPath = uri.getPath();
        String basePath;
        if(uriPath.contains("/external/images/media/")){
            basePath = "/local/image/item/";
        }else if(uriPath.contains("/external/video/media/")){
            basePath = "/local/video/item/";
        }else {
            return null;
        }

        try{
            // parseId reads the last path segment; a non-numeric segment gives null.
            long id = ContentUris.parseId(uri);
            return basePath + id;
        }catch(NumberFormatException num){
            return null;
        }
    }

    /**
     * A null or empty path, a path containing neither "image" nor "video", or one containing both
     * gives UNDEFINED; "/local/video/item/7" gives VIDEO.
     */
    public static ImageCacheUtils.MediaSrcType getSrcTypeFromPath(String path){
        if(path == null || path.equals("")){
            return ImageCacheUtils.MediaSrcType.UNDEFINED;
        }
        boolean isImage = path.contains("image");
        boolean isVideo = path.contains("video");

        if(isImage && isVideo){
            return ImageCacheUtils.MediaSrcType.UNDEFINED;
        }else if(isImage){
            return ImageCacheUtils.MediaSrcType.IMAGE;
        }else if(isVideo){
            return ImageCacheUtils.MediaSrcType.VIDEO;
        }else {
            return ImageCacheUtils.MediaSrcType.UNDEFINED;
        }
    }
}
