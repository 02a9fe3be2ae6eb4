/*
 * Reads an XML resource once, in the constructor, and keeps one DialogInfo per "dialog" element,
 * keyed by its android:id. Each getter looks up one fixed resource id and returns null when the
 * file has no dialog with that id. A parse error stops the reading, keeps the dialogs read so far,
 * and is logged rather than thrown. DialogInfo stores attribute values with 0 or false for absent
 * ones, and derives each button's presence from a non-zero text id.
 */
package com.dormeren.vvmclient.android.tools;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.SparseArray;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.util.Logger;

import org.xmlpull.v1.XmlPullParser;

/**
 * Loads the operator's dialogs: one "dialog" element per dialog, with its android:id and the
 * attributes title, message, icon, enabled, cancel, positive, negative and neutral.
 */
public class DialogSetupLoader {
    private static final String TAG = Logger.getTagForClass(DialogSetupLoader.class);
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String XML_TAG_DIALOG = "dialog";

    /**
     * A dialog whose id repeats replaces the earlier one. Dialogs without android:id all share key
     * 0, so only the last of them is kept.
     */
    private final SparseArray<DialogInfo> mDialogs = new SparseArray<DialogInfo>();

    public DialogSetupLoader(Context context, int xmlRes) {
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            // Pull loop: it starts from the current event and advances with next() until
            // END_DOCUMENT. Start tags named "dialog" are read at any depth, while the parser
            // stands on that tag so its attributes are available.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && XML_TAG_DIALOG.equals(parser.getName())) {
                    DialogInfo info = new DialogInfo(parser);
                    mDialogs.put(info.getId(), info);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Dialogs not loaded: " + e);
        } finally {
            // Closing in finally releases the resource parser on both the normal and the failing
            // path.
            parser.close();
        }
        // After an error, this count shows how many dialogs were read before parsing stopped.
        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Dialogs loaded: " + mDialogs.size());
    }

    public DialogInfo getStorageAlmostFullDialog() {
        // Returns null when the XML has no dialog with this id, so callers must check before
        // reading the flags.
        return mDialogs.get(R.id.default_diag_StorageAlmostFull);
    }

    public DialogInfo getStorageFullDialog() {
        return mDialogs.get(R.id.default_diag_StorageFull);
    }

    public DialogInfo getStorageAbsentDialog() {
        return mDialogs.get(R.id.default_diag_StorageAbsent);
    }

    public DialogInfo getNetworkRoamingDialog() {
        return mDialogs.get(R.id.default_diag_NetworkRoaming);
    }

    public DialogInfo getNetworkRoamingCustomerDialog() {
        return mDialogs.get(R.id.default_diag_NetworkRoaming_Customer);
    }

    public DialogInfo getNoNetworkDialog() {
        return mDialogs.get(R.id.default_diag_NoNetwork);
    }

    public DialogInfo getUnknownHasMsgDialog() {
        return mDialogs.get(R.id.default_diag_UnknownHasMsg);
    }

    public DialogInfo getUnknownNoMsgDialog() {
        return mDialogs.get(R.id.default_diag_UnknownNoMsg);
    }

    public DialogInfo getBlockedDialog() {
        return mDialogs.get(R.id.default_diag_Blocked);
    }

    public DialogInfo getProvisionedDialog() {
        return mDialogs.get(R.id.default_diag_Provisioned);
    }

    public DialogInfo getSIMChangedDialog() {
        return mDialogs.get(R.id.default_diag_SIMChanged);
    }

    public DialogInfo getNoSIMDialog() {
        return mDialogs.get(R.id.default_diag_NoSIM);
    }

    public DialogInfo getServerUnreachableDialog() {
        return mDialogs.get(R.id.default_diag_ServerUnreachable);
    }

    /**
     * One dialog: resource ids of its texts and icon, and its flags. A button exists when its text
     * is given.
     */
    public static class DialogInfo {
        private final int mId;
        private final boolean mEnabled;
        private final int mTitleId;
        private final int mMsgId;
        private final int mIconId;
        private final boolean mCancel;
        private final int mPositiveStr;
        private final int mNegativeStr;
        private final int mNeutralStr;

        /**
         * Reads the attributes of the current start tag. The id is looked up in the Android
         * namespace and the rest with no namespace, so a prefixed attribute such as "app:title" is
         * not matched and gets the default.
         */
        DialogInfo(XmlResourceParser parser) {
            mId = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
            // Absent flags read as false, so a dialog stays disabled and not cancelable unless its
            // element says otherwise.
            mEnabled = parser.getAttributeBooleanValue(null, "enabled", false);
            // getAttributeResourceValue returns a value only for a resource reference. A literal
            // text, like a missing attribute, gives 0.
            mTitleId = parser.getAttributeResourceValue(null, "title", 0);
            mMsgId = parser.getAttributeResourceValue(null, "message", 0);
            mIconId = parser.getAttributeResourceValue(null, "icon", 0);
            mCancel = parser.getAttributeBooleanValue(null, "cancel", false);
            mPositiveStr = parser.getAttributeResourceValue(null, "positive", 0);
            mNegativeStr = parser.getAttributeResourceValue(null, "negative", 0);
            mNeutralStr = parser.getAttributeResourceValue(null, "neutral", 0);
        }

        public int getId() {
            return mId;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public int getTitleId() {
            return mTitleId;
        }

        public int getMsgId() {
            return mMsgId;
        }

        public int getIconId() {
            return mIconId;
        }

        public boolean hasCancelAction() {
            return mCancel;
        }

        public boolean hasPositiveAction() {
            // A button exists exactly when its text id is non-zero. For example,
            // positive="@string/ok" gives a positive button, and no attribute gives none.
            return mPositiveStr != 0;
        }

        public boolean hasNegativeAction() {
            return mNegativeStr != 0;
        }

        public boolean hasNeutralAction() {
            return mNeutralStr != 0;
        }

        public int getPositiveButtonStr() {
            return mPositiveStr;
        }

        public int getNegativeButtonStr() {
            return mNegativeStr;
        }

        public int getNeutralButtonStr() {
            return mNeutralStr;
        }
    }
}
