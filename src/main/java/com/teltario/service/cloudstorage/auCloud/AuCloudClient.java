/*
 * Wraps a remote photo service's HTTP API: listing albums, album contents and all photos or
 * videos, fetching a thumbnail, the file size or EXIF details of one item, reading storage quota,
 * creating an album and adding media to it. Each public method builds a URI on HOST_NAME plus a
 * header map carrying the bearer token from accessToken, sends it through its own HttpOperation,
 * and shuts that operation down in a finally block. Response bodies are parsed with
 * AuCloudJsonUtil and turned into MsgObj.FileObj values, which are wrapped with a status object
 * whose code is 0 on success. Request, HTTP, parse and API failures are returned as codes from
 * parseAuErrMsg, parseHttpErrMsg or fixed values rather than thrown. The only shared state is the
 * token, so setAccessToken has to be called before any request method.
 */
package com.teltario.service.cloudstorage.auCloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.auCloud.multipart.MultipartResponse;
import com.teltario.service.cloudstorage.auCloud.multipart.Part;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudFileInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudListInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudQuotaInfoResponse;
import com.teltario.service.cloudstorage.auCloud.response.AuCloudSimplefieldResponse;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the au Cloud photo API.
 */

public class AuCloudClient {
	/**
	 * Log tag for getFileSize, getStorageUsage, createAlbum, addMedia and the encoding fallback;
	 * the listing, thumbnail and media-info methods log under their own literal tags instead.
	 */
	private String TAG = "AuCloudClient";
	/**
	 * Prefixes every request URI. The GET methods put the API method name and parameters in the
	 * query string, while createAlbum and addMedia post them as a form body to the bare
	 * /v1/service path.
	 */
	private final String HOST_NAME = "au-cloud-api.auone.jp";
	/**
	 * Read once by each request method when it builds its Authorization header, and none of those
	 * methods checks it first; string concatenation turns an unset (null) token into the literal
	 * text "Bearer null".
	 */
	private String accessToken;
	
