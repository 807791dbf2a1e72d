/*
 * Shows a scrollable strip of chat contacts on a GL canvas: each contact is a head button with its
 * photo count, plus its name when scrolling vertically. update(album) takes a snapshot of contact
 * IDs and counts, reuses or creates one cached button per ID, and sums the content length. It then
 * starts a background task that sets thumbnail textures under this object's lock. render reloads
 * when the album is dirty and advances the scroller; realRender then lays out, masks and draws the
 * visible items, starting from a cached first-visible index, and hides the rest. init sets the
 * origin and size that the scroll limit and drawing area depend on.
 */
package com.teltario.gallery.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;

import com.teltario.gallery.R;
import com.teltario.gallery.common.AsyncTaskUtil;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.ResourceTexture;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.omlet.OmletChatsAlbum;
import com.teltario.gallery.omlet.OmletIdentitiesThumbnailHolder;

public class ChatsOwnerView extends OmletOwnersView {
	protected OmletChatsAlbum mOmletAlbum;
	/**
	 * Contact IDs from the latest album snapshot. Index i matches mContactPublishNums[i]. update
	 * replaces both arrays together, and they are null after clear or when there is no album.
	 */
	protected int[] mContactIDs;
	protected int[] mContactPublishNums;
	
	/**
	 * Width of a "0" texture plus 2 pixels, used as the per-character width when estimating the
	 * horizontal content length.
	 */
	protected int mSingleCharacterTextureWidth = 0;
	/**
	 * Height of the count row, plus the name row when scrolling vertically, because vertical items
	 * stack the name above the count.
	 */
	protected int mSingleCharacterTextureHeight = 0;
	protected int mStartX = 0;
	protected int mStartY = 0;
	protected int mWidth = 0;
	protected int mHeight = 0;
	/**
	 * Content length before the viewport and padding are subtracted. It is kept so padding and
	 * size changes can recompute mScrollLimit without another update.
	 */
	protected int mBaseScrollLimit = 0;
	
	/**
	 * When set, realRender draws with white paints created on first use, and render adds a
	 * darkening overlay.
	 */
	protected boolean mDark = false;
	protected TextPaint mContactPublishNumPaint;
	protected TextPaint mContactPublishNumPaintDark;
	protected TextPaint mContactNamePaint;
	protected TextPaint mContactNamePaintDark;
	protected OmletHeadButtonView.SharedPhotosOnClickCallback mSharedPhotosOnClickCallback;
	
	public ChatsOwnerView(Activity activity, OmletChatsAlbum omletAlbum, boolean isScrollingHorizontally) {
		// Uses the calling thread's looper for the button handler.
		this(activity, omletAlbum, isScrollingHorizontally, Looper.myLooper());
	}
	
	public ChatsOwnerView(Activity activity, OmletChatsAlbum omletAlbum, boolean isScrollingHorizontally, Looper handlerThreadLooper) {
		super(activity, isScrollingHorizontally, handlerThreadLooper);
		mContactPublishNumPaint = getDefaultPaint(mContext.getResources().getDimension(R.dimen.chats_contacts_number_size), Color.BLACK, mContext);
		// The name paint is 2 units larger than the count paint and drawn fake bold.
		mContactNamePaint = getDefaultPaint(mContext.getResources().getDimension(R.dimen.chats_contacts_number_size) + 2, Color.BLACK, mContext);
		mContactNamePaint.setFakeBoldText(true);
		StringTexture stringTexture = StringTexture.newInstance("0", mContactPublishNumPaint);
		mSingleCharacterTextureWidth = stringTexture.getWidth() + 2;
		if(isScrollingHorizontally) {
			mSingleCharacterTextureHeight = stringTexture.getHeight();
		} else {
			mSingleCharacterTextureHeight = stringTexture.getHeight() + StringTexture.newInstance("A", mContactNamePaint).getHeight();
		}
		update(omletAlbum);
	}
	
