/*
 * Decides which configured message actions apply to one or several messages. Both constructors
 * load the known action prototypes for the actions_setup XML through ActionSetupLoader and run
 * computeActionList at once, so the allowed list is fixed when the resolver is built. Static
 * helpers narrow that list by group or id, or build the main and mark-as-read actions for one
 * message directly.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.content.Context;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;

import java.util.ArrayList;

public class MessageActionPolicyResolver {
	private final static String TAG = Logger.getTagForClass(MessageActionPolicyResolver.class);
	private final ArrayList<MessageAction> mAllowedActions = new ArrayList<MessageAction>();
	
	private final ArrayList<Action> mKnownActions;
	private final ArrayList<Message> mMessages;
	private final Context mContext;
	
	public MessageActionPolicyResolver(Context context, Message msg) {
		mMessages = new ArrayList<Message>();
		mMessages.add(msg);
		
		mContext = context;
		mKnownActions = ActionSetupLoader.getInstance(R.xml.actions_setup).getKnownActions();
		
		computeActionList();
	}
	
	public MessageActionPolicyResolver(Context context, ArrayList<Message> msgs) {
		// The caller's list itself is stored here, not a copy of it.
		mMessages = msgs;
		mContext = context;
		mKnownActions = ActionSetupLoader.getInstance(R.xml.actions_setup).getKnownActions();
		
		computeActionList();
	}
	
	private void computeActionList() {
		for(Action tmpAction : mKnownActions) {
			// Each known action is copied, and the copy gets the context first and then the
			// messages, so the loader's prototypes are not configured here. The boolean returned
			// by setMessages decides whether the copy is kept.
			MessageAction action = (MessageAction)tmpAction.copy();
			action.setContext(mContext);
			
			boolean actionIsAllowed = action.setMessages(mMessages);
			
			if(actionIsAllowed) {
				mAllowedActions.add(action);
			}
		}
	}
	
	public ArrayList<MessageAction> getAllowedActions() {
		// Returns the internal list itself, so a caller that modifies it changes this resolver's
		// result.
		return mAllowedActions;
	}
	
	public static ArrayList<MessageAction> filterGroup(ArrayList<MessageAction> actionList, int group) {
		ArrayList<MessageAction> result = new ArrayList<MessageAction>();
		for(MessageAction action : actionList) {
			if(group == action.getGroup()) {
				result.add(action);
			}
		}
		return result;
	}
	
	/**
	 * Returns the first action with the given id, or null when none matches or the list is empty.
	 */
	public static MessageAction filterAction(ArrayList<MessageAction> actionList, int id) {
		MessageAction result = null;
		
		for(MessageAction action : actionList) {
			if(id == action.getId()) {
				result = action;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Skips the allowance check. Empty-call captures get MarkAsRead and every other type gets
	 * ListenMessage, each bound to the single message via setMessage.
	 */
	public static MessageAction getMainAction(Context context, Message msg) {
		MessageAction action;
		if(Message.Type.X_EMPTY_CALL_CAPTURE == msg.getType()) {
			action = new MarkAsRead();
		} else {
			action = new ListenMessage();
		}
		
		action.setContext(context);
		action.setMessage(msg);
		
		return action;
	}
	
    public static MarkAsRead getMarkAsRead(Context context, Message msg) {
        MarkAsRead markAsRead = new MarkAsRead();
 
        markAsRead.setContext(context);
        markAsRead.setMessage(msg);

        return markAsRead;
    }
}
