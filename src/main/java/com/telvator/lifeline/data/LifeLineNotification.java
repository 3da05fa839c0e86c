/*
 * Holds one story message: fire time, category, body text, a decision, a waypoint and a variable
 * map. Each of the three constructors fills only some of these fields.
 */
package com.telvator.lifeline.data;

import java.util.HashMap;

public class LifeLineNotification {
		
		public long firetime;
		public String category;
		public String alertBody;
		public String decision;
		public String waypoint;
		
		public HashMap<String, String>currentVariables;
		
		public LifeLineNotification(double time, String category, String alertBody, String decision) {
			// The cast drops the fraction, so 12.9 becomes 12.
			this.firetime = (long)time;
			this.category = category;
			this.alertBody = alertBody; 
			this.decision = decision;
		};
		
		public LifeLineNotification(String alertBody, double time) {
			this.alertBody = alertBody;
			this.firetime = (long)time;
		};
		
		public LifeLineNotification(String alertBody, String category, double time) {
			this.alertBody = alertBody;
			this.category = category;
			this.firetime = (long)time;
		};
}
