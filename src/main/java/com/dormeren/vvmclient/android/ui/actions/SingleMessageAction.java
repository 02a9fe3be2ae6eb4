package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;

import java.util.ArrayList;

/**
 * An action on exactly one message, offered when mustBePresent(message) holds.
 */
public abstract class SingleMessageAction extends MessageAction {

	@Override
	public boolean setMessages(ArrayList<Message> messages) {
		return super.setMessages(messages) && messages.size() == 1;
	}
}