	/**
	 * Synchronized on this, the same lock that render and the thumbnail task take, so buttons and
	 * textures are not changed mid-frame.
	 */
	private synchronized void update(OmletChatsAlbum omletAlbum) {
		if(getComponentCount() > 0) {
			removeAllComponents();
		}
		mContactIDs = null;
		mContactPublishNums = null;
		mOmletAlbum = omletAlbum;
		if(mOmletAlbum != null) {
			// Clears the dirty flag before reading. The loop reads again while the flag was set
			// during the read, so a change made during the snapshot gives a fresh one.
			omletAlbum.isContactsDirtyAndClear();
			do {
				int[][] idsAndNums = omletAlbum.getContactIDsAndPublishNums();
				mContactIDs = idsAndNums[0];
				mContactPublishNums = idsAndNums[1];
			} while(omletAlbum.isContactsDirtyAndClear());
			
			if(mIsScrollingHorizontally) {
				mScrollLimit = 0;
			} else {
				// Vertical estimate: each row is the taller of the head mask and the text block.
				// For example, 5 contacts with a mask of 80 and text of 40 give 400.
				mScrollLimit = mContactIDs.length * Math.max(mRoundMaskHeight, mSingleCharacterTextureHeight);
			}
			// The task keeps this array because a later update may replace mContactIDs before the
			// task runs.
			final int[] contactIDs = mContactIDs;
			for(int i = 0 ; i < mContactIDs.length ; ++i) {
				if(mIsScrollingHorizontally) {
					// Digit count of the photo count; for example, 123 gives floor(2.09) + 1 = 3.
					// Adding 2 covers the parentheses, so the item width is the larger of 5
					// character widths and the mask width.
					int len = (int)(Math.floor(Math.log10(mContactPublishNums[i])) + 1);
					mScrollLimit += Math.max(mSingleCharacterTextureWidth * (len + 2), mRoundMaskWidth);
				}
				
				int id = mContactIDs[i];
				// Buttons are cached by ID across updates, so they keep their textures. clearMask
				// resets the masking left over from the previous layout.
				OmletHeadButtonView oh = mHeadButtonSparseArray.get(id);
				if(oh == null) {
					oh = new OmletHeadButtonView(mActivity, null, id, mHandler);
					mHeadButtonSparseArray.put(id, oh);
					oh.mSharedPhotosOnClickCallback = mSharedPhotosOnClickCallback;
				} else {
					oh.clearMask();
				}
				oh.mAlbumPhotoCount = mContactPublishNums[i];
			}
			
			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					OmletIdentitiesThumbnailHolder holder = OmletIdentitiesThumbnailHolder.getInstance();
					if(holder == null) {
						return null;
					}
					for(int i = 0 ; i < contactIDs.length ; ++i) {
						int id = contactIDs[i];
						// The render thread changes the buttons and their textures under the same
						// lock, in update and render.
						synchronized (ChatsOwnerView.this) {
							OmletHeadButtonView oh = mHeadButtonSparseArray.get(id);
							// Fills only buttons that have no texture yet; buttons textured by
							// render or an earlier task are left as they are.
							if(oh.mTexture == null) {
								BitmapTexture bt = null;
								Bitmap t = holder.getThumbnailWithBackground(id);
								if(t == null) {
									// A missing thumbnail falls back to one shared default icon,
									// created on first need.
									if(mDefaultHeadIcon == null) {
										mDefaultHeadIcon = new ResourceTexture(mContext, R.drawable.chat_default_icon);
									}
									oh.setTexture(mDefaultHeadIcon);
								} else {
									bt = new BitmapTexture(t);
									bt.setOpaque(false);
									oh.setTexture(bt);
								}
							}
						}
					}
					return null;
				}
			};
			AsyncTaskUtil.executeInParallel(asyncTask, new Void[]{});
		}
		// Turns content length into a maximum scroll offset: content minus viewport plus both
		// paddings, never below 0. For example, 400 - 300 + 10 + 10 gives 120.
		mBaseScrollLimit = mScrollLimit;
		if(mIsScrollingHorizontally) {
			mScrollLimit = Math.max(0, mBaseScrollLimit - getWidth() + mStartPadding + mEndPadding);
		} else {
			mScrollLimit = Math.max(0, mBaseScrollLimit - getHeight() + mStartPadding + mEndPadding);
		}
		// Clamps the offsets and the scroller so a shorter list does not leave the view past its
		// end.
		mScrollX = Math.min(mScrollLimit, mScrollX);
		mScrollY = Math.min(mScrollLimit, mScrollY);
		if(mScroller.getPosition() > mScrollLimit) {
			mScroller.setPosition(mScrollLimit);
		}
		// Drops the cached positions so realRender rebuilds them from index 0.
		mHeadPositions = null;
		mVisibleStart = 0;
		invalidate();
	}
	
	public void update() {
		update(this.mOmletAlbum);
	}
	
	@Override
	public void clear() {
		// Releases the album data and paints before the base class clears its own state.
		mOmletAlbum = null;
		mContactIDs = null;
		mContactPublishNums = null;
		mContactPublishNumPaint = null;
		mContactPublishNumPaintDark = null;
		mContactNamePaint = null;
		mContactNamePaintDark = null;
		super.clear();
	}
	
	@Override
	public int getHeight() {
		// Horizontally the height is derived: head mask, plus a count row, plus half a row of
		// spacing. Vertically it is the height given to init.
		return (mIsScrollingHorizontally ? mRoundMaskHeight + mSingleCharacterTextureHeight + mSingleCharacterTextureHeight/2 : mHeight);
	}
	@Override
	public int getWidth() {
		return mWidth;
	}
	public int getX() {
		return this.mStartX;
	}
	public int getY() {
		return this.mStartY;
	}
	
	public void setDark(boolean dark) {
		this.mDark = dark;
	}

	public void setSharedPhotosOnClickCallback(OmletHeadButtonView.SharedPhotosOnClickCallback f) {
		mSharedPhotosOnClickCallback = f;
		// Passes the callback to cached buttons; buttons created later take it from the field.
		for(int i = 0 ; i < mHeadButtonSparseArray.size() ; ++i) {
			OmletHeadButtonView oh = mHeadButtonSparseArray.get(mHeadButtonSparseArray.keyAt(i));
			oh.mSharedPhotosOnClickCallback = f;
		}
	}

	@Override
	public void setScrollingHorizontally(boolean b) {
		super.setScrollingHorizontally(b);
		StringTexture stringTexture = StringTexture.newInstance("0", mContactPublishNumPaint);
		if(b) {
			mSingleCharacterTextureHeight = stringTexture.getHeight();
			// Moves the offset to the new axis so the position along the list is kept, then update
			// recomputes the content length for that axis.
			mScrollX = mScrollY;
			mScrollY = 0;
		} else {
			mSingleCharacterTextureHeight = stringTexture.getHeight() + StringTexture.newInstance("A", mContactNamePaint).getHeight();
			mScrollY = mScrollX;
			mScrollX = 0;
		}
		update();
	}
	
	@Override
	public void setStartPadding(int startPadding) {
		this.mStartPadding = startPadding;
		if(mIsScrollingHorizontally) {
			mScrollLimit = Math.max(0, mBaseScrollLimit - getWidth() + mStartPadding + mEndPadding);
		} else {
			mScrollLimit = Math.max(0, mBaseScrollLimit - getHeight() + mStartPadding + mEndPadding);
		}
		this.mStartPadding = startPadding;
	}

	@Override
	public void setEndPadding(int endPadding) {
		this.mEndPadding = endPadding;
		if(mIsScrollingHorizontally) {
			mScrollLimit = Math.max(0, mBaseScrollLimit - getWidth() + mStartPadding + mEndPadding);
		} else {
			mScrollLimit = Math.max(0, mBaseScrollLimit - getHeight() + mStartPadding + mEndPadding);
		}
		this.mEndPadding = endPadding;
	}
	
	public void init(int startX, int startY, int width, int height) {
		this.mStartX = startX;
		this.mStartY = startY;
		this.mWidth = width;
		this.mHeight = height;
		if(mIsScrollingHorizontally) {
			// Clamps the offset and scroller only when the current offset is past the new limit.
			mScrollLimit = Math.max(0, mBaseScrollLimit - width + mStartPadding + mEndPadding);
			if(mScrollX > mScrollLimit) {
				mScrollX = mScrollLimit;
				mScroller.setPosition(mScrollLimit);
			}
		} else {
			mScrollLimit = Math.max(0, mBaseScrollLimit - height + mStartPadding + mEndPadding);
			if(mScrollY > mScrollLimit) {
				mScrollY = mScrollLimit;
				mScroller.setPosition(mScrollLimit);
			}
		}
	}
	
	private void realRender(GLCanvas canvas) {
		OmletIdentitiesThumbnailHolder holder = OmletIdentitiesThumbnailHolder.getInstance();
		// The scroller position is the source of truth, and mScrollX or mScrollY only mirror it.
		int start = mScroller.getPosition();
		// Visible span along the scroll axis, inside the paddings.
		int length = mIsScrollingHorizontally ? 
						mWidth-mStartPadding-mEndPadding
					:
						mHeight-mStartPadding-mEndPadding;
		int accPosition;
		if(mIsScrollingHorizontally) {
			mScrollX = start;
			// accPosition is an item's start relative to the viewport; a negative value means the
			// item starts before the visible area.
			accPosition = -start;
		} else {
			mScrollY = start;
			accPosition = -start;
		}
		boolean visibleStartSet = false;
		int itemLen = mContactIDs == null ? 0 : mContactIDs.length;
		if(mHeadPositions == null) {
			mHeadPositions = new int[itemLen];
		} else if(mHeadPositions.length > 0) {
			// mHeadPositions holds each drawn item's absolute start. Stepping mVisibleStart back
			// until an item starts at or before the scroll position, skipping unset zero entries,
			// lets the loop skip items before it. accPosition then continues from that item's
			// absolute start.
			while (((mHeadPositions[mVisibleStart] > start) || (mHeadPositions[mVisibleStart] == 0)) && mVisibleStart > 0) {
				--mVisibleStart;
			}
			accPosition += mHeadPositions[mVisibleStart];
		}
		for(int i = mVisibleStart ; i < itemLen ; ++i) {
			int chatID = mContactIDs[i];
			OmletHeadButtonView oh = mHeadButtonSparseArray.get(chatID);
			// Buttons that are missing, recycled or showing the default icon retry the thumbnail
			// every frame, so a thumbnail that arrives later replaces the default.
			if(oh == null || oh.isRecycled() || oh.useSameTexture(mDefaultHeadIcon)) {
				if(oh == null) {
					oh = new OmletHeadButtonView(mActivity, null, chatID, mHandler);
					mHeadButtonSparseArray.put(chatID, oh);
					oh.mSharedPhotosOnClickCallback = mSharedPhotosOnClickCallback;
					oh.mAlbumPhotoCount = mContactPublishNums[i];
				}
				Bitmap t = null;
				if(holder != null) {
					t = holder.getThumbnailWithBackground(chatID);
				}
				if(t == null) {
					if(mDefaultHeadIcon == null) {
						mDefaultHeadIcon = new ResourceTexture(mContext, R.drawable.chat_default_icon);
					}
					oh.setTexture(mDefaultHeadIcon);
				} else {
					BitmapTexture bt = new BitmapTexture(t);
					bt.setOpaque(false);
					oh.setTexture(bt);
				}
			}
			
			int previousAccPosition = accPosition;
			String name = null;
			StringTexture contactNameTexture = null;
			
			// Room for the name to the right of the head. Names are ellipsized at the end to fit
			// this width.
			int horizontalTextAvalibleWidth = getWidth() - mStartX - oh.getWidth() - mActivity.getResources().getDimensionPixelSize(R.dimen.padding);
			
			StringTexture contactPublishNumTexture;
			if(mDark) {
				if(mContactPublishNumPaintDark == null) {
					mContactPublishNumPaintDark = getDefaultPaint(mContext.getResources().getDimension(R.dimen.chats_contacts_number_size), Color.WHITE, mContext);
				}
				contactPublishNumTexture = StringTexture.newInstance("(" + mContactPublishNums[i] + ")", mContactPublishNumPaintDark);
				if(!this.mIsScrollingHorizontally) {
					if(mContactNamePaintDark == null) {
						mContactNamePaintDark = getDefaultPaint(mContext.getResources().getDimension(R.dimen.chats_contacts_number_size) + 2, Color.WHITE, mContext);
						mContactNamePaintDark.setFakeBoldText(true);
					}
					if(holder != null) {
						name = holder.getName(chatID);
					} else {
						name = "";
					}
					name = TextUtils.ellipsize(name, mContactNamePaintDark, horizontalTextAvalibleWidth, TextUtils.TruncateAt.END).toString();
					contactNameTexture = StringTexture.newInstance(name, mContactNamePaintDark);
				}
			} else {
				contactPublishNumTexture = StringTexture.newInstance("(" + mContactPublishNums[i] + ")", mContactPublishNumPaint);
				if(!this.mIsScrollingHorizontally) {
					if(holder != null) {
						name = holder.getName(chatID);
					} else {
						name = "";
					}
					name = TextUtils.ellipsize(name, mContactNamePaint, horizontalTextAvalibleWidth, TextUtils.TruncateAt.END).toString();
					contactNameTexture = StringTexture.newInstance(name, mContactNamePaint);
				}
			}
			
			// Height of the text block: count plus name vertically, count only horizontally.
			int textVirticalOffset = contactPublishNumTexture.getHeight() + (contactNameTexture == null ? 0 : contactNameTexture.getHeight());
			
			// An item's length along the axis is the larger of its head and its text. For example,
			// a vertical head of 80 with text of 40 gives 80.
			int increaseLen;
			if(mIsScrollingHorizontally) {
				increaseLen = Math.max(contactPublishNumTexture.getWidth(), oh.getWidth());
			} else {
				increaseLen = Math.max(textVirticalOffset, oh.getHeight());
			}
			accPosition += increaseLen;
			
			// A button is added and laid out once, centered in its item at its absolute position.
			// Buttons that already have a parent keep that first layout.
			if(oh.mParent == null) {
				addComponent(oh);
				if(mIsScrollingHorizontally) {
					oh.layout(previousAccPosition+ start + (increaseLen - oh.getWidth())/2, 0, previousAccPosition + start + (oh.getWidth() + increaseLen)/2, oh.getHeight());
				} else {
					oh.layout(0, previousAccPosition+ start + (increaseLen - oh.getHeight())/2, oh.getWidth(), previousAccPosition + start + (oh.getHeight() + increaseLen)/2);
				}
			}
			
			// check if we should not render
			if(accPosition > 0 && previousAccPosition < length) {
				if(!visibleStartSet) {
					mVisibleStart = i;
					visibleStartSet = true;
				}
			} else {
				oh.setVisibility(OmletHeadButtonView.INVISIBLE);
				if(visibleStartSet) {
					++i;
					while(i < itemLen) {
						oh = mHeadButtonSparseArray.get(mContactIDs[i]);
						if(oh != null) {
							oh.setVisibility(OmletHeadButtonView.INVISIBLE);
						}
						++i;
					}
					break;
				}
				continue;
			}
			
			// Masks cut off the part of the button outside the viewport. For example, a start of
			// -30 gives a leading mask of 30.
			if(mIsScrollingHorizontally) {
				if(previousAccPosition < 0) {
					oh.mLeftMask = -previousAccPosition;
				} else {
					oh.mLeftMask = 0;
				}
				if(accPosition > length) {
					oh.mRightMask = accPosition - length;
				} else {
					oh.mRightMask = 0;
				}
			} else {
				if(previousAccPosition < 0) {
					oh.mTopMask = -previousAccPosition;
				} else {
					oh.mTopMask = 0;
				}
				if(accPosition > length) {
					oh.mBottomMask = accPosition - length;
				} else {
					oh.mBottomMask = 0;
				}
			}
			int yy;
			if(!mIsScrollingHorizontally) {
				// Centers the text block in the item. For example, an item of 80 at 100 with text
				// of 40 puts the name at 120, to the right of the head, clipped by the source rect
				// to the viewport.
				yy = previousAccPosition + (increaseLen - textVirticalOffset)/2;
				textVirticalOffset = yy;
				if(yy < length && contactNameTexture.getHeight() + yy > 0) {
					RectF rectSrc = new RectF();
					rectSrc.left = 0;
					rectSrc.right = contactNameTexture.getWidth();
					if(yy < 0) {
						rectSrc.top = -yy;
					} else {
						rectSrc.top = 0;
					}
					if(contactNameTexture.getHeight() + yy > length) {
						rectSrc.bottom = length - yy;
					} else {
						rectSrc.bottom = contactNameTexture.getHeight();
					}
					canvas.translate(oh.getWidth(), textVirticalOffset);
					canvas.drawTexture(contactNameTexture, rectSrc, rectSrc);
					canvas.translate(-oh.getWidth(), -textVirticalOffset);
				}
			}
			// Records the absolute start for the next frame's search for mVisibleStart.
			this.mHeadPositions[i] = previousAccPosition + start;
			oh.setVisibility(OmletHeadButtonView.VISIBLE);
			if(mIsScrollingHorizontally) {
				// Horizontally the count is centered along the item and drawn below the head;
				// vertically it sits just under the name.
				yy = previousAccPosition + (increaseLen - contactPublishNumTexture.getWidth())/2;
			} else {
				yy = textVirticalOffset + contactNameTexture.getHeight();
			}
			if(yy < length && contactPublishNumTexture.getWidth() + yy > 0) {
				RectF rect2 = new RectF();
				if(mIsScrollingHorizontally) {
					rect2.top = 0;
					rect2.bottom = contactPublishNumTexture.getHeight();
					if(yy < 0) {
						rect2.left = -yy;
					} else {
						rect2.left = 0;
					}
					if(contactPublishNumTexture.getWidth() + yy > length) {
						rect2.right = length - yy;
					} else {
						rect2.right = contactPublishNumTexture.getWidth();
					}
					canvas.translate(yy, oh.getHeight());
					canvas.drawTexture(contactPublishNumTexture, rect2, rect2);
					canvas.translate(-yy, -oh.getHeight());
				} else {
					rect2.left = 0;
					rect2.right = contactPublishNumTexture.getWidth();
					if(yy < 0) {
						rect2.top = -yy;
					} else {
						rect2.top = 0;
					}
					if(contactPublishNumTexture.getHeight() + yy > length) {
						rect2.bottom = length - yy;
					} else {
						rect2.bottom = contactPublishNumTexture.getHeight();
					}
					canvas.translate(oh.getWidth(), yy);
					canvas.drawTexture(contactPublishNumTexture, rect2, rect2);
					canvas.translate(-oh.getWidth(), -yy);
				}
			}
		}
		// Draws the child head buttons after the text.
		super.render(canvas);
	}
	
	@Override
	protected synchronized void render(GLCanvas canvas) {
		// A dirty album causes a full update under the same lock before drawing.
		if(mOmletAlbum != null && mOmletAlbum.isContactsDirtyAndClear()) {
			update();
		}
		boolean animation = mScroller.advanceAnimation(AnimationTime.get());
		OmletIdentitiesThumbnailHolder holder = OmletIdentitiesThumbnailHolder.getInstance();
		if(holder != null) {
			synchronized (holder) {
				realRender(canvas);
			}
		} else {
			realRender(canvas);
		}
		if(mDark) {
			canvas.fillRect(0, 0, getWidth(), getHeight(), mActivity.getResources().getColor(R.color.view_darken_dark));
		}
		// Keeps redrawing while the scroller animates or the album is dirty again.
		if(animation || (mOmletAlbum != null && mOmletAlbum.isContactsDirty())) {
			invalidate();
		}
	}
	
	public void render(GLCanvas canvas, int yOffset) {
		if(yOffset <= mStartY + getHeight()) {
			canvas.save(3);
			// Moves the origin to this view's position. The start padding always shifts it right,
			// and shifts it down only when scrolling vertically. save and restore keep the
			// translation from leaking into later drawing.
			canvas.translate(
						mStartX + mStartPadding,
						yOffset + mStartY + (mIsScrollingHorizontally ? 0 : mStartPadding)
						);
			render(canvas);
			canvas.restore();
		}
	}
}
