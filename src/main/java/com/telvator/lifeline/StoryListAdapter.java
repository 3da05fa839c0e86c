/*
 * Turns a list of story notifications into list rows of four kinds: a looping spinner, a
 * two-button choice, a game-over button, and a line of text. getItemViewType picks the kind from
 * each notification's alertBody, and getView inflates the matching layout or reuses one through a
 * holder kept in the view's tag. A choice button either sends the picked action's identifier to
 * StoryData or, once the notification has a decision, asks StoryActivity to confirm a rewind. Rows
 * that StoryActivity has not yet marked visible fade in, play a sound, and are marked visible 250
 * ms later.
 */
package com.telvator.lifeline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvator.lifeline.data.Action;
import com.telvator.lifeline.data.LifeLineNotification;
import com.telvator.lifeline.data.StoryData;

import java.util.List;

public class StoryListAdapter extends BaseAdapter {	
	    List<LifeLineNotification> notificationList;
		private LayoutInflater mInflater;
		Context context; 
		/**
		 * View type codes returned by getItemViewType; plain text rows get -1 instead, and getView
		 * handles them in its default branch.
		 */
		private static final int TYPE_SPINNER = 0;
		private static final int TYPE_CHOICE = 1;
		private static final int TYPE_GAMEOVER = 2;
		
		/**
		 * Shared engine used for both the tap sounds in click listeners and the arrival sound of
		 * each newly shown row.
		 */
		private AudioEngine mAudioEngine;		
		/**
		 * Reassigned from the font asset on each valid getView call and applied to whichever
		 * widget that row uses.
		 */
		Typeface tf;
		
	public StoryListAdapter(Context context, List<LifeLineNotification> notificationList) {
			this.context = context;
			this.notificationList = notificationList;
			this.mInflater = LayoutInflater.from(context);
			// Hands the shared engine to Constants before any row is bound.
			this.mAudioEngine = AudioEngine.sharedInstance(context);	
			Constants.initAudioEngine(context, mAudioEngine);
	}
	
