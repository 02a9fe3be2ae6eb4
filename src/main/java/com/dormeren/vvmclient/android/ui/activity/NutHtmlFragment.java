package com.dormeren.vvmclient.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dormeren.common.android.ui.toolkit.wizard.WizardPage;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public class NutHtmlFragment extends Fragment
{
	private static final String	TAG	= Logger.getTagForClass(NutHtmlFragment.class);

	//Force pin the touch event x coordinate to the first touch down on the x axis 
	float						m_downX;

	/**
	 * Declare the web view
	 */
	private WebView				webView;

	/**
	 * Current wizard page
	 */
	private WizardPage			mCurrentWizardPage;

	/**
	 * The framework needs this constructor to recreate the fragment. A fragment made this way has
	 * no page, so onResume finishes the host activity.
	 */
	public NutHtmlFragment(){}
	
	public NutHtmlFragment(WizardPage page)
	{
		mCurrentWizardPage = page;

	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.nut_html_content, container, false);
        
        webView = v.findViewById(R.id.web_view_content_nut);
        
        // Horizontal movement is suppressed both here and by the touch listener below, so the
        // content only scrolls vertically.
        webView.setHorizontalScrollBarEnabled(false);//Disable horizontal scrolling
        webView.setOnTouchListener(new View.OnTouchListener()  
        {
		    /*
		     * <p>Constraining the webView to the original x axis when scrolling down   
		     */
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
		        switch (event.getAction()) { 
		        case MotionEvent.ACTION_DOWN: {
		        	
		            // Records the x of the first touch so that later events in the gesture reuse
		            // it.
		            m_downX = event.getX();
		            break;
		        }
		        case MotionEvent.ACTION_CANCEL:
		        case MotionEvent.ACTION_UP:  
		        case MotionEvent.ACTION_MOVE: {
		            //fetching the y axis and changing the x axis with the frozen m_downX
		            event.setLocation(m_downX, event.getY());
		            break;
		        }
		    }
		
		    // Returning false lets the WebView handle the adjusted event itself.
		    return false;
		    }
		    
		});
        
        return v;
        
    }
	
	/**
	 * Called when the Fragment is visible to the user
	 */
	@Override
	public void onResume()
	{

		super.onResume();

		webView.setVisibility(View.VISIBLE);

		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"NUT|New HTML NUT Page is displayed");

		// The content URI is a string resource id whose value is the URL to load.
		if (mCurrentWizardPage != null)
			Logger.d(
					TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"NUT|HTML NUT Page with uri ="
							+ VVMApplication.getContext().getString(
									mCurrentWizardPage.getContentUri()));

		// display the corresponding fragment
		if (mCurrentWizardPage != null)
		{
			// load the html page content
			webView.loadUrl(VVMApplication.getContext().getString(
					mCurrentWizardPage.getContentUri()));
		} else
		{
			// Without a page there is nothing to show, so the whole wizard activity is closed.
			getActivity().finish();

		}
	}

}
