/*
 * Shows the gallery's settings as a list of setting titles plus a details area, or hands off to
 * ViewPagerSettingActivity when EPhotoUtils.getResolutionType() is not 2. TitlesFragment fills its
 * list from the static titles array. When a title is picked, it either swaps a DetailsFragment
 * into the details frame or starts DetailsActivity with the chosen index. DetailsFragment maps
 * that index to a title and builds the matching panel, whose switches and dialogs write
 * preferences and report changes to the tracker. The static titles and mApp fields are shared by
 * every nested class, so one of onCreate or DetailsFragment.onCreateView must fill them before a
 * list or panel is built. The activity also owns an AutoBrightnessControl, started in onResume and
 * stopped in onPause, which the general panel reaches through getBrightnessControl.
 */
package com.teltario.gallery.settings.padsettings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.microfilm.util.Typefaces;
import com.teltario.gallery.fab.PhotoWallFABController;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.settings.phonesettings.AccountSettingView;
import com.teltario.gallery.settings.phonesettings.ViewPagerSettingActivity;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.NewFeatureHint;
import com.teltario.gallery.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Hosts the settings screen. Its nested fragments and activity read and write the static titles
 * and mApp fields below, so those fields outlive any one instance.
 */
public class SettingActivity extends Activity {
	private final static String TAG = SettingActivity.class.getSimpleName();
	/**
	 * Key for the selected index. It is used both in fragment arguments and in DetailsActivity's
	 * intent extras, and DetailsActivity passes its extras straight through as fragment arguments,
	 * so both sides must keep using this same key.
	 */
	private final static String INDEX = "index";
	/**
	 * Shared with the nested fragments. It is filled in onCreate's resolution-type-2 branch, or by
	 * DetailsFragment when it is restored without this activity.
	 */
	private static String[] titles = null;

	/**
	 * Set by onCreate or lazily by DetailsFragment.onCreateView. The preference helpers and
	 * FaceDetectSettingView read it without a null check, so it must be set before any panel is
	 * built.
	 */
	private static EPhotoApp mApp;

	/**
	 * List of setting titles. It tracks the selected row in mCurCheckPosition and keeps it across
	 * recreation under "curChoice".
	 */
	public static class TitlesFragment extends ListFragment {
		/**
		 * True only when the activity layout has an R.id.details frame and that frame is visible.
		 */
		boolean mDualPane;
		int mCurCheckPosition = 0;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Starts from the "start-page" intent extra, defaulting to 0. A saved "curChoice"
			// replaces it just below.
			mCurCheckPosition = getActivity().getIntent()
					.getIntExtra("start-page", 0);

			// Reads the static titles directly, so they must already be filled by the activity
			// before this runs.
			setListAdapter(new ArrayAdapter<String>(getActivity(),
					R.layout.setting_title, titles));

			// Check to see if we have a frame in which to embed the details
			// fragment directly in the containing UI.
			View detailsFrame = getActivity().findViewById(
					R.id.details);
			// Decided again on every onActivityCreated, so a layout without a visible details
			// frame switches the fragment to single-pane behaviour.
			mDualPane = detailsFrame != null
					&& detailsFrame.getVisibility() == View.VISIBLE;
			if (savedInstanceState != null) {
				// Restore last state for checked position.
				mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
			}
			// In single-pane mode nothing opens by itself; only a list click launches
			// DetailsActivity.
			if (mDualPane) {
				// In dual-pane mode, the list view highlights the selected
				// item.
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Make sure our UI is in the correct state.
				showDetails(mCurCheckPosition);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.setting_list, container, false);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("curChoice", mCurCheckPosition);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			showDetails(position);
		}

