/*
 * Runs a sign-up form that collects an e-mail style account ID, a password typed twice, a country
 * code and a terms checkbox, validates them when sign-up is pressed, then registers on a
 * background AsyncTask. The click handler stores the ID, password and region in fields that
 * AAERegistTask reads on its worker thread and that onRegistResult later hands to the host
 * activity. While the task runs, the form and both buttons are hidden behind a loading view.
 * onRegistResult restores them on failure, and onHomeAsUp restores them and cancels the task when
 * the user backs out.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.asuscloud.AAEAuthenticator;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsusRegisterFragment extends AccountFragment {
    public static final String TAG = "AsusRegisterFragment";

    private AutoCompleteTextView aet_registId;
    private EditText et_passwd;
    private EditText et_confirmPasswd;
    private CheckBox cb_showPasswd;
    private CheckBox cb_articleAws;
    private CheckBox cb_articleDate;
    /**
     * Kept in step with the terms checkbox by its listener and starts true; the sign-up click
     * refuses to register while it is false.
     */
    private boolean bl_articleAws = true;
    private boolean bl_articleDate = false;

    private Button bt_cancle;
    private Button bt_signUp;

    private Spinner spin_countries;
    private TextView tv_errorMessage;

    private LinearLayout loadingView;
    private ScrollView uiView;

    /**
     * The three request values are written by the sign-up click, read on the worker thread by
     * AAERegistTask, and on success the ID and password are passed to the host activity.
     */
    private String registId = null;
    private String registPw = null;
    /**
     * A three-letter code: first the device locale's ISO 3166 alpha-3 country, later the
     * country_ids entry of the selected spinner item.
     */
    private String selectedRegion = null;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by initView, the click handlers and the task; the fragment lifecycle calls
        // onCreate before onCreateView, so it is set in time.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.asus_register_fragment, container, false);

        initView(view);

        return view;
    }

    private void showErrorMessage(String message) {
        tv_errorMessage.setVisibility(View.VISIBLE);
        tv_errorMessage.setText(message);
    }

    private void initView(View view) {
        loadingView = (LinearLayout) view.findViewById(R.id.loading);
        uiView = (ScrollView) view.findViewById(R.id.registe_ui);
        spin_countries = (Spinner) view.findViewById(R.id.country_region_spinner);
        aet_registId = (AutoCompleteTextView) view.findViewById(R.id.registe_id_edit);
        et_passwd = (EditText) view.findViewById(R.id.registe_password_edit);
        et_confirmPasswd = (EditText) view.findViewById(R.id.confirm_password_edit);
        cb_showPasswd = (CheckBox) view.findViewById(R.id.check_show_passwd);
        cb_articleAws = (CheckBox) view.findViewById(R.id.article_asus_aws);
        cb_articleDate = (CheckBox) view.findViewById(R.id.article_asus_date);
        bt_cancle = (Button) view.findViewById(R.id.sign_cancle);
        bt_signUp = (Button) view.findViewById(R.id.sign_up);
        tv_errorMessage = (TextView) view.findViewById(R.id.error_message);

        // setSpanToTV sets this text as the label of cb_articleAws, so it must run after that
        // checkbox is looked up above.
        String article_one = getResources().getString(R.string.article_one);
        setSpanToTV(article_one);

        cb_showPasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (cb_showPasswd.isChecked()) {
                    et_passwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_confirmPasswd
                            .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_passwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_confirmPasswd
                            .setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // Moves each cursor to the end so typing continues after the existing text once
                // the display mode has changed.
                setCursor(et_passwd);
                setCursor(et_confirmPasswd);
            }
        });

        cb_articleAws.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (cb_articleAws.isChecked()) {
                    bl_articleAws = true;
                } else {
                    bl_articleAws = false;
                }
            }
        });
        cb_articleDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (cb_articleDate.isChecked()) {
                    bl_articleDate = true;
                } else {
                    bl_articleDate = false;
                }
            }
        });
        // Parallel arrays: the spinner shows names and the same position indexes country_ids, so
        // both must share order and length.
        final String[] country_names = getResources().getStringArray(R.array.country_names);
        final String[] country_id = getResources().getStringArray(R.array.country_ids);
        // apply country_names to Spinner
        ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.asus_spinner_item,
                country_names);
        spin_countries.setAdapter(adapter);
        // Preselects the spinner from the locale: a locale country of DE gives DEU, and if
        // country_ids holds DEU at index 7 the spinner moves to 7. With no break, a repeated code
        // leaves the last match selected; with no match the spinner keeps its default item.
        selectedRegion = Locale.getDefault().getISO3Country();
        for (int index = 0; index < country_id.length; index++) {
            if (selectedRegion.equals(country_id[index])) {
                spin_countries.setSelection(index);
            }
        }
        spin_countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                selectedRegion = country_id[position];
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        bt_signUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                // Input is copied into the fields before validation, so a rejected attempt still
                // overwrites registId and registPw.
                registId = aet_registId.getText().toString();
                registPw = et_passwd.getText().toString();
                String confirmPw = et_confirmPasswd.getText().toString();
                // Checks run in a fixed order (ID, password, region, terms) and the first failure
                // shows its message and returns, so only one error appears at a time.
                if (!checkRegistID(registId)) {
                    String errorMessage = mContext.getResources().getString(
                            R.string.asus_account_registe_id_error);
                    showErrorMessage(errorMessage);
                    return;
                }
                String errorMessage = checkPassword(registPw, confirmPw);
                if (errorMessage != null) {
                    showErrorMessage(errorMessage);
                    return;
                }
                // Empty when the locale has no country and no spinner selection has set a code.
                if (selectedRegion == null || selectedRegion.length() <= 0) {
                    errorMessage = mContext.getResources().getString(
                            R.string.asus_account_registe_country_error);
                    showErrorMessage(errorMessage);
                    return;
                }
                if (!bl_articleAws) {
                    errorMessage = mContext.getResources().getString(
                            R.string.asus_account_registe_policy_error);
                    showErrorMessage(errorMessage);
                    return;
                }

                // A fresh task per attempt, kept so onHomeAsUp can cancel it. onPostExecute is
                // posted to the main thread, which is still busy in this handler, so the views
                // below are hidden before any result arrives.
                mAAERegistTask = new AAERegistTask();
                mAAERegistTask.execute();

                loadingView.setVisibility(View.VISIBLE);
                bt_signUp.setVisibility(View.INVISIBLE);
                bt_cancle.setVisibility(View.INVISIBLE);
                uiView.setVisibility(View.INVISIBLE);
            }

        });

        bt_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                // Failures while hiding the keyboard are only logged, so the page switch below
                // still runs.
                try {
                    InputMethodManager imm = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(clickedView.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "bt_cancle Exception:" + e.toString());
                }

                // The cast throws ClassCastException if the hosting activity is not the login
                // proxy class.
                AsusLoginProxy activity = (AsusLoginProxy) getActivity();
                activity.turnToPage(0);
            }

        });
    }

    private AAERegistTask mAAERegistTask = null;

    /**
     * Links up to four delimited segments of the terms text, in the order forum, policy, forum,
     * policy, and sets the result as the terms checkbox label. ASCII double quotes are the
     * delimiters unless both corner brackets occur at an index above 0. All four spans must be
     * placed for links to appear; any early return sets the plain text instead.
     */
    private void setSpanToTV(String sCurrString) {
        int num = 0;
        String startString = "\"";
        String endString = "\"";
        if (sCurrString.indexOf("「") > 0 && sCurrString.indexOf("」") > 0) {
            startString = "「";
            endString = "」";
        }

        SpannableString ss = new SpannableString(sCurrString);
        int curStartPoint = 0;
        int curEndPoint = 0;
        String str_forum = getResources().getString(R.string.othersforum_site_url);
        String str_policy = getResources().getString(R.string.privacy_policy_url);

        // article: 1.str_forum;2.str_policy;3;str_forum;4:str_policy
        URLSpan[] hrefTag = {new URLSpan(str_forum), new URLSpan(str_policy),
                new URLSpan(str_forum), new URLSpan(str_policy)};

        // The span starts one past the opening delimiter and ends at the closing one: in See
        // "Forum" the opening quote is at 4, giving start 5, and the closing quote at 10 gives
        // span 5 to 10, the word Forum.
        curStartPoint = sCurrString.indexOf(startString, 0) + 1;
        curEndPoint = sCurrString.indexOf(endString, curStartPoint);
        // A missing closing delimiter makes indexOf return -1, so the start passes the end and the
        // checkbox gets plain text.
        if (curStartPoint > curEndPoint) {
            cb_articleAws.setText(sCurrString);
            return;
        }
        ss.setSpan(hrefTag[num], curStartPoint, curEndPoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        num++;
        // Searching from one past the previous closing delimiter keeps an identical closing quote
        // from being reused as the next opening one.
        curStartPoint = sCurrString.indexOf(startString, curEndPoint + 1) + 1;
        curEndPoint = sCurrString.indexOf(endString, curStartPoint);
        if (curStartPoint > curEndPoint) {
            cb_articleAws.setText(sCurrString);
            return;
        }
        ss.setSpan(hrefTag[num], curStartPoint, curEndPoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        num++;
        curStartPoint = sCurrString.indexOf(startString, curEndPoint + 1) + 1;
        curEndPoint = sCurrString.indexOf(endString, curStartPoint);
        if (curStartPoint > curEndPoint) {
            cb_articleAws.setText(sCurrString);
            return;
        }
        ss.setSpan(hrefTag[num], curStartPoint, curEndPoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        num++;
        curStartPoint = sCurrString.indexOf(startString, curEndPoint + 1) + 1;
        curEndPoint = sCurrString.indexOf(endString, curStartPoint);
        if (curStartPoint > curEndPoint) {
            cb_articleAws.setText(sCurrString);
            return;
        }
        ss.setSpan(hrefTag[num], curStartPoint, curEndPoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        cb_articleAws.setText(ss);
        // LinkMovementMethod makes taps on the URLSpans open their URLs.
        cb_articleAws.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private boolean checkRegistID(String id1) {
        if (id1 == null || id1.length() <= 0)
            return false;

        Pattern pattern = Pattern.compile("^[a-z0-9A-Z]([_|\\.]?[a-z0-9A-Z])+@"
                + "([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
        Matcher mc = pattern.matcher(id1);
        return mc.matches();
    }

    /**
     * Returns null when acceptable, otherwise the message of the first failed check: empty
     * password, empty confirmation, mismatch, then length outside 8 to 25 inclusive. So abc typed
     * twice gets the pw_error_4 message, while abcdefgh against abcdefgi gets pw_error_3.
     */
    private String checkPassword(String registPw1, String confirmPw) {
        String returnStr = null;

        if (registPw1 == null || registPw1.length() <= 0) {
            returnStr = getResources().getString(R.string.asus_account_registe_pw_error_1);
        } else if (confirmPw == null || confirmPw.length() <= 0) {
            returnStr = getResources().getString(R.string.asus_account_registe_pw_error_2);
        } else if (!registPw1.equals(confirmPw)) {
            returnStr = getResources().getString(R.string.asus_account_registe_pw_error_3);
        } else if (registPw1.length() < 8 || registPw1.length() > 25) {
            returnStr = getResources().getString(R.string.asus_account_registe_pw_error_4);
        }

        return returnStr;
    }

    /**
     * Called on the main thread from onPostExecute. RegistResult 1 passes the stored ID and
     * password to the host activity and switches it to page 2, skipped if the fragment is
     * detached, leaving the form hidden. Any other value restores the form and shows RegistReturn,
     * except 0, which shows a fixed message; Bundle.getInt returns 0 for a missing key, so such a
     * result gets that message too.
     */
    public void onRegistResult(Bundle result) {
        int res = result.getInt("RegistResult");
        loadingView.setVisibility(View.INVISIBLE);
        if (res == 1) {
            AsusLoginProxy activity = (AsusLoginProxy) getActivity();
            if (activity != null) {
                activity.setUserInfo(registId, registPw);
                activity.turnToPage(2);
            }
        } else {
            uiView.setVisibility(View.VISIBLE);
            bt_signUp.setVisibility(View.VISIBLE);
            bt_cancle.setVisibility(View.VISIBLE);

            String errorString = result.getString("RegistReturn");
            if (result.getInt("RegistResult") == 0) {
                errorString = mContext.getResources().getString(
                        R.string.asus_response_resultdata);
            }

            showErrorMessage(errorString);
        }
    }

    /**
     * An EditText's Editable is Spannable, so the selection collapses to the end of the text;
     * other CharSequence types are left alone.
     */
    private void setCursor(EditText editText) {
        CharSequence text = editText.getText();
        if (text instanceof Spannable) {
            int position = text.length();
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, position);
        }
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a task cancelled by
     * onHomeAsUp never reaches onRegistResult.
     */
    public class AAERegistTask extends AsyncTask<Void, Void, Bundle> {
        @Override
        protected Bundle doInBackground(Void... params) {
            AAEAuthenticator mAAEAuth = new AAEAuthenticator(mContext);
            return mAAEAuth.AAERegiste(registId, registPw, selectedRegion);
        }

        @Override
        protected void onPostExecute(final Bundle result) {
            onRegistResult(result);
        }
    }

    /**
     * While a registration is in progress Up acts as cancel, restoring the form and cancelling the
     * task with interruption; otherwise the superclass handles Up.
     */
    @Override
    public void onHomeAsUp() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            uiView.setVisibility(View.VISIBLE);
            bt_signUp.setVisibility(View.VISIBLE);
            bt_cancle.setVisibility(View.VISIBLE);
            if (mAAERegistTask != null) {
                mAAERegistTask.cancel(true);
                mAAERegistTask = null;
            }
        } else {
            super.onHomeAsUp();
        }
    }
}
