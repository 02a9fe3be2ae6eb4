/*
 * Shows one voicemail message in detail and lets the user act on it: play it, call or text the
 * sender, mail it, move or delete it, edit the sender's contact, and order a text transcription.
 * onCreateView reads the Message from the arguments, builds its list of allowed actions, wires the
 * buttons and registers the wipe receiver, the call-state listener and the service callback.
 * onResume then refreshes every part of the view from mMsg, and onSyncEnd and the transcription
 * Handler later refresh the same fields. The proximity sensor dims the screen and sets the shared
 * isDetected flag, which decides whether onPause and onStop stop playback. onDestroy undoes the
 * registrations made in onCreateView.
 */
package com.dormeren.vvmclient.android.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dormeren.common.android.contacts.ContactCache;
import com.dormeren.common.android.contacts.ContactWrapper;
import com.dormeren.common.android.ui.toolkit.MediaBar;
import com.dormeren.common.android.ui.toolkit.ToastManager;
import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.media.MediaController;
import com.dormeren.vvmclient.android.media.MediaFile;
import com.dormeren.vvmclient.android.service.IMainService;
import com.dormeren.vvmclient.android.service.MainServiceCallback;
import com.dormeren.vvmclient.android.service.notification.V2TErrorNotivication;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.tools.Configuration;
import com.dormeren.vvmclient.android.tools.ErrorHandler;
import com.dormeren.vvmclient.android.tools.PhoneNumberUtil;
import com.dormeren.vvmclient.android.tools.VVMApplication;
import com.dormeren.vvmclient.android.ui.MessageListItem;
import com.dormeren.vvmclient.android.ui.actions.MessageAction;
import com.dormeren.vvmclient.android.ui.actions.MessageActionPolicyResolver;
import com.dormeren.vvmclient.android.util.CommonUtil;
import com.dormeren.vvmclient.android.util.DateTimeUtils;
import com.dormeren.vvmclient.android.util.IntentUtil;
import com.dormeren.vvmclient.android.util.Logger;
import com.dormeren.vvmclient.android.util.PermissionUtil;
import com.dormeren.vvmclient.android.util.StringUtil;
import com.dormeren.vvmclient.data.db.schema.DB;

import java.util.ArrayList;

/**
 * Fragment to managed consultation of a Voice Message
 * 
 */
public class MessageDetailFragment extends Fragment implements SensorEventListener
{
	private static final String TAG = Logger.getTagForClass(MessageDetailFragment.class);

	private Button mSendSms;
	private Button mSendEmail;
	private Button mCallUser;
	/**
	 * Actions the policy resolver allows for mMsg, computed once in onCreateView. Each button
	 * looks up its own action here by id, and a lookup can return null when the action is not
	 * allowed.
	 */
	private ArrayList<MessageAction> mAllowedActions;
	private MediaBar mMediaBar = null;
	/**
	 * The message on display. It is first read from the arguments, then replaced by a fresh
	 * database row after each sync, and every update* method reads it.
	 */
	private Message mMsg = null;
	private TextView mV2tTextView;
	private ImageView mV2tGetTextImageBtn;

	private Dialog dialog = null;
	private ProgressBar mBtnProgressBarHeader;
	/**
	 * Remembers which request to replay once a service start that getTranscription triggered has
	 * finished. Only SERVICE_REQUEST_TRANSCRIPTION is acted on by mHandler.
	 */
	private int mServiceRequestType = 0;
	private final int SERVICE_REQUEST_TRANSCRIPTION = 1;
	/**
	 * Used as a Handler message code. mHandler tests VVMApplication.MSG_SERVICE_STARTED first, so
	 * the two codes must differ for this one to be reached.
	 */
	private final int SERVICE_REQUEST_UPDATEVIEW = 2;
	/**
	 * Registered with the service only in mHandler, after a transcription request that had to
	 * start the service first.
	 */
	private final ErrorHandler mErrorHandler = new ErrorHandler(getActivity());
	/**
	 * Makes auto playback run on the first onResume only; performAutoPlayback clears it.
	 */
	private boolean isFirstEnter = true;
	/**
	 * Number used by the call and SMS buttons. It is filled from the sender in each onResume, and
	 * an empty value makes both buttons do nothing.
	 */
	private String currentNumber = "";
	// const
	private static final int TEXT_SIZE_IN_MORE_OPTION = 17;

	/**
	 * Activity captured in onCreateView and handed to the permission dialogs.
	 */
	private FragmentActivity mCurrentActivity;

	/**
	 * Static, so it is shared by every instance. It is true while the last proximity reading was
	 * near, and onPause and onStop then skip stopping playback and unregistering the sensor.
	 */
	public static boolean isDetected = false;
	public SensorManager sensorManager;
	public Sensor proximitySensor;
	private static final float DIM_SCREEN_BRIGHTNESS = .05f;
	/**
	 * Window brightness saved in onResume on a 0..1 scale; far proximity readings restore it. It
	 * keeps its previous value (0f at first) if the setting cannot be read.
	 */
	float oldBrightness;
	public View viewToLoad;
	/**
	 * Speaker toggle found in the activity's title bar, not in this fragment's layout. While it is
	 * checked, near readings do not dim the screen.
	 */
	public ToggleButton speakerphoneBtn;
	Window mywindow;

