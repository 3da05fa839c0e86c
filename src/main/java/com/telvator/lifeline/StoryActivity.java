/*
 * Shows the story screen: a list of the story messages that have come due, a menu tray that slides
 * up with music, sound, fast-mode, rewind, rating and credits buttons, custom popup dialogs, and
 * banner and interstitial ads. Story state lives in the StoryData singleton; getCurrentSequence
 * reads it and schedules the next refresh, and update redraws the list from it whenever onResume
 * runs, a StoryDataUpdated bus event arrives or one of its own timers fires. Menu buttons change
 * StoryData and then call updateHUD to relabel themselves. Every prompt goes through showMessage,
 * which builds a dialog from a parameter map and reports the chosen button to a Callback.
 */
package com.telvator.lifeline;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.lifeline.data.Action;
import com.telvator.lifeline.data.LifeLineNotification;
import com.telvator.lifeline.data.StoryData;
import com.kyview.AdViewStream;
import com.kyview.AdViewTargeting;
import com.kyview.interfaces.AdInstlInterface;
import com.kyview.interfaces.AdViewInterface;
import com.kyview.screen.interstitial.AdInstlManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Acts as listener for both the interstitial manager and the banner view, so the ad callbacks at
 * the end of the class serve both kinds of ad.
 */
public class StoryActivity extends bfgActivity implements AdInstlInterface, AdViewInterface {

    /**
     * Created again on each showBanner call that runs while isBanner is false, so after a close
     * and the five-minute wait this field points at a new view.
     */
    private AdViewStream adStream;//Banner广告窗口
    private AdInstlManager adInstlManager;//插屏广告的管理器
    /**
     * Set when an interstitial is requested in onResume and cleared in onAdDismiss, so at most one
     * request is in flight across repeated resumes.
     */
    private boolean isInstl = false;//插屏广告是否呼出了
    /**
     * Guards showBanner; without it every onResume would stack one more banner view on top of the
     * content.
     */
    private boolean isBanner = false;//Banner广告是否呼出了
    /**
     * Adds the banner as an extra content view, centred across the top, so it overlays the layout
     * set in onCreate instead of taking part in it.
     */
    private void showBanner(){
        if(!isBanner) {
            adStream = new AdViewStream(this, "YOUR_ADVIEW_APP_KEY");
            adStream.setAdViewInterface(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
            this.addContentView(adStream, layoutParams);
            isBanner = true;
        }
    }
    @Override
    public void onClosedAd() {
        // Marks the current banner closed and clears the guard so the timer's showBanner call can
        // add a fresh one.
        adStream.setClosed(true);
        isBanner = false;
        // 1000*60*5 is 300000 ms, five minutes; the one-second ticks do nothing, and only onFinish
        // matters.
        new CountDownTimer(1000*60*5,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                // Runs after the five minutes; isBanner is false by then, unless something else
                // showed a banner first, so a new banner view is added.
                showBanner();
            }
        }.start();
    }

    /**
     * Static and read only in updateHUD, where it decides whether the rewind and fast-mode enable
     * toggles are shown.
     */
    public static boolean debug = false;

    /**
     * Holds the most recently created instance; it stays null until the first onCreate and is
     * never cleared in this class.
     */
    private static StoryActivity sSharedStoryActivity;

    private static CrashlyticsTree sCrashlyticsTree;

