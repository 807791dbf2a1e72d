package com.teltario.service.cloudstorage.dumgr;

/**
 * Debug switch of the download and upload manager.
 */
public class MgrLog {
    public static final boolean DBG = true;
}
