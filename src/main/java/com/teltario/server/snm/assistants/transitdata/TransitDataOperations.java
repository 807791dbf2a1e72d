/*
 * Routes a social network object to the matching add or update handler of a subclass, then turns
 * the column values those handlers build into content provider inserts and updates. Each wrap call
 * first runs initOperations, which creates a fresh ContentValues and stores the context, batch and
 * account id. The subclass then fills mValues through the put helpers and calls addInsertOp or
 * addUpdateOp. With a BatchOperation the operations are queued for a later batch apply; without
 * one they run at once through the ContentResolver. A subclass must implement every interface it
 * is cast to, or the cast throws ClassCastException.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.SocialNetworkPage;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.media.SocialNetworkVideo;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * 
 * Base class for transit data operations.
 * 
 * 
 */
public abstract class TransitDataOperations {

	/**
	 * Operate batch to hold up database operations.
	 */
	protected BatchOperation mBatchOperation;

	/**
	 * Context for database operations.
	 */
	protected Context mContext;

	/**
	 * Hold up content values.
	 */
	protected ContentValues mValues;

	/**
	 * Hold up database column back reference.
	 */
	protected int mBackReference = -1;
	
	/**
	 * Hold up database column reference id.
	 */
	protected long mReferenceId = -1;

	/**
	 * Constructor.
	 */
	public TransitDataOperations() {
	}
	
	/**
	 * Wrap up this object of database batch operations when inserting data.
	 * 
	 * @param context
	 * @param accountId
	 * @param data
	 *            the object to wrap into database operations.
	 * @param batchOperation
	 * @return TransitDataOperations.
	 * @throws TransitDataException
	 */
	public TransitDataOperations wrapNewOperations(Context context,
			long accountId, SocialNetworkObject data,
			BatchOperation batchOperation) throws TransitDataException {

		// The account id becomes mReferenceId, so any reference-key insert in this call stores it
		// whenever it is zero or above.
		initOperations(context, accountId, batchOperation);
		if (mBatchOperation != null) {
			// The current batch size is the index that the first operation of this call will take.
			// For example, with three operations already queued it is 3, so a later reference-key
			// insert with a negative mReferenceId reads the id produced by operation 3.
			mBackReference = mBatchOperation.size();
		}
		
		// The checks run in order and the first match wins; a null data matches none of them and
		// ends in the exception below.
		if (data instanceof SocialNetworkUser) {
			((UserOperations) this).addUser(data);
		} else if (data instanceof SocialNetworkStreamItem) {
			((StreamItemOperations) this).addStreamItem(data);
		} else if (data instanceof SocialNetworkAlbum) {
			((AlbumOperations) this).addAlbum(data);
		} else if(data instanceof SocialNetworkMedia){
			// A media object that is neither a photo nor a video adds nothing and still returns
			// normally.
			if(data instanceof SocialNetworkPhoto){
				((AlbumOperations) this).addPhoto(data);
			} else if(data instanceof SocialNetworkVideo){
				((AlbumOperations) this).addVideo(data);
			}
		} else if (data instanceof SocialNetworkLocation) {
			((LocationOperations) this).addLocation(data);
		} else if (data instanceof SocialNetworkEvent) {
			((EventOperations) this).addEvent(data);
		} else if(data instanceof SocialNetworkComment) {
			((CommentOperations) this).addComment(data);
		} else if(data instanceof SocialNetworkFriendGroup) {
			((FriendGroupOperations) this).addFriendGroup(data);
		} else if (data instanceof SocialNetworkCheckin) {
			((CheckinOperations) this).addCheckin(data);
		} else if (data instanceof SocialNetworkPage) {
			((CheckinOperations) this).addPage(data);
		} else {
			throw new TransitDataException("unknown data");
		}
		
		// Returning this lets a caller chain further calls on the same instance.
		return this;
	}
	
	/**
	 * Wrap up this object of database batch operations when updating data.
	 * 
	 * @param context
	 * @param accountId
	 * @param data
	 *            the object to wrap into database operations.
	 * @param batchOperation
	 * @return TransitDataOperations.
	 * @throws TransitDataException
	 */
	public TransitDataOperations wrapExistOperations(Context context,
			long accountId, SocialNetworkObject data,
			BatchOperation batchOperation) throws TransitDataException {

		// Unlike wrapNewOperations, this does not recompute mBackReference, so it keeps -1 from
		// construction or the value left by an earlier wrapNewOperations call on this instance.
		initOperations(context, accountId, batchOperation);
		
		if (data instanceof SocialNetworkUser) {
			((UserOperations) this).updateUser(data);
		} else if (data instanceof SocialNetworkStreamItem) {
			((StreamItemOperations) this).updateStreamItem(data);
		} else if (data instanceof SocialNetworkAlbum) {
			((AlbumOperations) this).updateAlbum(data);
		} else if(data instanceof SocialNetworkMedia){
			if(data instanceof SocialNetworkPhoto){
				((AlbumOperations) this).updatePhoto(data);
			} else if(data instanceof SocialNetworkVideo){
				((AlbumOperations) this).updateVideo(data);
			}
		} else if (data instanceof SocialNetworkLocation) {
			((LocationOperations) this).updateLocation(data);
		} else if (data instanceof SocialNetworkEvent) {
			((EventOperations) this).updateEvent(data);
		} else if(data instanceof SocialNetworkComment) {
			((CommentOperations) this).updateComment(data);
		} else if(data instanceof SocialNetworkFriendGroup) {
			((FriendGroupOperations) this).updateFriendGroup(data);
		} else if (data instanceof SocialNetworkCheckin) {
			((CheckinOperations) this).updateCheckin(data);
		} else if (data instanceof SocialNetworkPage) {
			((CheckinOperations) this).updatePage(data);
		} else {
			throw new TransitDataException("unknown data");
		}
		
		return this;
	}

