package com.telvator.lifeline;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.telvator.lifeline.data.LifeLineNotification;
import com.telvator.lifeline.data.StoryData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Each test starts as a new app process would; the helpers act as the player does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Every launched activity, so newProcess can unregister the live ones from the shared bus.
     */
    private final List<StoryActivity> activities = new ArrayList<>();
    /** The last launched activity's lifecycle. */
    protected ActivityController<StoryActivity> controller;

    @Before
    public void setUpHost() {
        // The host's part: Robolectric's MediaPlayer reads no files, so it is told the sounds exist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        newProcess();
    }

    @After
    public void tearDownHost() {
        newProcess();
        // debug is static and would otherwise carry into the next test.
        StoryActivity.debug = false;
    }

    /** Drops the app's singletons as a new process would; the saved preferences stay. */
    protected void newProcess() {
        for (StoryActivity activity : activities) {
            // A destroyed activity has already left the bus, and Otto throws when asked to
            // unregister a subscriber a second time.
            if (!activity.isDestroyed()) {
                BusProvider.getInstance().unregister(activity);
            }
        }
        activities.clear();
        try {
            // These names must match the private static fields. A rename surfaces here as an
            // AssertionError.
            for (Field field : Arrays.asList(StoryData.class.getDeclaredField("SharedStoryData"),
                    AudioEngine.class.getDeclaredField("sSharedInstance"),
                    StoryActivity.class.getDeclaredField("sCrashlyticsTree"))) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Trees planted by earlier launches would otherwise keep receiving log lines.
        Timber.uprootAll();
    }

    protected StoryActivity launch() {
        controller = Robolectric.buildActivity(StoryActivity.class).setup();
        StoryActivity activity = controller.get();
        activities.add(activity);
        return activity;
    }

    /** First launch, answering the notification-style dialog (left: one each, right: inbox). */
    protected StoryActivity startStory(int answer) {
        StoryActivity activity = launch();
        tap(answer);
        return activity;
    }

    protected static StoryData story() {
        return StoryData.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Lets story time pass: the script's firetimes move back and the main looper runs as long. */
    protected static void elapse(long seconds) {
        for (LifeLineNotification notification : story().getSequence()) {
            // Story time moves by pulling every firetime back rather than moving the clock. For
            // example, elapse(5) makes a message due in 5 s due now.
            notification.firetime -= seconds * 1000;
        }
        // The extra second lets callbacks posted for exactly the boundary run as well.
        ShadowLooper.idleMainLooper(seconds + 1, TimeUnit.SECONDS);
    }

    protected static List<String> feed(StoryActivity activity) {
        return Arrays.asList(StartApp.rows(activity).split("\n"));
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void tap(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        // Runs whatever the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** The row view the feed shows at a position. */
    protected static View row(StoryActivity activity, int position) {
        return activity.adapter.getView(position, null, activity.mListView);
    }

    /** Waits for the choice that offers this label and taps it. */
    protected static void choose(StoryActivity activity, String label) {
        // Waits up to 600 s of story time in 5 s steps, which is 120 rounds.
        for (int wait = 0; wait < 600; wait += 5) {
            for (int i = 0; i < activity.adapter.getCount(); i++) {
                View view = row(activity, i);
                for (int id : new int[] {R.id.buttonchoice1, R.id.buttonchoice2}) {
                    Button button = view.findViewById(id);
                    if (button != null && label.contentEquals(button.getText())
                            && ((LifeLineNotification) activity.adapter.getItem(i)).decision == null) {
                        button.performClick();
                        ShadowLooper.idleMainLooper();
                        return;
                    }
                }
            }
            elapse(5);
        }
        throw new AssertionError("no choice " + label + " in " + feed(activity));
    }
}
