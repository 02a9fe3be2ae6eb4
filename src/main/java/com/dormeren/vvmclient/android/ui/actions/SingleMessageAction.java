package com.dormeren.vvmclient.android.ui.actions;

import com.dormeren.vvmclient.android.storage.Message;

import java.util.ArrayList;

/**
 * An action on exactly one message, offered when mustBePresent(message) holds.
 */
public abstract class SingleMessageAction extends MessageAction {
	private ArrayList<Message> mMessages;

	@Override
	public boolean setMessages(ArrayList<Message> messages) {
		mMessages = messages;
		return messages.size() == 1 && mustBePresent(messages.get(0));
	}

	@Override
	public void apply() {
		doApply(mMessages.get(0));
	}

	protected abstract void doApply(Message message);

	public abstract boolean mustBePresent(Message message);
}
