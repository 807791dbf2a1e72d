/*
 * Shows the entry screen, whose register button opens a fixed sign-up web page in any app that
 * handles ACTION_VIEW and whose sign-in button switches the host proxy activity to page 2. The
 * first message block is removed when TokenUtils.isJapanese() is true.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;

public class AsusStartupFragment extends AccountFragment {
    public static String TAG = "AsusStartupFragment";

    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = getActivity();
        View view = inflater.inflate(R.layout.asus_startup_fragment, container, false);
        LinearLayout mMsg1 = (LinearLayout) view.findViewById(R.id.msg_content_1);

        if (TokenUtils.isJapanese()) {
            // GONE removes the block from layout rather than leaving an empty gap.
            mMsg1.setVisibility(View.GONE);
        }

        Button mBtn_register = (Button) view.findViewById(R.id.register);
        Button mBtn_signin = (Button) view.findViewById(R.id.signIn);

        mBtn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Uri website = Uri.parse("https://portal.vendor.example/signup.aspx");
                Intent intent = new Intent(Intent.ACTION_VIEW, website);
                // startActivity throws ActivityNotFoundException when nothing can handle the
                // intent, so the resolve check logs a warning instead.
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Log.w(TAG, "No Browser");
                }
            }
        });

        mBtn_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                ((AsusLoginProxy) getActivity())
                        .turnToPage(2);
            }
        });

        return view;
    }

    @Override
    public void onHomeAsUp() {
        // Up closes the host activity rather than switching to another page.
        getActivity().finish();
    }
}
