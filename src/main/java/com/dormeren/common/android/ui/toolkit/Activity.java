package com.dormeren.common.android.ui.toolkit;

/** Base of the app's plain activities. */
public class Activity extends android.app.Activity {
}
