package com.dormeren.vvmclient.android.ui.actions;

import android.content.Intent;
import android.net.Uri;

import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.data.db.schema.DB;

import java.io.File;

/**
 * Removes the message and its audio file from storage, then broadcasts "bcast_action_wipe" so an
 * open message screen closes.
 */
public class DeleteMessage extends MessageAction {
	private static final String TAG = Logger.getTagForClass(DeleteMessage.class);

	@Override
	protected void doApply(Message message) {
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Delete message "+ message.getKey());
		mContext.getContentResolver().delete(DB.Messages.CONTENT_URI, "_id=?",
				new String[] { String.valueOf(message.getKey()) });
		// A text-only message has no audio file.
		if(!StringUtil.isEmpty(message.getFile())) {
			new File(Uri.parse(message.getFile()).getPath()).delete();
		}
		mContext.sendBroadcast(new Intent("bcast_action_wipe"));
	}

	@Override
	public boolean mustBePresent(Message message) {
		return true;
	}

}
