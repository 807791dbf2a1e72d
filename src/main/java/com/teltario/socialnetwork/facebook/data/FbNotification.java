/*
 * Facebook notification that keeps its title as styled text, coloring and bolding each tag string
 * found in it. Its recipient starts as an empty User.
 */
package com.teltario.socialnetwork.facebook.data;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.teltario.socialnetwork.data.SNSNotification;
import com.teltario.socialnetwork.data.SNSUser;

public class FbNotification extends SNSNotification {


	private SpannableStringBuilder mTitleText;

	private String mObjectId;

	/**
	 * Only User values are ever assigned to this field, which is what the cast in getRecipient
	 * relies on.
	 */
	private SNSUser mRecipient = new User();

	public FbNotification() {
		mTitleText = new SpannableStringBuilder();
	}

	public void setRecipient(User user) {
		mRecipient = user;
	}

	public User getRecipient() {
		return (User) mRecipient;
	}

	/**
	 * Appends to any existing title instead of replacing it. Null or empty input appends nothing,
	 * and the tag loop then finds nothing.
	 */
	public void setTitleText(String str) {
		if (TextUtils.isEmpty(str)) {
			str = "";
		}

		if (mTitleText == null) {
			mTitleText = new SpannableStringBuilder();
		}

		mTitleText.append(str);

		// highlight each tag found in the title
		if (mTags != null) {
			for (String tag : mTags) {
				// indexOf finds only the first occurrence. For example, tag "Ann" in "Ann and Ann"
				// is styled over 0 to 3 only.
				int start = str.indexOf(tag);

				if (start == -1) {
					continue;
				}

				// Keeps the span end within the length of the appended text.
				if (tag.length() + start > str.length()) {
					continue;
				}

				// Both spans cover the same range: a fixed blue color, then bold. The bold span is
				// inclusive at its end, so text typed right after the tag would also turn bold.
				ForegroundColorSpan span = new ForegroundColorSpan(Color.rgb(0x00, 0x68, 0xB7));
				mTitleText.setSpan(span, start, start + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
				mTitleText.setSpan(boldSpan, start, start + tag.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}

	}

	public SpannableStringBuilder getTitleText() {
		return mTitleText;
	}

	@Override
	public void setObjectId(String objectId) {
		mObjectId = objectId;
	}

}
