/*
 * Holds one story choice: the button title, the identifier StoryListAdapter sends to StoryData
 * when it is picked, and a destructive flag, plus two nested event types, one empty and one
 * carrying a notification list.
 */
package com.telvator.lifeline.data;

import java.util.List;

public class Action {
	
	public boolean destructive;
	public String title;	
	public String identifier;
	
	public Action(String title, String identifier, boolean destructive) {
		this.destructive = destructive;
		this.title = title;
		this.identifier = identifier;
	}
	
	public static class StoryDataUpdated {

	    }
	
	public static class StoryDataNotificationEvent {

        public List<LifeLineNotification> lifeLineNotifications;

        public StoryDataNotificationEvent(List<LifeLineNotification>notifications) {
            lifeLineNotifications = notifications;
        }
    }
}
