/*
 * Converts Google photo-feed objects (albums, photos, comments, authors) and the signed-in Google+
 * person into the app's SNS data types. It also supplies helpers for XML and timestamp parsing,
 * HTTP status checks with error-body reading, and Google Play services package checks. The album,
 * photo and comment translators share one convention: the signed-in user's id (lastUpdateId) marks
 * ownership, becoming a photo's owner and deciding an author's relation value. mergeAlbums folds
 * several albums into one BUZZ album whose id comes from getBuzzAlbumId. syncGalleryDB keeps a
 * gallery content provider's account row in line with the current login state.
 */
package com.teltario.socialnetwork.googleplus.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.common.HTTP_STATUS_CODES;
import com.teltario.socialnetwork.common.MEDIA_TYPE;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.googleplus.constants.ALBUM_TYPE;
import com.teltario.socialnetwork.googleplus.constants.GOOGLE_CONSTANTS;
import com.teltario.socialnetwork.googleplus.type.AlbumBasicInfo;
import com.teltario.socialnetwork.googleplus.type.Author;
import com.teltario.socialnetwork.googleplus.type.Link;
import com.teltario.socialnetwork.googleplus.type.UserSpaceInfo;
import com.teltario.socialnetwork.googleplus.type.collection.GoogleAlbums;
import com.teltario.socialnetwork.googleplus.type.collection.GoogleComments;
import com.teltario.socialnetwork.googleplus.type.collection.GooglePhotos;
import com.teltario.socialnetwork.googleplus.type.common.PicasaAlbum;
import com.teltario.socialnetwork.googleplus.type.common.PicasaComment;
import com.teltario.socialnetwork.googleplus.type.common.PicasaPhoto;
import com.teltario.socialnetwork.googleplus.type.common.PicasaUser;
import com.teltario.socialnetwork.googleplus.type.common.PicasaVideo;
import com.teltario.socialnetwork.googleplus.type.google.GoogleAlbum;
import com.teltario.socialnetwork.googleplus.type.google.GoogleComment;
import com.teltario.socialnetwork.googleplus.type.google.GooglePhoto;
import com.teltario.socialnetwork.googleplus.type.media.MediaContent;
import com.teltario.socialnetwork.googleplus.type.media.MediaThumbnail;
import com.teltario.socialnetwork.util.LogUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * All members are static and the class keeps no state between calls, so helpers can be called in
 * any order; the only link between them is the id strings callers pass in.
 */
public class Utility {
	private final static String TAG = "Utility";

	/**
	 * Returns the text of the first child of the first descendant named tagName, searched at any
	 * depth below element, so nested elements with that name are found too; a null result is the
	 * only sign of absence.
	 */
	public static String getXmlElementString(Element element, String tagName) {
		String content = null;
		try {
			content = ((Element) element.getElementsByTagName(tagName).item(0))
					.getFirstChild().getNodeValue();
		} catch (NullPointerException e) {
			// element or its text is missing
		}
		return content;
	}


	/**
	 * Only the exact, case-sensitive string "public" maps to PUBLIC; anything else, such as
	 * "Public", becomes PRIVATE, and a null id throws NullPointerException.
	 */
	public static Constants.Privacy parsePrivacy(String id) {
		if (id.equals("public")) {
			return Constants.Privacy.PUBLIC;
		} else {
			return Constants.Privacy.PRIVATE;
		}
	}