		/**
		 * Helper function to show the details of a selected item, either by
		 * displaying a fragment in-place in the current UI, or starting a
		 * whole new activity in which it is displayed.
		 */
		void showDetails(int index) {
			// The index from a click or a restore is normalised here before it is used.
			mCurCheckPosition = index;
			// An index past the end wraps to 0, and ListView.INVALID_POSITION (-1) becomes the
			// last row. For example, with 6 titles, index 6 becomes 0 and -1 becomes 5.
			if (mCurCheckPosition >= titles.length) {
				mCurCheckPosition = 0;
			} else if (mCurCheckPosition == ListView.INVALID_POSITION) {
				mCurCheckPosition = titles.length - 1;
			}

			// Dual pane swaps the fragment in place; otherwise a separate activity shows the
			// panel.
			if (mDualPane) {
				// We can display everything in-place with fragments, so update
				// the list to highlight the selected item and show the data.
				getListView().setItemChecked(mCurCheckPosition, true);
				// Check what fragment is currently shown, replace if needed.
				DetailsFragment details = (DetailsFragment) getFragmentManager()
						.findFragmentById(R.id.details);
				// Replaces the fragment only when nothing is shown or a different index is shown,
				// so choosing the current row again does not rebuild its panel.
				if (details == null
						|| details.getShownIndex() != mCurCheckPosition) {
					// Make new fragment to show this selection.
					details = DetailsFragment.newInstance(mCurCheckPosition);

					// Execute a transaction, replacing any existing fragment
					// with this one inside the frame.
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					// replace removes whatever fragment currently sits in R.id.details before
					// adding the new one.
					ft.replace(R.id.details, details);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
				}

			} else {
				// Otherwise we need to launch a new activity to display
				// the dialog fragment with selected text.
				Intent intent = new Intent();
				// DetailsActivity receives the index under INDEX and passes all extras to its
				// DetailsFragment as arguments.
				intent.setClass(getActivity(), DetailsActivity.class);
				intent.putExtra(INDEX, mCurCheckPosition);
				startActivity(intent);
			}
		}
	}

	/**
	 * Builds the single settings panel that matches its index. It keeps references to the panel
	 * helpers so that lifecycle callbacks and rotation handling can reach them.
	 */
	public static class DetailsFragment extends Fragment {

		private FaceDetectSettingView mFaceDetectSetting;
		private AccountSettingView mAccountView;
		private GeneralSettingView mGeneralView;

		private LayoutInflater mInflater;
		/**
		 * Create a new instance of DetailsFragment, initialized to show the
		 * text at 'index'.
		 */
		public static DetailsFragment newInstance(int index) {
			// The only factory that sets the INDEX argument. DetailsActivity instead reuses its
			// intent extras, which carry the same key.
			DetailsFragment f = new DetailsFragment();
			// Supply index input as an argument.
			Bundle args = new Bundle();
			args.putInt(INDEX, index);
			f.setArguments(args);
			return f;
		}

		public int getShownIndex() {
			// Returns 0 when no INDEX argument was given. Unlike onCreateView, it does not clamp
			// the value to the titles length.
			return getArguments().getInt(INDEX, 0);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			if (container == null) {
				// We have different layouts, and in one of them this
				// fragment's containing frame doesn't exist. The fragment
				// may still be created from its saved state, but there is
				// no reason to try to create its view hierarchy because it
				// isn't displayed.
				return null;
			}
			// Kept in a field because the panel builders and the helper classes inflate their
			// layouts with it.
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Filled lazily so a fragment recreated inside DetailsActivity still has titles and
			// mApp even if SettingActivity.onCreate has not run in this process.
			if (titles == null) {
				titles = SettingUtils.getItems(getActivity());
			}
			if (mApp == null) {
				mApp = (EPhotoApp) getActivity().getApplication();
			}
			int index = getShownIndex();
			// An index past the end of titles falls back to the first panel.
			if (index >= titles.length) {
				index = 0;
			}

			// The panel is chosen by comparing the title text with SettingUtils.getString at
			// positions 0 through 5, so the choice depends on the title's text rather than its
			// position. A title that matches none of them yields an empty View.
			if (titles[index].equals(SettingUtils.getString(getActivity(),
					0))) {
				mGeneralView = new GeneralSettingView();
				return mGeneralView.getView();
			} else if (titles[index].equals(SettingUtils.getString(
					getActivity(), 1))) {
				// The account view gets mHandler so it can post message 1 back, which makes the
				// fragment call resume on it again.
				mAccountView = new AccountSettingView(this.getActivity(),
						mHandler);
				return mAccountView;
			} else if (titles[index].equals(SettingUtils.getString(
					getActivity(), 2))) {
				mFaceDetectSetting = new FaceDetectSettingView(false);
				return mFaceDetectSetting.getView();
			} else if (titles[index].equals(SettingUtils.getString(
					getActivity(), 3))) {
				return nearbySourceSetting();
			} else if (titles[index].equals(SettingUtils.getString(
					getActivity(), 4))) {
				return auCloudAudoSyncSetting();
			} else if (titles[index].equals(SettingUtils.getString(
					getActivity(), 5))) {
				return aboutActivitySetting();
			} else {
				return new View(getActivity());
			}
		}

		

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// On a configuration change only the face-detection panel is rebuilt, re-inflating its
			// layout for the new orientation.
			populateViewForOrientation((ViewGroup) getView());
		}

		private void populateViewForOrientation(ViewGroup viewGroup) {
			int index = getShownIndex();
			// Every other panel keeps its existing view through the change.
			if (titles[index].equals(SettingUtils
					.getString(getActivity(), 2))) {
				
				// The dialog state must be read before free(), which dismisses the dialog; read
				// afterwards it would always be false and the dialog would not reappear.
				boolean isDialogShowing = mFaceDetectSetting.isDialogShowing();
				mFaceDetectSetting.free();
				
				// The old children are cleared so the rebuilt view replaces the old one instead of
				// stacking on top of it.
				viewGroup.removeAllViewsInLayout();
				// Passing the saved dialog state makes the new view start checked and reopen the
				// confirm dialog.
				mFaceDetectSetting = new FaceDetectSettingView(isDialogShowing);				
				viewGroup.addView(mFaceDetectSetting.getView());
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// The account panel is refreshed on every resume, not only when it is first created.
			if (mAccountView != null)
				mAccountView.resume();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Lets the account view release what it holds and drops its children when the fragment
			// goes away.
			if (mAccountView != null) {
				mAccountView.onDestroy();
				mAccountView.removeAllViews();
			}			
		}

		/**
		 * Only message code 1 is handled, by refreshing the account view; every other code is
		 * ignored.
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Log.d(TAG, "REFRESH_ACCOUNT");
					if (mAccountView != null)
						mAccountView.resume();
					break;
				}
			}
		};

		/**
		 * Builds a switch backed by "key_nearby_source_switch" in the default shared preferences.
		 * Its initial state comes from getNearbySourceSwitch, which defaults to false.
		 */
		private View nearbySourceSetting() {
			View v = mInflater.inflate(R.layout.nearby_source, null, false);
			Switch checkView = (Switch) v
					.findViewById(R.id.nearby_source_switch);
			// The state is set before the listener is attached, so the initial setChecked does not
			// write the preference or send tracker events.
			checkView.setChecked(getNearbySourceSwitch());
			checkView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Log.i(TAG, "nearbySourceSetting onCheckedChanged, isChecked = "+isChecked);
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(mApp
									.getAndroidContext());
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(
							"key_nearby_source_switch",
							isChecked);
					// The tracker calls after this are given the value from
					// AbstractEPhotoActivity.getNearbySourceSwitch, not isChecked.
					editor.commit();
					AsusGalleryTracker.sendActionSwitchChange(mApp.getAndroidContext(), "Nearby Source", AbstractEPhotoActivity.getNearbySourceSwitch(mApp.getAndroidContext()));
					AsusGalleryTracker.sendActionSwitchClick(mApp.getAndroidContext(), "Nearby Source", AbstractEPhotoActivity.getNearbySourceSwitch(mApp.getAndroidContext()));
				}
			});

			return v;
		}

		/**
		 * Returns false when the key has never been written.
		 */
		private boolean getNearbySourceSwitch() {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mApp.getAndroidContext());
			boolean nearbySourceSwitch = sp.getBoolean(
					"key_nearby_source_switch", false);
			return nearbySourceSwitch;
		}

		/**
		 * Same pattern as the nearby-source switch, using "pref_aucloud_auto_sync" with a default
		 * of false and no tracker call.
		 */
		private View auCloudAudoSyncSetting() {
			View v = mInflater.inflate(R.layout.aucloud_auto_sync, null, false);
			Switch checkView = (Switch) v.findViewById(R.id.aucloud_auto_sync);
			// The switch is set before the listener is attached so that building the view does not
			// write the preference.
			checkView.setChecked(getAuCloudAutoSyncSwitch());
			checkView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Log.i(TAG, "auCloudAudoSyncSetting onCheckedChanged, isChecked = "+isChecked);
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(mApp
									.getAndroidContext());
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("pref_aucloud_auto_sync", isChecked);
					editor.commit();
				}
			});

			return v;
		}

		private boolean getAuCloudAutoSyncSwitch() {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mApp.getAndroidContext());
			return sp.getBoolean("pref_aucloud_auto_sync", false);
		}

		

		/**
		 * The about panel fills its texts first and then wires the row click handlers onto the
		 * same inflated view.
		 */
		private View aboutActivitySetting() {
			View v = mInflater.inflate(R.layout.about_setting, null, false);
			setTextType(v);
			setOnclickListener(v);
			return v;
		}

		private void setTextType(View v) {
			/*Check version and show it.*/
			TextView textview = (TextView) v.findViewById(R.id.about_version);
			// The version string is shown with its final character removed, so it must have at
			// least one character.
			String version = StringUtils.getStringVersion(textview.getContext());
			textview.setText(version.substring(0, version.length() - 1)); /*Remove the last char and show it.*/
			// Every text on this panel uses the same Roboto-Regular font loaded from the app
			// assets through Typefaces.getFromAsset.
			textview.setTypeface(Typefaces.getFromAsset(getActivity(),
					"fonts/Roboto-Regular.ttf"));
			/*--------------------------------------------------------------------------------------------*/
			
			/*Check version and show it.*/
			TextView textview1 = (TextView) v
					.findViewById(R.id.about_version_content);
			textview1.setTypeface(Typefaces.getFromAsset(getActivity(),
					"fonts/Roboto-Regular.ttf"));
			// Shows the gallery's version name from EPhotoUtils next to the version caption.
			textview1.setText(EPhotoUtils.getGalleryVersionName());
			/*--------------------------------------------------------------------------------------------*/

			TextView textview2 = (TextView) v
					.findViewById(R.id.about_disclaimer);
			textview2.setTypeface(Typefaces.getFromAsset(getActivity(),
					"fonts/Roboto-Regular.ttf"));
			textview2.setText(StringUtils.getStringOpenSourceLicenses(getActivity()));

			TextView textview3 = (TextView) v
					.findViewById(R.id.about_notice);
			textview3.setTypeface(Typefaces.getFromAsset(getActivity(),
					"fonts/Roboto-Regular.ttf"));
			textview3.setText(StringUtils.getStringEndUserLicenseAgreement(getActivity()));

			TextView textview4 = (TextView) v
					.findViewById(R.id.about_privacy);
			textview4.setTypeface(Typefaces.getFromAsset(getActivity(),
					"fonts/Roboto-Regular.ttf"));
			textview4.setText(StringUtils.getStringPrivacyPolicy(getActivity()));

			TextView textview5 = (TextView) v
					.findViewById(R.id.about_terms_of_service);
			textview5.setTypeface(Typefaces.getFromAsset(getActivity(),
					"fonts/Roboto-Regular.ttf"));
			textview5.setText(StringUtils.getStringTermsOfUseNotice(getActivity()));
		}

		/**
		 * Wires the five about rows. The version row does nothing when clicked. Disclaimer and
		 * notice open in-app activities. Privacy and terms open a web page in the browser after
		 * probing for a country-specific version.
		 */
		private void setOnclickListener(View v) {
			LinearLayout about_version = (LinearLayout) v
					.findViewById(R.id.about_version_layout);
			// The version row has a listener whose onClick is empty, so tapping it does nothing.
			about_version.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			LinearLayout about_disclaimer = (LinearLayout) v
					.findViewById(R.id.about_disclaimer_layout);
			about_disclaimer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The target is named by package and class string, so renaming that activity
					// makes startActivity throw ActivityNotFoundException at runtime instead of
					// failing to compile.
					intent.setClassName("com.teltario.gallery",
							"com.teltario.gallery.about.AboutOpenSourceActivity");
					DetailsFragment.this.startActivity(intent);
				}
			});

			LinearLayout about_notice = (LinearLayout) v
					.findViewById(R.id.about_notice_layout);
			about_notice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClassName("com.teltario.gallery",
							"com.teltario.gallery.about.AboutEULAActivity");
					DetailsFragment.this.startActivity(intent);
				}
			});

			LinearLayout about_privacy = (LinearLayout) v
					.findViewById(R.id.about_privacy_layout);
			about_privacy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The activity is captured here because getActivity() can return null once the
					// fragment is detached, while the background thread may still be running.
					final Activity activity = getActivity();
					// The HEAD probe runs off the main thread because Android throws
					// NetworkOnMainThreadException for network calls made on it.
					new Thread(new Runnable() {
						public void run() {
							String country = activity.getResources().getConfiguration().locale
									.getCountry();
							// This default page under "/us/" is used unless the localized page
							// answers with HTTP 200.
							String url = SettingUtils.getTermsHost(activity, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
							HttpURLConnection huc = null;
							try {
								/* parse the string by country */
								String localizeUrl;
								// For country "CN" the host comes from getTermsHost(activity,
								// true) with no country segment. Any other country is put into the
								// path: for "DE" the URL becomes the host followed by
								// "/DE/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/".
								if (country.equalsIgnoreCase("CN")) {
									localizeUrl = SettingUtils.getTermsHost(activity, true) + "/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
								} else {
									localizeUrl = SettingUtils.getTermsHost(activity, false) + "/"
											+ country
											+ "/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
								}
								huc = (HttpURLConnection) new URL(
										localizeUrl).openConnection();
								huc.setRequestMethod("HEAD");
								// Redirects are not followed, so a 3xx answer counts as "not
								// found" and the default URL is kept.
								huc.setInstanceFollowRedirects(false);
								// getResponseCode sends the request. Any IOException goes to the
								// catch blocks and leaves url at its default.
								int response = huc.getResponseCode();
								/* use the localized page only if it exists */
								if (response == HttpURLConnection.HTTP_OK) {
									url = localizeUrl;
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								// huc is still null when the URL constructor or openConnection
								// throws, so disconnect is skipped in that case.
								if (huc != null) {
									huc.disconnect();
								}
							}
							/* make the link */
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							// The page opens in every case. It is the localized URL only when the
							// probe returned 200.
							activity.startActivity(intent);
						}
					}).start();
				}
			});

			LinearLayout about_terms_of_service = (LinearLayout) v
					.findViewById(R.id.about_terms_of_service_layout);
			about_terms_of_service
					.setOnClickListener(new View.OnClickListener() {
						@Override
					public void onClick(View v) {
						final Activity activity = getActivity();
						new Thread(new Runnable() {
							public void run() {
								String country = activity.getResources()
										.getConfiguration().locale
										.getCountry();
								// Same probe and fallback as the privacy row, for the
								// Official-Site path.
								String url = SettingUtils.getTermsHost(activity, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/Official-Site/";
								HttpURLConnection huc = null;
								try {
									/* parse the string by country */
									String localizeUrl;
									// As with privacy, "CN" uses the alternate host with no
									// country segment; other countries are inserted into the path.
									if (country.equalsIgnoreCase("CN")) {
										localizeUrl = SettingUtils.getTermsHost(activity, true) + "/Terms_of_Use_Notice_Privacy_Policy/Official-Site/";
									} else {
										localizeUrl = SettingUtils.getTermsHost(activity, false) + "/"
												+ country
												+ "/Terms_of_Use_Notice_Privacy_Policy/Official-Site/";
									}
									huc = (HttpURLConnection) new URL(
											localizeUrl)
											.openConnection();
									huc.setRequestMethod("HEAD");
									// Without following redirects, only a direct 200 selects the
									// localized page.
									huc.setInstanceFollowRedirects(false);
									int response = huc.getResponseCode();
									/* use the localized page only if it exists */
									if (response == HttpURLConnection.HTTP_OK) {
										url = localizeUrl;
									}
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									if (huc != null) {
										huc.disconnect();
									}
								}
								/* make the link */
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								// The terms page opens whether the probe succeeded or not.
								activity.startActivity(intent);
							}
						}).start();
					}
				});
		}
		
		/**
		 * Face-detection panel. The switch reflects mApp.isOpenFaceDetection() and also starts on
		 * when the view is rebuilt with a pending dialog. Turning it on asks for confirmation
		 * unless "key_no_confirm_warning" is set, and turning it off never asks.
		 */
		private class FaceDetectSettingView {
			private View mView;
			private Switch mCheckView;
			private ImageView mFaceExampleImageUncheck;
			private ImageView mFaceExampleImageCheck;
			private AlertDialog mDialog;
			private TextView mFaceUncheckText;
			private TextView mFaceCheckText;
		
			public FaceDetectSettingView(Boolean isDialogShowing) {
				boolean isOpenFaceDetection = mApp
						.isOpenFaceDetection();

				mView = mInflater.inflate(
						R.layout.face_detect_setting, null, false);
				mCheckView = (Switch) mView
						.findViewById(R.id.face_detection_switch);
				mFaceExampleImageUncheck = (ImageView) mView
						.findViewById(R.id.example_image_uncheck);
				mFaceExampleImageCheck = (ImageView) mView
						.findViewById(R.id.example_image_check);
				mFaceUncheckText = (TextView) mView
						.findViewById(R.id.face_uncheck_text);
				mFaceCheckText = (TextView) mView
						.findViewById(R.id.face_check_text);
				
				mFaceUncheckText.setText(
						SettingUtils.getFaceStateTextId(1));
				mFaceCheckText.setText(
						SettingUtils.getFaceStateTextId(0));
				
				mFaceExampleImageUncheck
						.setImageResource(SettingUtils
								.getFaceExampleId(false));
				mFaceExampleImageCheck
						.setImageResource(SettingUtils
								.getFaceExampleId(true));

				// The switch starts off only when detection is off and no dialog is pending. When
				// a dialog is to be reshown, it starts on, so that Cancel can switch it back off.
				if(!isOpenFaceDetection && !isDialogShowing) {
					mCheckView.setChecked(false);
					setBoldUnderLineText(mFaceUncheckText);
					resetText(mFaceCheckText);
				} else {					
					mCheckView.setChecked(true);
					setBoldUnderLineText(mFaceCheckText);
					resetText(mFaceUncheckText);
				}

				// The listener is attached after the initial setChecked so that building the view
				// does not fire it.
				mCheckView
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								
								AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), 
										"Phone Settings", 
										"Open FaceDectection", 
										String.valueOf(isChecked), 
										null);
								
								if(isChecked)
								{
									// The "!= false" test is true only when the user ticked the
									// no-confirm box earlier. In that case detection is enabled at
									// once; otherwise the confirm dialog decides.
									if (PreferenceManager
											.getDefaultSharedPreferences(
													DetailsFragment.this.getActivity())
											.getBoolean("key_no_confirm_warning",
													false) != false)
									{
										mApp.setOpenFaceDetection(true);
										FaceUtils.StartFaceDetect(mApp);
										setBoldUnderLineText(mFaceCheckText);
										resetText(mFaceUncheckText);
									}
									else
										showConfirmDialog(mCheckView, mFaceCheckText, mFaceUncheckText);
									
								}
								else
								{
									// Turning detection off applies at once, with no dialog.
									mApp.setOpenFaceDetection(false);
									setBoldUnderLineText(mFaceUncheckText);
									resetText(mFaceCheckText);
								}
								
								// The tracker is told about the change only when
								// FaceUtils.IsSoFileExist() returns true.
								if(FaceUtils.IsSoFileExist())
								{
									AsusGalleryTracker.sendActionSwitchChange(EPhotoAppImpl.getAppContext(), "Face Detection", isChecked);
									AsusGalleryTracker.sendActionSwitchClick(EPhotoAppImpl.getAppContext(), "Face Detection", isChecked);
								}
							}
						});
				
				// Reopens the confirm dialog after a rebuild that carried a pending dialog.
				if(isDialogShowing)
					showConfirmDialog(mCheckView, mFaceCheckText, mFaceUncheckText);
				
			}
			
			public boolean isDialogShowing() {
				// Returns false if no dialog has been created yet.
				return (mDialog == null ? false :
						mDialog.isShowing());
			}
			
			public View getView() {
				return mView;
			}
			
			/**
			 * Called before the view is rebuilt. It dismisses an open dialog and recycles the
			 * example images' drawing caches. The image fields may be null afterwards, so this
			 * object must not be used again.
			 */
			public void free() {
				if (mDialog != null && mDialog.isShowing()) 
					mDialog.dismiss();
				
				Bitmap b;
				
				// getDrawingCache can return null, for example before the view has been drawn. In
				// that case nothing is recycled and the field is kept.
				mFaceExampleImageUncheck.setDrawingCacheEnabled(true);
				b = mFaceExampleImageUncheck.getDrawingCache();
				if (b != null) {
					b.recycle();
					mFaceExampleImageUncheck = null;
				}
				
				mFaceExampleImageCheck.setDrawingCacheEnabled(true);
				b = mFaceExampleImageCheck.getDrawingCache();
				if (b != null) {
					b.recycle();
					mFaceExampleImageCheck = null;
				}
				
				System.gc();
			}
			

			/**
			 * Both spans cover the whole caption, so the selected state is shown as bold and
			 * underlined text.
			 */
			private void setBoldUnderLineText(TextView tv) {
				SpannableString content = new SpannableString(tv.getText());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
						content.length(), 0);
				tv.setText(content);
			}
	
			/**
			 * Removes every StyleSpan and UnderlineSpan, including any the text already carried,
			 * leaving other span types in place.
			 */
			private void resetText(TextView tv) {
				SpannableString content = new SpannableString(tv.getText());
				StyleSpan[] styleSpans = content.getSpans(0, content.length(),
						StyleSpan.class);
				UnderlineSpan[] underlineSpans = content.getSpans(0, content.length(),
						UnderlineSpan.class);
				
				for (StyleSpan ss : styleSpans) {
					content.removeSpan(ss);
				}
	
				for (UnderlineSpan us : underlineSpans) {
					content.removeSpan(us);
				}
	
				tv.setText(content);
			}
			
			/**
			 * Builds the confirmation dialog. The tick box writes "key_no_confirm_warning" on
			 * every toggle, even if the user then cancels. Because the dialog cannot be cancelled,
			 * only its two buttons close it.
			 */
			private void showConfirmDialog(final Switch sw, final TextView check, final TextView uncheck) {
				final SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(DetailsFragment.this.getActivity());
	
				View checkBoxView = mInflater.inflate(
						R.layout.facedetect_agree_check_box, null);
				CheckBox checkBox = (CheckBox) checkBoxView
						.findViewById(R.id.no_confirm_warning_layout_check_box);
	
				checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences.Editor editor = sp.edit();
						// Adding the empty string leaves the key unchanged, so this is the same
						// "key_no_confirm_warning" key read by the switch listener.
						editor.putBoolean("" + "key_no_confirm_warning", isChecked);
						editor.commit();
					}
	
				});
	
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DetailsFragment.this.getContext());
				builder
						.setTitle(SettingUtils.getFaceConfirmDialogTitle());
				builder.setView(checkBoxView);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.face_dialog_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The switch is normally already checked here. setChecked only
								// notifies the listener when the state changes, so this call does
								// not run the listener again.
								sw.setChecked(true);
								mApp.setOpenFaceDetection(true);
								FaceUtils.StartFaceDetect(mApp);
								setBoldUnderLineText(check);
								resetText(uncheck);
							}
						});
	
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Here the switch goes from checked to unchecked, which does fire
								// the switch listener. That listener's off branch disables
								// detection a second time and sends the tracker events.
								sw.setChecked(false);
								mApp.setOpenFaceDetection(false);
								setBoldUnderLineText(uncheck);
								resetText(check);
							}
						});
				// Stored in mDialog so isDialogShowing and free can reach it across a rotation
				// rebuild.
				mDialog = builder.create();
				mDialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mDialog.show();
			}
		}
		
		/**
		 * General panel with rows for magnification, print mode, fast delete, floating action
		 * button, auto brightness and dark theme. Each row reads its stored value when built and
		 * writes it back on click.
		 */
		public class GeneralSettingView {
			private View mView;
			private AlertDialog mDialog;
			/**
			 * Taken from getActivity() while the fragment builds the view, so it must be
			 * constructed while the fragment is attached.
			 */
			private Context mContext = getActivity();
			private TextView mPhotoPrintMessage;
			private TextView ratioText;
			private TextView mPhotoMagnificationTitle;
			private TextView mDarkThemeTitle;

			public GeneralSettingView() {
				mView = mInflater.inflate(R.layout.general_setting, null, false);

				final LinearLayout photoMagnification = (LinearLayout) mView
						.findViewById(R.id.photomagnification);
				final LinearLayout photoPrint = (LinearLayout) mView
						.findViewById(R.id.photo_print);
				final LinearLayout fastDelete = (LinearLayout) mView
						.findViewById(R.id.fastdelete);
				final LinearLayout floatingActionButton = (LinearLayout) mView
						.findViewById(R.id.floatingActionButton);
				final LinearLayout autoBrightnessView = (LinearLayout) mView
						.findViewById(R.id.auto_brightness);
                final LinearLayout darkTheme = (LinearLayout) mView.findViewById(R.id.dark_theme_setting);

				mPhotoMagnificationTitle = (TextView) mView.findViewById(R.id.photomagnification_title);
                // The "new" badge stays on the title until the row is tapped for the first time.
                if (!NewFeatureHint.isTapSettingsPhotoMagnification(mContext))
                    EPhotoUtils.addNewIcon(mPhotoMagnificationTitle);
                ratioText = (TextView) mView.findViewById(R.id.photomagnification_message);
				// A stored magnification of 1.0 shows "100%", 2.0 shows "200%", and any other
				// value shows "400%".
				if (PhotoPage.getPhotoMagnification(mContext) == 1.0f)
					ratioText.setText(String.format(getResources().getString(R.string.photo_ratio), "100%"));
				else if (PhotoPage.getPhotoMagnification(mContext) == 2.0f)
					ratioText.setText(String.format(getResources().getString(R.string.photo_ratio), "200%"));
				else
					ratioText.setText(String.format(getResources().getString(R.string.photo_ratio), "400%"));
				/* for fast delete switch */
				if (isFastDeleteEnable())
					((Switch) fastDelete.findViewById(R.id.fastdelete_switch))
							.setChecked(true);
				else
					((Switch) fastDelete.findViewById(R.id.fastdelete_switch))
							.setChecked(false);
				// The first tap records the hint as seen and removes the badge, then opens the
				// magnification dialog.
				photoMagnification.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!NewFeatureHint.isTapSettingsPhotoMagnification(mContext)) {
                            NewFeatureHint.tapSettingsPhotoMagnification(mContext);
                            EPhotoUtils.removeNewIcon(mPhotoMagnificationTitle);
                        }
						showPhotoMagnificationDialog();
					}
				});

				/* Photo Print default mode */
				mPhotoPrintMessage = (TextView) mView
						.findViewById(R.id.photo_print_message);
				// Print mode 0 shows the scratch caption; any other value shows the AI caption.
				if (PhotoPage.getPhotoPrintMode(mContext) == 0)
					mPhotoPrintMessage.setText(mContext.getString(R.string.scratch));
				else
					mPhotoPrintMessage.setText(mContext.getString(R.string.ai_enhance));

				photoPrint.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showPhotoPrintDialog();
					}
				});
				/* for enable fast delete */
				fastDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A tap anywhere on the row flips the stored value and updates the switch
						// to match. The tracker then reads the state back through
						// PhotoPage.isFastDeleteEnable.
						if (isFastDeleteEnable()) {
							((Switch) fastDelete
									.findViewById(R.id.fastdelete_switch))
									.setChecked(false);
							SetFastDeleteEnable(false);
						} else {
							((Switch) fastDelete
									.findViewById(R.id.fastdelete_switch))
									.setChecked(true);
							SetFastDeleteEnable(true);
						}

						AsusGalleryTracker.sendActionSwitchChange(mContext, "Fast Delete", PhotoPage.isFastDeleteEnable(mContext));
						AsusGalleryTracker.sendActionSwitchClick(mContext, "Fast Delete", PhotoPage.isFastDeleteEnable(mContext));
					}
				});

				// The floating action button row is hidden entirely when EPhotoUtils.isATTSku() or
				// isVZWSku() returns true.
				if (EPhotoUtils.isATTSku() || EPhotoUtils.isVZWSku()) {
					floatingActionButton.setVisibility(View.GONE);
				} else {
					TextView fabText = (TextView) mView
							.findViewById(R.id.floatingActionButton_text);
					// With no stored value, isFABEnable returns true, so the switch starts on.
					if (isFABEnable())
						((Switch) floatingActionButton
								.findViewById(R.id.floatingActionButton_switch))
								.setChecked(true);
					else
						((Switch) floatingActionButton
								.findViewById(R.id.floatingActionButton_switch))
								.setChecked(false);

					floatingActionButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Same toggle pattern as fast delete: the switch and the preference
							// are flipped together, and the tracker reads the result back.
							if (isFABEnable()) {
								((Switch) floatingActionButton.findViewById(R.id.floatingActionButton_switch)).setChecked(false);
								SetFABEnable(false);
							} else {
								((Switch) floatingActionButton.findViewById(R.id.floatingActionButton_switch)).setChecked(true);
								SetFABEnable(true);
							}

							AsusGalleryTracker.sendActionSwitchChange(mContext, "FAB", PhotoWallFABController.isFABEnable(mContext));
							AsusGalleryTracker.sendActionSwitchClick(mContext, "FAB", PhotoWallFABController.isFABEnable(mContext));
						}
					});

					if (AlbumPage.isMicroFilmAvailable(mContext) && EPhotoUtils.getPhotoCollageAppInfo().isSupport) {
						String appNames = EPhotoUtils.getAppName(mContext, "com.teltario.microfilm") + ", "
								+ EPhotoUtils.getAppName(mContext, "com.teltario.collage");
					}
					fabText.setText(getResources().getString(R.string.floatingActionButton));
				}
				Activity activity = getActivity();
				// Only a SettingActivity host provides a brightness control. Inside
				// DetailsActivity the reference is null and the row is hidden.
				final AutoBrightnessControl _autoBrightnessRef = 
					(activity instanceof SettingActivity) ?
							((SettingActivity)activity).getBrightnessControl() : null;
				// The row is also hidden when the control reports isFromCamera().
				if(_autoBrightnessRef == null   || _autoBrightnessRef.isFromCamera()) {
					autoBrightnessView.setVisibility(View.GONE);
				} else {
					final Activity _activityRef = activity;
					((Switch) autoBrightnessView.findViewById(R.id.auto_brightness_switch))
							.setChecked(AutoBrightnessControl.isAutoBrightnessEnable(mContext));
					autoBrightnessView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// When turning off, the control is stopped before the preference is
							// cleared. When turning on, the preference is written before startNow
							// is called.
							if (AutoBrightnessControl.isAutoBrightnessEnable(mContext)) {
								_autoBrightnessRef.stopNow();
								((Switch) autoBrightnessView.findViewById(R.id.auto_brightness_switch)).setChecked(false);
								AutoBrightnessControl.setAutoBrightness(mContext, false);
							} else {
								((Switch) autoBrightnessView.findViewById(R.id.auto_brightness_switch)).setChecked(true);
								AutoBrightnessControl.setAutoBrightness(mContext, true);
								_autoBrightnessRef.startNow(_activityRef);
							}
							AsusGalleryTracker.sendActionSwitchChange(mContext, "Smart Brightness", AutoBrightnessControl.isAutoBrightnessEnable(mContext));
							AsusGalleryTracker.sendActionSwitchClick(mContext, "Smart Brightness", AutoBrightnessControl.isAutoBrightnessEnable(mContext));
						}
					});
				}
				mDarkThemeTitle = (TextView) darkTheme.findViewById(R.id.dark_theme_setting_title);
				// Same first-tap badge handling as the magnification row.
				if (!NewFeatureHint.isTapSettingsDarkTheme(mContext))
                    EPhotoUtils.addNewIcon(mDarkThemeTitle);
                ((Switch) darkTheme.findViewById(R.id.dark_theme_setting_switch))
                        .setChecked(AsusThemeUtility.isDarkThemeEnable(mContext));
                darkTheme.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!NewFeatureHint.isTapSettingsDarkTheme(mContext)) {
                            NewFeatureHint.tapSettingsDarkTheme(mContext);
                            EPhotoUtils.removeNewIcon(mDarkThemeTitle);
                        }
                        // The new value is the opposite of the stored one, not of the switch's
                        // current state.
                        Boolean enable = !AsusThemeUtility.isDarkThemeEnable(mContext);
						((Switch) darkTheme.findViewById(R.id.dark_theme_setting_switch)).setChecked(enable);
						AsusThemeUtility.setDarkTheme(mContext, enable);
						// updateTheme runs after the preference is written, so it sees the new
						// value.
						AsusThemeUtility.getInstance(mContext).updateTheme();
						AsusGalleryTracker.sendActionSwitchChange(mContext, "Dark Theme", enable);
						AsusGalleryTracker.sendActionSwitchClick(mContext, "Dark Theme", enable);
                        // The hosting activity is finished right after the theme changes, so the
                        // settings screen closes.
                        DetailsFragment.this.getActivity().finish();
                    }
                });
			}
			
			/**
			 * Shows three ratio choices. The "fit" suffix goes on whichever ratio equals
			 * PhotoPage.getPhotoManificationDefault(), and on 400% for any other default. The
			 * checked radio follows the stored magnification in the same way.
			 */
			private void showPhotoMagnificationDialog() {
				View photoMagnificationView = mInflater.inflate(
						R.layout.photo_magnification, null);
				final RadioGroup myradiogroup = (RadioGroup) photoMagnificationView
						.findViewById(R.id.photomagnification);
				final RadioButton ratio100RadioButton = (RadioButton) photoMagnificationView
						.findViewById(R.id.ratio100);
				final RadioButton ratio200RadioButton = (RadioButton) photoMagnificationView
						.findViewById(R.id.ratio200);
				final RadioButton ratio400RadioButton = (RadioButton) photoMagnificationView
						.findViewById(R.id.ratio400);
				ratio100RadioButton.setText("100%");
				ratio200RadioButton.setText("200%");
				ratio400RadioButton.setText("400%");
				String ratio4 = " (" + getResources().getString(R.string.photo_ratio_fit) + ")";
				if (1.0f == PhotoPage.getPhotoManificationDefault())
					ratio100RadioButton.append(ratio4);
				else if (2.0f == PhotoPage.getPhotoManificationDefault())
					ratio200RadioButton.append(ratio4);
				else
					ratio400RadioButton.append(ratio4);
				if (PhotoPage.getPhotoMagnification(mContext) == 1.0f)
					myradiogroup.check(R.id.ratio100);
				else if (PhotoPage.getPhotoMagnification(mContext) == 2.0f)
					myradiogroup.check(R.id.ratio200);
				else
					myradiogroup.check(R.id.ratio400);

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(SettingUtils.getPhotoMagnificationSettingDialogTitle());
				builder.setView(photoMagnificationView);
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        // The old label is read before anything is written, so the tracker gets
                        // the previous and the new choice.
                        String labelCancel = PhotoPage.getPhotoMagnificationLabel(mContext);
						// If no radio is checked, nothing is written and both labels come out the
						// same.
						switch (myradiogroup.getCheckedRadioButtonId()) {
						case R.id.ratio100:
							PhotoPage.putPhotoMagnification(mContext, 1.0f);
							Log.i(TAG, " set to ratio 100%");
							ratioText.setText(String.format(getResources().getString(R.string.photo_ratio), "100%"));
							break;
						case R.id.ratio200:
							PhotoPage.putPhotoMagnification(mContext, 2.0f);
							Log.i(TAG, " set to ratio 200%");
							ratioText.setText(String.format(getResources().getString(R.string.photo_ratio), "200%"));
							break;
						case R.id.ratio400:
							// The 400% choice stores 4.0, which the label code above shows through
							// its fallback branch.
							PhotoPage.putPhotoMagnification(mContext, 4.0f);
							Log.i(TAG, " set to ratio 400%");
							ratioText.setText(String.format(getResources().getString(R.string.photo_ratio), "400%"));
							break;
						}
                        String labelSelected = PhotoPage.getPhotoMagnificationLabel(mContext);
                        AsusGalleryTracker.sendActionRadioChange(mContext, "Photo Magnification", labelCancel, labelSelected);
                        AsusGalleryTracker.sendActionRadioClick(mContext, "Photo Magnification", labelSelected);
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "CANCEL!");
					}
				});
				mDialog = builder.create();
				mDialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mDialog.show();
			}

			/**
			 * Radio dialog for the default print mode. 0 selects scratch removal, and any other
			 * stored value selects AI.
			 */
			private void showPhotoPrintDialog() {
				View photoPrintView = mInflater.inflate(
						R.layout.asus_photo_print_dialog, null);
				final RadioGroup myradiogroup = (RadioGroup) photoPrintView
						.findViewById(R.id.photo_print);
				if (PhotoPage.getPhotoPrintMode(mContext) == 0)
					myradiogroup.check(R.id.radio_button_scract_removal);
				else
					myradiogroup.check(R.id.radio_button_ai);

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(mContext.getString(R.string.asus_photo_print_dialog_title));
				builder.setView(photoPrintView);
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        // Captured before the write so the tracker sees the change from old to
                        // new.
                        String labelCancel = PhotoPage.getPhotoPrintModeLabel(mContext);
						switch (myradiogroup.getCheckedRadioButtonId()) {
						case R.id.radio_button_scract_removal:
							PhotoPage.setPhotoPrintMode(mContext, 0);
							mPhotoPrintMessage.setText(mContext.getString(R.string.scratch));
							break;
						case R.id.radio_button_ai:
							PhotoPage.setPhotoPrintMode(mContext, 1);
							mPhotoPrintMessage.setText(mContext.getString(R.string.ai_enhance));
							break;
						}
                        String labelSelected = PhotoPage.getPhotoPrintModeLabel(mContext);
                        AsusGalleryTracker.sendActionRadioChange(mContext, "Photo Print", labelCancel, labelSelected);
                        AsusGalleryTracker.sendActionRadioClick(mContext, "Photo Print", labelSelected);
					}
				});

				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				mDialog = builder.create();
				mDialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mDialog.show();
			}

			/**
			 * Kept in its own preference file, "delete_sharepref". Fast delete counts as enabled
			 * when the key is missing.
			 */
			public boolean isFastDeleteEnable() {
				SharedPreferences sp = mContext.getSharedPreferences(
						"delete_sharepref",
						Context.MODE_PRIVATE);

				return sp.getBoolean("fastdelete_support_pref",
						true);
			}

			public void SetFastDeleteEnable(boolean enable) {
				SharedPreferences sp = mContext.getSharedPreferences(
						"delete_sharepref",
						Context.MODE_PRIVATE);
				// commit writes synchronously, so the next isFastDeleteEnable call sees the new
				// value.
				sp.edit()
						.putBoolean("fastdelete_support_pref",
								enable).commit();
			}

			/**
			 * Kept in "fab_sharepref". The button counts as enabled when the key is missing.
			 */
			public boolean isFABEnable() {
				SharedPreferences sp = mContext.getSharedPreferences(
						"fab_sharepref", Context.MODE_PRIVATE);

				return sp.getBoolean("fab_support_pref",
						true);
			}

			public void SetFABEnable(boolean enable) {
				SharedPreferences sp = mContext.getSharedPreferences(
						"fab_sharepref", Context.MODE_PRIVATE);
				sp.edit().putBoolean("fab_support_pref", enable)
						.commit();
			}

			public View getView() {
				return mView;
			}
		}
	}

	/**
	 * Single-pane host for one DetailsFragment, started by TitlesFragment.showDetails.
	 */
	public static class DetailsActivity extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// No point in showing the contents of this activity if things
			// are in landscape mode.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape the list screen is expected to show the details itself, so this
				// activity closes at once.
				finish();
				return;
			}

			// On recreation the fragment manager restores the existing fragment, and adding
			// another would stack a duplicate.
			if (savedInstanceState == null) {
				// During initial setup, plug in the details fragment.
				DetailsFragment details = new DetailsFragment();
				// Passing the extras as arguments makes the INDEX value readable through
				// getShownIndex.
				details.setArguments(getIntent().getExtras());
				getFragmentManager().beginTransaction()
						.add(android.R.id.content, details).commit();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the shown index under "saved-page-index", which onCreate reads. With no details
		// fragment nothing is saved, and onCreate's getInt then yields 0.
		DetailsFragment details = (DetailsFragment) getFragmentManager().findFragmentById(
				R.id.details);
		if (details != null) {
			savedInstanceState.putInt("saved-page-index", details.getShownIndex());
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	private ActionBar mActionBar;
	/**
	 * Used only when forwarding to ViewPagerSettingActivity.
	 */
	private int mStartPage = 0;

	/**
	 * Created in every onCreate, including the forwarding case, so onResume and onPause always
	 * find it.
	 */
	private AutoBrightnessControl mBrightnessControl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window is full screen, matching the full-screen flag set on every dialog here.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Log.d(TAG, "onCreate SettingActivity");
		// A saved page index takes priority over the "start-page" intent extra.
		if (savedInstanceState != null) {
			mStartPage = savedInstanceState.getInt("saved-page-index");
		} else {
			mStartPage = getIntent().getIntExtra("start-page", 0);
		}

		mBrightnessControl = new AutoBrightnessControl(this);

		// When the resolution type is not 2, the activity forwards the start page and finishes,
		// leaving titles, mApp and the action bar untouched.
		if (EPhotoUtils.getResolutionType() != 2) {
			Intent i = new Intent(this, ViewPagerSettingActivity.class);
			i.putExtra("start-page", mStartPage);
			startActivity(i);
			finish();
		} else {
			setContentView(R.layout.setting_activity);
			// Fills the shared titles and mApp that the nested fragments read.
			titles = SettingUtils.getItems(this);
			mApp = (EPhotoApp) getApplication();

			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			// The action bar background is taken from a color resource.
			mActionBar.setBackgroundDrawable(getResources().getDrawable(
					R.color.asus_blue));
			mActionBar
					.setHomeAsUpIndicator(R.drawable.asus_ic_action_previous_item);
			mActionBar.setTitle(StringUtils.getStringSetting(this));
			// A transparent icon keeps the home area without showing a visible logo.
			mActionBar.setIcon(new ColorDrawable(getResources().getColor(
					android.R.color.transparent)));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow behaves like Back, so it also returns RESULT_OK.
		case android.R.id.home:
			onBackPressed();
			break;
		}// end switch
		// Returns true for every item, including ones not handled here.
		return true;
	}

	@Override
	public void onBackPressed() {
		// The result is set before super finishes the activity, so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		// Every resume refreshes login, account and cloud data in the application before
		// brightness control starts again.
		super.onResume();
		((EPhotoAppImpl) getApplication()).invalidLoginStatus();
		((EPhotoAppImpl) getApplication()).AZSVersionCheckForInit(getApplicationContext());
		((EPhotoAppImpl) getApplication()).refreshSNSData();
		// CFS Update
		((EPhotoAppImpl) getApplication()).refreshCFSData();

		if (mBrightnessControl != null) {
			mBrightnessControl.start(this);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with onResume so the brightness control runs only while the screen is in the
		// foreground.
		super.onPause();
		if (mBrightnessControl != null) {
			mBrightnessControl.stop();
		}
	}

	public AutoBrightnessControl getBrightnessControl() {
		return mBrightnessControl;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStopped in onStop so the application can track which activities are
		// started.
		EPhotoAppImpl.activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EPhotoAppImpl.activityStopped(this);
	}
}
