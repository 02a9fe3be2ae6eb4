/*
 * Opens NavigationActivityManager with the message in its "MESSAGE_OBJ" extra, which that activity
 * reads to push a message screen over its tabs. Being a SingleMessageAction, it is offered only
 * when exactly one message is selected, with no further condition.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.android.util.Logger;

/**
 * Opens the message screen for the message.
 */
public class ListenMessage extends SingleMessageAction {
	private static final String TAG = Logger.getTagForClass(ListenMessage.class);

	@Override
	protected void doApply(Message message) {
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Listen message "+ message.getKey());
		Intent intent = new Intent(mContext, NavigationActivityManager.class);
		intent.putExtra("MESSAGE_OBJ", message);
		mContext.startActivity(intent);
	}

	@Override
	public boolean mustBePresent(Message message) {
		return true;
	}

}
