/*
 * Robolectric tests of StoryActivity's popup dialog, the feed adapter's row types and
 * NotificationScheduler's inbox style. Each test starts from the fresh process that AppTestBase
 * sets up. Dialog checks read the latest shown dialog and count ShadowDialog's shown list. The
 * feed test swaps the adapter's list for hand-made messages and inspects the views built from
 * them. The notification test calls onReceive directly and reads the shadow NotificationManager.
 */
package com.telvator.lifeline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvator.lifeline.data.LifeLineNotification;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialog's layouts, cancel and debounce; the feed's row types; the two notification styles.
 */
public class FeedAndDialogTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void cancellingTheFirstDialogKeepsTheStyleAndStillStarts() {
        launch();
        // The first dialog is dismissed without either button being pressed.
        dialog().cancel();
        ShadowLooper.idleMainLooper();
        // With no answer given, the style still reads as inbox, and the story has begun at its
        // "Start" waypoint.
        assertTrue(story().getInboxStyleNotifications());
        assertEquals("Start", story().getSequence().get(0).waypoint);
    }

    @Test
    public void confirmationsDefaultToNoAndYesAndOnlyYesActs() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        int size = story().getSequence().size();
        // Opens the rewind confirmation for position 0. Tapping the left "No" must leave the
        // sequence length unchanged and close the dialog.
        activity.showRewindConfirmation(0);
        assertEquals("No", ((Button) dialog().findViewById(R.id.popup_button_left)).getText().toString());
        assertEquals("Yes", ((Button) dialog().findViewById(R.id.popup_button_right)).getText().toString());
        assertEquals(View.GONE, dialog().findViewById(R.id.popup_button_top).getVisibility());
        tap(R.id.popup_button_left);
        assertEquals(size, story().getSequence().size());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void aSecondDialogWithinTheDebounceIsDropped() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        activity.showCredits();
        int shown = ShadowDialog.getShownDialogs().size();
        // A second request made right after the first adds nothing to the shown-dialog count.
        activity.showCredits();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Once the open dialog is cancelled, the next request shows a new dialog straight away.
        dialog().cancel();
        ShadowLooper.idleMainLooper();
        activity.showCredits();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        long before = System.currentTimeMillis();
        // The argument is in seconds before now. If before is T, the stored time must be T − 1500
        // ms, within a 50 ms tolerance for the gap between the two clock reads.
        activity.setLastShowMessageTime(1.5);
        assertEquals(before - 1500, activity.mLastShowMessageTime, 50);
    }

    @Test
    public void feedRowsTakeTheirTypeFromTheMessage() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        LifeLineNotification choice = new LifeLineNotification("CHOICE", 0.0);
        // The choice row takes its button labels from this category; the first label is expected
        // to be "Loud and clear".
        choice.category = "lifeline0";
        // The list has six entries, ending in null. Types are read for positions 0 to 6, so
        // position 6 lies past the end. SPINNER, CHOICE and gameover map to types 0, 1 and 2. The
        // system line, plain text, the null entry and the out-of-range position all map to -1.
        activity.adapter.notificationList = Arrays.asList(new LifeLineNotification("SPINNER", 0.0), choice,
                new LifeLineNotification("gameover", 0.0), new LifeLineNotification("[connection lost]", 0.0),
                new LifeLineNotification("Hello" + Utils.RESPOND, 0.0), null);
        assertEquals(Arrays.asList(0, 1, 2, -1, -1, -1, -1), Arrays.asList(activity.adapter.getItemViewType(0),
                activity.adapter.getItemViewType(1), activity.adapter.getItemViewType(2), activity.adapter.getItemViewType(3),
                activity.adapter.getItemViewType(4), activity.adapter.getItemViewType(5), activity.adapter.getItemViewType(6)));

        ImageView spinner = row(activity, 0).findViewById(R.id.spinner_anim);
        assertTrue(((AnimationDrawable) spinner.getDrawable()).isRunning());
        assertEquals("Loud and clear", ((Button) row(activity, 1).findViewById(R.id.buttonchoice1)).getText().toString());
        // A system line's row is itself the TextView: centred and green, and building it plays the
        // connection-lost sound.
        TextView system = (TextView) row(activity, 3);
        assertEquals(Color.rgb(103, 173, 100), system.getCurrentTextColor());
        assertEquals(Gravity.CENTER, system.getGravity());
        assertTrue(shadowOf(AudioEngine.sharedInstance(app).mSoundPool).wasResourcePlayed(R.raw.message_connection_lost));
        // The RESPOND suffix is removed from the shown text, and the row uses the light blue
        // colour.
        TextView text = (TextView) row(activity, 4);
        assertEquals("Hello", text.getText().toString());
        assertEquals(Color.rgb(174, 223, 243), text.getCurrentTextColor());
        // A null entry renders as empty text. So does a message made only of RESPOND, checked
        // next.
        assertEquals("", ((TextView) row(activity, 5)).getText().toString());
        activity.adapter.notificationList = Arrays.asList(new LifeLineNotification(Utils.RESPOND, 0.0));
        assertEquals("", ((TextView) row(activity, 0)).getText().toString());
    }

    @Test
    public void inboxStyleGathersTheMessagesInOneNotification() {
        // The right button chooses inbox style.
        StoryActivity activity = startStory(R.id.popup_button_right);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String message : new String[] {"first", "second"}) {
            // Both broadcasts carry id 7. Inbox style replaces that id with INBOX_ID, so only one
            // notification remains, holding both lines in order.
            Intent intent = new Intent(app, NotificationScheduler.class).putExtra("message", message)
                    .putExtra("title", "LifeLine").putExtra("id", 7);
            new NotificationScheduler().onReceive(app, intent);
        }
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(Arrays.asList("first", "second"),
                Arrays.asList(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // The saved content intent must target StoryActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StoryActivity.class.getName(), open.getComponent().getClassName());

        // A pause followed by a resume is expected to empty the gathered list and remove the
        // posted notification.
        controller.pause().resume();
        assertTrue(story().getCurrentNotifications().isEmpty());
        assertEquals(0, shadowOf(manager).size());
    }
}
