/*
 * Small static helpers: reading an asset text file into a list of lines, a fixed package
 * identifier, and joining strings with a delimiter.
 */
package com.telvator.lifeline;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Utils {
	
	/**
	 * Marker that StoryListAdapter removes from message text before showing it.
	 */
	public static final String RESPOND = "[Respond....]";

    /**
     * Lines come back without line terminators; on any error the stack trace is printed and the
     * lines read so far, possibly none, are returned.
     */
    public static List<String> readFileFromAssets(String filename, Context context) {
    	
    	List<String> listString = new ArrayList<String>();
        
        try {
        	
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), "UTF-8"));
            
            String mLine = reader.readLine();
            while(mLine != null) {
            	listString.add(mLine);
            	mLine = reader.readLine();
            }
            reader.close();
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return listString;
    }
    
    public static String getBundleID() {
    	return "com.threeminutegames.lifeline.google";
    }
    
    public static String join(List<String> list, String delim) {
        StringBuilder buf = new StringBuilder();
        if (list != null) {
            String separator = "";
            // The separator is empty before the first item, so ["a","b","c"] with "," gives
            // "a,b,c"; a null or empty list gives "".
            for (String s: list) {
                buf.append(separator).append(s);
                separator = delim;
            }
        }
        return buf.toString();
    }
}
