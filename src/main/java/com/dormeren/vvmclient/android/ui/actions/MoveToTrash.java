/*
 * Tags each selected message "trash" and stores it; it is offered only when no selected message is
 * already in the trash.
 */
package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

public class MoveToTrash extends MessageAction {
	private static final String TAG = Logger.getTagForClass(MoveToTrash.class);

	@Override
	protected void doApply(Message message) {
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Move to trash message "+ message.getKey());
		// A message holds one tag, so a favorite moved here loses "favorites".
		message.setTag("trash");
		message.updateInStorage();
	}

	@Override
	public boolean mustBePresent(Message message) {
		return !"trash".equals(message.getTag());
	}

}
