/*
 * Robolectric tests that drive StoryActivity as a player would, through AppTestBase's helpers.
 * startStory answers the first dialog. elapse moves the script's firetimes back and runs the main
 * looper for that long. choose waits in 5-second steps for a label, then taps it. Each test then
 * reads the rendered feed, StoryData's sequence and the saved preferences. Robolectric shadows
 * cover alarms, notifications, the SoundPool, the MediaPlayer, dialogs and the log.
 */
package com.telvator.lifeline;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.kyview.AdViewStream;
import com.telvator.lifeline.data.LifeLineNotification;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each thing the app does for the player, driven through StoryActivity as a
 * player drives it.
 */
public class StoryActivityTest extends AppTestBase {

    /**
     * The application supplies the string resources, the default preferences and the system
     * services these tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A missing key reads as true, so assertFalse can only pass if false was actually written.
     */
    private boolean saved(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, true);
    }

    /**
     * Counts the log lines carrying this tag whose message contains the text. ShadowLog keeps
     * every line from the whole test, so the counts only ever grow.
     */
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
        // The label must be the notification-settings prompt; the right button's label is compared
        // literally.
        assertEquals(app.getString(R.string.notification_settings_dialog),
                ((TextView) dialog().findViewById(R.id.popup_label)).getText().toString());
        assertEquals("聚集通知", ((Button) dialog().findViewById(R.id.popup_button_right)).getText().toString());
        tap(R.id.popup_button_left);
        // The left answer saves inboxStyleNotifications as false.
        assertFalse(saved("inboxStyleNotifications"));
        // The story begins at the "Start" waypoint, with its first line at the top of the feed.
        assertEquals("Start", story().getSequence().get(0).waypoint);
        assertEquals("Hello? Is this thing on?", feed(activity).get(0));
    }

    @Test
    public void storyFeedShowsTimedRowsSystemLinesAndVariables() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        // In StartApp.rows, "..." marks a row with no title, choice or game-over view; here it is
        // the waiting row.
        assertEquals("...", feed(activity).get(1));
        // Row 2 is not shown yet. After 5 seconds of story time, the waiting row gives way to the
        // next messages.
        assertFalse(activity.isPositionVisible(2));
        elapse(5);
        // The list itself showed the new rows: each faded in, played its sound and became visible.
        assertTrue(activity.isPositionVisible(2));
        assertTrue(shadowOf(AudioEngine.sharedInstance(app).mSoundPool).wasResourcePlayed(R.raw.message_incoming_a));
        // Row 1 now holds the next message and row 2 the one after it, with its trailing space
        // kept.
        assertEquals("It's Taylor. The relay station lost power an hour ago.", feed(activity).get(1));
        assertEquals("Can you hear me out there? ", feed(activity).get(2));

        choose(activity, "Loud and clear");
        choose(activity, "Check the generator");
        // Seventy seconds is enough to reach the connection-lost line and the return after it.
        elapse(70);
        // The 3 in this line is the $rations variable filled in, as the reopen test checks.
        assertTrue(feed(activity).contains("I have 3 ration packs and one flashlight."));
        int lost = feed(activity).indexOf("[connection lost]");
        TextView system = (TextView) row(activity, lost);
        assertEquals(Gravity.CENTER, system.getGravity());
        // A system line is followed by the busy text and then by the message that resumes the
        // story.
        assertEquals(app.getString(R.string.busy), feed(activity).get(lost + 1));
        assertEquals("I'm back. Sorry, the signal died out there.", feed(activity).get(lost + 2));

        // A destroyed activity no longer takes the bus's updates; the recreated one does.
        controller.pause().stop().destroy();
        StoryActivity recreated = launch();
        List<LifeLineNotification> old = activity.adapter.notificationList;
        List<LifeLineNotification> shown = recreated.adapter.notificationList;
        // savePlayerData posts an update on the bus. The destroyed activity must keep its old list
        // object, while the recreated one receives a new list.
        story().savePlayerData();
        assertSame(old, activity.adapter.notificationList);
        assertNotSame(shown, recreated.adapter.notificationList);
    }

    @Test
    public void choosingRecordsTheDecisionAndFollowsItsWaypoint() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        choose(activity, "Who is this?");
        // rows shows a choice as "first label | second label", which is how the row is found here.
        int choice = feed(activity).indexOf("Loud and clear | Who is this?");
        LifeLineNotification entry = story().getSequence().get(choice);
        // The stored decision is the waypoint name "whois", not the button label.
        assertEquals("whois", entry.decision);
        View view = row(activity, choice);
        // The tapped button gets the chosen background and the other button gets the unchosen one.
        assertEquals(R.drawable.choice_btn_chosen,
                shadowOf(view.findViewById(R.id.buttonchoice2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.choice_btn_unchosen,
                shadowOf(view.findViewById(R.id.buttonchoice1).getBackground()).getCreatedFromResId());
        // Three seconds later, the first line of the whois branch is in the feed.
        elapse(3);
        assertTrue(feed(activity).contains("Fair question. I'm Taylor, the night keeper up at the relay station."));

        int size = story().getSequence().size();
        // Tapping the other button on a choice already decided changes nothing: the decision and
        // the sequence length stay the same.
        view.findViewById(R.id.buttonchoice1).performClick();
        assertEquals("whois", entry.decision);
        assertEquals(size, story().getSequence().size());
    }

    @Test
    public void notificationsArePostedFromTheAlarmsAndClearedOnReturn() throws Exception {
        StoryActivity activity = startStory(R.id.popup_button_left);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Six alarms are expected to be pending right after the story starts.
        assertEquals(6, shadowOf(alarms).getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Sending an alarm's PendingIntent delivers its broadcast to NotificationScheduler.
            // The looper runs next so every receiver call completes.
            alarm.operation.send();
        }
        ShadowLooper.idleMainLooper();
        // Six broadcasts leave four notifications; the one with id 404 carries the
        // waiting-for-answer text.
        assertEquals(4, shadowOf(notifications).size());
        assertEquals("Taylor is waiting for your answer.",
                shadowOf(shadowOf(notifications).getNotification(404)).getContentText());

        // Returning to the app is expected to remove every posted notification.
        controller.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void menuButtonSlidesTheMenuUpAndDown() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        View menu = activity.findViewById(R.id.menu_layout);
        // The collapsed offset is the menu's height minus the button strip's height, so only the
        // strip shows. For example, 400 − 60 = 340.
        float collapsed = menu.getHeight() - activity.findViewById(R.id.menu_button_frame_layout).getHeight();
        int rowHeight = activity.findViewById(R.id.sound_buttons_layout).getHeight();
        // Zero sizes would make the offset checks pass trivially, so both must be positive.
        assertTrue(collapsed > 0 && rowHeight > 0);
        assertEquals(collapsed, menu.getTranslationY(), 0.5);

        activity.findViewById(R.id.menu_button).performClick();
        // One second of looper time lets the slide animation finish before the position is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Opening moves the menu up by 3.15 button rows. With rows 100 px high and the 340 offset,
        // the menu sits at 340 − 315 = 25.
        assertEquals(collapsed - rowHeight * 3.15f, menu.getTranslationY(), 0.5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_button_close_image).getVisibility());

        activity.findViewById(R.id.menu_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(collapsed, menu.getTranslationY(), 0.5);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_button_close_image).getVisibility());
    }

    @Test
    public void musicButtonPausesAndResumesTheLoopAndSavesIt() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        AudioEngine audio = AudioEngine.sharedInstance(app);
        // Music starts looping as soon as the story starts.
        assertTrue(audio.mMediaPlayer.isPlaying());
        assertTrue(audio.mMediaPlayer.isLooping());

        // Turning music off pauses the player, saves music as false, and relabels the button to
        // offer turning it back on.
        activity.findViewById(R.id.music_switch).performClick();
        assertFalse(audio.mMediaPlayer.isPlaying());
        assertFalse(saved("music"));
        assertEquals(app.getString(R.string.music_on), ((Button) activity.findViewById(R.id.music_switch)).getText().toString());
        controller.pause().resume();
        // While music is off, a resume must not restart it.
        assertFalse(audio.mMediaPlayer.isPlaying());

        activity.findViewById(R.id.music_switch).performClick();
        assertTrue(audio.mMediaPlayer.isPlaying());
        assertTrue(saved("music"));
        // With music on, a pause stops playback and a resume starts it again.
        controller.pause();
        assertFalse(audio.mMediaPlayer.isPlaying());
        controller.resume();
        assertTrue(audio.mMediaPlayer.isPlaying());
    }

    @Test
    public void soundButtonTurnsEffectsOffAndOnAndSavesIt() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        activity.findViewById(R.id.sound_switch).performClick();
        assertFalse(saved("sound"));
        assertEquals(app.getString(R.string.sound_on), ((Button) activity.findViewById(R.id.sound_switch)).getText().toString());
        // Clearing the record first means only the next tap's sound can count.
        shadowOf(AudioEngine.sharedInstance(app).mSoundPool).clearPlayed();
        activity.findViewById(R.id.menu_button).performClick();
        // With effects off, the menu tap plays no tray sound; after turning them back on it does.
        assertFalse(shadowOf(AudioEngine.sharedInstance(app).mSoundPool).wasResourcePlayed(R.raw.button_tap_tray));

        activity.findViewById(R.id.sound_switch).performClick();
        assertTrue(saved("sound"));
        activity.findViewById(R.id.menu_button).performClick();
        assertTrue(shadowOf(AudioEngine.sharedInstance(app).mSoundPool).wasResourcePlayed(R.raw.button_tap_tray));
    }

    @Test
    public void fastModeAsksBeforeTurningOnAndShortensNewWaypoints() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        // The fast-mode frame stays hidden until fast-forward is enabled and updateHUD refreshes
        // the HUD.
        assertEquals(View.GONE, activity.findViewById(R.id.fast_mode_frame).getVisibility());
        story().setFastForwardEnabled(true);
        activity.updateHUD();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fast_mode_frame).getVisibility());

        activity.findViewById(R.id.fast_mode_button).performClick();
        // The first tap only asks: the state stays off until the right button confirms.
        assertFalse(story().getFastState());
        tap(R.id.popup_button_right);
        assertTrue(story().getFastState());
        assertEquals(app.getString(R.string.fast_mode_off), ((Button) activity.findViewById(R.id.fast_mode_button)).getText().toString());

        choose(activity, "Who is this?");
        List<LifeLineNotification> sequence = story().getSequence();
        // After choosing "Who is this?", the whois branch's first line sits six entries from the
        // end of the sequence.
        int whois = sequence.size() - 6;
        assertEquals("Fair question. I'm Taylor, the night keeper up at the relay station.", sequence.get(whois).alertBody);
        // One second after each message, and the scripted 5 s pause shrinks to 3 s.
        assertEquals(1000, sequence.get(whois + 1).firetime - sequence.get(whois).firetime, 1);
        // Each message comes 1000 ms after the one before. The scripted pause, shortened to 3 s,
        // adds to that: 1000 + 3000 = 4000 ms.
        assertEquals(4000, sequence.get(whois + 2).firetime - sequence.get(whois + 1).firetime, 1);

        // Turning fast mode off needs no confirmation, so no dialog is showing.
        activity.findViewById(R.id.fast_mode_button).performClick();
        assertFalse(story().getFastState());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void rewindStoryOffersTheDaysReachedAndReplaysFromThere() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        choose(activity, "Loud and clear");
        choose(activity, "Stay put");
        choose(activity, "Sleep well, Taylor");
        choose(activity, "Answer it");
        // Rewind is enabled by hand and the HUD refreshed so that its button appears.
        story().setRewindEnabled(true);
        activity.updateHUD();
        activity.setLastShowMessageTime(0);

        activity.findViewById(R.id.rewind_story_button).performClick();
        assertEquals("Start of Story", ((Button) dialog().findViewById(R.id.popup_button_top)).getText().toString());
        assertEquals("Dawn of Day 2", ((Button) dialog().findViewById(R.id.popup_button_mid)).getText().toString());
        // Only two days have been reached, so two destinations are offered and the bottom button
        // is hidden.
        assertEquals(View.GONE, dialog().findViewById(R.id.popup_button_bottom).getVisibility());
        tap(R.id.popup_button_mid);

        List<LifeLineNotification> sequence = story().getSequence();
        int day2 = story().indexOfWayPoint("dawnofdaytwo");
        assertEquals("Good morning! I survived the night.", sequence.get(day2).alertBody);
        // After the rewind, the entry before day two's first line carries the decision
        // "dawnofdaytwo", and the new last entry has no decision.
        assertEquals("dawnofdaytwo", sequence.get(day2 - 1).decision);
        assertNull(sequence.get(sequence.size() - 1).decision);
        elapse(30);
        // Thirty seconds later the day-two choice is offered again, and the line from the earlier
        // "Answer it" branch does not come back.
        assertTrue(feed(activity).contains("Answer it | Save the battery"));
        assertFalse(feed(activity).contains("Okay, pressing the button. Here goes."));
    }

    @Test
    public void revisingAPastChoiceAsksThenReturnsToIt() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        choose(activity, "Loud and clear");
        elapse(10);
        story().setRewindEnabled(true);
        activity.setLastShowMessageTime(0);
        int choice = feed(activity).indexOf("Loud and clear | Who is this?");

        // Tapping the other option of a past choice while rewind is enabled asks before doing
        // anything.
        row(activity, choice).findViewById(R.id.buttonchoice2).performClick();
        assertEquals("Are you sure you want to reset the story back to this point?",
                ((TextView) dialog().findViewById(R.id.popup_label)).getText().toString());
        tap(R.id.popup_button_right);
        // After confirming, the sequence ends at that choice (length choice + 1), its decision is
        // cleared, and the feed shows the same number of rows.
        assertEquals(choice + 1, story().getSequence().size());
        assertNull(story().getSequence().get(choice).decision);
        assertEquals(choice + 1, feed(activity).size());
        // The story variables return to their values at that point, so $trust reads "0".
        assertEquals("0", ((Map<?, ?>) story().playerData.get("variables")).get("$trust"));

        choose(activity, "Who is this?");
        assertEquals("whois", story().getSequence().get(choice).decision);
    }

    @Test
    public void gameOverButtonUnlocksRewindAndFastModeAndOffersThem() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        choose(activity, "Loud and clear");
        choose(activity, "Stay put");
        choose(activity, "Keep watch instead");
        choose(activity, "Go and look");
        elapse(30);
        // This path of choices ends with "Game Over" as the last row of the feed.
        int over = feed(activity).indexOf("Game Over");
        assertEquals(feed(activity).size() - 1, over);
        activity.setLastShowMessageTime(0);

        // Tapping the game-over button unlocks rewind and fast mode, shows the rewind frame, and
        // opens a dialog. Its right button leads to the rewind dialog.
        row(activity, over).findViewById(R.id.buttonSystemMessage).performClick();
        assertTrue(story().getRewindEnabled());
        assertTrue(story().getFastForwardEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rewind_story_frame).getVisibility());
        assertEquals("Rate App", ((Button) dialog().findViewById(R.id.popup_button_left)).getText().toString());
        tap(R.id.popup_button_right);
        assertEquals("How far back in the story would you like to rewind?",
                ((TextView) dialog().findViewById(R.id.popup_label)).getText().toString());
    }

    @Test
    public void rateAppOpensTheStoreListingOrDoesNothing() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        activity.findViewById(R.id.rate_game_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The rate button starts a VIEW intent for the app's store listing.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.telvator.lifeline", intent.getDataString());

        // With activity checking on, an intent no installed activity handles cannot be started.
        // The second tap must then start nothing.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.rate_game_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationsButtonAsksTheStyleAgainWithoutRestarting() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        LifeLineNotification first = story().getSequence().get(0);
        int size = story().getSequence().size();
        // The notifications button asks for the style again. Answering right saves inbox style,
        // and the story keeps its first entry and its length.
        activity.findViewById(R.id.notifications_debug_button).performClick();
        tap(R.id.popup_button_right);
        assertTrue(saved("inboxStyleNotifications"));
        assertEquals(size, story().getSequence().size());
        assertEquals(first, story().getSequence().get(0));
        // toggleNotificationStyle flips the style and saves the new value.
        story().toggleNotificationStyle();
        assertFalse(story().getInboxStyleNotifications());
        assertFalse(saved("inboxStyleNotifications"));
    }

    @Test
    public void creditsShowTheirTextWithoutButtons() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        activity.findViewById(R.id.credits_button).performClick();
        assertEquals(app.getString(R.string.credits_dialog),
                ((TextView) dialog().findViewById(R.id.popup_label)).getText().toString());
        // Credits show their text alone, with all five popup buttons gone.
        for (int id : new int[] {R.id.popup_button_left, R.id.popup_button_right, R.id.popup_button_top,
                R.id.popup_button_mid, R.id.popup_button_bottom}) {
            assertEquals(View.GONE, dialog().findViewById(id).getVisibility());
        }
    }

    @Test
    public void reopeningInANewProcessRestoresTheStory() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        choose(activity, "Who is this?");
        elapse(30);
        // Sound is turned off so the reopen can check that this setting was saved.
        activity.findViewById(R.id.sound_switch).performClick();
        List<String> shown = feed(activity);
        int dialogs = ShadowDialog.getShownDialogs().size();

        // newProcess drops the singletons but keeps the preferences, as a real restart would.
        newProcess();
        StoryActivity reopened = launch();
        // No dialog is shown on reopen, because the style was already chosen.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The feed, the decision, the $rations variable and both settings must all come back from
        // the saved data.
        assertEquals(shown, feed(reopened));
        assertEquals("whois", story().getSequence().get(shown.indexOf("Loud and clear | Who is this?")).decision);
        assertTrue(shown.contains("I have 3 ration packs and one flashlight."));
        assertEquals("3", story().getSequence().get(shown.size() - 1).currentVariables.get("$rations"));
        assertFalse(story().getSoundState());
        assertFalse(story().getInboxStyleNotifications());
    }

    @Test
    public void debugButtonsSwitchRewindAndFastModeAvailability() {
        // The flag is set before launch so the debug buttons are shown; AppTestBase resets it
        // after each test.
        StoryActivity.debug = true;
        StoryActivity activity = startStory(R.id.popup_button_left);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rewind_enabled_button).getVisibility());
        activity.findViewById(R.id.rewind_enabled_button).performClick();
        assertTrue(story().getRewindEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rewind_story_frame).getVisibility());
        activity.findViewById(R.id.fast_mode_enabled_button).performClick();
        assertTrue(story().getFastForwardEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fast_mode_frame).getVisibility());
        // Each tap flips availability, and the matching frame is shown or hidden with it.
        activity.findViewById(R.id.rewind_enabled_button).performClick();
        assertFalse(story().getRewindEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.rewind_story_frame).getVisibility());
    }

    @Test
    public void adsAndPublisherSdkRunThroughTheStandIns() {
        StoryActivity activity = startStory(R.id.popup_button_left);
        // Starting the story logs one initialisation, one level start and one interstitial
        // request.
        assertEquals(1, count("bfgManager", "initializeWithActivity: StoryActivity"));
        assertEquals(1, count("bfgGameReporting", "logLevelStart: Start"));
        assertEquals(1, count("AdInstlManager", "requestAndshow"));
        controller.pause().resume();
        // A resume without a dismissal requests no new interstitial. After onAdDismiss, the next
        // resume requests one again.
        assertEquals(1, count("AdInstlManager", "requestAndshow"));
        activity.onAdDismiss();
        controller.pause().resume();
        assertEquals(2, count("AdInstlManager", "requestAndshow"));

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is the last child added to the content view.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof AdViewStream);
        activity.onClosedAd();
        assertEquals(View.GONE, banner.getVisibility());
        // Closing the banner hides it. Five minutes later a new visible banner has been added
        // after it.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        View next = content.getChildAt(content.getChildCount() - 1);
        assertTrue(next instanceof AdViewStream && next != banner);
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void timberLinesReachCrashReporting() {
        // Only launch runs first; the first dialog is left unanswered.
        launch();
        Timber.e(new IllegalStateException("boom"), "story failed");
        boolean line = false;
        boolean exception = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The message must appear as a log line tagged "Crashlytics", and the throwable must
            // be logged alongside it.
            line |= "Crashlytics".equals(item.tag) && item.msg.startsWith("story failed");
            exception |= item.throwable != null && "boom".equals(item.throwable.getMessage());
        }
        assertTrue(line && exception);
    }
}
