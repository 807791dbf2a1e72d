/*
 * Builds the about screen of the phone settings: it inflates the about layout, fills the version
 * and legal labels in the Roboto font, and wires a click on each entry. The disclaimer and notice
 * entries start gallery activities by explicit class name. The privacy and terms entries each
 * start a thread that probes a country-specific page with a HEAD request, then open the chosen URL
 * with ACTION_VIEW. SettingUtils.getTermsHost supplies every host, so a host stored under
 * KEY_TERMS_HOST moves both pages at once.
 */
package com.teltario.gallery.settings.phonesettings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.microfilm.util.Typefaces;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Shows about view.
 *
 */
public class AboutView extends ScrollView {

    /**
     * Set once in the constructor; it serves for fonts, string lookups, the terms-host preference
     * and starting every activity below.
     */
    private Context mContext;
    private EPhotoApp mApp;
    private LayoutInflater mInflater;

    public AboutView(Context context, EPhotoApp app) {
        super(context);
        mContext = context;
        mApp = app;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root gets its params only when addView attaches
        // it as this ScrollView's single child.
        View view = mInflater.inflate(R.layout.about_view_phone, null, false);

        // Texts and listeners are set on the inflated tree before it is attached, so the view is
        // complete when it first shows.
        setTextType(view);
        setOnclickListener(view);
        addView(view);
    }

    private void setTextType(View view) {
        TextView textView_version = (TextView) view.findViewById(R.id.about_detail_version);
        String versionName = StringUtils.getStringVersion(textView_version.getContext());
        // Drops the last character of the version string; an empty string would make substring
        // throw.
        textView_version.setText(versionName.substring(0, versionName.length()-1));
        // Each label loads the same asset font through Typefaces.getFromAsset.
        textView_version.setTypeface(Typefaces.getFromAsset(mContext,"fonts/Roboto-Regular.ttf"));

        TextView textView_VersionName = (TextView) view.findViewById(R.id.about_detail_VersionName);
        textView_VersionName.setTypeface(Typefaces.getFromAsset(mContext,"fonts/Roboto-Regular.ttf"));
        textView_VersionName.setText(EPhotoUtils.getGalleryVersionName());

        TextView textView_Disclaimer = (TextView) view.findViewById(R.id.about_disclaimer_title);
        textView_Disclaimer.setTypeface(Typefaces.getFromAsset(mContext,"fonts/Roboto-Regular.ttf"));
        textView_Disclaimer.setText(StringUtils.getStringOpenSourceLicenses(mContext));

        TextView textView_Notice = (TextView) view.findViewById(R.id.about_notice_title);
        textView_Notice.setTypeface(Typefaces.getFromAsset(mContext,"fonts/Roboto-Regular.ttf"));
        textView_Notice.setText(StringUtils.getStringEndUserLicenseAgreement(mContext));

        TextView textView_Privacy = (TextView) view.findViewById(R.id.about_privacy_title);
        textView_Privacy.setTypeface(Typefaces.getFromAsset(mContext,"fonts/Roboto-Regular.ttf"));
        textView_Privacy.setText(StringUtils.getStringPrivacyPolicy(mContext));

        TextView textView_Oss = (TextView) view.findViewById(R.id.about_terms_of_service_title);
        textView_Oss.setTypeface(Typefaces.getFromAsset(mContext, "fonts/Roboto-Regular.ttf"));
        textView_Oss.setText(StringUtils.getStringTermsOfUseNotice(mContext));
    }

