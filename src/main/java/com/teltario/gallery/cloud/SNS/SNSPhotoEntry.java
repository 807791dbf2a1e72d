package com.teltario.gallery.cloud.SNS;

import com.teltario.gallery.cloud.PhotoEntry;

/**
 * A social network photo: a cloud photo entry that also keeps the network's own media id
 * (the provider's media_id), which names a download when the photo has no title, and the
 * address of the full photo on the network (media_url), which a download fetches.
 */
public class SNSPhotoEntry extends PhotoEntry {
    public String mediaId;
    public String mediaUrl;
}
