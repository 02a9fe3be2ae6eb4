package com.dormeren.vvmclient.android.ui.actions;

import android.content.Context;

import com.dormeren.vvmclient.android.storage.Message;

import java.util.ArrayList;

public abstract class MessageAction extends Action {
	protected Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	public void setMessage(Message message) {
		ArrayList<Message> messages = new ArrayList<Message>();
		messages.add(message);
		setMessages(messages);
	}

	/** Keeps the messages and answers whether this action applies to them. */
	public abstract boolean setMessages(ArrayList<Message> messages);

	public abstract void apply();
}