	/**
	 * No row is selectable as a list item, so taps reach only the buttons inside choice and
	 * game-over rows.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public int getCount() {
		return notificationList.size();
	}

	@Override
	public Object getItem(int position) {
		return notificationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
		
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Default arrival sound; the choice, game-over and text branches each set their own
			// before the fade-in step reads it.
			int soundToPlay = R.raw.message_incoming_a;
			
			// A position past the end or a null entry skips all binding and falls through to the
			// blank text row at the bottom.
			if((position < notificationList.size()) && (notificationList.get(position) != null)) {
			
			tf = Typeface.createFromAsset(context.getAssets(), "fonts/LetterGothicStd.otf");  
			
			final LifeLineNotification notification = notificationList.get(position);
			final String category = notification.category;
			// The choice branch reads indexes 0 and 1, so a choice category needs at least two
			// actions.
			final List<Action> actions = StoryData.getInstance(context).getChoices(category);
			
			int type = getItemViewType(position);
			
			// All four holders are created, but only the one matching the type is used, and it is
			// replaced by the tagged holder when a view is reused.
			ChoiceHolder choiceHolder = new ChoiceHolder();	
			SpinnerHolder spinnerHolder = new SpinnerHolder();	
			SystemMessageHolder systemHolder = new SystemMessageHolder();
			TextHolder textHolder = new TextHolder();
			
				
				switch (type) {
					case	TYPE_CHOICE:
					
					if(convertView == null) {
					
						convertView = mInflater.inflate(R.layout.choice, parent, false);
						choiceHolder.choice1 = (Button) convertView.findViewById(R.id.buttonchoice1);
						choiceHolder.choice2 = (Button) convertView.findViewById(R.id.buttonchoice2);
						convertView.setTag(choiceHolder);
						
					} else {
						choiceHolder = (ChoiceHolder) convertView.getTag();
					}
					
		    		
		    		// Text, font and listener are set on every bind, so a reused view never keeps
		    		// the previous row's action.
		    		choiceHolder.choice1.setText(actions.get(0).title);	
	    			choiceHolder.choice1.setTypeface(tf);
	    			
	    			choiceHolder.choice1.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			                
			            	// With a decision already made, a tap does nothing unless rewind is
			            	// enabled, in which case StoryActivity gets this position to confirm
			            	// rewinding to.
			            	if(notification.decision != null) {
			            		if(StoryData.getInstance(context).getRewindEnabled()) {
			            			mAudioEngine.playSound(R.raw.button_tap_b, context);
			            			StoryActivity.getInstance().showRewindConfirmation(position);	
			            		}
			                		
			            	} else {
			            		mAudioEngine.playSound(R.raw.button_tap_b, context);
			            		// The message time is set before the waypoint is triggered, so
			            		// StoryActivity holds the new value when the story moves on.
			            		StoryActivity.getInstance().setLastShowMessageTime(1.5);
			            		StoryData.getInstance(context).triggerWayPoint(actions.get(0).identifier);
			            	}
			            }
			        });
					 
					  
					 choiceHolder.choice2.setText(actions.get(1).title);
					 choiceHolder.choice2.setTypeface(tf);
					 
					  // Mirrors the first button's listener but acts on the second action.
					  choiceHolder.choice2.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
				                
				            	if(notification.decision != null) {
				            		if(StoryData.getInstance(context).getRewindEnabled()) {
				            			mAudioEngine.playSound(R.raw.button_tap_b, context);
				            			StoryActivity.getInstance().showRewindConfirmation(position);	
				            		}
				                		
				            	} else {
				            		mAudioEngine.playSound(R.raw.button_tap_b, context);
				            		StoryActivity.getInstance().setLastShowMessageTime(1.5);
				            		StoryData.getInstance(context).triggerWayPoint(actions.get(1).identifier);
				            	}
				            }
				        });
					
                    if(notification.decision != null) {
                    	
                    	// Only a decision equal to the first action's identifier marks button one
                    	// as chosen; any other decision, even one matching neither action, marks
                    	// button two as chosen.
                    	if(notification.decision.equals(actions.get(0).identifier)) {
                    		choiceHolder.choice1.setBackgroundResource(R.drawable.choice_btn_chosen);
	                    	choiceHolder.choice2.setBackgroundResource(R.drawable.choice_btn_unchosen);
	                    	
                    	} else {
                    		choiceHolder.choice2.setBackgroundResource(R.drawable.choice_btn_chosen);
	                    	choiceHolder.choice1.setBackgroundResource(R.drawable.choice_btn_unchosen);
	                    	
                    	}	
                    	
                    } else {
						// With no decision yet, both buttons get the neutral background, which
						// clears chosen and unchosen styling left on a reused view.
						choiceHolder.choice1.setBackgroundResource(R.drawable.choice_btn);
						  choiceHolder.choice2.setBackgroundResource(R.drawable.choice_btn);
                    }
                
                    
                    soundToPlay = R.raw.message_incoming_c;
				break;
				
		        case TYPE_SPINNER:
		            if (convertView == null) {
		                convertView = mInflater.inflate(R.layout.spinner, parent, false);
		                spinnerHolder.spinner = (ImageView) convertView.findViewById(R.id.spinner_anim);
		                convertView.setTag(spinnerHolder);
		            } else {
		            	spinnerHolder = (SpinnerHolder) convertView.getTag();
		            }
		            
		           // The layout's image must be an AnimationDrawable, or this cast throws.
		           AnimationDrawable spinnerAnimation = (AnimationDrawable) spinnerHolder.spinner.getDrawable();
		            spinnerAnimation.start();
		           
		           // Returning here skips the fade-in step, so spinner rows never play a sound and
		           // are never marked visible.
		           return convertView;
				
		        case TYPE_GAMEOVER:
		            if (convertView == null) {
		                convertView = mInflater.inflate(R.layout.single_button, parent, false);
		                systemHolder.button = (Button) convertView.findViewById(R.id.buttonSystemMessage);
		                
		                convertView.setTag(systemHolder);
		            } else {
		            	systemHolder = (SystemMessageHolder) convertView.getTag();
		            }
		            
		            systemHolder.button.setTypeface(tf);
		            // A fresh listener is attached on each bind and replaces any listener left on
		            // a reused view.
		            systemHolder.button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                           mAudioEngine.playSound(R.raw.button_tap_b, context);
                            StoryActivity.getInstance().showGameOver();
                        }
                    });
		            
		            soundToPlay = R.raw.message_incoming_a;
				break;
				
				default:
					if(convertView == null) {
						convertView = mInflater.inflate(R.layout.text, parent, false);
						textHolder.title = (TextView) convertView.findViewById(R.id.title);
						convertView.setTag(textHolder);
						
					} else {
						textHolder = (TextHolder) convertView.getTag();
					}
					
		    		String text = notificationList.get(position).alertBody;
		    		
		    		// Removes the reply marker, so "Hi [Respond....]" is shown as "Hi ".
		    		text = text.replace(Utils.RESPOND, "");
		    		
		    		textHolder.title.setText(text);	
		    		textHolder.title.setTypeface(tf);
		    		
		    		soundToPlay = R.raw.message_incoming_a;
		    		
		    		// Text wrapped in square brackets, such as "[connection lost]", is shown green
		    		// and centered, and only "[connection lost]" in any letter case swaps in its
		    		// own sound.
		    		if(text.startsWith("[") && text.endsWith("]")) {
		    		
		    			int color = Color.rgb(103, 173, 100);
		    			textHolder.title.setTextColor(color);
		    			textHolder.title.setGravity(Gravity.CENTER);
		    			
		    			if(text.equalsIgnoreCase("[connection lost]")) {
		    				soundToPlay = R.raw.message_connection_lost;
		    			} 
		    			
		    		} else {
		    			
		    			// Ordinary message text is shown light blue, aligned left and centered
		    			// vertically.
		    			int color = Color.rgb(174, 223, 243);
		    			textHolder.title.setTextColor(color);
		    			textHolder.title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		    			soundToPlay = R.raw.message_incoming_a;
		    		}
				}
			
			// Only the first bind of a position animates and plays a sound; later binds after it
			// is marked visible are shown at once.
			if(!StoryActivity.getInstance().isPositionVisible(position)) {
				
				 // Marking is delayed 250 ms, so a rebind of the same position inside that window
				 // fades in and plays its sound again.
				 Handler handler = new Handler();
			        handler.postDelayed(new Runnable(){
			            public void run(){
			            	StoryActivity.getInstance().setPositionVisible(position);
			            }
			        }, 250);
			        
				// Alpha is reset to 0 before the 500 ms fade, so a reused view does not flash in
				// at full opacity.
				convertView.setAlpha(0);
				convertView.animate()
				        .alpha(1)
				        .setDuration(500)
				        .start();
				
				mAudioEngine.playSound(soundToPlay, context);
			} 
		}  else {
				// A new text layout gets an empty title, but a reused view is returned as it was
				// passed in.
				if(convertView == null) {
					convertView = mInflater.inflate(R.layout.text, parent, false);
					
		    		TextView title = (TextView) convertView.findViewById(R.id.title);
		    		title.setText("");
				}

		}
		
		return convertView;
	}
	
	/**
	 * Holders cache the widgets found in each layout so a reused view skips the findViewById
	 * lookups.
	 */
	static class ChoiceHolder {
        public Button choice1;
        public Button choice2;
    }
	
