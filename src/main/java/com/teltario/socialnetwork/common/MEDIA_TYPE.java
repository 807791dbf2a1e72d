package com.teltario.socialnetwork.common;

/**
 * Kind of a media object.
 */
public enum MEDIA_TYPE {
    IMAGE, VIDEO, UNKNOW
}