	/**
	 * Resets the state shared by the put helpers and the add and update methods. It must run
	 * before any of them, because mValues is null until it does.
	 */
	public void initOperations(Context context, long refId,
			BatchOperation batchOperation) {
		// A new ContentValues on each call keeps columns from a previous wrap out of the next
		// operation.
		mValues = new ContentValues();

		mContext = context;
		mBatchOperation = batchOperation;
		mReferenceId = refId;
	}

	/**
	 * Operate database insert.
	 * 
	 * @param uri
	 */
	protected void addInsertOp(Uri uri) {
		// With a batch the insert is only queued, and nothing is written until the batch is
		// applied; without one the row is written at once.
		if (mBatchOperation != null) {
			ContentProviderOperation.Builder builder = newInsertCpo(uri);
			builder.withValues(mValues);
			mBatchOperation.add(builder.build());
		} else {
			mContext.getContentResolver().insert(uri, mValues);
		}
	}
	
	/**
	 * Operate database insert with reference key.
	 * 
	 * @param uri
	 */
	protected void addInsertOp(Uri uri, String referenceKey) {
		if (mBatchOperation != null) {
			ContentProviderOperation.Builder builder = newInsertCpo(uri);
			// Zero or above is stored as a plain column; otherwise the key takes the id produced
			// by the batch operation at mBackReference. Without a batch only a reference id of
			// zero or above can be stored.
			if(mReferenceId >= 0){
				// This put happens before withValues below, so the reference column is part of the
				// queued values; it also stays in mValues afterwards.
				putLongValue(referenceKey, mReferenceId);
			} else {
				builder.withValueBackReference(referenceKey, mBackReference);
			}
			builder.withValues(mValues);
			mBatchOperation.add(builder.build());
		} else {
			// A negative id such as -1 is skipped, so the row is inserted without the reference
			// column.
			putPositiveLongValue(referenceKey, mReferenceId);
			mContext.getContentResolver().insert(uri, mValues);
		}
	}

	/**
	 * Operate database update.
	 * 
	 * @param uri
	 */
	protected void addUpdateOp(Uri uri) {
		if (mBatchOperation != null) {
			ContentProviderOperation.Builder builder = newUpdateCpo(uri);
			builder.withValues(mValues);

			mBatchOperation.add(builder.build());
		} else {
			// No selection or arguments are passed, so the rows changed are those the uri alone
			// identifies; the batched update likewise has no selection.
			mContext.getContentResolver()
					.update(uri, mValues, null, null);
		}
	}

	/**
	 * 
	 * @param uri
	 * @return ContentProviderOperation.Builder
	 */
	protected ContentProviderOperation.Builder newInsertCpo(Uri uri) {
		// Allowing a yield lets the provider give up its transaction to other work at this
		// operation while a long batch is applied.
		return ContentProviderOperation.newInsert(uri).withYieldAllowed(true);
	}

	protected ContentProviderOperation.Builder newUpdateCpo(Uri uri) {
		return ContentProviderOperation.newUpdate(uri).withYieldAllowed(true);
	}

	/**
	 * Null and empty strings are both skipped, and the result tells the caller whether the column
	 * was set; for example, an empty name leaves the column unset and returns false.
	 */
	protected boolean putStringValue(String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			mValues.put(key, value);
			return true;
		}
		return false;
	}

	/**
	 * Zero is accepted; only negatives such as -1 are dropped, and those return false.
	 */
	protected boolean putPositiveIntegerValue(String key, int value) {
		if (value >= 0) {
			return putIntegerValue(key, value);
		}
		return false;
	}
	
	/**
	 * The unconditional putters always store the value and return true, so their results can be
	 * combined with the conditional ones.
	 */
	protected boolean putIntegerValue(String key, int value) {
		mValues.put(key, value);
		return true;
	}

	protected boolean putBooleanValue(String key, boolean value) {
		mValues.put(key, value);
		return true;
	}

	protected boolean putPositiveLongValue(String key, long value) {
		if (value >= 0) {
			return putLongValue(key, value);
		}
		return false;
	}
	
	protected boolean putLongValue(String key, long value) {
		mValues.put(key, value);
		return true;
	}

	/**
	 * NaN also fails the comparison, so it is dropped just like a negative value.
	 */
	protected boolean putPositiveFloatValue(String key, float value) {
		if (value >= 0) {
			return putFloatValue(key, value);
		}
		return false;
	}
	
	protected boolean putFloatValue(String key, float value) {
		mValues.put(key, value);
		return true;
	}

	protected boolean putDoubleValue(String key, double value) {
		mValues.put(key, value);
		return true;
	}
}
