package com.dormeren.common.android.ui.toolkit.wizard;

import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.dormeren.common.android.ui.toolkit.Application;

/**
 * One page of a wizard, read from the attributes of its element in the wizard XML. Resource ids
 * that a page does not name are android.R.id.empty.
 */
public class WizardPage {

    public enum PageType {
        HTML_SCREEN, END_SCREEN, CUSTOM_SCREEN
    }

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final PageType mType;
    private final int mId;
    private final int mContentUri;
    private final String mContent;
    private final int mTitleId;
    private final int mHeaderId;
    private final int mCancelTextId;
    private final int mSkipTextId;
    private final int mValidateTextId;
    private final boolean mSkipStopper;
    private final String mChainTo;

    public WizardPage(PageType type, XmlResourceParser parser) {
        mType = type;
        mId = parser.getAttributeResourceValue(ANDROID_NS, "id", android.R.id.empty);
        mContentUri = parser.getAttributeResourceValue(null, "content", android.R.id.empty);
        mContent = parser.getAttributeValue(null, "content");
        mTitleId = parser.getAttributeResourceValue(null, "title", android.R.id.empty);
        mHeaderId = parser.getAttributeResourceValue(null, "header", android.R.id.empty);
        mCancelTextId = parser.getAttributeResourceValue(null, "cancel_text", android.R.id.empty);
        mSkipTextId = parser.getAttributeResourceValue(null, "skip_text", android.R.id.empty);
        mValidateTextId = parser.getAttributeResourceValue(null, "validate_text", android.R.id.empty);
        mSkipStopper = parser.getAttributeBooleanValue(null, "skip_stopper", false);
        mChainTo = parser.getAttributeValue(null, "chain_to");
    }

    public int getId() {
        return mId;
    }

    public PageType getType() {
        return mType;
    }

    /**
     * @return string resource holding the URL of the page
     */
    public int getContentUri() {
        return mContentUri;
    }

    /**
     * @return class name of the fragment of a custom page
     */
    public String getContentOfCustomPage() {
        return mContent;
    }

    public int getTitleId() {
        return mTitleId;
    }

    public int getHeaderId() {
        return mHeaderId;
    }

    public int getCancelTextId() {
        return mCancelTextId;
    }

    public int getSkipTextId() {
        return mSkipTextId;
    }

    public int getValidateTextId() {
        return mValidateTextId;
    }

    public boolean isSkipStopper() {
        return mSkipStopper;
    }

    public boolean isEndPage() {
        return mType == PageType.END_SCREEN;
    }

    /**
     * @return on the end page, the intent of the activity to go on to (startable from the
     *         application context), else null
     */
    public Intent getIntent() {
        if (mChainTo == null)
            return null;
        Intent intent = new Intent().setClassName(Application.getContext(), mChainTo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public boolean shallDisplay() {
        return true;
    }

    public void onValidation() {
    }
}
