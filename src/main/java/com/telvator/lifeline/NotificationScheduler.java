/*
 * Turns each story alarm broadcast into a posted notification. onReceive reads the message, title
 * and id extras and builds a notification whose tap opens StoryActivity. When the player chose
 * inbox style, the message is appended to the list StoryData returns from getCurrentNotifications.
 * Every line in that list is then re-posted under INBOX_ID, so the single notification grows with
 * each alarm. In the other style, each message is posted under the id its alarm carried.
 */
package com.telvator.lifeline;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.telvator.lifeline.data.StoryData;

import java.util.List;

/**
 * Receives the story alarms that StoryData schedules and posts each message as a notification:
 * one notification per message, or one inbox-style notification gathering them all.
 */
public class NotificationScheduler extends BroadcastReceiver {

    /** The id of the single inbox-style notification. */
    public static final int INBOX_ID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras read as null text. A missing id reads as 0, which is the same value as
        // INBOX_ID.
        String message = intent.getStringExtra("message");
        String title = intent.getStringExtra("title");
        int id = intent.getIntExtra("id", 0);
        StoryData storyData = StoryData.getInstance(context);

        // NEW_TASK is needed because a receiver's context is not an activity. SINGLE_TOP lets a
        // StoryActivity already on top take the tap instead of a second copy being stacked.
        Intent open = new Intent(context, StoryActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, 0));

        // The inbox branch overrides both the content shown and the id chosen above.
        if (storyData.getInboxStyleNotifications()) {
            // The new entry must stay in the list StoryData hands back, because the next alarm
            // rebuilds the inbox from it. After alarms "first" then "second", the lines are first,
            // second.
            List<NotificationUpdateObject> messages = storyData.getCurrentNotifications();
            messages.add(new NotificationUpdateObject(message));
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle().setBigContentTitle(title);
            for (NotificationUpdateObject update : messages) {
                inbox.addLine(update.message);
            }
            // The number is the count of gathered lines, for example 2 after two alarms.
            builder.setStyle(inbox).setNumber(messages.size());
            // Posting every inbox update under one id makes each post replace the previous one
            // instead of adding another.
            id = INBOX_ID;
        }
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * One message gathered into the inbox-style notification.
     */
    public static class NotificationUpdateObject {
        public String message;

        public NotificationUpdateObject(String message) {
            this.message = message;
        }
    }
}
