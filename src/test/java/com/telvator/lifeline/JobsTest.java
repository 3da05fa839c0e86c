package com.telvator.lifeline;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kyview.AdViewStream;
import com.telvator.lifeline.data.LifeLineNotification;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each job of the app, driven through StoryActivity as a player drives it.
 */
public class JobsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean saved(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, true);
    }

    private int count(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            count += tag.equals(item.tag) && item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void firstLaunchAsksTheNotificationStyleThenStartsTheStory() {
        StoryActivity activity = launch();
        assertEquals(app.getString(R.string.notification_settings_dialog),
                ((TextView) dialog().findViewById(R.id.popup_label)).getText().toString());
        assertEquals("聚集通知", ((Button) dialog().findViewById(R.id.popup_button_right)).getText().toString());
        tap(R.id.popup_button_left);
        assertFalse(saved("inboxStyleNotifications"));
        assertEquals("Start", story().getSequence().get(0).waypoint);
        assertEquals("Hello? Is this thing on?", feed(activity).get(0));
    }

    @Test
    public void storyFeedShowsTimedRowsSystemLinesAndVariables() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        assertEquals("...", feed(activity).get(1));
        assertFalse(activity.isPositionVisible(2));
        elapse(5);
        // The list itself showed the new rows: each faded in, played its sound and became visible.
        assertTrue(activity.isPositionVisible(2));
        assertTrue(shadowOf(AudioEngine.sharedInstance(app).mSoundPool).wasResourcePlayed(R.raw.message_incoming_a));
        assertEquals("It's Taylor. The relay station lost power an hour ago.", feed(activity).get(1));
        assertEquals("Can you hear me out there? ", feed(activity).get(2));

        choose(activity, "Loud and clear");
        choose(activity, "Check the generator");
        elapse(70);
        assertTrue(feed(activity).contains("I have 3 ration packs and one flashlight."));
        int lost = feed(activity).indexOf("[connection lost]");
        TextView system = (TextView) row(activity, lost);
        assertEquals(Gravity.CENTER, system.getGravity());
        assertEquals(app.getString(R.string.busy), feed(activity).get(lost + 1));
        assertEquals("I'm back. Sorry, the signal died out there.", feed(activity).get(lost + 2));
    }

    @Test
    public void choosingRecordsTheDecisionAndFollowsItsWaypoint() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        choose(activity, "Who is this?");
        int choice = feed(activity).indexOf("Loud and clear | Who is this?");
        LifeLineNotification entry = story().getSequence().get(choice);
        assertEquals("whois", entry.decision);
        View view = row(activity, choice);
        assertEquals(R.drawable.choice_btn_chosen,
                shadowOf(view.findViewById(R.id.buttonchoice2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.choice_btn_unchosen,
                shadowOf(view.findViewById(R.id.buttonchoice1).getBackground()).getCreatedFromResId());
        elapse(3);
        assertTrue(feed(activity).contains("Fair question. I'm Taylor, the night keeper up at the relay station."));

        int size = story().getSequence().size();
        view.findViewById(R.id.buttonchoice1).performClick();
        assertEquals("whois", entry.decision);
        assertEquals(size, story().getSequence().size());
    }

    @Test
    public void notificationsArePostedFromTheAlarmsAndClearedOnReturn() throws Exception {
        StoryActivity activity = startStory(R.id.popup_button_left);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(6, shadowOf(alarms).getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarm.operation.send();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(4, shadowOf(notifications).size());
        assertEquals("Taylor is waiting for your answer.",
                shadowOf(shadowOf(notifications).getNotification(404)).getContentText());

        controller.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
    }
}
