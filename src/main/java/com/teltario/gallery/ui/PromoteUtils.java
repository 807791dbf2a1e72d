package com.teltario.gallery.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;

/**
 * The promotion toasts of new features (dark theme, photo collage, photo magnification): an icon,
 * a title and a text in an ActivityToast at the bottom of the screen, with a close button. A tap
 * on the toast is the listener's onClick, the close button or the timeout its onCancel. The label
 * names the feature.
 */
public class PromoteUtils {
    private static final long DURATION_MS = 10000;

    public interface OnPromoteClickListener {
        void onClick();

        void onCancel();
    }

    /** The target text within the content is underlined, as the place the tap leads to. */
    public static ActivityToast showPromoteToastWithTargetTextUnderline(Activity activity, String title,
            String content, String targetText, int iconId, OnPromoteClickListener listener, String label) {
        SpannableString text = new SpannableString(content);
        int start = content.indexOf(targetText);
        if (start >= 0) {
            text.setSpan(new UnderlineSpan(), start, start + targetText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return show(activity, title, text, iconId, listener, label);
    }

    public static ActivityToast showPromoteToastWithoutUnderline(Activity activity, String title,
            String content, int iconId, OnPromoteClickListener listener, String label) {
        return show(activity, title, content, iconId, listener, label);
    }

    /** The first replaceText within the content is drawn as the drawable. */
    public static ActivityToast showPromoteToastWithDrawable(Activity activity, String content, int iconId,
            String replaceText, int drawableId, OnPromoteClickListener listener, String label) {
        SpannableString text = new SpannableString(content);
        int start = content.indexOf(replaceText);
        if (start >= 0) {
            Drawable drawable = activity.getResources().getDrawable(drawableId, activity.getTheme());
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            text.setSpan(new ImageSpan(drawable), start, start + replaceText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return show(activity, null, text, iconId, listener, label);
    }

    private static ActivityToast show(final Activity activity, String title, CharSequence content, int iconId,
            final OnPromoteClickListener listener, final String label) {
        View root = LayoutInflater.from(activity).inflate(R.layout.promote_toast, null);
        ((ImageView) root.findViewById(R.id.promote_icon)).setImageResource(iconId);
        TextView titleView = (TextView) root.findViewById(R.id.promote_title);
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ((TextView) root.findViewById(R.id.promote_content)).setText(content);
        final ActivityToast toast = new ActivityToast(activity, root, true);
        toast.setShowAnimation(new AlphaAnimation(0, 1));
        toast.setCancelAnimation(new AlphaAnimation(1, 0));
        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!toast.isShowing()) return;
                toast.cancel();
                if (listener != null) listener.onCancel();
            }
        };
        toast.setDuration(DURATION_MS, cancel);
        root.findViewById(R.id.promote_close).setOnClickListener(cancel);
        toast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!toast.isShowing()) return;
                toast.cancel();
                if (listener != null) listener.onClick();
            }
        });
        toast.show();
        return toast;
    }
}