	/**
	 * Builds a new formatter per call, since SimpleDateFormat holds mutable state and cannot be
	 * shared between threads without locking. When the text does not match the pattern it logs and
	 * returns null, so callers must check for null.
	 */
	public static Date parseTimeStamp(String timestamp) {
		// 2012-10-18T00:16:27.000Z
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		Date time = null;
		// The quoted 'Z' is matched as plain text, so this zone setting alone makes the parse UTC;
		// without it the device's default zone would shift every timestamp.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			time = simpleDateFormat.parse(timestamp);
		} catch (ParseException e) {
			LogUtils.e("GooglePlus", "parseTimeStamp(): Invalid timestamp format '"+timestamp+"'");
		}
		return time;
	}

	/**
	 * Parses the stream into a DOM document and returns the text of the first element named
	 * targetName anywhere in it; IO, parser-configuration and SAX failures are printed or logged
	 * and give null.
	 */
	public static String parseXML_GetId(InputStream inputStream, String targetName) {
		Document doc = null;
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		// Refuse DOCTYPE declarations so external entities are never resolved
		try {
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// If the parser does not support the DOCTYPE feature, entity expansion is switched off
			// instead, so entity references are left unexpanded.
			builderFactory.setExpandEntityReferences(false);
		}
		DocumentBuilder builder = null;
		try {
			builder = builderFactory.newDocumentBuilder();
			try {
				doc = builder.parse(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			Element rootElement = doc.getDocumentElement();
			return ((Element) rootElement.getElementsByTagName(targetName).item(0))
					.getFirstChild().getNodeValue();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		} catch (SAXException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * An author whose gphoto user equals lastUpdateId gets relation 2 and everyone else gets 3.
	 * A null lastUpdateId gives relation 3.
	 */
	private static SNSUser translate_AuthorToSNSUser(String lastUpdateId, Author author)
	{
		// A null author gives a null user, which the comment translator stores as the sender as it
		// is.
		if (author != null) {
			PicasaUser creator = new PicasaUser();
			creator.setUserId(author.getGphotoUser());
			creator.setUserName(author.getName());
			creator.setUserImageUrl(author.getGphotoThumbnail());
			creator.setUserSource(7);
			int relation = 3;
			if (lastUpdateId != null && lastUpdateId.equals(author.getGphotoUser())) {
				relation = 2;
			}
			creator.setMyRelation(relation);
			return creator;
		}
		return null;
	}

	/**
	 * Translates the albums one to one, so the list has the same size and order as getAlbums(); a
	 * null groupAlbums throws NullPointerException.
	 */
	public static List<PicasaAlbum> translate_GoogleAlbumsToSNSAlbumList(
			GoogleAlbums groupAlbums) {
		List<PicasaAlbum> albums = new ArrayList<PicasaAlbum>();
		Collection<GoogleAlbum> googleAlbums = groupAlbums.getAlbums();
		for (GoogleAlbum googleAlbum : googleAlbums) {
			albums.add(translate_GoogleAlbumToSNSAlbum(googleAlbum));
		}
		return albums;
	}

	/**
	 * Copies title, type, ids, description, photo count, privacy and dates into a PicasaAlbum and
	 * builds its cover with getPhotoCoverFromGoogleAlbum. Nested groups are read without null
	 * checks, so the album must carry basic info, rights and a media group with at least one
	 * thumbnail and one content; only the published and updated dates are optional.
	 */
	private static PicasaAlbum translate_GoogleAlbumToSNSAlbum(
			GoogleAlbum googleAlbum) {
		PicasaAlbum snsAlbum = new PicasaAlbum();
		snsAlbum.setSource(7);
		snsAlbum.setAlbumName(googleAlbum.getMediaGroup().getMediaTitle());

		snsAlbum.setAlbumType(googleAlbum.getAlbumBasicInfo().getAlbumType()
				.getContent());
		snsAlbum.setAlbumId(googleAlbum.getAlbumBasicInfo().getAlbumId());
		snsAlbum.setBuzzAlbumIds(googleAlbum.getAlbumBasicInfo().getBuzzAlbumIds());

		snsAlbum.setAlbumDescription(googleAlbum.getMediaGroup()
				.getMediaDescription());
		snsAlbum.setAlbumPhotoCount(googleAlbum.getAlbumBasicInfo()
				.getGphotoNumPhotos());
		snsAlbum.setAlbumPrivacy(googleAlbum.getRights().toString());
		// The cover URI is the first thumbnail the iterator yields, the same URL the cover photo
		// uses for both source and thumbnail.
		snsAlbum.setAlbumCoverUri(googleAlbum.getMediaGroup()
				.getMediaThumbnails().iterator().next().getUrl());
		snsAlbum.setAlbumFromId(googleAlbum.getAlbumBasicInfo().getGphotoUser());
		snsAlbum.setCover(Utility.getPhotoCoverFromGoogleAlbum(googleAlbum));

		// Only the first link whose rel is "alternate" is kept; with none, the album link stays
		// unset.
		for (Link link : googleAlbum.getLinks()) {
			if (link.getAttrRel().equals("alternate")) {
				snsAlbum.setAlbumLink(link.getAttrHref());
				break;
			}
		}
		if (googleAlbum.getPublishedDate() != null) {
			snsAlbum.setAlbumCreatedTime(googleAlbum.getPublishedDate().getTime());
		}
		if (googleAlbum.getUpdatedDate() != null) {
			snsAlbum.setAlbumUpdatedTime(googleAlbum.getUpdatedDate().getTime());
		}
		return snsAlbum;
	}

	/**
	 * Builds a photo standing for the album cover, with media id equal to the album id plus
	 * "_cover", so album 42 gives 42_cover. Source and thumbnail URLs both come from the first
	 * thumbnail and the MIME type from the first media content; a null album gives null.
	 */
	public static PicasaPhoto getPhotoCoverFromGoogleAlbum(GoogleAlbum coverAlbum) {
		PicasaPhoto photo;
		if (coverAlbum != null) {
			photo = new PicasaPhoto();
			photo.setAlbumId(coverAlbum.getAlbumBasicInfo().getAlbumId());
			photo.setMediaId(coverAlbum.getAlbumBasicInfo().getAlbumId()+"_cover");
			photo.setSourceUrl(coverAlbum.getMediaGroup().getMediaThumbnails()
					.iterator().next().getUrl());
			photo.setThumbnailUrl(coverAlbum.getMediaGroup()
					.getMediaThumbnails().iterator().next().getUrl());
			photo.setMimeType(coverAlbum.getMediaGroup().getMediaContents()
					.iterator().next().getType());
			photo.setPhotoFromId(coverAlbum.getAlbumBasicInfo().getGphotoUser());
		} else {
			photo = null;
		}
		return photo;
	}

	/**
	 * Reads the account name and current person from the client and fills a PicasaUser. A null
	 * client returns null; if a person field is missing, the caught NullPointerException leaves a
	 * partly filled user, keeping the fields set before the failure.
	 */
	public static PicasaUser translate_PersonToPicasaUser(GoogleApiClient client) {
		PicasaUser mAccount = null;
		if (client != null) {
			String accountName = Plus.AccountApi.getAccountName(client);
			Person person = Plus.PeopleApi.getCurrentPerson(client);
			try {
				mAccount = new PicasaUser();
				mAccount.setAccountId(accountName);
				mAccount.setUserId(person.getId());
				// Falls back to the account name when the display name is null or empty.
				String userName = TextUtils.isEmpty(person.getDisplayName()) ? accountName
						: person.getDisplayName();

				mAccount.setUserName(userName);
				mAccount.setNickName(person.getNickname());
				mAccount.setUserImageUrl(person.getImage().getUrl());
				mAccount.setUserBirthday(person.getBirthday());
				// Relation 2 marks the signed-in user, the same value translate_AuthorToSNSUser
				// gives the matching author.
				mAccount.setMyRelation(2);

				// Gender codes: male 2, female 1, other or any unknown value 0; when the person
				// has no gender the field is left unset.
				if (person.hasGender()) {
					switch (person.getGender()) {
						case Person.Gender.MALE:
							mAccount.setGender(2);
							break;
						case Person.Gender.FEMALE:
							mAccount.setGender(1);
							break;
						case Person.Gender.OTHER:
						default:
							mAccount.setGender(0);
							break;
					}
				}
				if (person.hasPlacesLived()) {
					for (Person.PlacesLived place : person.getPlacesLived()) {
						if (place.hasPrimary()) {
							SNSPlace placeSNS = new SNSPlace();
							placeSNS.setCity(place.getValue());
							break;
						}
					}
				}
			}catch (NullPointerException e){
				e.printStackTrace();
			}
		}
		return mAccount;
	}

	/**
	 * Maps comments in feed order one to one onto PicasaComment objects. The user-space owner id
	 * is passed as lastUpdateId, so comments written by that user get relation 2 and all others 3.
	 * A null feed gives an empty list, not null.
	 */
	public static List<SNSComment> translate_GoogleCommentsToSNSCommentList(
			GoogleComments comments) {
		List<SNSComment> snsComments = new ArrayList<SNSComment>();
		String albumId = null;
		UserSpaceInfo userSpaceInfo = comments != null ? comments.getUserSpaceInfo() : null;
		if (userSpaceInfo != null){
			albumId = userSpaceInfo.getGphotoUser();
		}
		if (comments != null) {
			for (GoogleComment googleComment : comments.getComments()) {
				SNSComment comment = new PicasaComment();
				comment.setCommentId(googleComment.getCommentId());
				Date date = googleComment.getPublishedDate();
				comment.setCommentCreatedTime(date);
				comment.setCommentMessage(googleComment.getContent());
				comment.setCommentFrom(translate_AuthorToSNSUser(albumId,
						googleComment.getAuthor()));
				comment.setSourceId(googleComment.getPhotoId());
				snsComments.add(comment);
			}
		}
		return snsComments;
	}

	/**
	 * A null feed gives null, but a feed with no photos gives an empty list. Photos that translate
	 * to null are dropped, and translation returns null whenever lastUpdateId is null, so a null
	 * id also gives an empty list.
	 */
	public static List<SNSMedia> translate_GooglePhotosToSNSPhotoList(
			String lastUpdateId, GooglePhotos googlePhotos) {
		if (googlePhotos != null) {
			List<SNSMedia> snsPhotos = new ArrayList<SNSMedia>();
			for (GooglePhoto googlePhoto : googlePhotos.getPhotos()) {
				SNSMedia snsMedia = translate_GooglePhotoToSNSPhoto(lastUpdateId, googlePhoto);
				if (snsMedia != null)
					snsPhotos.add(snsMedia);
			}
			return snsPhotos;
		}
		return null;
	}

	/**
	 * Returns null when lastUpdateId or the photo is null. Otherwise any video content makes the
	 * result a PicasaVideo and its absence a PicasaPhoto built from the image content; the owner
	 * id is always lastUpdateId, not a value read from the feed.
	 */
	public static SNSMedia translate_GooglePhotoToSNSPhoto(String lastUpdateId,
			GooglePhoto googlePhoto) {
		if (lastUpdateId == null || googlePhoto == null) {
			return null;
		}
		SNSMedia snsMedia;

		// largest video content, and the last non-video content
		MediaContent mediaContent, videoContent = null, imageContent = null;
		MediaThumbnail mediaThumbnail = null;
		Iterator<MediaContent> mediaContentIterator = googlePhoto
				.getMediaGroup().getMediaContents().iterator();
		Iterator<MediaThumbnail> mediaThumbnailIterator;
		String medium;
		// The strict comparison keeps the earlier video on equal areas; for example, video areas
		// 100, 300, 300 select the second content.
		while (mediaContentIterator.hasNext()) {
			mediaContent = mediaContentIterator.next();
			medium = mediaContent.getMedium();
			if (medium.equals("video")) {
				if (videoContent == null
						|| mediaContent.getAreaSize() > videoContent
								.getAreaSize()) {
					videoContent = mediaContent;
				}
			} else {
				imageContent = mediaContent;
			}
		}
		// When both kinds exist the video wins and the image content is ignored.
		if (videoContent != null) {
			snsMedia = new PicasaVideo();
			snsMedia.setType(MEDIA_TYPE.VIDEO);
			PicasaVideo picasaVideo = (PicasaVideo) snsMedia;
			picasaVideo.setMimeType(videoContent.getType());
			picasaVideo.setTrueAlbumId(googlePhoto.getTrueAlbumId());
			snsMedia.setSourceUrl(videoContent.getUrl());
            snsMedia.setHeight(videoContent.getHeight());
            snsMedia.setWidth(videoContent.getWidth());
		} else {
			snsMedia = new PicasaPhoto();
			snsMedia.setType(MEDIA_TYPE.IMAGE);
			PicasaPhoto picasaPhoto = (PicasaPhoto) snsMedia;
			picasaPhoto.setMimeType(imageContent.getType());
			picasaPhoto.setTrueAlbumId(googlePhoto.getTrueAlbumId());
			snsMedia.setSourceUrl(imageContent.getUrl());
            snsMedia.setHeight(imageContent.getHeight());
            snsMedia.setWidth(imageContent.getWidth());
		}

		snsMedia.setAlbumId(googlePhoto.getAlbumId());
		snsMedia.setSource(7);
		snsMedia.setPhotoFromId(lastUpdateId);
		snsMedia.setName(googlePhoto.getTitle());
		snsMedia.setMediaId(googlePhoto.getGphotoId());
		snsMedia.setCommentsCount(googlePhoto.getGphotoCommentCount());
		// Both the published and updated dates are dereferenced directly, so the photo must carry
		// both.
		snsMedia.setCreatedTime(googlePhoto.getPublishedDate().getTime());
		snsMedia.setModifiedTime(googlePhoto.getUpdatedDate().getTime());
		snsMedia.setPosition(googlePhoto.getSequenceNum());

		mediaThumbnailIterator = googlePhoto.getMediaGroup()
				.getMediaThumbnails().iterator();
		// Keeps the thumbnail with the largest area and the first one on ties, so areas 50, 200,
		// 200 select the second; at least one thumbnail must exist because the chosen one's URL is
		// read next.
		while (mediaThumbnailIterator.hasNext()) {
			MediaThumbnail next = mediaThumbnailIterator.next();
			if (null == mediaThumbnail) {
				mediaThumbnail = next;
			} else if (next.getAreaSize() > mediaThumbnail.getAreaSize()) {
				mediaThumbnail = next;
			}
		}
		snsMedia.setThumbnailUrl(mediaThumbnail.getUrl());

		return snsMedia;
	}

	/**
	 * True only when every character is an ASCII digit, because matches() tests the whole string
	 * and not a prefix: "123" gives true, while "12a" and "-5" give false. A null content throws
	 * NullPointerException.
	 */
	public static boolean isNum(String content) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(content).matches();
	}

	/**
	 * Throws SNSException unless the response code equals the expected one. Codes 401 and 403 map
	 * to UNAUTHORIZATION and any other mismatch to UNKNOW_ERROR, with the response body as the
	 * message. An IOException from getResponseCode propagates unchanged.
	 */
	public static void httpStatusCheck(String caller, HttpURLConnection conn,
			HTTP_STATUS_CODES statusCheckPoint) throws IOException,
			SNSException {
		int responseCode = conn.getResponseCode();
		if (responseCode != statusCheckPoint.getCode()) {
			// The body is read before throwing so it can be logged and carried in the exception.
			String errorMessage = readHttpResponse(conn);
			LogUtils.e("GooglePlus", "("+ caller + ") Http status code: " + responseCode);
			LogUtils.e("GooglePlus", "("+ caller + ") Response message: " + errorMessage);
			ERROR_CODE errorCode;
			if (responseCode == HTTP_STATUS_CODES.UNAUTHORIZED.getCode() || responseCode == HTTP_STATUS_CODES.FORBIDDEN.getCode()) {
				errorCode = ERROR_CODE.UNAUTHORIZATION;
			}else{
				errorCode = ERROR_CODE.UNKNOW_ERROR;
			}
			throw new SNSException(errorCode, errorMessage);
		}
	}

	/**
	 * Reads the error stream first, since HttpURLConnection returns null from it when there was no
	 * error, and otherwise reads the normal input stream. Lines are joined without separators, so
	 * "a" and "b" on two lines give "ab". IO and null errors are printed, and whatever was read so
	 * far is returned.
	 */
	public static String readHttpResponse(HttpURLConnection httpConnection) {
		StringBuilder responseBuffer = new StringBuilder();
		BufferedReader input = null;
		try {
			InputStream stream = httpConnection.getErrorStream();
			if (stream == null) {
				stream = httpConnection.getInputStream();
			}
			input = new BufferedReader(new InputStreamReader(stream));
			while (true) {
				String line = input.readLine();
				if (line == null)
					break;
				responseBuffer.append(line);
			}
			input.close();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseBuffer.toString();
	}

	/**
	 * Folds the albums into the first one, which is changed in place and returned. For example,
	 * album a with 3 photos and album b with 5 gives count 8, buzz ids [a, b], type BUZZ, the id
	 * from getBuzzAlbumId and the given title. A NullPointerException gives null, but an empty
	 * collection throws NoSuchElementException from the first next() call, which is not caught.
	 */
	public static GoogleAlbum mergeAlbums(String lastUpdateId, Collection<GoogleAlbum> albums, String title) {
		try{
			GoogleAlbum mergedAlbum = albums.iterator().next();
			List<String> ids = new ArrayList<String>();
			int count = 0;
			for (GoogleAlbum album : albums){
				AlbumBasicInfo albumInfo = album.getAlbumBasicInfo();
				count += albumInfo.getGphotoNumPhotos();
				ids.add(albumInfo.getAlbumId());
			}
			AlbumBasicInfo mergedAlbumInfo = mergedAlbum.getAlbumBasicInfo();
			mergedAlbumInfo.setAlbumId(getBuzzAlbumId(lastUpdateId));
			mergedAlbumInfo.setBuzzAlbumIds(ids);
			mergedAlbumInfo.setAlbumType(ALBUM_TYPE.BUZZ);
			mergedAlbumInfo.setGphotoNumPhotos(count);
			mergedAlbum.setAlbumBasicInfo(mergedAlbumInfo);

			mergedAlbum.getMediaGroup().setMediaTitle(title);

			return mergedAlbum;
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		return  null;
	}

	/**
	 * Joins PHOTOS_FROM_POSTS and the user id with a hyphen, so user 123 gives that constant
	 * followed by "-123" and each user has one merged-album id.
	 */
	public static String getBuzzAlbumId(String lastUpdateId){
		return GOOGLE_CONSTANTS.PHOTOS_FROM_POSTS + "-" + lastUpdateId;
	}

	/**
	 * True when the package manager returns package and application info for Google Play services;
	 * a missing package is logged and gives false. Whether the package is enabled is left to
	 * isGMSEnable.
	 */
	public static boolean isGMSInstalled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		boolean flag = false;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.gms", PackageManager.GET_SIGNATURES);
			if (packageInfo != null && packageInfo.applicationInfo != null) {
				flag = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.d(TAG, "Google play service package not found...");
		} catch (NullPointerException e) {
			LogUtils.d(TAG, "Google play servic package not found...");
		}
		return flag;
	}

	/**
	 * Returns the enabled flag from the package's ApplicationInfo, so an installed but disabled
	 * package gives false, as does a missing one.
	 */
	public static boolean isGMSEnable(Context context){
		PackageManager packageManager = context.getPackageManager();
		boolean flag = false;
		try {
			ApplicationInfo applicationInfo = packageManager.
					getApplicationInfo("com.google.android.gms", 0);
			if (applicationInfo != null) {
				flag = applicationInfo.enabled;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		LogUtils.d(TAG, "isFBOfficialEnable=" + flag);
		return flag;
	}

	/**
	 * Opens the system settings page for Google Play services. API 9 and later use the
	 * application-details action with a package URI. Older releases start the settings app's
	 * InstalledAppDetails directly, and API 8 reads the package from the "pkg" extra while earlier
	 * levels use the longer extra name.
	 */
	public static void showGMSDetails(Context context) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= 9) { // 2.3 or above
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", "com.google.android.gms", null);
			intent.setData(uri);
		} else { // below 2.3
			final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, "com.google.android.gms");
		}
		// Starting an activity from a Context that is not an Activity needs this flag, so the call
		// works from any context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Makes the gallery provider's row for this Google account match the login state: connected
	 * without a row inserts one, disconnected with a row deletes it, and matching states change
	 * nothing. account must be non-null, since its name is read while building the query
	 * arguments.
	 */
	public static void syncGalleryDB(Context context, boolean isConnected, Account account) {
		Uri uri = Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table");
		String SELECTION = "cloud_type = ? AND account_name = ?";
		String[] selectionArgs = { "com.google", account.name};
		boolean isExist = false;
		Cursor cursor = null;
		ContentResolver resolver = context.getContentResolver();
		try {
			cursor = resolver.query(uri, null, SELECTION, selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				isExist = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		LogUtils.d(TAG, "Is login ? " + isConnected + " | Is Gallery google account exist ? " + isExist);
		if (isConnected != isExist) {
			try{
				if (isExist) {
					resolver.delete(uri, SELECTION, selectionArgs);
				} else {
					// An account without a name or type is logged and not inserted, so the
					// provider stays without a row.
					if (!TextUtils.isEmpty(account.name) && !TextUtils.isEmpty(account.type)) {
						ContentValues contentValues = new ContentValues();
						contentValues.put("cloud_type", account.type);
						contentValues.put("account_name", account.name);
						resolver.insert(uri, contentValues);
					} else {
						LogUtils.d(TAG, "Google account is null but SNS is login state...");
					}
				}
			} catch (IllegalArgumentException e){
				e.printStackTrace();
			}
		}
	}
}
