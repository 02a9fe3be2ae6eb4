/*
 * Offers adding a voicemail's sender as a new contact. In read-only mode it only shows a warning
 * dialog; otherwise it opens the system contact-insert screen with the sender's number filled in.
 * mustBePresent offers the action only for messages whose cached contact info is unmatched.
 */
package com.dormeren.vvmclient.android.ui.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;

import com.dormeren.common.android.contacts.ModernContactAPI;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.util.Logger;

public class AddNewContact extends SingleMessageAction {
	private final static String TAG = Logger.getTagForClass(AddNewContact.class);
	
	@Override
	protected void doApply(Message message) {
		Logger.i(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Add new contact");
		
		// Read-only mode blocks the insert entirely, and the dialog's OK button has no listener,
		// so it only dismisses the dialog.
		if(VVMApplication.readOnlyMode()) {
			Logger.w(TAG+"|"+Thread.currentThread().getStackTrace()[2].getLineNumber(), "VVMC2.1|Application read only: we can't add the new contact");
			new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.action_warn_read_only_title)
				.setMessage(R.string.action_warn_read_only_msg)
				.setNeutralButton(android.R.string.ok, null)
				.show();
		} else {
			ModernContactAPI modernContactApi = new ModernContactAPI();
			Intent addContact = new Intent(Intent.ACTION_INSERT);
			addContact.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			addContact.putExtra("phone", true);
			addContact.putExtra("exit_on_sent", true);
			
			String name = message.getSender();
			// Numbers are put in international form, e.g. sender 33612345678 becomes +33612345678,
			// while one already starting with + is kept as is.
			if(!name.startsWith("+")) name = "+"+name;
			
			String apiContactPhoneNumberParam = modernContactApi.getAPIContactPhoneNumberParam();
			// compare the raw sender, before the "+" prefix was added
			if (message.getSender().equalsIgnoreCase(mContext.getString(R.string.operator_anonymous_sender))) {
				// An anonymous sender gets an empty number, so the form opens with no phone value
				// instead of the anonymous label.
				name = "";
			}
			addContact.putExtra(apiContactPhoneNumberParam, name); 
			
			mContext.startActivity(addContact);
		}
	}

	@Override
	public boolean mustBePresent(Message message) {
		return message.getCachedContactInfo().isUnmatched();
	}

}
