/*
 * Tags each selected message "favorites" and stores it; setMessages offers it only when no message
 * in the selection is already tagged so.
 */
package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

public class MoveToFavorites extends MessageAction {
	private static final String TAG = Logger.getTagForClass(MoveToFavorites.class);

	@Override
	protected void doApply(Message message) {
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Move to favorites message "+ message.getKey());
		message.setTag("favorites");
		message.updateInStorage();
	}

	@Override
	public boolean mustBePresent(Message message) {
		// A null tag is not "favorites", so untagged messages qualify.
		return !"favorites".equals(message.getTag());
	}

}
