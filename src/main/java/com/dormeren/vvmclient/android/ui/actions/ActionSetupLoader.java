/*
 * Keeps one loader per XML resource id in a static map. Each loader parses its resource on the
 * first getKnownActions call and afterwards returns the same list. Parsing creates an Action for
 * every "action" element through Action.create, which builds the named class by reflection and
 * sets its id and group. XML read errors are logged and leave the actions found so far. A class
 * that cannot be instantiated makes Action.create throw IllegalStateException, which is not caught
 * here.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.res.XmlResourceParser;

import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the actions an XML resource lists (class, android:id, group), once per resource.
 */
public class ActionSetupLoader {
	private static final String TAG = Logger.getTagForClass(ActionSetupLoader.class);
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	/**
	 * Loaders are never removed, so each one and its parsed list live as long as the process.
	 */
	private static final HashMap<Integer, ActionSetupLoader> sLoaders = new HashMap<Integer, ActionSetupLoader>();

	private final int mXmlRes;
	private ArrayList<Action> mKnownActions;

	private ActionSetupLoader(int xmlRes) {
		mXmlRes = xmlRes;
	}

	public static ActionSetupLoader getInstance(int xmlRes) {
		ActionSetupLoader loader = sLoaders.get(xmlRes);
		if (loader == null) {
			loader = new ActionSetupLoader(xmlRes);
			sLoaders.put(xmlRes, loader);
		}
		return loader;
	}

	public ArrayList<Action> getKnownActions() {
		// A list from a failed read is non-null and is kept too, so the resource is not parsed
		// again.
		if (mKnownActions == null) {
			mKnownActions = load();
		}
		// The same list instance is returned to every caller, so a change one caller makes is seen
		// by the others. Action.copy gives separate action objects.
		return mKnownActions;
	}

	private ArrayList<Action> load() {
		ArrayList<Action> actions = new ArrayList<Action>();
		XmlResourceParser parser = VVMApplication.getContext().getResources().getXml(mXmlRes);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "action".equals(parser.getName())) {
					// A missing android:id or group gives 0. Example: class="...",
					// android:id="@+id/x", group="2" yields an action with x's id and group 2.
					actions.add(Action.create(parser.getAttributeValue(null, "class"),
							parser.getAttributeResourceValue(ANDROID_NS, "id", 0),
							parser.getAttributeIntValue(null, "group", 0)));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Actions|Cannot read action setup: " + e);
		} finally {
			parser.close();
		}
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Actions|" + actions.size() + " known actions");
		return actions;
	}
}
