/*
 * Lists the user's voicemail greetings and opens the standard-greeting screen when an active
 * custom or name greeting is tapped. refreshList rebuilds mGreetingData from the greeting data
 * provider and then notifies the adapter. It runs on every resume, and also when the service
 * reports the end of a standard greeting sync, through a callback registered in onCreateView and
 * unregistered in onDestroy. Media playback is stopped when the fragment pauses or a greeting is
 * opened.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.storage.item.Greeting;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.adapter.GreetinglistAdapter;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.PermissionUtil;
import com.dormeren.vvmclient.dataprovider.GreetingDataprovider;

import java.util.ArrayList;

public class GreetingFragment extends Fragment
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = Logger.getTagForClass(GreetingFragment.class);

	private GreetinglistAdapter mAdapter;
	/**
	 * Handed to the adapter in onCreateView. refreshList clears and refills this same instance
	 * rather than assigning a new list, and onItemClick indexes it by list position.
	 */
	private ArrayList<Greeting> mGreetingData = new ArrayList<Greeting>();
	

	private ListView mListGrettings;
	
	private ProgressBar mProgressIcon = null;

    private View viewToLoad;

    private FragmentActivity mCurrentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewToLoad = inflater.inflate(R.layout.greeting_fragment, container, false);
        // initTitle reads views from viewToLoad, so it must follow the inflate. It also caches the
        // progress bar that setProgressIconStatus toggles.
        initTitle();
        mListGrettings = viewToLoad.findViewById(R.id.greetings_list);

        mCurrentActivity = getActivity();

        Logger.i("Greeting|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Loading list of current Greetings..");
        mAdapter = new GreetinglistAdapter(getActivity(), R.layout.greeting_item, mGreetingData);
        mListGrettings.setAdapter(mAdapter);
        mListGrettings.setOnItemClickListener(this);
        MediaController.registerForVolumeControl(getActivity());

        try {
            // Registration is skipped when no service is available, and a RemoteException is only
            // logged, leaving onResume as the only trigger for refreshes.
            if (mGreetingActivityCallback != null && VVMApplication.getIService() != null) VVMApplication.getIService().registerToServiceUpdates(mGreetingActivityCallback);

            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Register to Service Greeting");

        } catch (RemoteException localRemoteException) {
            Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "Greeting|Service::registerToServiceUpdates - remote exception:\n" + localRemoteException.getLocalizedMessage());
        }
        return viewToLoad;
    }
	

	
	private void initTitle() {
        mProgressIcon = viewToLoad.findViewById(R.id.refresh_progressbar);
        TextView title_text = viewToLoad.findViewById(R.id.title_text);
		if(title_text!=null){
			title_text.setText(R.string.general_greeting_select_title);
			title_text.setVisibility(View.GONE);
		}		
	}

	private void refreshList() {
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Refresh List of Greeting...");
        boolean isStoragePermissionsGranted = PermissionUtil.checkStoragePermissions(VVMApplication.getContext());
        // The permission dialog is only shown. The refresh below goes on whether or not storage
        // access is granted, and the denied callback does nothing.
        if (!isStoragePermissionsGranted) {
            Logger.d("VVMC2.1", "Show storage permission dialog");
            PermissionUtil.showRequestPermissionDialog(mCurrentActivity, new String[]{getString(R.string.require_permission_storage)}, 1, new PermissionUtil.ICallbackDeniedPermissionDialog() {
                @Override
                public void onCallbackDeniedPermissionDialog() {
                }
            });
        }
		mGreetingData.clear();

		// The fake default is the only entry until an active custom or name greeting is found.
		Greeting fakeStandardGreeting = Greeting.getFakeDefault();
		mGreetingData.add(fakeStandardGreeting);
		
		Cursor mCursorAllGreetings =  GreetingDataprovider.getInstance(getActivity()).getAllGreetings();
		try {
			if (mCursorAllGreetings != null) {
				if (mCursorAllGreetings.moveToFirst()) {
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Number of Greetings found :" + mCursorAllGreetings.getCount());

					do {
						Greeting greeting = Greeting.fromCursor(mCursorAllGreetings);
						
						Logger.i("Greeting|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
								"greeting, type=" + greeting.getType() + ", state=" + greeting.getState());

						// Only active custom or name greetings are listed, and the first such one
						// replaces the fake default. E.g. cursor rows custom/active, name/inactive
						// and name/active list the two active greetings, while rows with none
						// active leave just the fake default.
						if ((greeting.getType() == Greeting.Type.CUSTOM_GREETING) || (greeting.getType() == Greeting.Type.NAME_GREETING)) {
							if (greeting.getState() == Greeting.State.ACTIVE) {
								
								mGreetingData.remove(fakeStandardGreeting);
								mGreetingData.add(greeting);
							}
						}
					} while (mCursorAllGreetings.moveToNext());
				}
			}

		} finally {
			// Closed in finally, so the cursor is released even if reading a row throws.
			if (mCursorAllGreetings != null)
				mCursorAllGreetings.close();
		}

		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reapplies the stored global progress flag, which brings the progress bar's visibility in
		// line with it for the resumed view.
		setProgressIconStatus(VVMApplication.getConfiguration().isShowingGlobalProgressStatus());
		
		refreshList();
        VVMApplication.setSpeakerphone(getActivity(), MediaController.getInstance());

	}

	@Override
	public void onPause() {

		MediaController mediaController = MediaController.getInstance();
		// Stops playback so audio does not keep running once the fragment is paused.
		if (mediaController.getState() == MediaController.State.PLAYING) {
			mediaController.stop();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		try {
			if (VVMApplication.getIService() != null) VVMApplication.getIService().unregisterFromServiceUpdates(mGreetingActivityCallback);
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Activity will be destoryed : unregister from Service");
		} catch (RemoteException localRemoteException) {
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Greeting|Service::registerToServiceUpdates - remote exception:\n" + localRemoteException.getLocalizedMessage());
		}
		super.onDestroy();
		System.gc();
	}

	MainServiceCallback mGreetingActivityCallback = new MainServiceCallback() {

		@Override
		public void onStdGreetingSyncEnd() throws RemoteException {
			// refreshList changes the adapter's data and notifies it, so it is posted to the UI
			// thread instead of running on the thread that delivers the callback.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refreshList();
				}
			});

		}

	};


    @Override
    public void onClick(View view) {

    }


    @Override
    public void onItemClick(AdapterView<?> av, View view, int i, long l) {
        // Position i indexes mGreetingData directly. Only custom or name greetings open the
        // standard greeting fragment, and the host activity must be a NavigationActivityManager
        // for the casts to work. Other entries are ignored.
        Greeting greeting = mGreetingData.get(i);
        final String currentTabTag = ((NavigationActivityManager) getActivity()).mTabHost.getCurrentTabTag();
        if ((greeting.getType() == Greeting.Type.CUSTOM_GREETING) || (greeting.getType() == Greeting.Type.NAME_GREETING)) {
            ((NavigationActivityManager) getActivity()).launchStdGreetingFragment(greeting, currentTabTag);
            MediaController mediaController = MediaController.getInstance();
            if (mediaController.getState() == MediaController.State.PLAYING) {
                mediaController.stop();
            }
        }

    }


    private void setProgressIconStatus(boolean status) {
		// The flag is written to the global configuration before the view is touched, so it is
		// kept even when the progress bar view is absent.
		VVMApplication.getConfiguration().setGlobalProgressStatus(status);
		if (mProgressIcon != null) {
			if (status) {
				mProgressIcon.setVisibility(View.VISIBLE);
			} else {
				mProgressIcon.setVisibility(View.GONE);
			}
		}
	}
}
