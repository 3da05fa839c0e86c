package com.telvator.lifeline;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvator.lifeline.data.LifeLineNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric creates and resumes StoryActivity as Android does, the first-launch
 * notification dialog is answered, the story runs in real time until its first choice shows,
 * and the feed is printed. Not a test: it asserts nothing. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: Robolectric's MediaPlayer reads no files, so it is told the sounds exist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup runs create, start, resume and visible, so the first-launch dialog is already
        // showing.
        StoryActivity activity = Robolectric.buildActivity(StoryActivity.class).setup().get();
        // The left answer is one notification per message.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_button_left).performClick();
        // Each round sleeps a real second as well as running a second of looper time. The loop
        // stops after 60 rounds even if no choice has appeared.
        for (int second = 0; second < 60 && !hasChoiceRow(activity); second++) {
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        System.out.println(rows(activity));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        System.out.println("Scheduled alarms: " + shadowOf(alarms).getScheduledAlarms().size());
    }

    static boolean hasChoiceRow(StoryActivity activity) {
        for (LifeLineNotification row : activity.adapter.notificationList) {
            // A choice row's body is the literal "CHOICE".
            if ("CHOICE".equals(row.alertBody)) {
                return true;
            }
        }
        return false;
    }

    /** The feed as it shows: each row's text, and a choice row's two labels. */
    static String rows(StoryActivity activity) {
        StringBuilder feed = new StringBuilder();
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            // No convertView is passed, so each row is inflated fresh from its current item.
            View row = activity.adapter.getView(i, null, activity.mListView);
            View title = row.findViewById(R.id.title);
            View choice = row.findViewById(R.id.buttonchoice1);
            View gameOver = row.findViewById(R.id.buttonSystemMessage);
            // Rows with none of the three views print "...", as the typing spinner does.
            if (title != null) {
                feed.append(((TextView) title).getText());
            } else if (choice != null) {
                feed.append(((Button) choice).getText()).append(" | ")
                        .append(((Button) row.findViewById(R.id.buttonchoice2)).getText());
            } else if (gameOver != null) {
                feed.append(((Button) gameOver).getText());
            } else {
                feed.append("...");
            }
            feed.append('\n');
        }
        return feed.toString();
    }
}