	static class SpinnerHolder {
        public ImageView spinner;
    }
	
	static class SystemMessageHolder {
        public Button button;
    }
	
	static class TextHolder {
        public TextView title;
    }
	
	/**
	 * Matching runs in order: exactly "SPINNER" or "CHOICE", ignoring case, then any body
	 * containing StoryData.GAMEOVER; anything else, including invalid positions, returns -1. A
	 * null alertBody on a non-null entry would throw here.
	 */
	public int getItemViewType(int position) {
		
		int result = -1;
		
		if((position < notificationList.size()) && (notificationList.get(position) != null)) {
		
		if(notificationList.get(position).alertBody.equalsIgnoreCase("SPINNER")) {
				result = TYPE_SPINNER;
		} else if(notificationList.get(position).alertBody.equalsIgnoreCase("CHOICE")) {
				result = TYPE_CHOICE;
		} else if(notificationList.get(position).alertBody.contains(StoryData.GAMEOVER)) {
			result = TYPE_GAMEOVER;
		}
		
	} 
		return result;
	}
	
	/**
     * 
     * @return returns the number of possible reuse views and handles the reuses
     *         depending on the {@link #getItemViewType(int)}
     */
    public int getViewTypeCount() {
        // Counts only the three non-negative codes; text rows use -1, which lies outside the range
        // 0 to 2.
        return 3;
    }
}
