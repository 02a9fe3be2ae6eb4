package com.dormeren.vvmclient.android.ui.actions;

import android.content.Context;

import com.dormeren.vvmclient.android.storage.Message;

import java.util.ArrayList;

/**
 * An action on messages, offered when mustBePresent holds for each of them; apply() runs doApply on each.
 */
public abstract class MessageAction extends Action {
	protected Context mContext;
	private ArrayList<Message> mMessages;

	public void setContext(Context context) {
		mContext = context;
	}

	public void setMessage(Message message) {
		ArrayList<Message> messages = new ArrayList<Message>();
		messages.add(message);
		setMessages(messages);
	}

	/** Keeps the messages and answers whether this action applies to them. */
	public boolean setMessages(ArrayList<Message> messages) {
		mMessages = messages;
		for (Message message : messages) {
			if (!mustBePresent(message)) {
				return false;
			}
		}
		return !messages.isEmpty();
	}

	public void apply() {
		for (Message message : mMessages) {
			doApply(message);
		}
	}

	protected abstract void doApply(Message message);

	public abstract boolean mustBePresent(Message message);
}
