package com.teltario.service.cloudstorage.dumgr;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;

/**
 * The transfer manager's HTTP helper: the same exchange as the cloud handlers' HttpOperation
 * (doGet, doPost, shutDown), so it goes to the same servers.
 */
public class HttpHelper extends HttpOperation {
}
