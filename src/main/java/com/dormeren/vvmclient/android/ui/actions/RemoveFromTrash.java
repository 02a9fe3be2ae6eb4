/*
 * Clears the tag of each selected message and stores it, taking it out of the trash; offered only
 * when every selected message is tagged "trash".
 */
package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

public class RemoveFromTrash extends MessageAction {
	private static final String TAG = Logger.getTagForClass(RemoveFromTrash.class);

	@Override
	protected void doApply(Message message) {
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Remove from trash message "+ message.getKey());
		// Null returns the message to the untagged state.
		message.setTag(null);
		message.updateInStorage();
	}

	@Override
	public boolean mustBePresent(Message message) {
		return "trash".equals(message.getTag());
	}

}