	/**
	 * Does no setup; an instance can only make authorised calls after setAccessToken has stored a
	 * token.
	 */
	public AuCloudClient(){
		
	}
	/**
	 * Sets the current OAuth access token.
	 *
	 * @param accessToken The OAuth access token.
	 */
	public void setAccessToken(String accessToken) {
		// Takes effect on the next request only, because each method copies the token into its own
		// header map at the start; a call already running keeps the header it built.
		this.accessToken = accessToken;
	}
	/**
	 * Fetches one page of the user's albums; this is the only request in the class that goes to
	 * the v2 path. The result carries code 0, an array of album FileObj (null when the page is
	 * empty) and a has-next flag on success, and a null array with hasNext false on any failure.
	 */
	public AuCloudListInfoResponse getAlbumList(int numPerPage ,int curPage){
		MyLog.d("AuGetAlbumList", "-----------get album list---------");
		MyLog.d("AuGetAlbumList", "-----------numPerPage: "+ numPerPage+ "---------");
		MyLog.d("AuGetAlbumList", "-----------curPage: "+ curPage+ "---------");
		// Both paging values are plain ints appended as they are. For example, numPerPage 20 and
		// curPage 2 make the query end with per_page=20&page=2.
		String uri = "https://" + HOST_NAME + "/v2/service?method=auone.photoapi.album.getList&format=json" +"&&per_page="+numPerPage+"&page="+curPage; 		
		// The same three headers are built in every request method; only the Authorization value
		// depends on instance state.
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Connection", "Keep-Alive");
		header.put("Content-Type", "text/plain");
		header.put("Authorization", "Bearer " + this.accessToken);
		// A fresh HttpOperation per call. The finally block shuts it down on every exit path,
		// including the early returns and the exception handlers, and it runs only after the
		// return value has been built.
		HttpOperation ho = new HttpOperation();
		try {
			// Only status 200 goes on to read and parse the body. Any other status is turned into
			// an internal code by parseHttpErrMsg, with an empty message.
			HttpResponse resp = ho.doGet(uri, header);
			if(resp.getStatusLine().getStatusCode() == 200){
				// The whole body is collected as raw bytes before decoding it as UTF-8 in one
				// step, so a multi-byte character split across two 4096-byte reads still decodes
				// correctly.
				InputStream is = resp.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					byte[] data = new byte[4096];
					int n;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((n = is.read(data)) != -1) {
						bos.write(data, 0, n);
					}
					sb.append(bos.toString("UTF-8"));


					//TODO: if the response parse JSON ok?(checking HTTP respond error Code doesn't ensure JSON response is ok)
					String temp = sb.toString();
					MyLog.d("AuGetAlbumList", "response: "+ temp);
					// The JSONObject constructor throws JSONException when the body is not valid
					// JSON, which lands in the handler below with code 999. A stat of exactly "ok"
					// is the only success marker.
					AuCloudJsonUtil T = AuCloudJsonUtil.create(new JSONObject(temp));
					if(T.getStat().equals("ok")){//PASS -> parse ok
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 0, "");
						AuCloudJsonUtil.Response res = T.getResponse();
						// The reported count is only logged; the length of the returned array
						// decides how many FileObj entries are built.
						int albumAccount = res.getAlbumListCount();
						MyLog.d("AuGetAlbumList", "album account: "+ albumAccount);
						AuCloudJsonUtil.AlbumFile[] allAlbum_temp = res.getAlbumList();
						// Stays null rather than becoming an empty array when the page holds no
						// albums, so callers must null-check the list even when the code is 0.
						MsgObj.FileObj[] a_ALL = null; 
						if(allAlbum_temp != null && allAlbum_temp.length > 0){
							a_ALL = new MsgObj.FileObj[allAlbum_temp.length];
							for(int i = 0; i < allAlbum_temp.length; i++){
								String albumName = allAlbum_temp[i].getAlbumTitle();
								String albumId = allAlbum_temp[i].getAlbumId();
								String albumModifyTime = allAlbum_temp[i].getAlbumUpdateTime();

								// A new formatter is made for each album. The pattern has no zone,
								// so timestamps are read in the device's default time zone and
								// turned into epoch milliseconds. Text that does not match throws
								// ParseException, which becomes 0, so one bad timestamp does not
								// fail the whole page.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								long modifyTime=0;
								try {
									modifyTime = format.parse(albumModifyTime).getTime();
								} catch (ParseException e) {
									modifyTime = 0;
									e.printStackTrace();
								}
								// The creation time reuses the same formatter and falls back to 0
								// in the same way.
								String albumCreateTime = allAlbum_temp[i].getAlbumCreateTime();
								long createTime=0;
								try {
									createTime = format.parse(albumCreateTime).getTime();
								} catch (ParseException e) {
									createTime = 0;
									e.printStackTrace();
								}
								String albumCoverId = allAlbum_temp[i].getCoverMediaId();
								
								MyLog.d("AuGetAlbumList", "album name: "+ albumName + "; album id: "+albumId+ "; modify time: "+ modifyTime+ "; create time: "+ createTime+ "; cover id: "+albumCoverId);
								// Albums are built with third argument true, size 0 and "DWR",
								// while media items elsewhere use false and "-WR". Id, creation
								// time and cover id are attached through setters after
								// construction.
								a_ALL[i] = new MsgObj.FileObj(albumName, "", true, 0, modifyTime, "DWR", false);
								a_ALL[i].setFileId(albumId);
								a_ALL[i].setCreateTime(createTime);
								a_ALL[i].setCoverId(albumCoverId);
							}
						}						
						// Only the exact value 1 means another page exists; 0 or any other number
						// gives false. With hasNextPage 1, a caller can ask again with curPage +
						// 1.
						int hasNextPage = res.getHasNextPage();
						boolean hasNext =  hasNextPage==1;
						MyLog.d("AuGetAlbumList", "has Next page? "+hasNext);
						MyLog.d("AuGetAlbumList", "getAlbumList:  SUCCESS!!");
						AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, a_ALL, hasNext);
						return albumListResponse;
					}else{
						// The API's own code is translated by parseAuErrMsg and its message is
						// passed through unchanged. For example, API error 1101 is reported as
						// 6007.
						int error_code = T.getErrorCode();
						String error_message = T.getErrorMessage();
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseAuErrMsg(error_code), error_message);
						MyLog.d("AuGetAlbumList", "getAlbumList: ERROR!!, error code: "+error_code+ "; error message: "+error_message);
						AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
						return albumListResponse;
					}
				}else{
					// An entity with no content stream is reported as 999 with a fixed message.
					AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "response is null");// to do: fix error code
					MyLog.d("AuGetAlbumList", "getAlbumList: "+" ERROR!!, response is null");
					AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
					return albumListResponse;
				}
			}else{
				// For example, a 401 reply becomes internal code 5 and a 503 reply becomes 205.
				int errorCode = resp.getStatusLine().getStatusCode();
				MyLog.d("AuGetAlbumList", "getAlbumList: ERROR!!, http response error code: "+ errorCode);

				AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseHttpErrMsg(errorCode), "");

				AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
				return albumListResponse;
				
			}
		} catch (JSONException je){
			// Malformed JSON is reported as 999 together with the parser's message.
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, je.getMessage());// to do: fix error code
			MyLog.d("AuGetAlbumList", "getAlbumList: "+" ERROR!!, "+je.getMessage());
			MyLog.d("AuGetAlbumList", "getAlbumList: "+" ERROR!!, "+je.toString());
			AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
			return albumListResponse;
		} catch (IOException ie){
			// Network and stream read failures are reported as 206.
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 206, ie.getMessage());
			MyLog.d("AuGetAlbumList", "getAlbumList: "+" ERROR!!, "+ie.getMessage());
			MyLog.d("AuGetAlbumList", "getAlbumList: "+" ERROR!!, "+ie.toString());
			AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
			return albumListResponse;
		}catch (Exception e) {
			// Any other exception is reported as 999, except an HcOperationException that reaches
			// this handler, which becomes 6003. The message passed on may be null.
			int exception_error_Code = 999;
			String exception_error_Message = e.getMessage();
			if(e instanceof HcOperationException ){
				exception_error_Code = 6003;
			}
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( exception_error_Code, exception_error_Message);
			MyLog.d("AuGetAlbumList", "getAlbumList: "+" ERROR!!, "+e.getMessage());
			MyLog.d("AuGetAlbumList", "getAlbumList: "+" ERROR!!, "+e.toString());
			AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
			return albumListResponse;
		} finally {
			ho.shutDown();
		}
	}

	/**
	 * Fetches one page of the media inside the album albumIfd. albumName and coverId are not sent
	 * to the server; they are only copied onto every returned item, so each item records its
	 * album's name and cover without another request.
	 */
	public AuCloudListInfoResponse getMediaListInAlbum(String albumIfd, String albumName, String coverId, int numPerPage ,int curPage){
		MyLog.d("AuGetMediaListInAlbum", "-----------get media list in album---------");
		MyLog.d("AuGetMediaListInAlbum", "-----------albumId: " + albumIfd+ "---------");
		MyLog.d("AuGetMediaListInAlbum", "-----------numPerPage: "+ numPerPage+ "---------");
		MyLog.d("AuGetMediaListInAlbum", "-----------curPage: "+ curPage+ "---------");
		// albumIfd is appended as given, without URL encoding. For example, albumIfd "A1",
		// numPerPage 50 and curPage 1 give album_id=A1&per_page=50&page=1.
		String uri = "https://" + HOST_NAME + "/v1/service?method=auone.photoapi.album.getMedia&format=json"+ "&album_id="+albumIfd +"&per_page="+numPerPage+"&page="+curPage;
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Connection", "Keep-Alive");
		header.put("Content-Type", "text/plain");
		header.put("Authorization", "Bearer " + this.accessToken);
		HttpOperation ho = new HttpOperation();
		try {
			HttpResponse resp = ho.doGet(uri, header);
			if(resp.getStatusLine().getStatusCode() == 200){
				InputStream is = resp.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					byte[] data = new byte[4096];
					int n;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((n = is.read(data)) != -1) {
						bos.write(data, 0, n);
					}
					// The body is decoded in the same way as in getAlbumList: all bytes first,
					// then one UTF-8 decode.
					sb.append(bos.toString("UTF-8"));


					//TODO: if the response parse JSON ok?(checking HTTP respond error Code doesn't ensure JSON response is ok)
					String temp = sb.toString();
					MyLog.d("AuGetMediaListInAlbum", "response: "+ temp);
					AuCloudJsonUtil T = AuCloudJsonUtil.create(new JSONObject(temp));
					if(T.getStat().equals("ok")){//PASS -> parse ok
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 0, "");
						AuCloudJsonUtil.Response res = T.getResponse();
						// This count is only logged; the array length drives the loop.
						int photoAccount = res.getMediaListCount();
						MyLog.d("AuGetMediaListInAlbum", "media account: "+ photoAccount);
						AuCloudJsonUtil.MediaFile[] allPhoto_temp = res.getMediaList();
						MsgObj.FileObj[] a_ALL = null; 
						// An empty page leaves a_ALL null, as in getAlbumList.
						if(allPhoto_temp != null && allPhoto_temp.length > 0){
							a_ALL = new MsgObj.FileObj[allPhoto_temp.length];
							for(int i = 0; i < allPhoto_temp.length; i++){
								String mediaName = allPhoto_temp[i].getMediaTitle();
								String mediaId = allPhoto_temp[i].getMediaId();	
								String mediaModifyTime = allPhoto_temp[i].getMediaUpdateTime();
								
								// An unparseable update or creation time becomes 0 for that item
								// instead of failing the page.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								long modifyTime=0;
								try {
									modifyTime = format.parse(mediaModifyTime).getTime();
								} catch (ParseException e) {
									modifyTime = 0;
									e.printStackTrace();
								}
								String mediaCreateTime = allPhoto_temp[i].getMediaCreateTime();
								long createTime=0;
								try {
									createTime = format.parse(mediaCreateTime).getTime();
								} catch (ParseException e) {
									createTime = 0;
									e.printStackTrace();
								}
								MyLog.d("AuGetMediaListInAlbum", "meida name: "+ mediaName + "; meida id: "+mediaId+ "; modify time: "+ modifyTime+ "; create time: "+ createTime);
								// Media items use third argument false, size 0.0 and "-WR", which
								// differs from the album objects built in getAlbumList.
								a_ALL[i] = new MsgObj.FileObj(mediaName, "", false, 0.0, modifyTime, "-WR", false);
								// The MIME type is derived from the item's title by
								// FileUtility.getMimeType, not taken from the server, so it
								// depends entirely on the title's form.
								a_ALL[i].setMimeType(FileUtility.getMimeType(mediaName));
								a_ALL[i].setFileId(mediaId);
								a_ALL[i].setCreateTime(createTime);
								// The album id and name passed in are attached as parent fields,
								// so a caller can link each item back to its album.
								a_ALL[i].setParentId(albumIfd);
								a_ALL[i].setParentName(albumName);
								a_ALL[i].setCoverId(coverId);
							}
						}						
						// Paging follows the same rule as albums: only 1 means another page.
						int hasNextPage = res.getHasNextPage();
						boolean hasNext =  hasNextPage==1;
						MyLog.d("AuGetMediaListInAlbum", "has Next page? "+hasNext);
						MyLog.d("AuGetMediaListInAlbum", "getMediaListInAlbum:  SUCCESS!!");
						AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, a_ALL, hasNext);
						return albumListResponse;
					}else{
						int error_code = T.getErrorCode();
						String error_message = T.getErrorMessage();
						// API errors are mapped through parseAuErrMsg with the server message
						// kept, and the item array is null.
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseAuErrMsg(error_code), error_message);
						MyLog.d("AuGetMediaListInAlbum", "getMediaListInAlbum: "+albumIfd+" ERROR!!, error code: "+error_code+ "; error message: "+error_message);
						AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
						return albumListResponse;
					}
				}else{
					// A missing content stream gives 999 and a null array with hasNext false.
					AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "response is null");// to do: fix error code
					MyLog.d("AuGetMediaListInAlbum", "getMediaListInAlbum: "+albumIfd+" ERROR!!, response is null");
					AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
					return albumListResponse;
				}
			}else{
				int errorCode = resp.getStatusLine().getStatusCode();
				MyLog.d("AuGetMediaListInAlbum", "getMediaListInAlbum: "+albumIfd+" ERROR!!, http response error code: "+ errorCode);
				// The HTTP status is mapped through parseHttpErrMsg, e.g. 404 to 5.
				AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseHttpErrMsg(errorCode), "");
				AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
				return albumListResponse;

			}
		} catch (JSONException je){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, je.getMessage());// to do: fix error code
			MyLog.d("AuGetMediaListInAlbum", "getMediaListInAlbum: "+albumIfd+" ERROR!!, "+je.getMessage());
			MyLog.d("AuGetMediaListInAlbum", "getMediaListInAlbum: "+albumIfd+" ERROR!!, "+je.toString());
			AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
			return albumListResponse;
		} catch (IOException ie){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 206, ie.getMessage());
			MyLog.d("AuGetMediaListInAlbum", "getMediaListInAlbum: "+albumIfd+" ERROR!!, "+ie.getMessage());
			MyLog.d("AuGetMediaListInAlbum", "getMediaListInAlbum: "+albumIfd+" ERROR!!, "+ie.toString());
			AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
			return albumListResponse;
		}catch(Exception e){
			int exception_error_Code = 999;				
			String exception_error_Message = e.getMessage();
			// As in the other request methods, only an HcOperationException changes the fallback
			// code 999, to 6003.
			if(e instanceof HcOperationException ){
				exception_error_Code = 6003;
			} 
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( exception_error_Code, exception_error_Message);
			MyLog.d("AuGetMediaListInAlbum", "getAlbumList: "+" ERROR!!, "+e.getMessage());
			MyLog.d("AuGetMediaListInAlbum", "getAlbumList: "+" ERROR!!, "+e.toString());
			AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
			return albumListResponse;

		} finally {
			// Releases the HTTP operation after the body has been fully read and the result built.
			ho.shutDown();
		}
	}

	/**
	 * Lists one page of every photo or every video in the account, chosen by mediaType. numPerPage
	 * appears only in the log; the query sends the page number alone.
	 */
	public AuCloudListInfoResponse getAllMediaList(int mediaType,int numPerPage ,int curPage){
		MyLog.d("AuGetAllMediaList", "-----------get all media list---------");
		MyLog.d("AuGetAllMediaList", "-----------mediaType: " + mediaType+ "---------");
		MyLog.d("AuGetAllMediaList", "-----------numPerPage: "+ numPerPage+ "---------");
		MyLog.d("AuGetAllMediaList", "-----------curPage: "+ curPage+ "---------");
		// uri is assigned only for mediaType 102 or 103, so callers need to pass one of those two
		// values.
		String uri = null;
		// 102: photos, 103: videos
		if(mediaType == 102){
			uri = "https://" + HOST_NAME + "/v1/service?method=auone.photoapi.people.getPhotos&format=json" +"&page="+curPage;
		}else if(mediaType == 103){
			uri = "https://" + HOST_NAME + "/v1/service?method=auone.photoapi.people.getVideos&format=json" +"&page="+curPage;
		}


		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Connection", "Keep-Alive");
		header.put("Content-Type", "text/plain");
		// Same bearer header as every other request, taken from the token set at the time of the
		// call.
		header.put("Authorization", "Bearer " + this.accessToken);
		HttpOperation ho = new HttpOperation();
		try {
			HttpResponse resp = ho.doGet(uri, header);
			if(resp.getStatusLine().getStatusCode() == 200){
				InputStream is = resp.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					byte[] data = new byte[4096];
					int n;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((n = is.read(data)) != -1) {
						bos.write(data, 0, n);
					}
					sb.append(bos.toString("UTF-8"));


					//TODO: if the response parse JSON ok?(checking HTTP respond error Code doesn't ensure JSON response is ok)
					String temp = sb.toString();
					MyLog.d("AuGetAllMediaList", "response: "+ temp);
					// Parse failures and non-"ok" stats are handled exactly as in the other
					// listing methods.
					AuCloudJsonUtil T = AuCloudJsonUtil.create(new JSONObject(temp));
					if(T.getStat().equals("ok")){//PASS -> parse ok
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 0, "");
						AuCloudJsonUtil.Response res = T.getResponse();
						int photoAccount = 0;
						AuCloudJsonUtil.MediaFile[] photo_temp = null;
						// The same mediaType chooses which list and count to read from the parsed
						// response. For any other type photo_temp stays null, which yields a null
						// array with code 0.
						if(mediaType == 102){
							photoAccount = res.getPhotoListCount();
							photo_temp = res.getPhotoList();
						}else if(mediaType == 103){
							photoAccount = res.getVideoListCount();
							photo_temp = res.getVideoList();
						}
						
						MyLog.d("AuGetAllMediaList", "media account: "+ photoAccount);						
						MsgObj.FileObj[] a_ALL = null; 
						// Empty or missing lists leave a_ALL null.
						if(photo_temp != null && photo_temp.length > 0){
							a_ALL = new MsgObj.FileObj[photo_temp.length];
							for(int i = 0; i < photo_temp.length; i++){
								String mediaName = photo_temp[i].getMediaTitle();
								String mediaId = photo_temp[i].getMediaId();	
								String mediaModifyTime = photo_temp[i].getMediaUpdateTime();
								
								// Timestamps use the same zone-less pattern and the same 0
								// fallback as the album listing.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								long modifyTime=0;
								try {
									modifyTime = format.parse(mediaModifyTime).getTime();
								} catch (ParseException e) {
									modifyTime = 0;
									e.printStackTrace();
								}
								String mediaCreateTime = photo_temp[i].getMediaCreateTime();
								long createTime=0;
								try {
									createTime = format.parse(mediaCreateTime).getTime();
								} catch (ParseException e) {
									createTime = 0;
									e.printStackTrace();
								}
								MyLog.d("AuGetAllMediaList", "meida name: "+ mediaName + "; meida id: "+mediaId+ "; modify time: "+ modifyTime+ "; create time: "+ createTime);
								// Items are built like album contents but without parent or cover
								// fields, because this listing is not tied to an album.
								a_ALL[i] = new MsgObj.FileObj(mediaName, "", false, 0.0, modifyTime, "-WR", false);
								// The MIME type again comes from the title through
								// FileUtility.getMimeType.
								a_ALL[i].setMimeType(FileUtility.getMimeType(mediaName));
								a_ALL[i].setFileId(mediaId);
								a_ALL[i].setCreateTime(createTime);
							}
						}						
						// Only 1 means more pages exist.
						int hasNextPage = res.getHasNextPage();
						boolean hasNext =  hasNextPage==1;
						MyLog.d("AuGetAllMediaList", "has Next page? "+hasNext);
						MyLog.d("AuGetAllMediaList", "getAllMediaList:  SUCCESS!!");
						AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, a_ALL, hasNext);
						return albumListResponse;
					}else{
						int error_code = T.getErrorCode();
						String error_message = T.getErrorMessage();
						// The API code is translated by parseAuErrMsg; the list is null and
						// hasNext false.
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseAuErrMsg(error_code), error_message);
						MyLog.d("AuGetAllMediaList", "getAllMediaList: "+mediaType+" ERROR!!, error code: "+error_code+ "; error message: "+error_message);
						AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
						return albumListResponse;
					}
				}else{
					AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "response is null");// to do: fix error code
					MyLog.d("AuGetAllMediaList", "getAllMediaList: "+mediaType+" ERROR!!, response is null");
					AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
					return albumListResponse;
				}
			}else{
				int errorCode = resp.getStatusLine().getStatusCode();
				MyLog.d("AuGetAllMediaList", "getAllMediaList: "+mediaType+" ERROR!!, http response error code: "+ errorCode);
				// Non-200 statuses are mapped through parseHttpErrMsg.
				AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseHttpErrMsg(errorCode), "");
				AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
				return albumListResponse;

			}
		} catch (JSONException je){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, je.getMessage());// to do: fix error code
			MyLog.d("AuGetAllMediaList", "getAllMediaList: "+mediaType+" ERROR!!, "+je.getMessage());
			MyLog.d("AuGetAllMediaList", "getAllMediaList: "+mediaType+" ERROR!!, "+je.toString());
			AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
			return albumListResponse;
		} catch (IOException ie){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 206, ie.getMessage());
			MyLog.d("AuGetAllMediaList", "getAllMediaList: "+mediaType+" ERROR!!, "+ie.getMessage());
			MyLog.d("AuGetAllMediaList", "getAllMediaList: "+mediaType+" ERROR!!, "+ie.toString());
			AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
			return albumListResponse;
		}catch (Exception e) {
			int exception_error_Code = 999;
			String exception_error_Message = e.getMessage();
			if(e instanceof HcOperationException ){
				exception_error_Code = 6003;
			}
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( exception_error_Code, exception_error_Message);
			MyLog.d("AuGetAllMediaList", "getAllMediaList: "+mediaType+" ERROR!!, "+e.getMessage());
			MyLog.d("AuGetAllMediaList", "getAllMediaList: "+mediaType+" ERROR!!, "+e.toString());
			AuCloudListInfoResponse albumListResponse = new AuCloudListInfoResponse(simplefield, null, false);
			return albumListResponse;
		} finally {
			ho.shutDown();
		}
	}

	/**
	 * Downloads a thumbnail for mediaId through the media download method with a thumb_size
	 * parameter. A successful reply is multipart/mixed and holds a JSON part and an image/jpeg
	 * part. The returned FileObj carries only the id and the decoded Bitmap.
	 */
	public AuCloudFileInfoResponse getThumbnail(String mediaId, String size)
	{
		MyLog.d("AuGetThumbnail", "-----------get thumbnail---------");
		MyLog.d("AuGetThumbnail", "-----------mediaId: " + mediaId + "---------");
		MyLog.d("AuGetThumbnail", "-----------thumbSize: " + size + "---------");
		String thumbSize;
		// A null size becomes "small" and "media item" becomes "medium"; any other value is sent
		// verbatim, so "large" gives thumb_size=large.
		if(size == null){
			thumbSize = "small";
		}else if(size.equals("media item")){
			thumbSize = "medium";
		}else{
			thumbSize = size;
		}
		// mediaId and the size are appended without URL encoding.
		String uri = "https://" + HOST_NAME + "/v1/service?method=auone.photoapi.media.download&format=json"+ "&media_id="+mediaId+ "&thumb_size="+thumbSize ;

		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Connection", "Keep-Alive");
		header.put("Content-Type", "text/plain");
		header.put("Authorization", "Bearer " + this.accessToken);
		HttpOperation ho = new HttpOperation();
		try {
			HttpResponse resp = ho.doGet(uri, header);
			if(resp.getStatusLine().getStatusCode() == 200){
				MyLog.d("AuGetThumbnail", "http response is 200");

				// The response Content-Type decides the parsing path; only values containing
				// multipart/mixed or application/json are handled.
				String contentTypeValueString = resp.getEntity().getContentType().getValue();
				if(contentTypeValueString.contains("multipart/mixed")){
					Log.d("AuGetThumbnail", "contentTypeValueString: "+ contentTypeValueString);
					// The boundary is everything after "boundary=". For example, "multipart/mixed;
					// boundary=xyz\t" gives "xyz\t", which the loop below trims to "xyz".
					int stringLength = "boundary=".length();
					int boundaryStart =  contentTypeValueString.indexOf("boundary=");
					String substring = contentTypeValueString.substring(boundaryStart + stringLength);
					Log.d("AuGetThumbnail", "boundaryString: "+ substring);
					// strip trailing spaces and tabs from the boundary
					int noSpaceIndex = 0;
					// noSpaceIndex ends one past the last non-blank character. If the substring is
					// empty or entirely blank it stays 0, which leaves an empty boundary.
					for(int lengthIndex = substring.length()-1; lengthIndex >= 0; lengthIndex--){
						Character tempChar = substring.charAt(lengthIndex);
						if(tempChar != ' ' && tempChar != '\t'){
							noSpaceIndex = lengthIndex + 1;
							break;
						}
					}
					substring = substring.substring(0, noSpaceIndex);
					Log.d("AuGetThumbnail", "subString: "+ substring + "; length: "+ substring.length());
					// MultipartResponse is given the raw content stream and the trimmed boundary;
					// parts are then read by index.
					MultipartResponse multipartResponse = new MultipartResponse(resp.getEntity().getContent(), substring);
					int partCount = multipartResponse.getCount();
					MyLog.d("AuGetThumbnail", "response multipart count: "+partCount);				
					// Parts are checked in order. A JSON part whose stat is not "ok" ends the call
					// with an error, and the first image/jpeg part ends it with success. A JSON
					// part with stat "ok" only logs its entries and the loop moves on.
					for(int count = 0; count < partCount; count++){
						Part part = multipartResponse.getBodyPart(count);
						String contentType = part.getContentType();
						MyLog.d("AuGetThumbnail", "index: "+count+"; contentType: "+contentType);	

						// A substring test, so a value such as "application/json; charset=UTF-8"
						// also matches.
						if(contentType.contains("application/json")){
							MyLog.d("AuGetThumbnail", "parse content with content type: application/json ");
							InputStream is = part.getContentStream();
							// response check
							if (is != null) {
								StringBuffer sb = new StringBuffer();
								byte[] data = new byte[4096];
								int n;
								while ((n = is.read(data)) != -1) {
									// Each chunk is decoded on its own with the platform default
									// charset, unlike the listing methods, which decode the whole
									// body once as UTF-8.
									sb.append(new String(data, 0, n));
								}
								//response parse JSON checking
								if(is != null){
									// The part stream is closed once read, before the JSON is
									// parsed.
									is.close();
								}
								String temp = sb.toString();
								MyLog.d("AuGetThumbnail", "response: "+ temp);
								AuCloudJsonUtil T = AuCloudJsonUtil.create(new JSONObject(temp));
								// On "ok" no response is built here. The media entries are only
								// logged, so the result still depends on finding an image part
								// later in the loop.
								if (T.getStat().equals("ok")){//PASS -> parse ok
									AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 0, "");
									AuCloudJsonUtil.Response res = T.getResponse();
									int photoAccount = res.getMediaListCount();
									MyLog.d("AuGetThumbnail", "media account: "+ photoAccount);	
									AuCloudJsonUtil.MediaFile[] photo_temp = res.getMediaList();

									MsgObj.FileObj[] photo_array = null; 
									if(photo_temp != null && photo_temp.length > 0){
										photo_array = new MsgObj.FileObj[photo_temp.length];
										for(int i = 0; i < photo_temp.length; i++){
											String mediaName = photo_temp[i].getMediaTitle();
											String mediaIdResult = photo_temp[i].getMediaId();	
											String mediaDataFileName = photo_temp[i].getMeidaDataFileName();

											MyLog.d("AuGetThumbnail", "meida name: "+ mediaName + "; meida id: "+mediaIdResult+ "; mediaDataFileName: "+ mediaDataFileName);

										}
									}
								}else{
									// A failing JSON part ends the call before any later image
									// part is looked at.
									int error_code = T.getErrorCode();
									String error_message = T.getErrorMessage();
									AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseAuErrMsg(error_code), error_message);
									MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" ERROR!!, error code: "+error_code+ "; error message: "+error_message);
									AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
									return fileInfoResponse;
								}
							}else{
								// A JSON part without a content stream is reported as 999.
								AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "response is null");// to do: fix error code
								MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" ERROR!!, inputstream is null");
								AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
								return fileInfoResponse;
							}
						}
						// Like the JSON test, a substring match on the part's content type.
						if(contentType.contains("image/jpeg")){
							MyLog.d("AuGetThumbnail", "parse content with content type: image/jpeg ");
							InputStream is = part.getContentStream();
							if(is != null){
								MyLog.d("AuGetThumbnail", "stream is not null");		
								// BitmapFactory.decodeStream returns null when the bytes cannot be
								// decoded, and that value is what setThumbnail receives.
								Bitmap bmp = BitmapFactory.decodeStream(is);
								is.close();
								// The returned object has an empty name, size 0.0 and time 0; only
								// the id passed in and the thumbnail are set.
								MsgObj.FileObj a_obj = new MsgObj.FileObj("", "", false, 0.0, 0, "-WR", false);
								a_obj.setFileId(mediaId);
								a_obj.setThumbnail(bmp);

								AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 0, "");
								MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" SUCCESS!!");
								AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, a_obj);
								return fileInfoResponse;

							}else{
								//ERROR
								AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "stream is null");// to do: fix error code
								MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" ERROR!!, stream is null");
								AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
								return fileInfoResponse;
							}						
						}						
					}
					// Reached only when no part caused a return; execution then falls through to
					// the error return after the try block.
					multipartResponse.close();
					//ERROR:  CHECK response.count first! can't process that
				}else if(contentTypeValueString.contains("application/json")){// even if the http response is ok, no image will be return.
					// A JSON-only reply comes back even with status 200 when no image is returned,
					// so its body is read to find the API error.
					InputStream is = resp.getEntity().getContent();
					StringBuffer sb = new StringBuffer();
					byte[] data = new byte[4096];
					int n;
					while ((n = is.read(data)) != -1) {
						sb.append(new String(data, 0, n));
					}
					String temp = sb.toString();
					MyLog.d("AuGetThumbnail", "response: "+ temp);
					AuCloudJsonUtil T = AuCloudJsonUtil.create(new JSONObject(temp));
					// Only stat "fail" returns here. Any other stat leaves the try block and
					// reaches the generic error return at the end of the method.
					if (T.getStat().equals("fail")){

						int error_code = T.getErrorCode();
						String error_message = T.getErrorMessage();
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseAuErrMsg(error_code), error_message);
						MyLog.d("AuGetThumbnail", "getThumbnail: ERROR!!, error code: "+error_code+ "; error message: "+error_message);
						AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
						return fileInfoResponse;
					}	
				}
			}else{
				int errorCode = resp.getStatusLine().getStatusCode();
				MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" ERROR!!, http response error code: "+ errorCode);
				// Non-200 statuses are mapped through parseHttpErrMsg, as elsewhere.
				AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseHttpErrMsg(errorCode), "");
				AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
				return fileInfoResponse;
			}
		} catch (JSONException je){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, je.getMessage());// to do: fix error code
			MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" ERROR!!, JSONException: "+je.getMessage());
			MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" ERROR!!, "+je.toString());
			AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
			return fileInfoResponse;
		} catch (IOException ie){
			// Read or connection failures, including failures while reading multipart parts,
			// become 206.
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 206, ie.getMessage());
			MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" ERROR!!, IOException: "+ie.getMessage());
			MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" ERROR!!, "+ie.toString());
			AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
			return fileInfoResponse;
		}catch (Exception e) {
			int exception_error_Code = 999;
			String exception_error_Message = e.getMessage();
			if(e instanceof HcOperationException ){
				exception_error_Code = 6003;
			} 		
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( exception_error_Code, exception_error_Message);
			MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" ERROR!!, Exception: "+e.getMessage());
			MyLog.d("AuGetThumbnail", "getThumbnail: "+mediaId+" ERROR!!, "+e.toString());
			AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
			return fileInfoResponse;
		} finally {
			ho.shutDown();
		}
		// Runs after finally has already shut the operation down. It is reached when the multipart
		// reply held no image part, when a JSON-only reply had a stat other than "fail", or when
		// the content type was neither recognised kind.
		AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "can't get content type with image/jpeg");// to do: fix error code
		MyLog.d("AuGetThumbnail", "getThumbnail: " + mediaId+" ERROR!!, can't get content type with image/jpeg");
		AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
		return fileInfoResponse;
	}
	/**
	 * Finds the size of the full media item by sending the download request without thumb_size. It
	 * reads only the start of the multipart reply to pick up the second part's Content-Length
	 * header, rather than the image bytes themselves.
	 */
	public AuCloudFileInfoResponse getFileSize(String mediaId)
	{
		MyLog.d("AuGetSize", "-----------get thumbnail---------");
		MyLog.d("AuGetSize", "-----------mediaId: " + mediaId + "---------");
		String uri = "https://" + HOST_NAME + "/v1/service?method=auone.photoapi.media.download&format=json"+ "&media_id="+mediaId ;
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Connection", "Keep-Alive");
		header.put("Content-Type", "text/plain");
		header.put("Authorization", "Bearer " + this.accessToken);
		HttpOperation ho = new HttpOperation();
		try {
			HttpResponse resp = ho.doGet(uri, header);
			if(resp.getStatusLine().getStatusCode() == 200){
				MyLog.d("AuGetSize", "http response is 200");
				// Only logs the Content-Type header's name and value; the branching below reads
				// the value again.
				Log.d(TAG, "CONTENT TYPE: "+resp.getEntity().getContentType().getName());
				Log.d(TAG, "CONTENT TYPE2: "+resp.getEntity().getContentType().getValue());
				InputStream is = resp.getEntity().getContent();
				if (is != null) {
					MsgObj.FileObj a_obj = null;
					// Only multipart replies can yield a size; a JSON-only reply can only yield an
					// API error or the "can't get lenght" result.
					if(resp.getEntity().getContentType().getValue().contains("multipart/mixed")){
						StringBuffer sb = new StringBuffer();
						byte[] data = new byte[4096];
						int n;
						// Counts the chunks examined so far, which limits how much of the reply is
						// scanned.
						int count = 0;
						// give up after three chunks without the size
						while ((n = is.read(data)) != -1 && count < 3) {
							MyLog.d(TAG, "N: "+n);
							// sb keeps every chunk read so far and the whole text is split again
							// on each pass, so a header cut across two reads is found once the
							// next chunk arrives.
							sb.append(new String(data, 0, n));
							String fullString = sb.toString();
							MyLog.d("AuGetSize", "response: "+ fullString);
							// The boundary here is a fixed literal, not taken from the
							// Content-Type as in getThumbnail. With limit -1 trailing empty
							// strings are kept; element 0 is the text before the first boundary, 1
							// the first part and 2 the second part.
							String[] wordsString = fullString.split("--__boundary_au_smart_cloud__", -1);
							if(wordsString != null && wordsString.length > 2){//wordsString[2] would be the image part
								// The second part counts as found only when its headers declare
								// binary transfer encoding; otherwise the loop keeps reading.
								if(wordsString[2].contains("Content-Transfer-Encoding: binary")){
									int start = 0;
									int end = 0;
									String matchString = "Content-Length";
									// The text from the Content-Length header onward is cut out so
									// that the colon and newline searches below find that header's
									// own delimiters.
									int lengthStart = wordsString[2].indexOf(matchString);
									String sizeStringNo = wordsString[2].substring(lengthStart);
									MyLog.d(TAG, "content Length String: "+sizeStringNo);
									// The size is the text between the colon and the next
									// newline, with surrounding spaces and any carriage return
									// trimmed off.
									start = sizeStringNo.indexOf(":") + 1;//+1 = : 
									end = sizeStringNo.indexOf("\n");
									// For example, " 52341\r" between the colon and the newline
									// trims to "52341", and parseLong then gives 52341.
									String sizeString = sizeStringNo.substring(start, end).trim();
									MyLog.d(TAG, "sizeString: "+sizeString);
									// Non-numeric text makes Long.parseLong throw
									// NumberFormatException, which is handled by the general
									// exception handler as 999.
									long size = Long.parseLong(sizeString);
									a_obj = new MsgObj.FileObj("", "", false, 0.0, 0, "-WR", false);
									a_obj.setFileId(mediaId);
									a_obj.setFileSize(size);
									// Stops reading once the size is known, so the rest of the
									// image is not downloaded.
									break;
								}								
							}
							count++;
						}						
					}else if(resp.getEntity().getContentType().getValue().contains("application/json")){// even if the http response is ok, no image will be return.
						StringBuffer sb = new StringBuffer();
						byte[] data = new byte[4096];
						int n;
						while ((n = is.read(data)) != -1) {
							sb.append(new String(data, 0, n));
						}
						String temp = sb.toString();
						MyLog.d("AuGetSize", "response: "+ temp);
						AuCloudJsonUtil T = AuCloudJsonUtil.create(new JSONObject(temp));
						if (T.getStat().equals("fail")){
							int error_code = T.getErrorCode();
							String error_message = T.getErrorMessage();
							AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseAuErrMsg(error_code), error_message);
							MyLog.d("AuGetSize", "getSize: ERROR!!, error code: "+error_code+ "; error message: "+error_message);
							AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
							return fileInfoResponse;
						}
					}
					// a_obj is set only when a size was parsed. Every other path through the
					// multipart or JSON branches ends in the 999 "can't get lenght" result.
					if(a_obj != null){
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 0, "");
						MyLog.d("AuGetSize", "getSize: " + mediaId+" SUCCESS!!");
						AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, a_obj);
						return fileInfoResponse;	
					}else{
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "can't get lenght");// to do: fix error code
						MyLog.d("AuGetSize", "getSize: " + mediaId+" ERROR!!, can't get lenght");
						AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
						return fileInfoResponse;	
					}
				}else{
					//ERROR
					AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "response content is null");// to do: fix error code
					MyLog.d("AuGetSize", "getSize: " + mediaId+" ERROR!!, inputstream is null");
					AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
					return fileInfoResponse;
				}
			}else{
				int errorCode = resp.getStatusLine().getStatusCode();
				MyLog.d("AuGetSize", "getSize: "+mediaId+" ERROR!!, http response error code: "+ errorCode);

				// HTTP errors map through parseHttpErrMsg as in the other methods.
				AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseHttpErrMsg(errorCode), "");
				AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
				return fileInfoResponse;
			}
		} catch (JSONException je){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, je.getMessage());// to do: fix error code
			MyLog.d("AuGetSize", "getSize: "+mediaId+" ERROR!!, JSONException: "+je.getMessage());
			MyLog.d("AuGetSize", "getSize: "+mediaId+" ERROR!!, "+je.toString());
			AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
			return fileInfoResponse;
		} catch (IOException ie){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 206, ie.getMessage());
			MyLog.d("AuGetSize", "getSize: "+mediaId+" ERROR!!, IOException: "+ie.getMessage());
			MyLog.d("AuGetSize", "getSize: "+mediaId+" ERROR!!, "+ie.toString());
			AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
			return fileInfoResponse;
		}catch (Exception e) {
			int exception_error_Code = 999;
			String exception_error_Message = e.getMessage();
			if(e instanceof HcOperationException ){
				exception_error_Code = 6003;
			} 		
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( exception_error_Code, exception_error_Message);
			MyLog.d("AuGetSize", "getSize: "+mediaId+" ERROR!!, Exception: "+e.getMessage());
			MyLog.d("AuGetSize", "getSize: "+mediaId+" ERROR!!, "+e.toString());
			AuCloudFileInfoResponse fileInfoResponse = new AuCloudFileInfoResponse(simplefield, null);
			return fileInfoResponse;
		} finally {
			ho.shutDown();
		}
	}
	/**
	 * Fetches EXIF details for mediaId and builds one FileObj holding the id, update and creation
	 * times, and, when base EXIF data is present, width, height, orientation and MIME type.
	 */
	public AuCloudFileInfoResponse getMediaInfo(String mediaId){
		MyLog.d("AuGetMediaInfo", "-----------get media info---------");
		MyLog.d("AuGetMediaInfo", "-----------mediaId: " + mediaId+ "---------");
		// The query string is sent exactly as written, including the opitonal_exif=no parameter.
		String uri = "https://" + HOST_NAME + "/v1/service?method=auone.photoapi.media.getExif&format=json"+ "&media_id="+mediaId+ "&opitonal_exif=no" ;
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Connection", "Keep-Alive");
		header.put("Content-Type", "text/plain");
		header.put("Authorization", "Bearer " + this.accessToken);
		HttpOperation ho = new HttpOperation();
		try {
			HttpResponse resp = ho.doGet(uri, header);
			if(resp.getStatusLine().getStatusCode() == 200){
				InputStream is = resp.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					byte[] data = new byte[4096];
					int n;
					while ((n = is.read(data)) != -1) {
						// Each chunk is decoded separately with the platform default charset
						// before the JSON is parsed.
						sb.append(new String(data, 0, n));
					}


					//TODO: if the response parse JSON ok?(checking HTTP respond error Code doesn't ensure JSON response is ok)
					String temp = sb.toString();
					MyLog.d("AuGetMediaInfo", "response: "+ temp);
					AuCloudJsonUtil T = AuCloudJsonUtil.create(new JSONObject(temp));
					// Any stat other than "ok" is handled as an API error with a null file object.
					if(T.getStat().equals("ok")){//PASS -> parse ok
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 0, "");
						AuCloudJsonUtil.Response res = T.getResponse();
						int photoAccount = res.getMediaListCount();
						MyLog.d("AuGetMediaInfo", "media account: "+ photoAccount);
						AuCloudJsonUtil.MediaFile[] allPhoto_temp = res.getMediaList();
						MsgObj.FileObj a_obj = null;
						if(allPhoto_temp != null){							
							// The loop is bounded by the count from getMediaListCount, not by the
							// array length. Each pass replaces a_obj, so with several entries only
							// the last one is returned.
							for(int i = 0; i < photoAccount; i++){
								String mediaIdInfo = allPhoto_temp[i].getMediaId();
								String mediaModifyTime = allPhoto_temp[i].getMediaUpdateTime();

								// A timestamp that does not match the pattern becomes 0, as in the
								// listing methods.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								long modifyTime=0;
								try {
									modifyTime = format.parse(mediaModifyTime).getTime();
								} catch (ParseException e) {
									modifyTime = 0;
									e.printStackTrace();
								}
								String mediaCreateTime = allPhoto_temp[i].getMediaCreateTime();
								long createTime=0;
								try {
									createTime = format.parse(mediaCreateTime).getTime();
								} catch (ParseException e) {
									createTime = 0;
									e.printStackTrace();
								}

								// The name stays empty and the size 0.0; the EXIF block below
								// fills in image details.
								a_obj = new MsgObj.FileObj("", "", false, 0.0, modifyTime, "-WR", false);
								a_obj.setFileId(mediaIdInfo);
								a_obj.setCreateTime(createTime);

								AuCloudJsonUtil.BaseExifInfo baseExifResult = allPhoto_temp[i].getBaseExifInfo();
								if(baseExifResult != null){
									String mimeType = baseExifResult.getMimeType();
									String width = baseExifResult.getWidth();
									String height = baseExifResult.getHeight();
									String orientation = baseExifResult.getOrientation();
									// Width and height stay 0 when missing or empty. A non-numeric
									// value makes Integer.valueOf throw NumberFormatException,
									// which the general handler reports as 999.
									int intWidth = 0;
									int intHeight = 0;
									if(width != null && !width.equals("")){
										intWidth = Integer.valueOf(width);
									}
									if(height != null && !height.equals("")){
										intHeight = Integer.valueOf(height);
									}
									MsgObj.ImageObj iObj = new MsgObj.ImageObj(intWidth, intHeight);
									iObj.setOrientation(orientation);
									a_obj.setImage(iObj);
									// Unlike the listing methods, the MIME type here comes from
									// the server's EXIF data rather than from the item's title.
									a_obj.setMimeType(mimeType);
									MyLog.d("AuGetMediaInfo", "; meida width: "+ width + "; height: "+ height+ "; mimeType: "+ mimeType+ "; orientation: "+ orientation);
								}
								MyLog.d("AuGetMediaInfo", "; meida id: "+ mediaIdInfo +"; modify time: "+ modifyTime+ "; create time: "+ createTime);
							}
						}
						MyLog.d("AuGetMediaInfo", "getMediaInfo:  SUCCESS!!");
						// Code 0 is returned even when the response held no entries, in which case
						// the file object is null.
						AuCloudFileInfoResponse albumListResponse = new AuCloudFileInfoResponse(simplefield, a_obj);
						return albumListResponse;
					}else{
						int error_code = T.getErrorCode();
						String error_message = T.getErrorMessage();
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseAuErrMsg(error_code), error_message);
						// The API code is translated by parseAuErrMsg and the server message is
						// kept.
						MyLog.d("AuGetMediaInfo", "getMediaInfo: "+mediaId+" ERROR!!, error code: "+error_code+ "; error message: "+error_message);
						AuCloudFileInfoResponse mediaListResponse = new AuCloudFileInfoResponse(simplefield, null);
						return mediaListResponse;
					}
				}else{
					AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "response is null");// to do: fix error code
					MyLog.d("AuGetMediaInfo", "getMediaInfo: "+mediaId+" ERROR!!, response is null");
					AuCloudFileInfoResponse mediaListResponse = new AuCloudFileInfoResponse(simplefield, null);
					return mediaListResponse;
				}
			}else{
				int errorCode = resp.getStatusLine().getStatusCode();
				MyLog.d("AuGetMediaInfo", "getMediaInfo: "+mediaId+" ERROR!!, http response error code: "+ errorCode);

				AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseHttpErrMsg(errorCode), "");
				AuCloudFileInfoResponse mediaListResponse = new AuCloudFileInfoResponse(simplefield, null);
				return mediaListResponse;
			}
		} catch (JSONException je){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, je.getMessage());// to do: fix error code
			MyLog.d("AuGetMediaInfo", "getMediaInfo: "+mediaId+" ERROR!!, "+je.getMessage());
			MyLog.d("AuGetMediaInfo", "getMediaInfo: "+mediaId+" ERROR!!, "+je.toString());
			AuCloudFileInfoResponse mediaListResponse = new AuCloudFileInfoResponse(simplefield, null);
			return mediaListResponse;
		} catch (IOException ie){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 206, ie.getMessage());
			MyLog.d("AuGetMediaInfo", "getMediaInfo: "+mediaId+" ERROR!!, "+ie.getMessage());
			MyLog.d("AuGetMediaInfo", "getMediaInfo: "+mediaId+" ERROR!!, "+ie.toString());
			AuCloudFileInfoResponse mediaListResponse = new AuCloudFileInfoResponse(simplefield, null);
			return mediaListResponse;
		}catch (Exception e) {
			int exception_error_Code = 999;
			String exception_error_Message = e.getMessage();
			if(e instanceof HcOperationException ){
				exception_error_Code = 6003;
			} 		
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( exception_error_Code, exception_error_Message);
			MyLog.d("AuGetMediaInfo", "getMediaInfo: "+mediaId+" ERROR!!, "+e.getMessage());
			MyLog.d("AuGetMediaInfo", "getMediaInfo: "+mediaId+" ERROR!!, "+e.toString());
			AuCloudFileInfoResponse mediaListResponse = new AuCloudFileInfoResponse(simplefield, null);
			return mediaListResponse;
		} finally {
			ho.shutDown();
		}
	}


	/**
	 * Reads the account's used and total storage quota. On success both come from the parsed
	 * response; every failure path reports 0 for both alongside a nonzero code.
	 */
	public AuCloudQuotaInfoResponse getStorageUsage() {
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Connection", "Keep-Alive");
		header.put("Content-Type", "text/plain");
		header.put("Authorization", "Bearer " + this.accessToken);
		HttpOperation ho = new HttpOperation();
		try {
			// The URI is built inside the try, unlike the listing methods, which build it before
			// the try.
			String uri = "https://" + HOST_NAME + "/v1/service?method=auone.photoapi.people.getUploadStatus" + "&format=json";
			HttpResponse resp = ho.doGet(uri, header);

			if(resp.getStatusLine().getStatusCode() == 200){
				InputStream is = resp.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					byte[] data = new byte[4096];
					int n;
					while ((n = is.read(data)) != -1) {
						// Chunks are decoded one by one with the platform default charset.
						sb.append(new String(data, 0, n));
					}
					String temp = sb.toString();
					Log.d(TAG, "temp: " + temp);

					AuCloudJsonUtil T = AuCloudJsonUtil.create(new JSONObject(temp));
					if (T.getStat().equals("ok")){//PASS -> parse ok

						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 0, "");
						AuCloudJsonUtil.Response res = T.getResponse();
						//convert json to value					
						long totalQuota = res.getTotalQuota();
						long usedQuota = res.getUsedQuota();
						// The constructor takes the used amount before the total, the reverse of
						// the order in which the two values are read above.
						AuCloudQuotaInfoResponse quotaListResponse = new AuCloudQuotaInfoResponse(simplefield, usedQuota ,totalQuota);
						return quotaListResponse;

					}else{					
						int error_code = T.getErrorCode();
						String error_message = T.getErrorMessage();
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseAuErrMsg(error_code), error_message);
						Log.d(TAG, "getStorageUsage: ERROR!!, error code: "+error_code+ "; error message: "+error_message);
						// Zero quotas here come with the mapped API code, so callers should check
						// the code before trusting the numbers.
						AuCloudQuotaInfoResponse quotaListResponse = new AuCloudQuotaInfoResponse(simplefield,0 ,0);
						return quotaListResponse;
					}

				}else{				
					AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "response is null");// to do: fix error code
					Log.d(TAG, "getStorageUsage: "+is+" ERROR!!, response is null");
					AuCloudQuotaInfoResponse quotaListResponse = new AuCloudQuotaInfoResponse(simplefield,0 ,0);
					return quotaListResponse;
				}
			} else {
				int errorCode = resp.getStatusLine().getStatusCode();
				Log.d(TAG, "getStorageUsage: ERROR!!, http response error code: "+ errorCode);
				// Non-200 statuses are mapped through parseHttpErrMsg and both quota values are 0.
				AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseHttpErrMsg(errorCode), "");
				AuCloudQuotaInfoResponse quotaListResponse = new AuCloudQuotaInfoResponse(simplefield,0 ,0);
				return quotaListResponse;
			}
		} catch (JSONException je){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, je.getMessage());// to do: fix error code
			Log.d(TAG, "getStorageUsage:  ERROR!!, "+je.getMessage());
			AuCloudQuotaInfoResponse quotaListResponse = new AuCloudQuotaInfoResponse(simplefield,0 ,0);
			return quotaListResponse;
		} catch (IOException ie){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 206, ie.getMessage());
			Log.d(TAG, "getStorageUsage:  ERROR!!, "+ie.getMessage());
			AuCloudQuotaInfoResponse quotaListResponse = new AuCloudQuotaInfoResponse(simplefield,0 ,0);
			return quotaListResponse;
		} catch(Exception e){
			int exception_error_Code = 999;				
			String exception_error_Message = e.getMessage();
			if(e instanceof HcOperationException ){
				exception_error_Code = 6003;
			} 		
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( exception_error_Code, exception_error_Message);
			Log.d(TAG, "getStorageUsage:  ERROR!!, "+e.getMessage());
			AuCloudQuotaInfoResponse quotaListResponse = new AuCloudQuotaInfoResponse(simplefield,0 ,0);
			return quotaListResponse;
		} finally {
			ho.shutDown();
		}
	}
	/**
	 * Creates an album named albumName with a form POST and returns a folder FileObj whose id is
	 * the one the server assigned.
	 */
	public AuCloudFileInfoResponse createAlbum(String albumName){
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Connection", "Keep-Alive");
		header.put("Content-Type", "text/plain");
		header.put("Authorization", "Bearer " + this.accessToken);
		HttpOperation ho = new HttpOperation();
		try 
		{

			String newAlbumStr = albumName;
			try {
				// Encoding keeps the name from breaking the form body. For example, "My Trip"
				// becomes "My+Trip" and "a&b" becomes "a%26b", so the & is not read as a parameter
				// separator. Java platforms are required to support UTF-8, so the fallback to the
				// raw name is not expected to run.
				newAlbumStr = URLEncoder.encode(albumName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				MyLog.d(TAG, e.toString());
			}
			// Form-style body; the method name travels in the body, not in the URI.
			String httpContent = "method=auone.photoapi.album.create&format=json" +"&album_name="+newAlbumStr;

			String uri = "https://" + HOST_NAME + "/v1/service";
			// The same header map as the GET requests is sent, including Content-Type text/plain,
			// with the form text as the body.
			HttpResponse resp = ho.doPost(uri, httpContent, header);
			if(resp.getStatusLine().getStatusCode() == 200){
				InputStream is = resp.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					byte[] data = new byte[4096];
					int n;
					while ((n = is.read(data)) != -1) {
						sb.append(new String(data, 0, n));
					}
					String temp = sb.toString();
					Log.d(TAG, "temp: " + temp);

					AuCloudJsonUtil T = AuCloudJsonUtil.create(new JSONObject(temp));
					if (T.getStat().equals("ok")){//PASS -> parse ok
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 0, "");
						AuCloudJsonUtil.Response res = T.getResponse();
						// The new album's id is taken from the album object in the parsed
						// response.
						String albumId = res.getAlbumObject().getAlbumId();
						// The returned FileObj is named with albumName, not the URL-encoded form.
						MsgObj.FileObj folderObj = new MsgObj.FileObj(albumName, "", true, 0, 0, "DWR", false);	
						// Size and modification time stay 0 because the reply is not read for
						// them.
						folderObj.setFileId(albumId);
						AuCloudFileInfoResponse createAlbumResponse = new AuCloudFileInfoResponse(simplefield, folderObj);
						return createAlbumResponse;
					}else{						
						int error_code = T.getErrorCode();
						String error_message = T.getErrorMessage();
						// API errors are mapped through parseAuErrMsg and no folder object is
						// returned.
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseAuErrMsg(error_code), error_message);
						Log.d(TAG, "createAlbum: ERROR!!, error code: "+error_code+ "; error message: "+error_message);
						AuCloudFileInfoResponse createAlbumResponse = new AuCloudFileInfoResponse(simplefield, null);
						return createAlbumResponse;
					}

				}else{					
					AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "response is null");// to do: fix error code
					Log.d(TAG, "createAlbum: "+is+" ERROR!!, response is null");
					AuCloudFileInfoResponse createAlbumResponse = new AuCloudFileInfoResponse(simplefield, null);
					return createAlbumResponse;
				}
			} else {
				int errorCode = resp.getStatusLine().getStatusCode();
				Log.d(TAG, "createAlbum: ERROR!!, http response error code: "+ errorCode);
				// Non-200 statuses are mapped through parseHttpErrMsg.
				AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseHttpErrMsg(errorCode), "");
				AuCloudFileInfoResponse createAlbumResponse = new AuCloudFileInfoResponse(simplefield, null);
				return createAlbumResponse;
			}
		} catch (JSONException je){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, je.getMessage());// to do: fix error code
			Log.d(TAG, "createAlbum:  ERROR!!, "+je.getMessage());
			AuCloudFileInfoResponse createAlbumResponse = new AuCloudFileInfoResponse(simplefield, null);
			return createAlbumResponse;
		} catch (IOException ie){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 206, ie.getMessage());
			Log.d(TAG, "createAlbum:  ERROR!!, "+ie.getMessage());
			AuCloudFileInfoResponse createAlbumResponse = new AuCloudFileInfoResponse(simplefield, null);
			return createAlbumResponse;
		} catch(Exception e){
			int exception_error_Code = 999;				
			String exception_error_Message = e.getMessage();
			if(e instanceof HcOperationException ){
				exception_error_Code = 6003;
			} 		
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( exception_error_Code, exception_error_Message);
			Log.d(TAG, "createAlbum:  ERROR!!, "+e.getMessage());
			AuCloudFileInfoResponse createAlbumResponse = new AuCloudFileInfoResponse(simplefield, null);
			return createAlbumResponse;
		} finally {
			ho.shutDown();
		}
	}
	/**
	 * Adds the media item mediaId to the album parentId with a form POST. Only the status object
	 * is returned, with code 0 on success.
	 */
	public AuCloudSimplefieldResponse addMedia(String mediaId, String parentId){
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Connection", "Keep-Alive");
		header.put("Content-Type", "text/plain");
		header.put("Authorization", "Bearer " + this.accessToken);
		HttpOperation ho = new HttpOperation();
		try 
		{			
			// Both ids are appended without encoding. For example, mediaId "M9" and parentId "A1"
			// give album_id=A1&media_id=M9.
			String httpContent = "method=auone.photoapi.album.addMedia&format=json"+"&album_id="+parentId+"&media_id="+mediaId;
			String uri = "https://" + HOST_NAME + "/v1/service";
			HttpResponse resp = ho.doPost(uri, httpContent, header);
			if(resp.getStatusLine().getStatusCode() == 200){
				InputStream is = resp.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					byte[] data = new byte[4096];
					int n;
					while ((n = is.read(data)) != -1) {
						sb.append(new String(data, 0, n));
					}
					String temp = sb.toString();
					Log.d(TAG, "temp: " + temp);

					AuCloudJsonUtil T = AuCloudJsonUtil.create(new JSONObject(temp));
					if (T.getStat().equals("ok")){//PASS -> parse ok
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 0, "");
						// Success carries no data besides code 0 and an empty message.
						return simplefield;
					}else{						
						int error_code = T.getErrorCode();
						String error_message = T.getErrorMessage();
						// The API code is translated by parseAuErrMsg and the server message is
						// kept.
						AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseAuErrMsg(error_code), error_message);
						Log.d(TAG, "addMedia: ERROR!!, error code: "+error_code+ "; error message: "+error_message);
						return simplefield;
					}
				}else{					
					AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, "response is null");// to do: fix error code
					Log.d(TAG, "addMedia: "+is+" ERROR!!, response is null");
					return simplefield;
				}
			} else {
				int errorCode = resp.getStatusLine().getStatusCode();
				Log.d(TAG, "addMedia: ERROR!!, http response error code: "+ errorCode);
				// Non-200 statuses are mapped through parseHttpErrMsg.
				AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( parseHttpErrMsg(errorCode), "");
				return simplefield;
			}			
		} catch (JSONException je){		
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 999, je.getMessage());// to do: fix error code
			Log.d(TAG, "addMedia:  ERROR!!, "+je.getMessage());
			return simplefield;
		} catch (IOException ie){
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( 206, ie.getMessage());
			Log.d(TAG, "addMedia:  ERROR!!, "+ie.getMessage());
			return simplefield;
		} catch(Exception e){
			int exception_error_Code = 999;				
			String exception_error_Message = e.getMessage();
			if(e instanceof HcOperationException ){
				exception_error_Code = 6003;
			} 		
			AuCloudSimplefieldResponse simplefield = new AuCloudSimplefieldResponse( exception_error_Code, exception_error_Message);
			Log.d(TAG, "addMedia:  ERROR!!, "+e.getMessage());
			return simplefield;
		} finally {
			ho.shutDown();
		}
	}
	
	// Maps an au Cloud API error code to an internal error code.
	private static int parseAuErrMsg(int resultCode){
		// Any API code not listed below keeps 999; for example, an API code of 500 returns 999.
		int errCode = 999;
		// Groups API codes onto internal codes: 201 and 204 give 2; 101 to 104 and 1101 give 6007;
		// 701, 702, 801, 901 and 1100 give 205; 1001 gives 5; and 1102 gives 108.
		switch(resultCode){						
			case 201:
			case 204:
				errCode = 2;
				break;
			case 101:
			case 102:
			case 103:
			case 104:
			case 1101:
				errCode = 6007;
				break;
			case 701:
			case 702:
			case 801:
			case 901:
			case 1100:
				errCode = 205;
				break;
			case 1001:
				errCode = 5;
				break;
			case 1102:
				errCode = 108;
				break;
			// Listed explicitly, but it gives the same 999 as the default.
			case 1901:
				errCode = 999;
				break;
	
		}		
		return errCode;
	}
	
	
	// Maps an HTTP status code to an internal error code.
	private static int parseHttpErrMsg(int resultCode_http){
		// Returns 999 unless the status falls in one of the two ranges below. The callers only
		// pass statuses other than 200, so a redirect such as 302 reports 999.
		int errCode = 999;
		
		// Statuses 400 to 499 give 5, so 400 and 499 both map to 5. This is the same internal code
		// that parseAuErrMsg gives API code 1001.
		if(resultCode_http > 399 && resultCode_http < 500){
			errCode = 5;
		}else if(resultCode_http >= 500){
			errCode = 205;	
		}
		return errCode;
	}

}