    /**
     * Gives other classes a way to reach the live activity; callers get null if no StoryActivity
     * has been created yet.
     */
    public static StoryActivity getInstance() {
        return sSharedStoryActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so code reached later in onCreate can already find this activity through
        // getInstance.
        sSharedStoryActivity = this;
        //这里配置插屏的切换模式
        AdViewTargeting.setInstlSwitcherMode(AdViewTargeting.InstlSwitcher.CANCLOSED);
        // The interstitial manager is created here but only asked to load and show an ad in
        // onResume.
        adInstlManager = new AdInstlManager(this, "YOUR_ADVIEW_APP_KEY");
        adInstlManager.setAdViewInterface(this);
        //这里配置Banner的切换模式
        AdViewTargeting.setHtml5Switcher(this,
                AdViewTargeting.Html5Switcher.SUPPORT);
        AdViewTargeting.setAdMobSize(AdViewTargeting.AdMobSize.BANNER);
        AdViewTargeting.setBannerSwitcherMode(AdViewTargeting.BannerSwitcher.CANCLOSED);

        //这里初始化Big Fish SDK
        bfgManager.initializeWithActivity(this, savedInstanceState);
        // Runs before setContentView, so the SDK hooks are in place before any view exists.
        bfgManager.activityCreated(this);

        // Planted once per process, so a recreated activity does not log every line twice.
        if (sCrashlyticsTree == null) {
            sCrashlyticsTree = new CrashlyticsTree();
            Timber.plant(sCrashlyticsTree);
        }

        // The engine is taken from the application context, so it outlives this activity and keeps
        // playing across activity recreation until paused.
        mAudioEngine = AudioEngine.sharedInstance(getApplicationContext());
        Constants.initAudioEngine(getApplicationContext(), mAudioEngine);

        setContentView(R.layout.activity_story);

        // The activity is registered on the bus so update receives StoryDataUpdated events, until
        // onDestroy unregisters it.
        BusProvider.getInstance().register(this);

        // The adapter starts with an empty list; the real sequence is swapped in by update, and
        // that first update sees length zero and jumps straight to the bottom.
        List<LifeLineNotification> notificationList = new ArrayList<LifeLineNotification>();
        adapter = new StoryListAdapter(this, notificationList);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(adapter);

        mStoryFrameLayout = (FrameLayout) findViewById(R.id.story_frame_layout);
        menuButton =        (ImageButton) findViewById(R.id.menu_button);
        mMenuLayout =           (LinearLayout) findViewById(R.id.menu_layout);
        menuButtonIconClose =   (ImageView) findViewById(R.id.menu_button_close_image);
        menuButtonIconMenu =    (ImageView) findViewById(R.id.menu_button_menu_image);
        mRatingButton =     (Button) findViewById(R.id.rate_game_button);
        mRewindButton =     (Button) findViewById(R.id.rewind_story_button);
        mFastModeButton =   (Button) findViewById(R.id.fast_mode_button);
        mFastModeImage =    (ImageView) findViewById(R.id.fast_mode_image);
        mFastModeFrame =    (FrameLayout) findViewById(R.id.fast_mode_frame);
        mRewindStoryFrame = (FrameLayout) findViewById(R.id.rewind_story_frame);
        mRewindEnabledButton =      (Button) findViewById(R.id.rewind_enabled_button);
        mFastModeEnabledButton =    (Button) findViewById(R.id.fast_mode_enabled_button);
        mMenuButtonFrameLayout =    (FrameLayout) findViewById(R.id.menu_button_frame_layout);
        mDebugButtonsLayout =       (LinearLayout) findViewById(R.id.debug_buttons_layout);
        mSoundButtonsLayout =       (LinearLayout) findViewById(R.id.sound_buttons_layout);
        mNotificationToggleButton = (Button) findViewById(R.id.notifications_debug_button);
        mCreditsButton =            (Button) findViewById(R.id.credits_button);

        // Measurements have to wait until layout is done, because getTop and getHeight return zero
        // while onCreate is still running.
        ViewTreeObserver viewTreeObserver = mMenuLayout.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed on the first call so the tray is only pushed down once and later redraws
                // do not reset its position.
                mMenuLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                mButtonHeight = Math.abs(mSoundSwitch.getTop() - mRatingButton.getTop());

                // this is for animation....
                mMenuLayout.setTranslationY(mMenuLayout.getHeight() - mMenuButtonFrameLayout.getHeight());

                // Returning true lets this first frame draw with the new translation.
                return true;
            }
        });

        mMenuButtonsLayout = (LinearLayout) findViewById(R.id.menu_buttons_layout);
        mMusicSwitch = (Button) findViewById(R.id.music_switch);
        mSoundSwitch = (Button) findViewById(R.id.sound_switch);

        // Must come after every findViewById above, since updateHUD touches the music, sound,
        // fast, rewind and enable buttons and frames.
        updateHUD();

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/LetterGothicStd.otf");
        mMusicSwitch.setTypeface(tf);
        mSoundSwitch.setTypeface(tf);
        mRatingButton.setTypeface(tf);
        mRewindButton.setTypeface(tf);
        mFastModeButton.setTypeface(tf);
        mRewindEnabledButton.setTypeface(tf);
        mFastModeEnabledButton.setTypeface(tf);
        mCreditsButton.setTypeface(tf);

        // The menu button toggles the tray using isHUDVisible, which showHUD and hideHUD keep in
        // step with the tray's position.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isHUDVisible) {
                    showHUD();
                } else {
                    hideHUD();
                }
            }
        });

        mMusicSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap sound plays before the state flips, so the click is heard whatever the
                // sound state turns into.
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());

                // Music state is stored in StoryData, so the choice survives restarts and onResume
                // can restart the ambience from it.
                if (!StoryData.getInstance(getApplicationContext()).getMusicState()) {
                    mAudioEngine.playMusic(getApplicationContext(), R.raw.ambience);
                    StoryData.getInstance(getApplicationContext()).setMusicState(true);
                } else {
                    mAudioEngine.pauseMusic(getApplicationContext(), true);
                    StoryData.getInstance(getApplicationContext()).setMusicState(false);
                }

                updateHUD();
            }
        });

        mSoundSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());

                if (!StoryData.getInstance(getApplicationContext()).getSoundState()) {
                    StoryData.getInstance(getApplicationContext()).setSoundState(true);
                } else {
                    StoryData.getInstance(getApplicationContext()).setSoundState(false);
                }

                updateHUD();
            }
        });

        // The tray closes first, so the rewind dialog is not shown over an open menu.
        mRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHUD();
                showRewindConfirmation();
            }
        });
        mRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHUD();
                rateApp();
            }
        });
        mFastModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());

                // Turning fast mode on needs confirmation, so this branch only opens the dialog
                // and the state changes later in its callback; turning it off happens at once.
                if (!StoryData.getInstance(getApplicationContext()).getFastState()) {
                    showFastConfirmation();
                } else {
                    StoryData.getInstance(getApplicationContext()).setFastState(false);
                }

                // Right after the dialog opens, the fast state has not changed yet, so this call
                // redraws the old labels; the dialog's own click handler calls updateHUD again
                // after the callback.
                updateHUD();
            }
        });
        // The debug toggles show or hide the rewind and fast frames in updateHUD, and showHUD is
        // called again so the tray height takes in the changed row count.
        mRewindEnabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());

                if (!StoryData.getInstance(getApplicationContext()).getRewindEnabled()) {
                    StoryData.getInstance(getApplicationContext()).setRewindEnabled(true);
                } else {
                    StoryData.getInstance(getApplicationContext()).setRewindEnabled(false);
                }

                updateHUD();
                showHUD();
            }
        });
        mFastModeEnabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());

                if (!StoryData.getInstance(getApplicationContext()).getFastForwardEnabled()) {
                    StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(true);
                } else {
                    StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(false);
                }

                updateHUD();
                showHUD();
            }
        });

        mNotificationToggleButton.setTypeface(tf);
        mNotificationToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHUD();
                // Passing false only changes the notification style; true is passed only on a
                // first run, where it also starts the story.
                showNotificationSettings(false);
            }
        });
        mCreditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHUD();
                showCredits();
            }
        });

        // An empty due sequence means nothing in the story has fired yet, so first-time players
        // pick a notification style and that choice triggers the Start waypoint.
        if (getCurrentSequence().size() == 0) {
            showNotificationSettings(true);
        }
    }

    /**
     * Each toggle is labelled with the action it will take, not its current state: with music on
     * the button reads music_off and uses the chosen background.
     */
    public  void updateHUD() {
        if (StoryData.getInstance(this).getMusicState()) {
            mMusicSwitch.setText(getString(R.string.music_off));
            mMusicSwitch.setBackgroundResource(R.drawable.choice_btn_chosen);
        } else {
            mMusicSwitch.setText(getString(R.string.music_on));
            mMusicSwitch.setBackgroundResource(R.drawable.choice_btn);
        }

        if (StoryData.getInstance(this).getSoundState()) {
            mSoundSwitch.setText(getString(R.string.sound_off));
            mSoundSwitch.setBackgroundResource(R.drawable.choice_btn_chosen);
        } else {
            mSoundSwitch.setText(getString(R.string.sound_on));
            mSoundSwitch.setBackgroundResource(R.drawable.choice_btn);
        }

        if (StoryData.getInstance(this).getFastState()) {
            mFastModeButton.setText(getString(R.string.fast_mode_off));
            mFastModeButton.setBackgroundResource(R.drawable.choice_btn_chosen);
            mFastModeImage.setImageResource(R.drawable.icon_slow);
        } else {
            mFastModeButton.setText(getString(R.string.fast_mode_on));
            mFastModeButton.setBackgroundResource(R.drawable.choice_btn);
            mFastModeImage.setImageResource(R.drawable.icon_fast);
        }

        // When rewind is disabled its menu row is set to GONE, which is why showHUD only counts
        // this row when the flag is on.
        if (StoryData.getInstance(this).getRewindEnabled()) {
            mRewindEnabledButton.setText("rew\nON");
            mRewindEnabledButton.setBackgroundResource(R.drawable.choice_btn_chosen);

            mRewindStoryFrame.setVisibility(LinearLayout.VISIBLE);
        } else {
            mRewindEnabledButton.setText("rew\nOFF");
            mRewindEnabledButton.setBackgroundResource(R.drawable.choice_btn);

            mRewindStoryFrame.setVisibility(LinearLayout.GONE);
        }

        if (StoryData.getInstance(this).getFastForwardEnabled()) {
            mFastModeEnabledButton.setText("fast\nON");
            mFastModeEnabledButton.setBackgroundResource(R.drawable.choice_btn_chosen);

            mFastModeFrame.setVisibility(LinearLayout.VISIBLE);
        } else {
            mFastModeEnabledButton.setText("fast\nOFF");
            mFastModeEnabledButton.setBackgroundResource(R.drawable.choice_btn);

            mFastModeFrame.setVisibility(LinearLayout.GONE);
        }

        // In a normal build debug is false, so the two enable toggles are always hidden and the
        // rewind and fast rows appear only once showGameOver turns them on.
        if (debug) {
            mFastModeEnabledButton.setVisibility(Button.VISIBLE);
            mRewindEnabledButton.setVisibility(Button.VISIBLE);
        } else {
            mFastModeEnabledButton.setVisibility(Button.GONE);
            mRewindEnabledButton.setVisibility(Button.GONE);
        }
    }

    /**
     * Moves the tray to the same closed offset used in onCreate's pre-draw step, and animates it
     * there instead of jumping.
     */
    public void hideHUD() {
        mAudioEngine.playSound(R.raw.button_tap_tray, getApplicationContext());
        menuButtonIconClose.setVisibility(ImageView.INVISIBLE);
        menuButtonIconMenu.setVisibility(ImageView.VISIBLE);
        menuButtonIconMenu.setImageResource(R.drawable.menu_btn_icon_menu);

        float newY = (mMenuLayout.getHeight() - mMenuButtonFrameLayout.getHeight());
        Log.d("Lifeline", "newY = " + newY);
        mMenuLayout.animate().translationY(newY);
        isHUDVisible = false;
    }

    /**
     * The row height is measured again on every open from the current layout, so changes in
     * visibility since onCreate are taken into account.
     */
    public void showHUD() {
        mButtonHeight = Math.abs(mSoundButtonsLayout.getTop() - mRatingButton.getTop());
        mAudioEngine.playSound(R.raw.button_tap_tray, getApplicationContext());
        menuButtonIconClose.setVisibility(ImageView.VISIBLE);
        menuButtonIconMenu.setVisibility(ImageView.INVISIBLE);

        // 3.15 rows are always shown, plus one row each for rewind and fast mode when enabled. For
        // example, with a tray 1000 px tall, a 100 px button frame, 80 px rows and both rows
        // enabled, count is 5.15 and newY is 900 - 412 = 488.
        float count = 3.15f;
        if (StoryData.getInstance(getApplicationContext()).getRewindEnabled())
            count += 1.0f;
        if (StoryData.getInstance(getApplicationContext()).getFastForwardEnabled())
            count += 1.0f;

        float newY = (mMenuLayout.getHeight() - mMenuButtonFrameLayout.getHeight()) - (mButtonHeight * count);
        Log.d("Lifeline", "newY = " + newY);
        mMenuLayout.animate().translationY(newY);
        isHUDVisible = true;
    }

    @Override
    public void onResume() {
        // Only one interstitial request is made until onAdDismiss clears the flag, so going to the
        // background and back without closing the ad does not ask for another.
        if(!isInstl){
            adInstlManager.requestAndshow();
            isInstl = true;
        }
        showBanner();
        super.onResume();

        // Below API 16 the window flag is used; from 16 on, the status bar is hidden through the
        // decor view's system UI flags.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // Cancel all notifications (in case we came back to app from a notification)
        NotificationManagerCompat.from(this).cancelAll();
        // The stored list of current notifications is cleared along with the system ones, so both
        // start empty while the app is in front.
        StoryData.getInstance(this).getCurrentNotifications().clear();

        // start timer which updates our list
        update(null);

        // Music is restarted only if the saved state says it is on; onPause paused it, so this
        // resumes it on return.
        if (StoryData.getInstance(this).getMusicState()) {
            mAudioEngine.playMusic(this, R.raw.ambience);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in onCreate; if the activity were not unregistered, the bus
        // would keep a destroyed activity and keep calling update on it.
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses only when the shared player is actually playing, so pausing while music is
        // already off does nothing.
        if (mAudioEngine.mMediaPlayer.isPlaying()) {
            mAudioEngine.pauseMusic(getApplicationContext(), false);
        }
    }


    /**
     * Event Bus Receiver (otto)
     * Event called when StoryData is updated.
     */
    @Subscribe
    public void update(Action.StoryDataUpdated event)
    {
        // Auto-scroll happens only when the list changed length and the user was already near the
        // bottom. For example, if the old adapter held 10 rows and the last visible position is 8
        // or 9, it scrolls; at 5 it does not.
        boolean shouldScroll = false;

        int currentLength = adapter.notificationList.size();
        List<LifeLineNotification> newSequence = getCurrentSequence();

        // adapter.getCount is read before the new list is assigned on the next line, so the
        // near-bottom test uses the rows that were on screen.
        if ( (currentLength != newSequence.size()) && (mListView.getLastVisiblePosition() >= adapter.getCount() - 2) ) {
            shouldScroll = true;
        }
        adapter.notificationList = newSequence;

        boolean smoothScroll = true;
        // On the first fill every row is marked visible and the list jumps without smooth
        // scrolling, so the past history appears at once.
        if (currentLength == 0) {
            smoothScroll = false;
            shouldScroll = true;

            mVisibleRows = new ArrayList<Boolean>();
            for (int i = 0; i < adapter.notificationList.size(); i++) {
                mVisibleRows.add(true);
            }
        } else if (adapter.notificationList.size() < mVisibleRows.size()) {
            if (adapter.notificationList.size() == 0) {
                mVisibleRows = new ArrayList<Boolean>();
            } else {
                mVisibleRows = new ArrayList<Boolean>(mVisibleRows.subList(0, adapter.notificationList.size()));
            }
        }

        // This fires off the rendering of all the list items.
        adapter.notifyDataSetChanged();

        // on first fill, update again shortly afterwards
        if (currentLength == 0) {
            // A second pass 500 ms after the first fill runs the scroll again, once the rows have
            // been laid out.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    update(new Action.StoryDataUpdated());
                }
            }, 500);
        }

        if (shouldScroll) {
            final boolean tmpSmoothScroll = smoothScroll;
            // Posted so the scroll runs after the list has processed notifyDataSetChanged and
            // knows its new row count and height.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // An offset of the list height minus two rows puts the last row about two rows
                    // above the bottom edge, clear of the menu button; the smooth scroll takes
                    // 1250 ms.
                    int offset = mListView.getHeight() - (mButtonHeight * 2);
                    if (tmpSmoothScroll) {
                        if (Build.VERSION.SDK_INT < 16) {
                            mListView.setSelection(adapter.getCount() - 1);
                        } else {
                            mListView.smoothScrollToPositionFromTop(adapter.getCount() - 1, offset, 1250);
                        }
                    } else {
                        mListView.setSelection(adapter.getCount() - 1);
                    }
                }
            });
        }
    }

    public boolean isPositionVisible(int position)
    {
        // Positions past the end of the flag list count as not visible, so new rows stay hidden
        // until setPositionVisible marks them.
        return position < mVisibleRows.size() && mVisibleRows.get(position);
    }

    public void setPositionVisible(int position)
    {
        // Pads with false up to the position first, so marking row 7 in a 5-entry list adds
        // entries 5 and 6 as hidden and then sets 7.
        while (position >= mVisibleRows.size()) {
            mVisibleRows.add(false);
        }
        mVisibleRows.set(position, true);
    }

    /**
     * Walks the stored sequence in order and keeps every item whose firetime has passed, stopping
     * at the first item not yet due, so later items are left out even if their own time has
     * passed.
     */
    public List<LifeLineNotification> getCurrentSequence()
    {
        List<LifeLineNotification> validSequence = new ArrayList<>();
        List<LifeLineNotification> sequence = StoryData.getInstance(this).getSequence();
        long currentTime = System.currentTimeMillis();
        long minDelta = 0;

        for (LifeLineNotification item : sequence) {
            long delta = item.firetime - currentTime;
            if (delta < 0) {
                validSequence.add(item);
            } else {
                // If the next item is due within 15000 ms, a SPINNER placeholder with time 0.0 is
                // added at the end so the list shows that a message is on its way.
                if (delta < 1000 * 15) // 15 sec
                {
                    validSequence.add(new LifeLineNotification("SPINNER", 0.0));
                }
                // The wait until the next item is kept so a refresh can be scheduled for when it
                // comes due.
                minDelta = delta;
                break;
            }
        }

        // The refresh is posted 500 ms after the item is due, so the item is certain to be in the
        // past by then. For example, an item 10000 ms away gives a refresh at 10500 ms. When
        // nothing is pending, minDelta stays 0 and nothing is scheduled.
        if (minDelta != 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    update(new Action.StoryDataUpdated());
                }
            }, 500 + minDelta);
        }

        return validSequence;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the lookup
     * finds no such resource.
     */
    public int getStatusBarHeight()
    {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Offers one button per day reached, up to three, using the vertical layout. The button index
     * plus one is the day passed to resetToDay, so Dawn of Day 2 (index 1) gives day 2.
     */
    public void showRewindConfirmation()
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", "How far back in the story would you like to rewind?");
        params.put("vertical", true);

        int daysPlayed = StoryData.getInstance(this.getApplicationContext()).daysPlayed();
        params.put("button0", "Start of Story");
        if (daysPlayed > 1)
            params.put("button1", "Dawn of Day 2");
        if (daysPlayed > 2)
            params.put("button2", "Dawn of Day 3");

        params.put("callback", new Callback() {
            public void callback(int result) {
                Log.d("Lifeline", "callback: " + result);
                // A cancelled dialog reports -1, which reaches this line as resetToDay(0).
                StoryData.getInstance(getApplicationContext()).resetToDay(result + 1);
            }
        });
        showMessage(params);
    }

    /**
     * Uses the default two-button layout, so index 0 is the left No button and 1 is the right Yes
     * button; only Yes resets to the given index.
     */
    public void showRewindConfirmation(final int index)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", "Are you sure you want to reset the story back to this point?");
        params.put("callback", new Callback() {
            public void callback(int result) {
                if (result == 1) {
                    StoryData.getInstance(getApplicationContext()).resetToIndex(index);
                }
            }
        });
        showMessage(params);
    }

    /**
     * Fast mode is switched on only in this callback, after the player taps Yes; No or cancel
     * leave it off.
     */
    public void showFastConfirmation()
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", "Fast Mode is not the recommended Lifeline experience, but it can be useful for skipping delays that you’ve waited through before.\n\nFast Mode will take effect the next time you make or revise a choice in the story.\n\nAre you sure?");
        params.put("callback", new Callback() {
            public void callback(int result) {
                if (result == 1) {
                    StoryData.getInstance(getApplicationContext()).setFastState(true);
                    updateHUD();
                }
            }
        });
        showMessage(params);
    }

    /**
     * Ending a path unlocks rewind and fast mode, and updateHUD plus update refresh the menu rows
     * and the list before the dialog opens.
     */
    public void showGameOver()
    {
        // enable rewind and fast mode
        StoryData.getInstance(getApplicationContext()).setRewindEnabled(true);
        StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(true);
        updateHUD();
        update(null);

        HashMap<String, Object> params = new HashMap<>();
        params.put("text", "Taylor has reached the end of this path.\n\nYou can now explore the rest of the story: tap on any past choice to change your response, or rewind to a specific day.\n\nYou may also activate Fast Mode in the main menu.");
        params.put("button0", "Rate App");
        params.put("button1", "Rewind Story");
        // The buttons are in the horizontal layout: 0 is the left Rate App button and 1 the right
        // Rewind Story button; -1 from cancelling does nothing.
        params.put("callback", new Callback() {
            public void callback(int result) {
                if (result == 1) {
                    showRewindConfirmation();
                } else if (result == 0) {
                    rateApp();
                }
            }
        });
        showMessage(params);
    }

    public void showNotificationSettings(final boolean startGame)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", getText(R.string.notification_settings_dialog));
        params.put("button0", "分别通知");
        params.put("button1", "聚集通知");
        // Index 1 turns on inbox-style notifications and 0 turns them off, while -1 from
        // cancelling keeps the old setting but still starts the game when startGame is true.
        params.put("callback", new Callback() {
            public void callback(int result) {
                if (result == 1) {
                    StoryData.getInstance(getApplicationContext()).setInboxStyleNotifications(true);
                } else if (result == 0) {
                    StoryData.getInstance(getApplicationContext()).setInboxStyleNotifications(false);
                }
                if (startGame) {
                    StoryData.getInstance(getApplicationContext()).triggerWayPoint("Start");
                }
            }
        });
        showMessage(params);
    }

    /**
     * With noButtons set there is no callback, so the credits dialog can only be closed by
     * cancelling it.
     */
    public void showCredits()
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", getText(R.string.credits_dialog));
        params.put("noButtons", true);
        showMessage(params);
    }

    /**
     * Recognised keys are text, callback, noButtons, vertical and button0 to button2. noButtons
     * takes priority over vertical, and with neither set the two-button layout is used.
     */
    public void showMessage(HashMap<String, Object> params)
    {
        long currentTime = System.currentTimeMillis();
        // With a debounce of 3, a call is ignored unless the last dialog was shown at least 3000
        // ms ago, or the last time was reset to 0 when a dialog closed.
        if (mLastShowMessageTime <= currentTime - (1000 * mLastShowMessageTimeDebounce)) {
            mLastShowMessageTime = currentTime;

            final Dialog alertDialog = new Dialog(this);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View dialogView = getLayoutInflater().inflate(R.layout.confirmation_popup, null);
            alertDialog.setContentView(dialogView);
            final Callback callback = (Callback) params.get("callback");

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/LetterGothicStd.otf");

            TextView textView = (TextView) dialogView.findViewById(R.id.popup_label);
            if (params.get("text") != null) {
                textView.setText((String) params.get("text"));
                textView.setTypeface(tf);
            }

            // One listener serves all buttons; each button's tag holds its index, 0 to 2, which is
            // passed to the callback before the dialog is dismissed.
            View.OnClickListener buttonClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset first so a dialog opened from within the callback, such as the rewind
                    // prompt after game over, is not blocked by the debounce.
                    mLastShowMessageTime = 0;

                    mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());

                    if (callback != null) {
                        callback.callback((Integer) v.getTag());
                        updateHUD();
                    }
                    alertDialog.dismiss();
                }
            };

            // In the vertical layout, buttons with no label are set to GONE, so the rewind prompt
            // shows only as many buttons as days reached.
            if (params.get("noButtons") != null && ((Boolean) params.get("noButtons")) == true) {
                dialogView.findViewById(R.id.popup_button_left)  .setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_right) .setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_top)   .setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_mid)   .setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
            } else if (params.get("vertical") != null && ((Boolean) params.get("vertical")) == true) {
                dialogView.findViewById(R.id.popup_button_left)  .setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_right) .setVisibility(View.GONE);

                if (params.get("button0") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_top)).setText((String) params.get("button0"));
                    dialogView.findViewById(R.id.popup_button_top).setTag(0);
                    dialogView.findViewById(R.id.popup_button_top).setOnClickListener(buttonClicked);
                    ((Button) dialogView.findViewById(R.id.popup_button_top)).setTypeface(tf);
                }
                else
                    dialogView.findViewById(R.id.popup_button_top)   .setVisibility(View.GONE);

                if (params.get("button1") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_mid)).setText((String) params.get("button1"));
                    dialogView.findViewById(R.id.popup_button_mid).setTag(1);
                    dialogView.findViewById(R.id.popup_button_mid).setOnClickListener(buttonClicked);
                    ((Button) dialogView.findViewById(R.id.popup_button_mid)).setTypeface(tf);
                }
                else
                    dialogView.findViewById(R.id.popup_button_mid)   .setVisibility(View.GONE);

                if (params.get("button2") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom)).setText((String) params.get("button2"));
                    dialogView.findViewById(R.id.popup_button_bottom).setTag(2);
                    dialogView.findViewById(R.id.popup_button_bottom).setOnClickListener(buttonClicked);
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom)).setTypeface(tf);
                }
                else
                    dialogView.findViewById(R.id.popup_button_bottom)   .setVisibility(View.GONE);
            } else {
                // Horizontal mode always shows both side buttons, with No and Yes as default
                // labels, tagged 0 (left) and 1 (right).
                dialogView.findViewById(R.id.popup_button_top)   .setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_mid)   .setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);

                if (params.get("button0") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_left)).setText((String) params.get("button0"));
                } else {
                    ((Button) dialogView.findViewById(R.id.popup_button_left)).setText("No");
                }
                ((Button) dialogView.findViewById(R.id.popup_button_left)).setTypeface(tf);
                dialogView.findViewById(R.id.popup_button_left).setTag(0);
                dialogView.findViewById(R.id.popup_button_left).setOnClickListener(buttonClicked);

                if (params.get("button1") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_right)).setText((String) params.get("button1"));
                } else {
                    ((Button) dialogView.findViewById(R.id.popup_button_right)).setText("Yes");
                }
                dialogView.findViewById(R.id.popup_button_right).setTag(1);
                dialogView.findViewById(R.id.popup_button_right).setOnClickListener(buttonClicked);
                ((Button) dialogView.findViewById(R.id.popup_button_right)).setTypeface(tf);
            }

            // A fully transparent background drawable lets the inflated popup layout draw its own
            // shape without the dialog's default frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            // The dialog has its own window, so the fullscreen setting from the activity is
            // applied to it as well.
            if (Build.VERSION.SDK_INT < 16) {
                alertDialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                View decorView = alertDialog.getWindow().getDecorView();
                // Hide the status bar.
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }

            // Cancelling, for example with back or by tapping outside, also clears the debounce
            // and reports -1, so callbacks have to treat -1 as no choice.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLastShowMessageTime = 0;

                    if (callback != null) {
                        callback.callback(-1);
                    }
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Shifts the last-shown time so the debounce window ends delta seconds from now.
     */
    public void setLastShowMessageTime(double delta)
    {
        long currentTime = System.currentTimeMillis();
        // For example, with a debounce of 3 and delta 1, the last time becomes now minus 2000 ms,
        // so showMessage stays blocked for about one more second.
        mLastShowMessageTime = currentTime - (long) ((mLastShowMessageTimeDebounce - delta) * 1000);
    }

    public void rateApp()
    {
        Uri uri;
        Intent goToMarket;

        if ("google".equalsIgnoreCase("GOOGLE")) {
            // Opens this app's own page in the store app; if no activity can handle the URI, the
            // exception is caught and nothing happens.
            uri = Uri.parse("market://details?id=" + getPackageName());
            goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
            }
        } else {
            uri = Uri.parse("amzn://apps/android?p=" + getPackageName());
            goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * result is the tag of the tapped button (0, 1 or 2) or -1 when the dialog was cancelled.
     */
    public interface Callback {
        void callback(int result);
    }

    @Override
    public void onAdDismiss() {
        isInstl = false;
    }

    @Override
    public void onClickAd() {

    }

    @Override
    public void onDisplayAd() {

    }

    @Override
    public void onReceivedAd(int arg0, View arg1) {

    }

    @Override
    public void onReceivedAdFailed(String obj) {

    }

    /**
     * Tracks whether the tray is open so the menu button knows which way to toggle; it is set only
     * by showHUD and hideHUD.
     */
    Boolean isHUDVisible = false;
    int mHudHeight;
    /**
     * Distance between two menu rows in pixels; used to size the tray in showHUD and to offset the
     * final scroll position in update.
     */
    int mButtonHeight;
    FrameLayout mStoryFrameLayout;
    ListView mListView;
    StoryListAdapter adapter;
    ImageButton menuButton;
    Button mRatingButton;
    Button mRewindButton;
    Button mFastModeButton;
    Button mRewindEnabledButton;
    Button mFastModeEnabledButton;
    Button mSoundSwitch;
    Button mMusicSwitch;
    Button mCreditsButton;
    Button mNotificationToggleButton;
    ImageView menuButtonIconClose;
    ImageView menuButtonIconMenu;
    ImageView mFastModeImage;
    LinearLayout mMenuButtonsLayout;
    LinearLayout mMenuLayout;
    LinearLayout mDebugButtonsLayout;
    LinearLayout mSoundButtonsLayout;
    FrameLayout mMenuButtonFrameLayout;
    FrameLayout mFastModeFrame;
    FrameLayout mRewindStoryFrame;

    /**
     * One flag per list row, read by isPositionVisible and set by setPositionVisible; update
     * rebuilds it on the first fill and trims it when the sequence shrinks.
     */
    ArrayList<Boolean> mVisibleRows = new ArrayList<>();

    /**
     * Time in milliseconds when the last dialog was shown; 0 means the next showMessage call is
     * allowed straight away.
     */
    long mLastShowMessageTime = 0;
    /**
     * The debounce length, in seconds, not milliseconds; showMessage and setLastShowMessageTime
     * both multiply it by 1000.
     */
    long mLastShowMessageTimeDebounce = 3;

    /**
     * Shared engine from AudioEngine.sharedInstance; onPause reads its mMediaPlayer field directly
     * to check whether music is playing.
     */
    private AudioEngine mAudioEngine;
}
