/*
 * Turns a wizard XML resource into an ordered list of WizardPage objects, one for each element
 * directly under the root. Each element's name is upper-cased into a PageType. The supplied
 * factory builds the page from the parser's attributes. On a parse or read error, the error is
 * logged and the pages read so far are returned.
 */
package com.dormeren.common.android.ui.toolkit.wizard;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.ui.activity.NutActivityManager;
import com.dormeren.vvmclient.android.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads the pages of a wizard XML: each child element of the root is one page, its name the page
 * type (html_screen, custom_screen, end_screen).
 */
public class WizardSetupLoader {
    private static final String TAG = Logger.getTagForClass(WizardSetupLoader.class);

    private final Context mContext;
    private final int mXmlRes;
    private final NutActivityManager.PageFactory mFactory;

    public WizardSetupLoader(Context context, int xmlRes, NutActivityManager.PageFactory factory) {
        mContext = context;
        mXmlRes = xmlRes;
        mFactory = factory;
    }

    public ArrayList<WizardPage> getPages() {
        ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
        XmlResourceParser parser = mContext.getResources().getXml(mXmlRes);
        try {
            // The root element is at depth 1, so depth 2 selects its direct children; elements
            // nested inside a page are passed over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // The page is built while the parser stands on its element.
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    // For example, custom_screen becomes CUSTOM_SCREEN; Locale.US keeps the
                    // upper-casing the same whatever the device language.
                    WizardPage.PageType type = WizardPage.PageType.valueOf(parser.getName().toUpperCase(Locale.US));
                    pages.add(mFactory.buildPage(type, parser));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                    "NUT|Cannot read wizard pages: " + e.getLocalizedMessage());
        } finally {
            // Closing in finally releases the parser whether reading finished or failed.
            parser.close();
        }
        return pages;
    }
}
