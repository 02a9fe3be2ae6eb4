/*
 * Checks which message actions the resolver offers for one stored message or for a list of them,
 * and that applying an offered action changes the stored tag or status. Before each check the
 * message is reloaded from storage through TestSupport, so the list reflects the tag written by
 * the previous action. Expected lists are compared as ordered id lists, so the order the resolver
 * builds is part of what is tested.
 */
package com.dormeren.vvmclient.android.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.TestSupport;
import com.dormeren.vvmclient.android.storage.Message;
import com.dormeren.vvmclient.android.ui.activity.NavigationActivityManager;
import com.dormeren.vvmclient.data.db.schema.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageActionPolicyResolverTest {
    /**
     * JUnit makes a new test instance for each test method, so this activity is created again per
     * test. It is the resolver's context and the place where started activities are recorded.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private static List<Integer> ids(List<MessageAction> actions) {
        List<Integer> ids = new ArrayList<>();
        for (MessageAction a : actions) ids.add(a.getId());
        return ids;
    }

    private ArrayList<MessageAction> allowed(Message m) {
        return new MessageActionPolicyResolver(activity, m).getAllowedActions();
    }

    /**
     * Reloads the message by key, then asserts that the four contact actions come first in this
     * order, followed by exactly the given rest. It returns the list so the caller can pick an
     * action from it.
     */
    private ArrayList<MessageAction> offered(long key, Integer... rest) {
        ArrayList<MessageAction> actions = allowed(TestSupport.stored(key));
        List<Integer> expected = new ArrayList<>(Arrays.asList(R.id.action_call_back, R.id.action_send_sms,
                R.id.action_send_mail, R.id.action_add_new_contact));
        expected.addAll(Arrays.asList(rest));
        assertEquals(expected, ids(actions));
        return actions;
    }

    @Test
    public void actionListsFollowFileTagAndCount() {
        long key = TestSupport.message("u1", "331", "file:///sdcard/u1.amr", null, "UNREAD").getKey();
        ArrayList<MessageAction> actions = offered(key, R.id.action_move_to_favorites, R.id.action_move_to_trash, R.id.action_delete);
        // Group 3 holds only the trash and delete entries of the single-message list.
        assertEquals(Arrays.asList(R.id.action_move_to_trash, R.id.action_delete),
                ids(MessageActionPolicyResolver.filterGroup(actions, 3)));
        MessageActionPolicyResolver.filterAction(actions, R.id.action_move_to_favorites).apply();
        assertEquals("favorites", TestSupport.stored(key).getTag());

        // With the tag now favorites, the favorites entry flips to its removal counterpart, and
        // applying trash next replaces that tag.
        actions = offered(key, R.id.action_remove_from_favorites, R.id.action_move_to_trash, R.id.action_delete);
        MessageActionPolicyResolver.filterAction(actions, R.id.action_move_to_trash).apply();
        // In trash, the list offers the way back to favorites and out of trash, and leaving trash
        // clears the tag to null.
        actions = offered(key, R.id.action_move_to_favorites, R.id.action_remove_from_trash, R.id.action_delete);
        MessageActionPolicyResolver.filterAction(actions, R.id.action_remove_from_trash).apply();
        assertNull(TestSupport.stored(key).getTag());

        // The empty file path makes this a message without audio. Mixed with the voice message,
        // the joint list below drops all four contact actions.
        Message textOnly = TestSupport.message("u2", "332", "", null, "READ");

        ArrayList<Message> both = new ArrayList<>(Arrays.asList(TestSupport.stored(key), textOnly));
        actions = new MessageActionPolicyResolver(activity, both).getAllowedActions();
        assertEquals(Arrays.asList(R.id.action_move_to_favorites, R.id.action_move_to_trash, R.id.action_delete), ids(actions));
        MessageActionPolicyResolver.filterAction(actions, R.id.action_move_to_trash).apply();
        // One trash action writes the tag to every message it was built for.
        assertEquals("trash", TestSupport.stored(key).getTag());
        assertEquals("trash", TestSupport.stored(textOnly.getKey()).getTag());
    }

    @Test
    public void mainActionMarksACallCaptureReadAndOpensAVoiceMessage() {
        Message capture = TestSupport.message("m1", "351", "", null, "UNREAD");
        ContentValues v = new ContentValues();
        v.put(DB.Messages.TYPE, "X_EMPTY_CALL_CAPTURE");
        // The type is set directly in the provider. The reload below picks it up, because the
        // Message object returned at creation still carries the old type.
        activity.getContentResolver().update(DB.Messages.CONTENT_URI, v, "_id=?", new String[]{"" + capture.getKey()});
        capture = TestSupport.stored(capture.getKey());
        MessageAction main = MessageActionPolicyResolver.getMainAction(activity, capture);
        main.apply();
        assertEquals(Message.Status.READ, TestSupport.stored(capture.getKey()).getStatus());

        Message voice = TestSupport.message("m2", "352", "file:///sdcard/m2.amr", null, "UNREAD");
        main = MessageActionPolicyResolver.getMainAction(activity, voice);
        main.apply();
        // For a voice message, the main action opens the navigation screen with the message under
        // the MESSAGE_OBJ extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivityManager.class.getName(), started.getComponent().getClassName());
        assertEquals(voice.getKey(), ((Message) started.getSerializableExtra("MESSAGE_OBJ")).getKey());
    }
}
