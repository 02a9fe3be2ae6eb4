/*
 * Shows a privacy disclosure in a WebView and lets the user go on only after ticking the
 * acceptance checkbox and pressing validate. Acceptance is stored as the is_disclosure_accepted
 * preference, and the screen then hands over to BootStrap. onResume checks the same flag, so once
 * it is set every later visit forwards straight to BootStrap. Cancel closes the screen without
 * recording anything.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dormeren.common.android.ui.toolkit.Activity;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.preferences.VVMPreferences;

public class DisclosureActivity extends Activity
        implements View.OnClickListener{

    private Button mAcceptButton;
    private Button mCancelButton;
    private WebView mDisclosureWebView;
    private CheckBox mAcceptTermAndConditionCheckBox;
    private TextView mLicenseErrorTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclosure);
        // initViews must run before initEvents, because initEvents attaches listeners to the
        // fields that initViews fills.
        initViews();
        initEvents();
    }


    @Override
    protected void onResume() {
        super.onResume();
        boolean isDisclosureAccepted = VVMPreferences.getInstance(this).getBoolean("is_disclosure_accepted", false);
        // Runs on every resume, including the first one after onCreate, so an earlier acceptance
        // skips the disclosure entirely. finish keeps this screen from staying behind BootStrap.
        if (isDisclosureAccepted) {
            startActivity(new Intent(this, BootStrap.class));
            finish();
        }
    }

    private void initViews() {
        mCancelButton =  findViewById(R.id.wizard_cancel);
        mAcceptButton =  findViewById(R.id.wizard_validate);
        mDisclosureWebView = findViewById(R.id.disclosure_webview);
        mAcceptTermAndConditionCheckBox = findViewById(R.id.accept_term_and_condition_check_box);
        mLicenseErrorTextView = findViewById(R.id.license_error_textview);
    }

    private void initEvents() {
        mDisclosureWebView.loadUrl(getResources().getString(R.string.opt_privacy_policy_path));
        mCancelButton.setOnClickListener(this);
        mAcceptButton.setOnClickListener(this);

        mAcceptTermAndConditionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking the box hides a shown error. Unchecking does not bring the error back;
                // only a validate click with the box unticked shows it.
                if (b) mLicenseErrorTextView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wizard_cancel:
                finish();
                break;
            case R.id.wizard_validate:
                if (mAcceptTermAndConditionCheckBox.isChecked()) {
                    mLicenseErrorTextView.setVisibility(View.GONE);
                    // This key must match the one read in onResume, or the skip on later visits
                    // stops working.
                    VVMPreferences.getInstance(this).put("is_disclosure_accepted", true);
                    startActivity(new Intent(this, BootStrap.class));
                    finish();
                } else {
                    mLicenseErrorTextView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