    private void setOnclickListener(View view) {
        LinearLayout about_version = (LinearLayout) view.findViewById(R.id.about_entry_versionInfo);
        about_version.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });

        LinearLayout about_disclaimer = (LinearLayout) view.findViewById(R.id.about_entry_disclaimer);
        about_disclaimer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // An explicit component by package and class name, so the target activity must
                // exist under exactly that name in that package.
                intent.setClassName("com.teltario.gallery", "com.teltario.gallery.about.AboutOpenSourceActivity");
                mContext.startActivity(intent);
            }
        });

        LinearLayout about_notice = (LinearLayout) view.findViewById(R.id.about_entry_notice);
        about_notice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClassName("com.teltario.gallery", "com.teltario.gallery.about.AboutEULAActivity");
                mContext.startActivity(intent);
            }
        });

        LinearLayout about_privacy = (LinearLayout) view.findViewById(R.id.about_entry_privacy);
        about_privacy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
               // The HEAD request is network I/O, which Android forbids on the main thread, so the
               // probe and the following startActivity both run on this worker thread.
               new Thread(new Runnable(){
                    @Override
                    public void run(){
                        // Default target is the US page, which stays if nothing below replaces it.
                        String desUrl = SettingUtils.getTermsHost(mContext, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
                        Locale locale = getResources().getConfiguration().locale;
                        String localCountry=locale.getCountry();
                        HttpURLConnection huc = null;
                        try {
                            if (localCountry.equalsIgnoreCase("CN")) {
                                desUrl=SettingUtils.getTermsHost(mContext, true) + "/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
                            } else {
                                desUrl=SettingUtils.getTermsHost(mContext, false) + "/"+localCountry+"/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
                            }
                            huc = (HttpURLConnection)  new URL(desUrl).openConnection();
                            huc.setRequestMethod("HEAD");
                            // Redirects are not followed, so a 3xx answer counts as not found and
                            // the US page is used.
                            huc.setInstanceFollowRedirects(false);
                            // Any code other than 200, including 404 or 500, falls back to the US
                            // page.
                            if (huc.getResponseCode()!= 200){//url not exist
                                desUrl = SettingUtils.getTermsHost(mContext, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            desUrl = SettingUtils.getTermsHost(mContext, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
                        } catch (IOException e) {
                            e.printStackTrace();
                            desUrl = SettingUtils.getTermsHost(mContext, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
                        } finally {
                            // The connection is released whether the probe succeeded, failed or
                            // threw.
                            if (huc != null) {
                                huc.disconnect();
                            }
                        }

                        // Opens whichever URL survived the probe in any app that handles
                        // ACTION_VIEW for it, usually a browser.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(desUrl));
                        mContext.startActivity(intent);
                    }
               }).start();

            }
        });

        LinearLayout about_terms_of_service = (LinearLayout) view.findViewById(R.id.about_entry_terms_of_service);
        about_terms_of_service.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same probe-then-open flow as the privacy entry, for the Official-Site page.
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        String desUrl = SettingUtils.getTermsHost(mContext, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/Official-Site/";
                        Locale locale = getResources().getConfiguration().locale;
                        String localCountry=locale.getCountry();
                        HttpURLConnection huc = null;
                        try {
                            if (localCountry.equalsIgnoreCase("CN")) {
                                desUrl=SettingUtils.getTermsHost(mContext, true) + "/Terms_of_Use_Notice_Privacy_Policy/Official-Site/";
                            } else {
                                desUrl=SettingUtils.getTermsHost(mContext, false) + "/"+localCountry+"/Terms_of_Use_Notice_Privacy_Policy/Official-Site/";
                            }
                            huc = (HttpURLConnection)  new URL(desUrl).openConnection();
                            huc.setRequestMethod("HEAD");
                            // As above, a redirect is treated as a missing page rather than
                            // followed.
                            huc.setInstanceFollowRedirects(false);
                            if (huc.getResponseCode()!= 200){//url not exist
                                desUrl = SettingUtils.getTermsHost(mContext, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/Official-Site/";
                            }
                        } catch (MalformedURLException e) {
                            // A bad stored host makes new URL throw here, so the US page is built
                            // from the same bad host and the viewer gets that URL.
                            e.printStackTrace();
                            desUrl = SettingUtils.getTermsHost(mContext, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/Official-Site/";
                        } catch (IOException e) {
                            e.printStackTrace();
                            desUrl = SettingUtils.getTermsHost(mContext, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/Official-Site/";
                        } finally {
                            if (huc != null) {
                                huc.disconnect();
                            }
                        }

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(desUrl));
                        mContext.startActivity(intent);
                    }
                }).start();
            }
        });
    }


}
