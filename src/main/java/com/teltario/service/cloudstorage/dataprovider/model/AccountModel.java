/*
 * Plain holder for one cloud account's type, name, MIME type code and user id.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class AccountModel {
	public int CloudType;
	public String AccountName;
	public int MimeType;
	public String UserId;
}