	/**
	 * Registered in onCreateView and unregistered in onDestroy. It pops this fragment off the back
	 * stack when messages are wiped.
	 */
	BroadcastReceiver mOnWipeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String receivedAction = intent.getAction();
			// Since && binds tighter than ||, "bcast_action_wipe" always pops, while
			// "bcast_action_empty_wipe" pops only when the message is tagged "trash".
			if (receivedAction.equals("bcast_action_wipe")
					|| receivedAction.equals("bcast_action_empty_wipe")
					&& "trash".equals(mMsg.getTag()))
			{
				getActivity().getSupportFragmentManager().popBackStack();
			}

		}
	};

	public MessageDetailFragment()
	{
		super();
	}

	/**
	 * Shared by the callback, SMS and mail buttons and dispatched on the clicked view's id.
	 */
	private View.OnClickListener mActionUserListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.msg_detail_callback:
				if (!StringUtil.isEmpty(currentNumber)) // If the caller number
														// was OK (correctly
														// parsed)
				{
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"Message|Start Call User Action");
					IntentUtil.startCallUser(VVMApplication.getContext(), currentNumber);
				}
				break;
			case R.id.msg_detail_sms:
				if (!StringUtil.isEmpty(currentNumber)) // Only if the caller
														// number was OK
														// (correctly parsed)
				{
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"Message|Start Send SMS Action");
					IntentUtil.startSendSmsIntent(VVMApplication.getContext(), currentNumber);
				}

				break;
			case R.id.msg_detail_mail:
				Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
						"Message|Start Send Email Action");
				// The mail action runs at once when READ_CONTACTS is granted. Otherwise a
				// permission dialog is shown, and its denied callback still applies the same
				// send-mail action, so the mail is offered either way.
				boolean isContactPermissionGranted = PermissionUtil.checkPermissions(VVMApplication.getContext(),
						android.Manifest.permission.READ_CONTACTS);
				if (isContactPermissionGranted)
				{
					// The send-mail action is resolved fresh on each click and given the activity
					// context before it is applied.
					MessageAction msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions,
							R.id.action_send_mail);
					msgAction.setContext(getActivity());
					msgAction.apply();
				}
				else
				{
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"Message|Request contact permission for marshmallow device ...");
					PermissionUtil.showRequestOptionalContactPermissionDialog(mCurrentActivity,
							1,
							new PermissionUtil.ICallbackDeniedPermissionDialog()
							{
								@Override
								public void onCallbackDeniedPermissionDialog()
								{
									MessageAction msgAction = MessageActionPolicyResolver.filterAction(
											mAllowedActions, R.id.action_send_mail);
									msgAction.setContext(getActivity());
									msgAction.apply();
								}
							});
				}
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Accuracy changes are ignored; only the distance readings in onSensorChanged are used.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Builds the view and makes the registrations that onDestroy later undoes. The view fields are
	 * only looked up here and are filled with message data in onResume through updateViewOnResume.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Global flag read elsewhere in navigation; onDestroy sets it back to false.
		NavigationActivityManager.mShowingMessageDetailFragment = true;
		viewToLoad = inflater.inflate(R.layout.msg_detail, container, false);
		mCurrentActivity = getActivity();
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|Loading Message Details View...");
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// A device without a proximity sensor only logs here. The later register and unregister
		// calls then receive a null sensor.
		if (proximitySensor == null)
			Logger.v(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Device_Info|can't get proximity sensor");
		mywindow = getActivity().getWindow();

		// Looked up in the activity's window, because the toggle belongs to the hosting activity's
		// title bar.
		speakerphoneBtn = getActivity().findViewById(R.id.vvm_title_bar_volume_button);

		mV2tGetTextImageBtn = viewToLoad.findViewById(R.id.msg_detail_v2t);

		mV2tTextView = viewToLoad.findViewById(R.id.msg_v2t_text);
		mV2tTextView.setVerticalScrollBarEnabled(true);
		// The movement method is what lets a long transcription scroll inside its TextView.
		mV2tTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

		mMediaBar = viewToLoad.findViewById(R.id.msg_detail_media_panel);

		// Get the message passed in the fragment arguments
		Bundle bundle = this.getArguments();
		// The fragment expects a Message under "MESSAGE_OBJ". The steps that follow, starting with
		// the action resolver and the date view, read mMsg.
		if (bundle != null)
		{
			mMsg = (Message) bundle.getSerializable("MESSAGE_OBJ");
			mMsg.updateContentValues();
		}

		IntentFilter intentFilterForWipe = new IntentFilter();
		intentFilterForWipe.addAction("bcast_action_wipe");
		intentFilterForWipe.addAction("bcast_action_empty_wipe");
		// Must be balanced by the unregisterReceiver call in onDestroy.
		getActivity().registerReceiver(mOnWipeReceiver, intentFilterForWipe);

		// Resolved once, so an action change made through the service shows up only in views that
		// re-read this list.
		mAllowedActions = new MessageActionPolicyResolver(getActivity(), mMsg).getAllowedActions();

		updateDepositDateView();
		MediaController.registerForVolumeControl(getActivity());

		// actions for a message that can be done by a user
		mSendSms = viewToLoad.findViewById(R.id.msg_detail_sms);
		mSendSms.setEnabled(true);
		mSendEmail = viewToLoad.findViewById(R.id.msg_detail_mail);
		mSendEmail.setEnabled(true);
		mCallUser = viewToLoad.findViewById(R.id.msg_detail_callback);
		mCallUser.setEnabled(true);

		// The single listener separates the three buttons by view id.
		mSendSms.setOnClickListener(mActionUserListener);
		mSendEmail.setOnClickListener(mActionUserListener);
		mCallUser.setOnClickListener(mActionUserListener);

		// Register to Service Callback
		try
		{
			// Registration happens only if the service is already bound. Otherwise this fragment
			// receives no onSyncStart or onSyncEnd calls.
			if (mDetailActivityCallback != null && VVMApplication.getIService() != null)
			{
				VVMApplication.getIService().registerToServiceUpdates(mDetailActivityCallback);
			}
			Logger.i("Message|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Register To Service");
		}
		catch (RemoteException e)
		{
			Logger.d("Message|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Service::registerToServiceUpdates - remote exception:\n" + e.getLocalizedMessage());
		}
		// Returning true consumes every touch that reaches the root view itself, so it is not
		// passed on behind the fragment.
		viewToLoad.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		// Focus is given to the root view so that it, rather than a view underneath, receives key
		// events.
		viewToLoad.setFocusableInTouchMode(true);
		viewToLoad.requestFocus();
		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Stops playback when the phone rings. onResume registers the same listener again, and
		// onDestroy removes it.
		telephonyManager.listen(mTeleListener, PhoneStateListener.LISTEN_CALL_STATE);

		return viewToLoad;
	}

	/**
	 * Formats the deposit date relative to now. The time view keeps its layout text when the
	 * formatter returns empty.
	 */
	private void updateDepositDateView()
	{
		String date = DateTimeUtils.formatRelativeDate(getActivity(), mMsg.getDepositDate());
		Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|Deposit Message date is :" + date);
		if (!StringUtil.isEmpty(date))
		{
			((TextView) viewToLoad.findViewById(R.id.msg_detail_time)).setText(date);
		}
	}

	/**
	 * Register To all the user interface update relative to Synchronization
	 * behavior
	 */
	private MainServiceCallback mDetailActivityCallback = new MainServiceCallback()
	{

		@Override
		public void onSyncStart() throws RemoteException
		{
			// Posts an empty runnable; sync start changes nothing in this view.
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
				}
			});
		}

		@Override
		public void onSyncEnd() throws RemoteException
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Recreate the message object from the database
					// usefull for attributes that changed during the
					// last service update (tag, status)
					String messageFilter = "_id=" + mMsg.getKey();
					// Re-reads the row whose _id matches the current key (for key 42 the filter is
					// "_id=42"), so that tag and status changes made by the sync are shown.
					ContentResolver cr = VVMApplication.getContext().getContentResolver();
					Cursor tmpCursor = cr.query(DB.Messages.CONTENT_URI, MessageListItem.MESSAGE_QUERY_FIELDS,
							messageFilter, null, null);
					// If the row is gone, mMsg and the views stay as they were. The cursor is
					// closed on both paths.
					if (tmpCursor.moveToFirst())
					{
						mMsg = Message.fromCursor(tmpCursor);
						updateViewOnSyncEnd();
					}
					tmpCursor.close();
				}
			});
		}

	};

	/**
	 * Hides the activity's refresh bar and repeats the full resume refresh with the reloaded
	 * message.
	 */
	private void updateViewOnSyncEnd()
	{
		// The callback can arrive after the fragment has left its activity, and getActivity would
		// then return null.
		if (isAdded())
		{
			getActivity().findViewById(R.id.refresh_progressbar).setVisibility(View.GONE);
			Logger.i("Message|" + TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"End Synchronisation");
			updateViewOnResume();
		}

	}

	/**
	 * Update the Voice Message view after resume (after a start of playback)
	 */
	private void updateViewOnResume()
	{
		// Update the mediabar with an audio message for playback
		updateMsgMedia();
		// Update more option menu
		updateMoreOptionBtn();
		// Update the contact view
		updateContactView();
		// Update the delete button tag with action according to the current
		// message properties
		updateDeleteBtn();
		// And the view of message content below
		updateV2tview();
	}

	/**
	 * Update the message format according to the current message properties =>
	 * either an audio message or a text message
	 */
	private void updateMsgMedia()
	{
		// If it's an audio message
		if (!StringUtil.isEmpty(mMsg.getFile()))
		{
			// An existing media source is kept so that playback in progress is not reset on every
			// refresh. A message without a file clears the source.
			if (!mMediaBar.hasMediaSource())
			{
				Uri file = Uri.parse(mMsg.getFile());
				mMediaBar.setMediaSource(new MediaFile(file), mMsg);
			}
		}
		// Else it's a text message
		else
		{
			mMediaBar.setMediaSource(null, null);
		}
	}

	/**
	 * Update the more option button tag with action according to the current
	 * message properties
	 */
	private void updateMoreOptionBtn()
	{
		// See if action is authorized before display
		ImageButton moreOptionButton = viewToLoad.findViewById(R.id.media_bar_options_btn);
		// The button is first shown and enabled, then disabled for two cases: an untagged unread
		// message, or a favorites or trash message that has expired.
		moreOptionButton.setVisibility(View.VISIBLE);
		moreOptionButton.setEnabled(true);
		if (((mMsg.getTag() == null) && (mMsg.getStatus() == Message.Status.UNREAD))
				|| (("favorites".equals(mMsg.getTag()) || "trash".equals(mMsg.getTag())) && mMsg
						.hasExpired()))
		{
			moreOptionButton.setEnabled(false);
		}
		else
		{
			// The dialog is rebuilt on each click, so its buttons reflect the actions allowed at
			// that moment.
			moreOptionButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					View view = LayoutInflater.from(MessageDetailFragment.this.getActivity()).inflate(
							R.layout.messageconsult_more_option_menu, null);
					dialog = new Dialog(MessageDetailFragment.this.getActivity(), R.style.dialog);
					dialog.setContentView(view);
					// The dialog can only be closed by its cancel button or by an action, and both
					// call dialog.cancel.
					dialog.setCancelable(false);

					TextView title = view.findViewById(R.id.pop_up_title);
					title.setText(R.string.messagedetail_more_options_dialog_title);

					// Both helpers put their action in the button's tag, and
					// mMoreOptionActionListener applies it and closes the dialog.
					updateFavBtn(view);
					updateMoveBackFromTrashBtn(view);

					Button cancelBtn = view.findViewById(R.id.more_option_cancel);
					cancelBtn.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							dialog.cancel();
						}
					});
					dialog.show();
				}
			});
		}
	}

	/**
	 * Update the Favorites Button tag with actions according to the current
	 * message properties and static string based on plurals
	 * 
	 * @param viewToFind
	 *            the view to find the favorite button in
	 */
	private void updateFavBtn(View viewToFind)
	{
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|Action make as Favorites");
		Button favBtn = viewToFind.findViewById(R.id.more_option_fav);
		favBtn.setTextSize(TEXT_SIZE_IN_MORE_OPTION);
		// The "move to favorites" action is tried first and "remove from favorites" second. Only
		// one of them is expected to be allowed at a time, and the first match sets the label.
		MessageAction msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions,
				R.id.action_move_to_favorites);
		// SET FAVBTN TEXT IF ACTION IS FAV
		if (msgAction != null)
		{
			// Quantity 1 with format argument 1 selects the singular wording of the plural
			// resource.
			favBtn.setText(getResources().getQuantityString(R.plurals.action_tag_favorites_text, 1, 1));
		}
		else
		{
			msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions, R.id.action_remove_from_favorites);
			// SET FAVBTN TEXT IF ACTION IS UNFAV
			if (msgAction != null)
			{
				favBtn.setText(getResources().getQuantityString(R.plurals.action_untag_favorites_text, 1, 1));
			}
			else
			{
				// With neither action allowed, the button is hidden and returns before any tag or
				// listener is set.
				favBtn.setVisibility(View.GONE);
				return;
			}
		}
		msgAction.setContext(getActivity());
		favBtn.setTag(msgAction);
		favBtn.setOnClickListener(mMoreOptionActionListener);
	}

	/**
	 * Update the move back from trash to inbox actions according to the current
	 * message properties
	 * 
	 * @param viewToFind
	 *            the view to find the move back after a trash button in
	 */
	private void updateMoveBackFromTrashBtn(View viewToFind)
	{
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Action Move to Trash");
		Button moveBackFromTrashBtn = viewToFind.findViewById(R.id.more_option_moveback);
		moveBackFromTrashBtn.setTextSize(TEXT_SIZE_IN_MORE_OPTION);
		// The label is set before the lookup, so it is present even when the button is then
		// hidden.
		String text = getResources().getQuantityString(R.plurals.action_untag_trash_text, 1, 1);
		moveBackFromTrashBtn.setText(text);
		MessageAction msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions,
				R.id.action_remove_from_trash);
		if (msgAction == null)
		{
			moveBackFromTrashBtn.setVisibility(View.GONE);
		}
		else
		{
			msgAction.setContext(getActivity());
		}
		// When the action is missing, the tag is null and a listener is still attached, but the
		// button is already hidden and so receives no click.
		moveBackFromTrashBtn.setTag(msgAction);
		moveBackFromTrashBtn.setOnClickListener(mMoreOptionActionListener);
	}

	/**
	 * Update the image, the name and the type of the contact that send the
	 * consulted message => Usefull if a new contact is added because the
	 * message consultation is paused
	 */
	private void updateContactView()
	{
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
				"Message|Updating Contact View...");
		boolean isContactPermissionGranted = PermissionUtil.checkPermissions(VVMApplication.getContext(),
				android.Manifest.permission.READ_CONTACTS);
		// A missing contacts permission is only logged; the contact lookup below still runs.
		if (!isContactPermissionGranted)
		{
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Message|Contact permission for marshmallow device not granted!");
		}

		// Get the up to date contact object
		ContactCache.getInstance().refreshContact(mMsg.getSender());
		// The cache entry is refreshed before it is read, so a contact added while the message was
		// paused is found.
		ContactWrapper c = ContactCache.getInstance().getContact(mMsg.getSender());
		// Update the image contact view
		ImageView contactPic = viewToLoad.findViewById(R.id.msg_detail_contact_icon);
		// Without a contact picture, the default "no contact" drawable is shown.
		if (c.getImage() != null)
		{
			contactPic.setImageBitmap(c.getImage());
		}
		else
		{
			contactPic.setImageResource(R.drawable.no_contact_picture);
		}

		boolean isPhonePermissionGranted = PermissionUtil.checkPermissions(VVMApplication.getContext(),
				android.Manifest.permission.READ_PHONE_STATE);
		// Without READ_PHONE_STATE the raw display name is shown instead of the formatted phone
		// number.
		if (isPhonePermissionGranted)
		{
			// Update the display name view
			((TextView) viewToLoad.findViewById(R.id.msg_detail_name))
					.setText(PhoneNumberUtil.getDisplayFormatedPhoneNumber(c.getDisplayName(), getActivity()));
		}
		else
		{
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Message|Phone permission for marshmallow device not granted!");
			((TextView) viewToLoad.findViewById(R.id.msg_detail_name)).setText(c.getDisplayName());
		}
		// Update the type view(mobile, work, etc.)
		if (!TextUtils.isEmpty(c.getLabel()))
		{
			((TextView) viewToLoad.findViewById(R.id.msg_detail_title_type)).setText(" - " + c.getLabel() + " ");
		}

		// Update the contact icon action for edition or creation
		setContactImageBtnAction();

	}

	/**
	 * Set the contact pic button action (when clicked) -> If the clicker number
	 * is already in contact list => then edit the contact (the current one) -
	 * > If the clicked number is unknow => Propose to save it into contact list
	 * (creation)
	 */
	private void setContactImageBtnAction()
	{
		Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "Message|Set Image Contact");

		ImageView contactPic = viewToLoad.findViewById(R.id.msg_detail_contact_icon);
		// The permission is checked at click time, so a permission granted later takes effect
		// without a refresh.
		contactPic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// As with the mail button, the action also runs from the denied callback of the
				// permission dialog.
				boolean isContactPermissionGranted = PermissionUtil.checkPermissions(VVMApplication.getContext(),
						android.Manifest.permission.READ_CONTACTS);
				if (isContactPermissionGranted)
				{
					contactImageBtnAction();

				}
				else
				{
					Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"Message|Request contact permission for marshmallow device ...");
					PermissionUtil.showRequestOptionalContactPermissionDialog(mCurrentActivity,
							1,
							new PermissionUtil.ICallbackDeniedPermissionDialog()
							{
								@Override
								public void onCallbackDeniedPermissionDialog()
								{
									contactImageBtnAction();
								}
							});
				}
			}
		});
	}

	/**
	 * Execute Image Contact action
	 */
	private void contactImageBtnAction()
	{
		// In read-only mode only a warning dialog is shown, and no contact screen opens.
		if (!VVMApplication.readOnlyMode())
		{
			String phoneNum = mMsg.getSender();
			ContactCache contactCache = ContactCache.getInstance();
			contactCache.refreshContact(phoneNum);

			ContactWrapper c = contactCache.getContact(phoneNum);

			Intent contactIntent;
			// A contact with a phone number is opened for edit by its cached id. Otherwise an
			// insert screen opens with the sender's number filled in.
			if (c.getPhone() != null)
			{
				contactIntent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(CommonUtil.getAPIContactUri(),
						Long.toString(mMsg.getCachedContactInfo().getId())));
			}
			else
			{
				contactIntent = new Intent(Intent.ACTION_INSERT);
				contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
				contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mMsg.getSender());
			}
			// Extra sent to the contacts app, asking it to return here once the contact is saved.
			contactIntent.putExtra("exit_on_sent", true);
			startActivity(contactIntent);
		}
		else
		{
			new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.action_warn_read_only_title).setMessage(R.string.action_warn_read_only_msg)
					.setNeutralButton(android.R.string.ok, null).show();
		}
	}

	/**
	 * Update the delete button relative to the current message properties
	 */
	private void updateDeleteBtn()
	{
		// See if action is authorized before display
		ImageView trashBtn = viewToLoad.findViewById(R.id.media_bar_library_btn);
		// The button is shown every time; only its enabled state depends on the message.
		trashBtn.setImageResource(R.drawable.del_trash_style);
		trashBtn.setVisibility(View.VISIBLE);
		// If the message is only partially synchronized => Disable the "delete me" button
		if (Message.SyncState.PARTIAL.equals(mMsg.getSynchronizationState()))
		{
			// A partially synchronized message cannot be deleted; its button stays disabled.
			trashBtn.setEnabled(false);
		}
		else
		{
			trashBtn.setEnabled(true);
			// Move to trash is preferred, and permanent delete is used only when moving is not
			// allowed, for example for a message already in the trash.
			MessageAction msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions,
					R.id.action_move_to_trash);
			if (msgAction == null)
			{
				msgAction = MessageActionPolicyResolver.filterAction(mAllowedActions, R.id.action_delete);
			}
			// Depending or not the presence of delete action => enable/disable
			// the delete button and update the tag (action)
			if (msgAction == null)
			{
				// A disabled button keeps any tag and listener from an earlier refresh, but it
				// cannot be clicked.
				trashBtn.setEnabled(false);
			}
			else
			{
				msgAction.setContext(getActivity());
				trashBtn.setTag(msgAction);
				trashBtn.setOnClickListener(mActionListener);
			}
		}
	}

	/**
	 * Update the transcription part relatively to the current message
	 * properties
	 */
	private void updateV2tview()
	{
		// The order button is hidden first and shown again only on the one branch that allows an
		// order.
		mV2tGetTextImageBtn.setVisibility(View.GONE);
		// If the message have text version available display it
		if (mMsg.getText() != null)
		{
			// Existing text always wins: it is shown and the order button stays hidden.
			mV2tTextView.setVisibility(View.VISIBLE);
			mV2tTextView.setText(mMsg.getText());
			mV2tGetTextImageBtn.setVisibility(View.GONE);
		}
		// Else if V2T option is activated => Display the get V2T button
		else if (VVMApplication.getConfiguration().isUserDemandTextMessages())
		{
			// With text on demand enabled, partial messages and messages tagged favorites or trash
			// get no order button.
			mV2tTextView.setVisibility(View.GONE);
			// And if the message is not partial
			if (Message.SyncState.PARTIAL.equals(mMsg.getSynchronizationState())
					|| "favorites".equals(mMsg.getTag())
					|| "trash".equals(mMsg.getTag()))
			{
				mV2tGetTextImageBtn.setVisibility(View.GONE);
			}
			else
			{
				mV2tGetTextImageBtn.setVisibility(View.VISIBLE);
				// If text of the message is already requested => Disable the
				// button
				if (0 != mMsg.isV2TRequesting())
				{
					// A non-zero requesting flag means an order is pending, so the button stays
					// disabled until mHandler clears the flag on failure.
					mV2tGetTextImageBtn.setEnabled(false);
				}
				// else => Enable the button
				else
				{
					mV2tGetTextImageBtn.setEnabled(true);
					mV2tGetTextImageBtn.setOnClickListener(new View.OnClickListener()
					{

						public void onClick(View v)
						{
							// Storage codes 3, 2 and 1 each show their own toast and stop here;
							// any other value goes on to the network check.
							int storageStatus = VVMApplication.checkStorage();
							if (3 == storageStatus)
							{
								ToastManager.getInstance()
										.shortToast(
												getActivity(),
												R.string.messagedetail_transcription_error_storage_absent_toast);
								return;
							}
							else
								if (2 == storageStatus)
								{
									ToastManager.getInstance()
											.shortToast(
													getActivity(),
													R.string.messagedetail_transcription_error_storage_full_toast);
									return;
								}
								else
									if (1 == storageStatus)
									{
										ToastManager
												.getInstance()
												.shortToast(
														getActivity(),
														R.string.messagedetail_transcription_error_storage_almost_full_toast);
										return;
									}
							// Network codes -1 and -3 each show a toast and stop here; any other
							// value lets the order go out.
							int networkStatus = VVMApplication.checkNetworkStatus();
							if (-1 == networkStatus)
							{
								ToastManager.getInstance().shortToast(getActivity(),
										R.string.messagedetail_transcription_error_network_roaming_toast);
								return;
							}
							else
								if (-3 == networkStatus)
								{
									ToastManager
											.getInstance()
											.shortToast(
													getActivity(),
													R.string.messagedetail_transcription_error_network_unavailable_toast);
									return;
								}

							// The request is sent before the flag is stored. A failure reported
							// through mCallback resets the flag in mHandler.
							getTranscription();
							mMsg.setV2TRequesting(1L);
							mMsg.updateInStorage();
							mV2tGetTextImageBtn.setEnabled(false);
							// The progress bar shown here is hidden by mHandler when the result
							// arrives.
							viewToLoad.findViewById(R.id.refresh_progressbar).setVisibility(View.VISIBLE);
							ToastManager.getInstance().shortToast(getActivity(),
									R.string.messagedetail_transcription_requesting_toast);

						}
					});
				}
			}
		}
	}

	/**
	 * Get the text (transcription) of the voice message (= send request to
	 * server)
	 */
	private void getTranscription()
	{
		// If the service is bound, the request goes straight to it. Otherwise the request type is
		// saved and the service is started with mHandler, which sends the request on
		// MSG_SERVICE_STARTED.
		IMainService iService;
		try
		{
			iService = VVMApplication.getIService();
			if (iService != null)
			{
				iService.getTranscription(mCallback, mMsg.getMessageUId());
			}
			else
			{
				mServiceRequestType = SERVICE_REQUEST_TRANSCRIPTION;
				VVMApplication.startService(mHandler);
			}
		}
		catch (RemoteException e)
		{
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Message|Service::triggerSynchronization - remote exception:\n" + e.getLocalizedMessage());
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// While the last proximity reading was near, playback continues and the sensor stays
		// registered, so a far reading can still restore the screen.
		if (!isDetected)
		{
			mMediaBar.stopPlayBack();
			sensorManager.unregisterListener(this, proximitySensor);
		}

	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Same rule as onPause; onDestroyView stops playback and unregisters the sensor regardless
		// of the flag.
		if (!isDetected)
		{
			mMediaBar.stopPlayBack();
			sensorManager.unregisterListener(this, proximitySensor);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Undoes the onCreateView registrations: the navigation flag, the wipe receiver, the
		// call-state listener and the service callback.
		NavigationActivityManager.mShowingMessageDetailFragment = false;
		mMediaBar.reset();
		getActivity().unregisterReceiver(mOnWipeReceiver);
		((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(mTeleListener,
				PhoneStateListener.LISTEN_NONE);

		try
		{
			// The callback can only be unregistered if the service is bound at this point.
			if (mDetailActivityCallback != null && VVMApplication.getIService() != null)
			{
				VVMApplication.getIService().unregisterFromServiceUpdates(mDetailActivityCallback);
			}
		}
		catch (RemoteException e)
		{
			Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Message|Service::registerToServiceUpdates - remote exception:\n"
							+ e.getLocalizedMessage());
		}
		// Clears drawable callbacks and child views of the whole tree.
		unbindDrawables(viewToLoad);
		System.gc();

	}

	private void unbindDrawables(View view)
	{
		// Clearing the callback detaches the background drawable from its view.
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup)
		{
			// Children are visited before removeAllViews, so every descendant is handled before
			// the tree is cut.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Runs without the isDetected check, so leaving the view always stops playback and the
		// sensor.
		mMediaBar.stopPlayBack();
		sensorManager.unregisterListener(this, proximitySensor);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Same listener as in onCreateView; onDestroy sets it to LISTEN_NONE.
		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(mTeleListener, PhoneStateListener.LISTEN_CALL_STATE);
		try
		{
			// The system setting uses 0..255, while window brightness uses 0..1; for example 128 /
			// 255.0f ≈ 0.502.
			oldBrightness = Settings.System.getInt(getActivity().getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}

		// Registration here is balanced by the unregister calls in onPause, onStop and
		// onDestroyView.
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		mBtnProgressBarHeader = getActivity().findViewById(R.id.refresh_progressbar);
		// The header progress bar is set from the application's sync status each time the fragment
		// resumes.
		if (VVMApplication.getSyncStatus())
		{
			mBtnProgressBarHeader.setVisibility(View.VISIBLE);
		}
		else
		{
			mBtnProgressBarHeader.setVisibility(View.GONE);
		}

		// Set before the view refresh, so the call and SMS buttons use the current sender.
		currentNumber = mMsg.getSender();
		updateViewOnResume();
		// Applies the speakerphone setting to this media bar's controller before any auto playback
		// starts.
		VVMApplication.setSpeakerphone(getActivity(), mMediaBar.getMediaController());
		performAutoPlayback();
	}

	/**
	 * Perform the auto playback of the voice message if the automatic play mode
	 * is configure
	 */
	private void performAutoPlayback()
	{
		if (isFirstEnter)
		{
			Configuration config = VVMApplication.getConfiguration();
			// If the "Always" automatic play mode is configured in settings
			// => Start play the voice message
			if (getString(R.string.settings_automatic_playback_mode_always).toUpperCase()
					.equals(config.getAutoPlaybackMode().toUpperCase()))
			{
				// The mode is compared with the "always" string ignoring case; any other mode
				// leaves playback to the user.
				mMediaBar.startPlayBack();
			}
			// Cleared even when the mode is not "always", so returning to the fragment never
			// starts playback on its own.
			isFirstEnter = false;
		}

	}

	View.OnClickListener mMoreOptionActionListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Relies on the clicked button's tag holding an action; the more-options builders set
			// it before attaching this listener.
			MessageAction msgAction = (MessageAction) v.getTag();
			msgAction.apply();
			// Also closes the more-options dialog that owns the clicked button.
			dialog.cancel();
		}
	};

	View.OnClickListener mActionListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Used by the delete button, whose tag is set in updateDeleteBtn.
			MessageAction msgAction = (MessageAction) v.getTag();
			msgAction.apply();
		}
	};

	private final MainServiceCallback mCallback = new MainServiceCallback()
	{

		@Override
		public void onGetTranscriptionEnd(boolean result) throws RemoteException
		{
			// Called by the service. The result is forwarded to mHandler under
			// SERVICE_REQUEST_UPDATEVIEW, so the view update runs on the handler's thread.
			android.os.Message msg = new android.os.Message();
			msg.what = SERVICE_REQUEST_UPDATEVIEW;
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", result);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

	};

	/**
	 * Handles two messages: the service-started signal, which replays the saved request, and the
	 * transcription result, which updates the view.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			// The service has been started
			if (msg.what == VVMApplication.MSG_SERVICE_STARTED)
			{

				IMainService iService;
				try
				{
					// The service is expected to be bound once MSG_SERVICE_STARTED arrives.
					iService = VVMApplication.getIService();
					switch (mServiceRequestType)
					{
					case SERVICE_REQUEST_TRANSCRIPTION:
						iService.getTranscription(mCallback, mMsg.getMessageUId());
						// The error handler is registered only on this deferred path, after the
						// replayed request.
						mErrorHandler.register(iService);
						break;

					default:
						break;
					}
				}
				catch (RemoteException e)
				{
					Logger.w(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
							"Message|Get transcription failed, " + e.getLocalizedMessage());
				}
			}
			else
				if (msg.what == SERVICE_REQUEST_UPDATEVIEW)
				{
					// On failure the flag is cleared in storage and the button is re-enabled so
					// the user can order again. The progress bar is hidden either way; the
					// "order sent" toast is shown only for an order that went through.
					boolean result = msg.getData().getBoolean("result");
					// On failure the flag is reset in storage, the order button is shown and
					// enabled again, and an error notification is posted.
					if (!result)
					{
						// Transcription request failed: reset the requesting flag
						mMsg.setV2TRequesting(0L);
						mMsg.updateInStorage();
						// allow to send another v2t order
						mV2tGetTextImageBtn.setVisibility(View.VISIBLE);
						mV2tGetTextImageBtn.setEnabled(true);
						V2TErrorNotivication v2TErrorNotivication = new V2TErrorNotivication();
						v2TErrorNotivication.displayNotification();
					}
					// Hidden on both outcomes; only a success shows the "order sent" toast.
					viewToLoad.findViewById(R.id.refresh_progressbar).setVisibility(View.GONE);
					if (result)
					{
						ToastManager.getInstance().shortToast(getActivity(),
								R.string.messagedetail_transcription_order_sent_toast);
					}
				}
		}
	};

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// For a proximity sensor, values[0] holds the measured distance.
		float distance = event.values[0];

		// A reading is treated as near only when it is within 1e-7 of zero and the speaker toggle
		// is off. Any other reading, including a near one with the speaker on, takes the restore
		// branch.
		if (Math.abs(distance) < 0.0000001 && !speakerphoneBtn.isChecked())
		{
			Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
					"Message|Sensor changed status..");

			// The screen is turned off only when the application holds its wake lock; isDetected
			// is set either way.
			if (VVMApplication.isWakelocked())
			{
				WindowManager.LayoutParams lp = mywindow.getAttributes();
				lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
				mywindow.setAttributes(lp);
			}

			isDetected = true;
		}
		else
		{
			WindowManager.LayoutParams lp = mywindow.getAttributes();
			// Every far reading restores the brightness saved in onResume and clears isDetected.
			lp.screenBrightness = oldBrightness;
			mywindow.setAttributes(lp);
			// Clearing the flag lets onPause and onStop stop playback again.
			isDetected = false;
		}
	}

	/**
	 * One instance is used for both listen calls, so LISTEN_NONE in onDestroy removes the same
	 * registration.
	 */
	private final TeleListener mTeleListener = new TeleListener();

	class TeleListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			// Only the ringing state stops playback; idle and off-hook leave it unchanged.
			switch (state)
			{
			case TelephonyManager.CALL_STATE_RINGING:
				mMediaBar.stopPlayBack();
				break;
			default:
				break;
			}
		}
	}
}
