/*
 * Shows a personal data statement screen. The activity hosts one fragment in its content frame,
 * and the fragment fills a text view from an HTML string resource. The theme's primary text,
 * surface-variant and accent colors are put into that string as hex values, followed by the app
 * name. A tag handler gives two custom tags fixed text sizes. On configuration changes the
 * activity reapplies top insets to the view of the hosted fragment, and both the up button and
 * back finish the activity.
 */
package com.teltario.gallery.about;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.teltario.gallery.R;
import com.teltario.gallery.app.ActivityUtils;
import com.teltario.gallery.app.BaseFragmentActivity;
import com.teltario.gallery.util.AsusThemeUtility;

import org.xml.sax.XMLReader;

public class AboutCtaPersonalDataActivity extends BaseFragmentActivity {

    private static final String TAG = "AboutCtaPersonalDataActivity";

    public static class PersonalDataFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                 Bundle bundle) {
            final Context context = layoutInflater.getContext();
            // Without a context the theme colors cannot be resolved, so no view is returned.
            if (context == null) return null;
            View root =
                    layoutInflater.inflate(R.layout.asus_about_cta_personal_data_activity, viewGroup, false);
            final int color0 = AsusThemeUtility.getColorAttrInStyleHierarchy(context, android.R.attr.textColorPrimary);
            final int color1 = AsusThemeUtility.getColorAttrInStyleHierarchy(context, R.attr.colorOnSurfaceVariant);
            final int color2 = AsusThemeUtility.getColorAttrInStyleHierarchy(context, android.R.attr.colorAccent);
            TextView personalDataStatement = root.findViewById(R.id.personal_data_statement);
            // The arguments fill the resource's format placeholders in order: three colors, then
            // the app name. Masking with 0xFFFFFF drops the alpha byte, so 0xFF1E88E5 becomes
            // 0x1E88E5 and is formatted as "#1E88E5".
            String personalDataStatementStr = getString(R.string.cta_personal_data_statement_html,
                    String.format("#%06X", 0xFFFFFF & color0),
                    String.format("#%06X", 0xFFFFFF & color1),
                    String.format("#%06X", 0xFFFFFF & color2),
                    context.getString(R.string.app_name));
            // Html.fromHtml passes tags it does not know to this handler, so only the two custom
            // tags are acted on and any other unknown tag is ignored.
            Spanned personalDataStatementSpanned = Html.fromHtml(personalDataStatementStr, null, new Html.TagHandler() {
                // Both tag names share one start offset, so the handler expects these tags not to
                // be nested inside each other.
                private int startIndex;
                private int endIndex;

                @Override
                public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                    if ("customTitle".equalsIgnoreCase(tag) || "customContentPrimary".equalsIgnoreCase(tag)) {
                        if (opening) {
                            startIndex = output.length();
                        } else {
                            endIndex = output.length();
                            // The span runs from the opening tag's offset to the closing one.
                            // Sizes are in sp and converted to pixels with the display metrics, so
                            // they follow the font scale: 18sp for customTitle and 16sp for
                            // customContentPrimary.
                            int fontSize = "customTitle".equalsIgnoreCase(tag) ? 18 : 16;
                            output.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, context.getResources().getDisplayMetrics())), startIndex, endIndex,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            });
            personalDataStatement.setText(personalDataStatementSpanned);
            return root;
        }

        @Override
        public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);
        }
    }

    @Override
    protected int themeSupport() {
        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View view = null;
        // Only the fragment in the content frame gets insets. For a preference fragment they go to
        // its list view rather than its root view.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof PreferenceFragmentCompat) {
            view = ((PreferenceFragmentCompat) fragment).getListView();
        } else if (fragment != null) {
            view = fragment.getView();
        } else {
            // With no fragment there is no view to pad.
            return;
        }
        ActivityUtils.applyTopInsets(this, view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Sets up the big-title content layout, themed by the resource that the theme utility
        // resolves for the setting-activity attribute.
        ActivityUtils.setupContentLayout(this, R.layout.big_title_android_s_layout, AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_SETTING_ACTIVITY_THEME));
        // After a recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new PersonalDataFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "OnDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up button is handled, and it goes through onBackPressed. Any other item returns
        // false without reaching the superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of running the default back handling.
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }
}
