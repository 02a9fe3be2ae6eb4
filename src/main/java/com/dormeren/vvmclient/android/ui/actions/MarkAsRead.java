/*
 * Sets the status of the single selected message to READ and writes it back; the action is offered
 * only while that message is still UNREAD.
 */
package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

public class MarkAsRead extends SingleMessageAction {
	private static final String TAG = Logger.getTagForClass(MarkAsRead.class);

	@Override
	protected void doApply(Message message) {
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Mark as read message "+ message.getKey());
		message.setStatus(Message.Status.READ);
		// Without this call the new status is not stored.
		message.updateInStorage();
	}

	@Override
	public boolean mustBePresent(Message message) {
		return Message.Status.UNREAD == message.getStatus();
	}

}
