/*
 * Checking a radio button runs onTypeChosen, which loads that type's stored file into mFile and
 * shows the record button for recorded types; the record button toggles a MediaRecorder writing to
 * the app's private files. commitGreeting stores the chosen greeting as active through
 * GreetingDataprovider and uploads it through the service, or leaves it in mPendingGreeting for
 * mHandler when no service is bound yet. TYPE_BUTTONS must keep the order of Greeting.Type, as an
 * index into one is an ordinal of the other.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.PermissionUtil;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Choice of the greeting (standard, custom or name), the recorded ones recorded here. In the
 * tutorial the wizard's validate button commits it; outside it (EXTRA_WIZARD_MODE false) it opens
 * on the greeting given as "GREETING_OBJ" and has its own commit button.
 */
public class GreetingSetupFragment extends Fragment {
    private static final String TAG = Logger.getTagForClass(GreetingSetupFragment.class);

    /**
     * Radio button of each Greeting.Type, in the enum's order
     */
    private static final int[] TYPE_BUTTONS = {
            R.id.greeting_setup_standard, R.id.greeting_setup_custom, R.id.greeting_setup_name
    };

    /**
     * Null until a radio button is checked; with no type chosen mFile is still null too, so
     * commitGreeting returns without storing.
     */
    private Greeting.Type mType;

    /**
     * Recorded file of the greeting, null when none
     */
    private String mFile;

    /**
     * Non-null while a recording runs; the record button, a type change, onPause and
     * commitGreeting all end it through stopRecording, which releases and nulls it.
     */
    private MediaRecorder mRecorder;

    private Button mRecordButton;

    /**
     * Greeting to upload once mHandler gets MSG_SERVICE_STARTED
     */
    private Greeting mPendingGreeting;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == VVMApplication.MSG_SERVICE_STARTED)
                uploadGreeting(mPendingGreeting);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.greeting_setup, container, false);
        Bundle args = getArguments();

        mRecordButton = v.findViewById(R.id.greeting_setup_record);
        // A click stops a running recording, else starts one if RECORD_AUDIO is granted; without
        // it the click only requests the permission and must be repeated once granted.
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRecorder != null)
                    stopRecording();
                else if (checkRecordPermission())
                    startRecording();
            }
        });

        RadioGroup group = v.findViewById(R.id.greeting_setup_type);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The checked id's index in TYPE_BUTTONS is the enum ordinal, e.g.
                // greeting_setup_name at index 2 gives values()[2]; an id of -1, sent when the
                // check is cleared, matches none.
                for (int i = 0; i < TYPE_BUTTONS.length; i++) {
                    if (TYPE_BUTTONS[i] == checkedId)
                        onTypeChosen(Greeting.Type.values()[i]);
                }
            }
        });

        Button commit = v.findViewById(R.id.greeting_setup_commit);
        // A missing flag defaults to wizard mode, which hides this button.
        if (args.getBoolean(NutActivityManager.EXTRA_WIZARD_MODE, true)) {
            commit.setVisibility(View.GONE);
        } else {
            commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The screen is popped even when commitGreeting returns early for a recorded
                    // type with no recording.
                    commitGreeting();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            Greeting greeting = (Greeting) args.getSerializable("GREETING_OBJ");
            // Checking the button fires the listener set above, so onTypeChosen loads that type's
            // stored file as if the user had chosen it.
            group.check(TYPE_BUTTONS[greeting.getType().ordinal()]);
        }
        return v;
    }

    @Override
    public void onPause() {
        if (mRecorder != null)
            stopRecording();
        super.onPause();
    }

    /**
     * @return the chosen greeting type, null until one is chosen
     */
    public Greeting.Type getGreetingType() {
        return mType;
    }

    /**
     * Stores the chosen greeting as the one active greeting and sends it to the platform; a
     * recorded type with no recording is neither stored nor sent.
     */
    public void commitGreeting() {
        if (mRecorder != null)
            stopRecording();
        // A recording in progress was finished just above, so a file it produced is complete
        // before being stored and uploaded.
        if (mType != Greeting.Type.STANDARD_GREETING && StringUtil.isEmpty(mFile))
            return;
        Greeting greeting = new Greeting(mType, Greeting.State.ACTIVE,
                mType == Greeting.Type.STANDARD_GREETING ? null : mFile);
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                "Greeting|Commit greeting " + mType + ", file=" + greeting.getFile());
        // Stored locally before any upload, so the active greeting is set even when the service
        // call fails.
        GreetingDataprovider.getInstance(getActivity()).setActiveGreeting(greeting);
        if (VVMApplication.getIService() != null) {
            uploadGreeting(greeting);
        } else {
            mPendingGreeting = greeting;
            VVMApplication.startService(mHandler);
        }
    }

    private void uploadGreeting(Greeting greeting) {
        try {
            VVMApplication.getIService().uploadGreeting(null, greeting);
        } catch (RemoteException e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|MainService.uploadGreeting - RemoteException: " + e.getLocalizedMessage());
        }
    }

    private void onTypeChosen(Greeting.Type type) {
        // A running recording is stopped first; when the type differs, its file, named after the
        // previous type, is then replaced in mFile by the new type's stored file.
        if (mRecorder != null)
            stopRecording();
        // Each type has its own recording: the stored one, until a new recording replaces it
        if (mType != type)
            mFile = GreetingDataprovider.getInstance(getActivity()).getGreetingFile(type);
        mType = type;
        // Every type but STANDARD_GREETING is recorded by the user, so only those show the record
        // button and ask for the permission up front.
        boolean recorded = type != Greeting.Type.STANDARD_GREETING;
        mRecordButton.setVisibility(recorded ? View.VISIBLE : View.GONE);
        if (recorded)
            checkRecordPermission();
    }

    /**
     * @return true when RECORD_AUDIO is granted, else requests it (code 106) from the activity
     */
    private boolean checkRecordPermission() {
        if (PermissionUtil.checkPermissions(getActivity(), Manifest.permission.RECORD_AUDIO))
            return true;
        PermissionUtil.requestPermissions(getActivity(), new String[] {
                Manifest.permission.RECORD_AUDIO
        }, 106);
        return false;
    }

    private void startRecording() {
        // One file per type in the private files dir, e.g. CUSTOM_GREETING records to
        // greeting_custom_greeting.3gp; Locale.US keeps the lower-casing independent of the device
        // language.
        String file = new File(getActivity().getFilesDir(),
                "greeting_" + mType.name().toLowerCase(Locale.US) + ".3gp").getAbsolutePath();
        // Source, format, encoder and output file are set in the order MediaRecorder requires
        // before prepare().
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(file);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|Cannot record: " + e.getLocalizedMessage());
            mRecorder.release();
            mRecorder = null;
            return;
        }
        mFile = file;
        mRecordButton.setText(R.string.greeting_setup_stop);
    }

    private void stopRecording() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded
            mFile = null;
        }
        // Released whether or not stop() succeeded, so each recording gets a fresh recorder.
        mRecorder.release();
        mRecorder = null;
        mRecordButton.setText(R.string.greeting_setup_record);
    }
}
