/*
 * Runs a story script as timed phone notifications. It parses the StoryData.txt asset into named
 * waypoints of tokens and two-way choice categories. It expands a waypoint into timed
 * LifeLineNotification messages and schedules each one as an exact AlarmManager broadcast to
 * NotificationScheduler. getInstance builds one shared instance whose init compiles the patterns,
 * parses the asset, loads saved player data and rewinds a sequence that stopped without a prompt.
 * triggerWayPoint checks and records the player's decision, calls parseWayPoint, appends the
 * result to mSequence, schedules alarms and saves. Every method shares playerData and mSequence,
 * which savePlayerData writes to TinyDB with the sequence as JSON split into three lists.
 */
package com.telvator.lifeline.data;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.lifeline.BusProvider;
import com.telvator.lifeline.NotificationScheduler;
import com.telvator.lifeline.R;
import com.telvator.lifeline.TinyDB;
import com.telvator.lifeline.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * All state sits in the instance from getInstance. The parsed story (wayPoints, mCategoriesDict,
 * mCategories) is rebuilt from the asset on each init, while playerData and mSequence come from
 * storage.
 */
public class StoryData {
    /**
     *  Constants
     */
    public static final String GAMEOVER = "gameover";
    /**
     * TRUE, FALSE and DONE are the values of parseWayPoint's ifState. TRUE emits the current
     * branch. FALSE skips it while waiting for an elseif or else that can take over. DONE skips
     * all remaining branches because one has already run.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String DONE = "done";
    /**
     * The storage key prefix for story variables. Each one is saved as its own string, so "$x" is
     * stored under "variables-$x" and loadPlayerData strips the prefix again.
     */
    public static final String VARIABLES = "variables-";
    /** Reminders follow the last prompt (or game over) by 1 hour, 1 day and 2 days, in seconds. */
    static final long[] REMINDER_TIMES = {60 * 60, 24 * 60 * 60, 2 * 24 * 60 * 60};
    /**
     * Replaced on every getInstance call. It is used for the asset, TinyDB, string resources and
     * system services.
     */
    Context context;
    /**
     * Created lazily by getInstance and never reset by the shown code.
     */
    private static StoryData SharedStoryData = null;
    /**
     * The PendingIntents scheduled by this instance since the last cancelAllNotifications. Only
     * these can be cancelled directly; alarms from before a process restart are found again by
     * firetime.
     */
    List<PendingIntent> pendingAlarmIntents;
    /**
     * Category identifiers in the order parse created them, such as "lifeline0", "lifeline1" and
     * so on.
     */
    List<String> mCategories;
    /**
     * The messages and "CHOICE" entries delivered or scheduled so far, in story order.
     * loadPlayerData also stores this list in playerData under "sequence".
     */
    List<LifeLineNotification> mSequence;
    /**
     * Maps each generated category identifier to the two Actions built from its choice line.
     */
    HashMap<String, List<Action>> mCategoriesDict;
    /**
     * Maps each waypoint name to its token lines, in file order, as produced by parse.
     */
    HashMap<String, List<String>> wayPoints;
    /**
     * Holds the settings flags, "variables" (a map from "$name" to a string value) and "sequence".
     * savePlayerData casts every other entry to boolean, so only booleans may be added under new
     * keys.
     */
    public HashMap<String, Object> playerData;


    public boolean mPlayedConnectionLost;

    /**
     * Compiled Regex Patterns
     */
    Pattern mRegexChoice;
    /**
     * Compiled once in init and shared by parse and parseWayPoint.
     */
    Pattern mRegexCategory;
    Pattern mRegexSet;
    Pattern mRegexIf;
    Pattern mRegexElseIf;
    Pattern mRegexElse;
    Pattern mRegexEndIf;
    Pattern mRegexLink;
    Pattern mRegexComment;
    Pattern mRegexVariable;
    Pattern mTokenRegex;


    /**
     * Only cleared by cancelAllNotifications and handed out by getCurrentNotifications in the
     * shown code.
     */
    List<NotificationScheduler.NotificationUpdateObject> currentNotifications = new ArrayList<>();

    /**
     * Private so that instances come only from getInstance.
     */
    private StoryData() { }

    /**
     * On the first call it creates and initialises the instance. Every call, including the first,
     * stores c as the context that later resource, storage and system-service lookups use.
     */
    public static StoryData getInstance(Context c) {
        if (SharedStoryData == null) {
            SharedStoryData = new StoryData();
            // The context is set before init because init reads the asset and TinyDB through it.
            SharedStoryData.context = c;
            SharedStoryData.init();
        }
        SharedStoryData.context = c;
        return SharedStoryData;
    }

    /**
     * The order matters. The patterns must exist before parse uses them. pendingAlarmIntents must
     * exist before any cancel runs. checkForHungState needs both the parsed story and the loaded
     * sequence, because its rewind can trigger a waypoint.
     */
    public StoryData init() {


		/* Compile all our regular expressions */
        mRegexChoice = Pattern.compile("<<choice \\[\\[([^\\]]+)\\]\\]>>[\\s]+\\|[\\s]+<<choice \\[\\[([^\\]]+)\\]\\]>>");
        // Matches "<<category id>>". parse writes these tokens in place of choice pairs, and group
        // 1 is the identifier.
        mRegexCategory = Pattern.compile("<<category (.+?)>>");

        // Matches "<<set $x to expr>>", where group 1 is everything after "set " and is handed to
        // evalSet.
        mRegexSet = Pattern.compile("<<set (.+?)>>");

        mRegexIf = Pattern.compile("<<if (.+?)>>");
        // Accepts both the "elseif" and "else if" spellings, and group 1 is the condition.
        mRegexElseIf = Pattern.compile("<<(?:elseif|else if) (.+?)>>");
        mRegexElse = Pattern.compile("<<else>>");
        mRegexEndIf = Pattern.compile("<<endif>>");

        // Matches "[[target]]" or "[[label|target]]". Group 1 is the text between the brackets,
        // which callers split on "|".
        mRegexLink = Pattern.compile("\\[\\[([^\\]]+)\\]\\]");

        // Matches comment lines: optional leading whitespace, then "//" and at least one more
        // character.
        mRegexComment = Pattern.compile("^(\\s*)\\/\\/(.+?)$");

        // Matches "<<$name>>" interpolation. Group 1 keeps the dollar sign, because variables are
        // keyed with it.
        mRegexVariable = Pattern.compile("<<(\\$.+?)>>");

        // Matches any "<<...>>" macro whose first character after "<<" is not "$". It is the same
        // expression parse uses as a string to isolate macros.
        mTokenRegex = Pattern.compile("(<<[^\\$][^>]+?>>)");
        // Created before loadFromFile and checkForHungState, because a rewind from
        // checkForHungState reaches cancelAllNotifications, which iterates this list.
        pendingAlarmIntents = new ArrayList<>();
        loadFromFile();
        loadPlayerData();
        checkForHungState();
        return this;
    }

    /**
     * Rebuilds playerData from every TinyDB entry. Listed sequence keys become string lists,
     * "variables-" keys go into a map, and all other values are kept as stored. The sequence is
     * then decoded from JSON.
     */
    public void loadPlayerData() {
        playerData = new HashMap<>();
        TinyDB tinyDB = new TinyDB(context);
        Map<String,?> dbDump = tinyDB.getAll();

        HashMap<String, String> variables = new HashMap<>();

        for (String key : dbDump.keySet()) {
            // "sequence-part1A" and its siblings also start with "sequence-part1" and the like, so
            // both the new and the old split formats are read as lists here.
            if (key.startsWith("sequence-part1") || key.startsWith("sequence-part2") || key.startsWith("sequence-part3") || key.equalsIgnoreCase("sequence")) {
                // parse as array
                playerData.put(key, new ArrayList<>(Arrays.asList(TextUtils.split((String) dbDump.get(key), TinyDB.LIST_SEPARATOR))));
            } else if (key.startsWith(VARIABLES)) {
                // The prefix is removed, so "variables-$x" becomes "$x" in the in-memory map.
                variables.put(key.replaceFirst(VARIABLES, ""), (String) dbDump.get(key));
            } else {
                playerData.put(key, dbDump.get(key));
            }
        }

        playerData.put("variables", variables);

        // Three saved layouts are tried in priority order: the "A" parts that savePlayerData
        // writes, the older parts without the suffix, then a single "sequence" list. If none
        // exists, the sequence starts empty.
        if (playerData.get("sequence-part1A") instanceof List) {
            mSequence = new ArrayList<>();
            // A placeholder so that "sequence" is never missing while parts are decoded. It is
            // replaced below.
            playerData.put("sequence", new ArrayList<>());

            Gson gson = new Gson();
            // Each element is one LifeLineNotification as JSON. Reading part 1, then 2, then 3
            // restores the original order, because savePlayerData splits by index.
            List<String> temp = ((List<String>) playerData.get("sequence-part1A"));
            for (String string : temp) {
                mSequence.add(gson.fromJson(string, LifeLineNotification.class));
            }
            if (playerData.get("sequence-part2A") instanceof List) {
                temp = ((List<String>) playerData.get("sequence-part2A"));
                for (String string : temp) {
                    mSequence.add(gson.fromJson(string, LifeLineNotification.class));
                }
            }
            if (playerData.get("sequence-part3A") instanceof List) {
                temp = ((List<String>) playerData.get("sequence-part3A"));
                for (String string : temp) {
                    mSequence.add(gson.fromJson(string, LifeLineNotification.class));
                }
            }
            playerData.remove("sequence");
            playerData.put("sequence", mSequence);

        } else if (playerData.get("sequence-part1") instanceof List) {
            // the sequence is broken up into parts
            mSequence = new ArrayList<>();
            // putting an empty array in the player data so in case the rest of the pieces don't better parse, it won't crash
            playerData.put("sequence", new ArrayList<>());

            // parse the parts on the array
            Gson gson = new Gson();
            List<String> temp = ((List<String>) playerData.get("sequence-part1"));
            for (String string : temp) {
                mSequence.add(gson.fromJson(string, LifeLineNotification.class));
            }
            if (playerData.get("sequence-part2") instanceof List) {
                temp = ((List<String>) playerData.get("sequence-part2"));
                for (String string : temp) {
                    mSequence.add(gson.fromJson(string, LifeLineNotification.class));
                }
            }
            if (playerData.get("sequence-part3") instanceof List) {
                temp = ((List<String>) playerData.get("sequence-part3"));
                for (String string : temp) {
                    mSequence.add(gson.fromJson(string, LifeLineNotification.class));
                }
            }

            // lets cleanup the saved notification array look for the latest '[incoming communication]'
            for (int x = mSequence.size() - 1; x >= 0; x--) {
                if (mSequence.get(x).alertBody.equalsIgnoreCase("[incoming communication]")) {
                    // delete everything before the last '[incoming communication]'
                    mSequence = mSequence.subList(x, mSequence.size());
                    break;
                }
            }

            // remove the old broken up array
            // saving this merged array
            playerData.remove("sequence-part3");
            // This only removes the keys from memory. Once savePlayerData has written the "A"
            // keys, later loads take the first branch and no longer read these parts.
            playerData.remove("sequence-part1");
            playerData.remove("sequence-part2");
            playerData.remove("sequence");

            // putting the new merged array
            playerData.put("sequence", mSequence);

        } else if (playerData.get("sequence") instanceof List){
            // parse as array
            mSequence = new ArrayList<>();

            Gson gson = new Gson();
            List<String> temp = ((List<String>) playerData.get("sequence"));
            for (String string : temp) {
                mSequence.add(gson.fromJson(string, LifeLineNotification.class));
            }
            playerData.remove("sequence");
            playerData.put("sequence", mSequence);
        } else {
            mSequence = new ArrayList<>();
            playerData.remove("sequence");
            playerData.put("sequence", mSequence);
        }

        // populate default data
        if(playerData.get("fastforward") == null || playerData.get("fastforward") == ""){
            playerData.put("fastforward", false);
        }

        if(playerData.get("fastForwardEnabled") == null || playerData.get("fastForwardEnabled") == ""){
            playerData.put("fastForwardEnabled", false);
        }

        if(playerData.get("resetEnabled") == null || playerData.get("resetEnabled") == ""){
            playerData.put("resetEnabled", false);
        }

        if(playerData.get("sound") == null || playerData.get("sound") == ""){
            playerData.put("sound", true);
        }
        if(playerData.get("music") == null || playerData.get("music") == ""){
            playerData.put("music", true);
        }

        if(playerData.get("inboxStyleNotifications") == null || playerData.get("inboxStyleNotifications") == ""){
            playerData.put("inboxStyleNotifications", true);
        }

        // Listeners are told that player data changed after every load.
        BusProvider.getInstance().post(new Action.StoryDataUpdated());
    }

    /**
     * The getters cast the stored value directly. They return what the last load or setter left,
     * with the defaults from loadPlayerData filling any gaps.
     */
    public boolean getMusicState () {
        return (boolean) playerData.get("music");

    }

    public boolean getSoundState () {
        return (boolean) playerData.get("sound");

    }

    /**
     * Every setter saves at once, which rewrites the whole sequence and every variable, not only
     * the changed flag.
     */
    public void setSoundState (boolean soundOn) {

        playerData.put("sound", soundOn);
        savePlayerData();
    }

    public void setMusicState (boolean musicOn) {

        playerData.put("music", musicOn);
        savePlayerData();

    }


    public boolean getFastState () {
        return (boolean) playerData.get("fastforward");
    }

    public void setFastState(boolean fastforward) {
        playerData.put("fastforward", fastforward);
        savePlayerData();
    }

    public boolean getRewindEnabled() {
        return (boolean) playerData.get("resetEnabled");
    }

    public void setRewindEnabled(boolean value) {
        playerData.put("resetEnabled", value);
        savePlayerData();
    }

    public boolean getFastForwardEnabled() {
        return (boolean) playerData.get("fastForwardEnabled");
    }

    public void setFastForwardEnabled(boolean value) {
        playerData.put("fastForwardEnabled", value);
        savePlayerData();
    }

    public boolean getInboxStyleNotifications() {
        return (boolean) playerData.get("inboxStyleNotifications");
    }

    public void setInboxStyleNotifications(boolean value) {
        playerData.put("inboxStyleNotifications", value);
        savePlayerData();
    }

    /**
     * Writes the sequence as three JSON string lists split by index. With 10 entries, max/3 is 3
     * and max*2/3 is 6, so indexes 0 to 2, 3 to 5 and 6 to 9 go to parts 1, 2 and 3. An empty
     * sequence writes three empty lists.
     */
    public void savePlayerData() {
        // save looping through player data and adding keys
        TinyDB tinydb = new TinyDB(context);

        // break up the save lists into three parts

        List<String> tempList = new ArrayList<>();
        List<String> tempList2 = new ArrayList<>();
        List<String> tempList3 = new ArrayList<>();

        Gson gson = new Gson();

        int x = 0;

        int max = mSequence.size();
        for (LifeLineNotification notification : mSequence){
            if(x < max / 3) {
                tempList.add(gson.toJson(notification));
            } else if ( x < max * 2 / 3) {
                tempList2.add(gson.toJson(notification));
            } else {
                tempList3.add(gson.toJson(notification));
            }
            x++;
        }

        // It always writes the "A" keys, so the next loadPlayerData takes its first branch.
        tinydb.putListString("sequence-part1A", tempList);
        tinydb.putListString("sequence-part2A", tempList2);
        tinydb.putListString("sequence-part3A", tempList3);


        // Keys containing "sequence" are skipped because they hold lists, and "variables" is
        // handled below. Every other entry is cast to boolean, so a non-boolean value here would
        // throw a ClassCastException.
        for(String key : playerData.keySet()){
            if(!key.contains("sequence")){
                if(key.equalsIgnoreCase("variables")){

                } else {
                    //save as boolean
                    tinydb.putBoolean(key, (boolean) playerData.get(key));
                }
            }
        }
        // Stored "variables-" keys that are no longer in memory are removed, so a cleared
        // variable does not come back on the next load.
        HashMap<String, String> variables = ((HashMap<String, String>) playerData.get("variables"));
        for (String key : tinydb.getAll().keySet()) {
            if (key.startsWith(VARIABLES) && !variables.containsKey(key.substring(VARIABLES.length()))) {
                tinydb.remove(key);
            }
        }
        // Each variable is written as its own string under the prefix, so "$x" → "5" becomes
        // "variables-$x" = "5".
        for (String key : variables.keySet()){
            tinydb.putString(VARIABLES + key, variables.get(key));
        }

        // Listeners are told after every save, including the saves that each setter makes.
        BusProvider.getInstance().post(new Action.StoryDataUpdated());

    }



    /**
     * Reads the story asset as lines. When the read returns null, it only logs, and wayPoints and
     * mCategoriesDict keep their earlier values (null on the first init).
     */
    public void loadFromFile () {
        List<String> text = Utils.readFileFromAssets("StoryData.txt", context);
        if (text != null)
            parse(text);
        else {
            Timber.tag("LoadFromFile");
            Timber.e("Could Not Load file");
        }

    }
    /**
     * Splits the script into waypoints. A header line starts a new list, comment lines are
     * dropped, each choice pair becomes a generated category, and every macro is split onto its
     * own token so that parseWayPoint can handle it alone.
     */
    public void parse(List<String> text) {
        wayPoints = new HashMap<>();
        mCategoriesDict = new HashMap<>();

        List<String> notificationCategories = new ArrayList<>();

        String waypoint = null;
        // One counter for the whole file, so category identifiers are unique: the first choice is
        // "lifeline0" and the next "lifeline1".
        Integer currentCategoryID = 0;
        String categoryPrefix = "lifeline";

        Timber.i("total lines..." + text.size());

        /**
         * Main Parse Loop
         */
        for (int i = 0; i < text.size(); i++) {
            String line = text.get(i);
            // Strips a leading byte order mark (U+FEFF), which would otherwise hide a ":: " header
            // on that line.
            if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                line = line.substring(1);
            }

            // A line longer than three characters that starts with ":: " names a waypoint, so "::
            // Start" opens "Start". A later header with the same name replaces the earlier list.
            if(line.length() > 3 && line.substring(0, 3).equalsIgnoreCase(":: ")) {
                // this is a new waypoint
                waypoint = line.substring(3);
                wayPoints.put(waypoint, new ArrayList<>());
                continue;

            } else if (mRegexComment.matcher(line).find()) {
                continue;
            }

            /**
             * Parse Choice Tokens
             */
            // check to see if needs to be split as a category
            Matcher m = mRegexChoice.matcher(line);
            // A choice line needs two "<<choice [[label|target]]>>" links joined by a "|" with
            // whitespace around it. Each link must contain "|", because index 1 is read. For
            // example, "<<choice [[Go|go1]]>> | <<choice [[Stay|stay1]]>>" with the counter at 3
            // stores two Actions, built from "Go"/"go1" and "Stay"/"stay1", under "lifeline3".
            if (m.find()) {
                String[] choiceOne = (m.group(1)).split("\\|");
                String[] choiceTwo = (m.group(2)).split("\\|");
                String identifier = categoryPrefix + currentCategoryID;
                currentCategoryID++;

                List<Action> pendingChoices = new ArrayList<>();

                Action one = new Action(choiceOne[0], choiceOne[1], false);
                Action two = new Action(choiceTwo[0], choiceTwo[1], false);
                pendingChoices.add(one);
                pendingChoices.add(two);
                notificationCategories.add(identifier);
                mCategoriesDict.put(identifier, pendingChoices);
                // The matched text is replaced literally, so the line now carries "<<category
                // lifeline3>>" where the choices were.
                line = line.replace(m.group(), "<<category " + identifier + ">>");
            }

            // wrap all of the remaining in a good token for parsing later
            line = line.replaceAll("(<<[^\\$][^>]+?>>)", "\n$1\n");
            String[] tokens = line.split("\n");

            // Lines before the first header belong to no waypoint and are dropped.
            if (waypoint != null)
                for (String token : tokens) {
                    // add tokens to waypoint
                    if (tokens.length == 1 || (token != null && token.length() > 0)) {
                        wayPoints.get(waypoint).add(token);
                    }
                }
        }
        // The identifiers are published only after the whole file has been read.
        mCategories = notificationCategories;

    }


    /**
     * Rewinds the story to the given sequence position. Index 0 clears the sequence and variables
     * and restarts at "Start". A plain message index replays its own waypoint; a choice index
     * keeps the prompt, clears its decision and restores the variables it was offered with.
     */
    public void resetToIndex(int index) {
        // Alarms are cancelled while mSequence still holds the full sequence, so the pending
        // alarms of entries about to be dropped can still be found by their firetime.
        cancelAllNotifications();

        String waypoint = null;

        List<LifeLineNotification> sequence = getSequence();

        // Index 0 restarts the story. With the sequence now empty, triggerWayPoint skips its
        // decision check for "Start".
        if(index == 0) {
            if(sequence != null) {
                mSequence.clear();

                if(playerData != null && playerData.get("variables") != null) {
                    ((HashMap) playerData.get("variables")).clear();
                }
            }
            triggerWayPoint("Start");
        } else if(index < sequence.size() - 1) {

            // Reached only when 0 < index < size-1. A plain message rewinds to the start of its
            // waypoint and replays that waypoint. A choice entry stays where it is and waits for a
            // new pick.
            if(sequence.get(index).category == null || sequence.get(index).category.isEmpty()) {
                // current notification is not a category, search for the next category
             //Search forward for next category
                if(sequence.get(index).waypoint != null) {

                    // The first choice entry at or after index supplies the variable snapshot
                    // taken when this waypoint was triggered. That snapshot map itself is
                    // installed as the current variables.
                    for (int i = index; i < sequence.size(); i++) {
                        if (sequence.get(i).category == null || sequence.get(i).category.isEmpty()) {

                        } else {

                            playerData.remove("variables");
                            playerData.put("variables", sequence.get(i).currentVariables);

                            break;
                        }
                    }
                    waypoint = sequence.get(index).waypoint;
                    // For example, with entries [A0, A1, CHOICE2, B3, ...] and index 3 from
                    // waypoint "b", the sequence becomes [A0, A1, CHOICE2]. "b" is then triggered
                    // with admin=true, which skips the target check and records "b" as CHOICE2's
                    // decision.
                    mSequence = sequence.subList(0, index);
                }
            } else {
                // A copy, so later changes leave the choice's own snapshot as it was.
                if (sequence.get(index).currentVariables != null) {
                    playerData.put("variables", new HashMap<>(sequence.get(index).currentVariables));
                }
                // With the decision cleared and the prompt left as the last entry, nothing is
                // triggered, so the story waits for the player's next pick.
                sequence.get(index).decision = null;
                mSequence = sequence.subList(0, index + 1);
            }

            // The truncated sequence and the restored variables are saved before any replay, which
            // saves again on its own.
            savePlayerData();

            if(waypoint != null) {
                triggerWayPoint(waypoint, true);
            }


        }
    }

	/**
	 * The normal player path: the waypoint must be one of the last prompt's two targets.
	 */
	public boolean triggerWayPoint (String waypoint) {
        return triggerWayPoint(waypoint, false);
    }

	/**
	 * With admin true, the category check is skipped, but the decision is still written to the
	 * last entry. The waypoint is expanded, its messages and prompts are appended, alarms and
	 * reminders are scheduled, and the result is saved. It returns false only when the check
	 * rejects the waypoint.
	 */
	public boolean triggerWayPoint (String waypoint, boolean admin) {
        // An empty sequence, at the first start or after a full reset, skips the check and records
        // no decision.
        if(getSequence().size() > 0) {
            LifeLineNotification notification = getSequence().get(getSequence().size() - 1);

            if(mCategoriesDict == null) {
                Timber.e("SOMETHING REAL BAD HAPPENED (mCategoriesDict is null): waypoint = " + waypoint);
                return false;
            }
            List<Action> validActions = mCategoriesDict.get(notification.category);

            if(!admin && validActions == null) {
                Timber.e("SOMETHING REAL BAD HAPPENED (unable to find validActions): waypoint = " + waypoint);
                return false;
            }
            // Only the first two Actions are compared, which matches parse always creating them in
            // pairs. The comparison ignores case.
            if (!admin && !waypoint.equalsIgnoreCase(validActions.get(0).identifier) && !waypoint.equalsIgnoreCase(validActions.get(1).identifier)) {
                Timber.e("SOMETHING REAL BAD HAPPENED: waypoint = " + waypoint);
                return false;
            }
            notification.decision = waypoint;
        }

        try {
            // The reporting call is wrapped so that a failure there is only logged and never stops
            // the story.
            bfgGameReporting.sharedInstance().logLevelStart(waypoint);
        } catch (Exception e) {
            Timber.e(e.toString());
        }

        Timber.d("waypoint: " + waypoint);

        // Firetimes are computed from the current clock, beginning with parseWayPoint's default
        // delay.
        List<LifeLineNotification> notifications = parseWayPoint(waypoint);

        // we should figure out a unique way to dismiss the ones that are the same
        cancelAllNotifications();

        if (notifications != null && notifications.size() > 0) {
            LifeLineNotification lastNotification = notifications.get(notifications.size() - 1);
            List<LifeLineNotification> newNotificationsList = new ArrayList<>();

            for (LifeLineNotification notification : notifications) {
                // The waypoint stamp is what indexOfWayPoint and resetToIndex later use to find
                // and replay this message.
                notification.waypoint = waypoint;
                // Every notification gets its own copy of the variables map, a snapshot that later
                // changes do not reach.
                notification.currentVariables = new HashMap<>((HashMap<String, String>) playerData.get("variables"));
                Timber.i("Scheduling notifications time: " + notification.firetime + " message: " + notification.alertBody);
                newNotificationsList.add(notification);
                // A message with a category is followed in mSequence by a "CHOICE" entry that
                // carries the same category. Only the message goes into newNotificationsList, so
                // the CHOICE entry gets no alarm.
                if(notification.category != null) {
                    String category = notification.category;
                    mSequence.add(notification);

                    long time = 1;

                    if((Boolean) playerData.get("fastforward")) {
                        time = 1;
                    } else {
                        // The prompt appears after the message's reading time. A 240-character
                        // body gives 1 + (long)(4 × 2.0) = 9 s, so the CHOICE firetime is the
                        // message's plus 9000 ms. In fast forward it is 1000 ms.
                        time = 1 + (long) (4 * (notification.alertBody.length() / 120.0));
                    }
                    time *= 1000;
                    time += notification.firetime;

                    LifeLineNotification choice = new LifeLineNotification("CHOICE", time);
                    choice.category = category;
                    choice.currentVariables = new HashMap<>((HashMap<String, String>) playerData.get("variables"));

                    mSequence.add(choice);
                } else {
                    mSequence.add(notification);
                }
            }

            BusProvider.getInstance().post(new Action.StoryDataUpdated());


            // Reminders are added only when the batch ends on a prompt or on game over. With a
            // last firetime T, they fire at T + 3,600,000, T + 86,400,000 and T + 172,800,000 ms.
            if ((lastNotification != null && lastNotification.category != null) || lastNotification.alertBody.equalsIgnoreCase(GAMEOVER)) {

                String text;
                if(lastNotification.alertBody.equalsIgnoreCase(GAMEOVER)) {
                    text = context.getResources().getString(R.string.reminder_restart_story);
                } else {
                    text = context.getResources().getString(R.string.reminder_taylor_waiting);
                }
                for (long time : REMINDER_TIMES) {
                    Timber.i("Scheduling notifications time: " + time + " message: " + text);
                    LifeLineNotification notification = new LifeLineNotification(text, lastNotification.firetime + (time * 1000));
                    newNotificationsList.add(notification);
                }
            }

            // Messages and reminders are scheduled together in one event, in list order.
            scheduleNotifications((new Action.StoryDataNotificationEvent(newNotificationsList)));
        }
        // The save runs even when the waypoint produced no messages, so the recorded decision is
        // kept.
        savePlayerData();
        return true;

    }

	/**
	 * A delay of 0 means "use the default start delay".
	 */
	public List<LifeLineNotification> parseWayPoint (String waypoint) {
        return parseWayPoint(waypoint, 0);
    }
	/**
	 * delay is the number of seconds from now until the next message and grows as messages are
	 * added. A 0 becomes 1.5 s, or 1 s in fast forward, and "Start" always begins at 0. Recursive
	 * calls pass their running delay, so a linked waypoint continues the same timeline.
	 */
	public List<LifeLineNotification> parseWayPoint (String waypoint, double delay) {
        if (delay == 0 && (boolean) playerData.get("fastforward")) {
            delay = 1;
        } else if(delay == 0) {
            delay = 1.5;
        }

        if (waypoint.equalsIgnoreCase("Start"))
            delay = 0;

        List<String> wayPointData = getWayPoint(waypoint);
        if (wayPointData != null)
            Timber.i("Here's the waypoints: " + Utils.join(wayPointData, ", "));

        if (wayPointData == null)
            Timber.e("Something terrible happened! " + waypoint);

        List<LifeLineNotification> notifications = new ArrayList<>();

        // silently suppresses plain text messages, but sets, links and categories still run.
        Boolean silently = false;

        // VERY IMPORTANT: IF THERE IS A VALUE SET HERE THAN IT MUST BE 'TRUE' IN ORDER TO OUTPUT NOTIFICATIONS
        String ifState = null;
        // ifState is null outside a conditional. savedIfState holds the outer state while one
        // nested if is open.
        String savedIfState = null;

        LifeLineNotification lastNotification = null;

        /**
         * Main Loop
         */

        for(String line : wayPointData) {
            Timber.d("Here's my line " + line);
            // The checks run in a fixed order. Comments and blanks come first, then if, else,
            // elseif and endif, which are tracked even inside skipped branches. Content lines come
            // last.
            if(line.isEmpty() || mRegexComment.matcher(line).find()) {
                // this line is empty or a comment
            } else if (mRegexIf.matcher(line).find()) {
                Matcher m = mRegexIf.matcher(line);
                // matches() requires the whole token to be the macro, which parse ensures by
                // putting each macro on its own token. It must run before group(1) is read.
                m.matches();
                boolean evalResult = evalConditional(m.group(1));

                // Entering a nested if saves the outer state, so the inner if starts fresh and its
                // state is still computed when the outer branch is skipped.
                if(ifState != null) {
                    if(savedIfState != null) Timber.e("ERROR!: if statements can only be nested one level deep!");
                    savedIfState = ifState;
                    ifState = null;
                }

                if(ifState == null && evalResult) {
                    ifState = TRUE;

                } else {
                    ifState = FALSE;
                }
            } else if (mRegexElse.matcher(line).find()){
                // else turns FALSE into TRUE and TRUE into DONE, and DONE stays DONE. For "<<if $a
                // is 1>>A<<elseif $a is 2>>B<<else>>C<<endif>>" with $a = "2": if gives FALSE,
                // elseif gives TRUE so B is emitted, else gives DONE so C is skipped, and endif
                // gives null.
                if(ifState != null && ifState.equalsIgnoreCase(FALSE)) {
                    ifState = TRUE;
                } else if( ifState != null && ifState.equalsIgnoreCase(TRUE)) {
                    ifState = DONE;
                }
            } else if (mRegexElseIf.matcher(line).find()){
                Matcher m = mRegexElseIf.matcher(line);
                m.matches();
                boolean evalResult = evalConditional(m.group(1));
                if(ifState != null && ifState.equalsIgnoreCase(FALSE) && evalResult) {
                    ifState = TRUE;
                } else if( ifState != null && ifState.equalsIgnoreCase(TRUE)) {
                    ifState = DONE;
                }
            } else if (mRegexEndIf.matcher(line).find()) {

                // endif restores the outer state when it closes a nested if, and otherwise leaves
                // the conditional.
                if(savedIfState != null) {
                    ifState = savedIfState;
                    savedIfState = null;
                } else {
                    ifState = null;
                }
            } else if((ifState == null || ifState.equalsIgnoreCase(TRUE)) && !(savedIfState != null && !(savedIfState.equalsIgnoreCase(TRUE)))) {

                // Content runs only when the current branch is TRUE or absent and any saved outer
                // state is TRUE.
                if(line.equalsIgnoreCase("<<silently>>")) {
                	silently = true;
                    continue;
                } else if (line.equalsIgnoreCase("<<endsilently>>")) {
                	silently = false;
                    continue;
                } else if(mRegexCategory.matcher(line).find()) {
                    Matcher m = mRegexCategory.matcher(line);
                    m.matches();
                    // A category marks the previous message of this same call as a prompt and
                    // appends Utils.RESPOND to its text. lastNotification is local, so a message
                    // must come before the category within this waypoint.
                    lastNotification.category = m.group(1);
                    lastNotification.alertBody = lastNotification.alertBody + " " + Utils.RESPOND;

                } else if(mRegexSet.matcher(line).matches()) {
                    Matcher m = mRegexSet.matcher(line);
                    m.matches();
                    evalSet(m.group(1));
                    continue;

                } else if(mRegexLink.matcher(line).find()) {

                    // Only the first link in the token is followed: regex[0] is the full match and
                    // regex[1] its inner text.
                    String[] regex = getArrayOfMatches(mRegexLink, line);
                    String[] args = regex[1].split("\\|");

                    if(args.length == 2) {

                        // figure out the delay so that we can space out the notifications appropriately
                        Pattern delayRegex = Pattern.compile("^delay (.+?)([m|s])$");
                        // "[[delay 5m|next]]" gives delayParts ["delay 5m", "5", "m"], so newDelay
                        // is 300 s. A label that does not match the delay pattern gives an empty
                        // array, so there is no added delay, but args[1] is still followed.
                        List<String> delayParts = Arrays.asList(getArrayOfMatches(delayRegex, args[0]));
                        if(delayParts.size() > 0) {
                            double newDelay = Double.parseDouble(delayParts.get(1));
                            if(delayParts.size() > 2 && delayParts.get(2).equalsIgnoreCase("m")) {
                                newDelay = newDelay * 60;
                            }


                            // give in game busy indicator for long delays
                            if(newDelay >= 30) {
                                Timber.d("[Taylor is busy] delay: " + delay);
                                lastNotification = new LifeLineNotification(context.getResources().getString(R.string.busy), System.currentTimeMillis() +  delay * 1000);
                                notifications.add(lastNotification);
                            }

                            // In fast forward, any link delay is replaced by a fixed 3 s.
                            if(!((Boolean) playerData.get("fastforward"))) {
                                delay += newDelay;
                            } else {
                                delay += 3;
                            }
                        }
                        Timber.d("recursing " + args[1]);
                        List<LifeLineNotification> newNotifications = parseWayPoint(args[1], delay);
                        notifications.addAll(newNotifications);

                    } else {
                        Timber.d("recursing again " + regex[1]);
                        // With no "|", the whole inner text is the target, as in "[[next]]".
                        List<LifeLineNotification> newNotifications = parseWayPoint(regex[1], delay);
                        notifications.addAll(newNotifications);
                    }

                } else if (!silently) {

                    // if we get here then just push out a notification
                    String currentText = line;

                    if (currentText.length() > 0) {
                        if(getNumberOfRegexMatches(mRegexVariable, currentText) > 0) {
                            String[] checks = getArrayOfMatches(mRegexVariable, currentText);
                            // Matches come back in pairs of full token and name, because group(2)
                            // throws and stops the rest. With "<<$x>>", the pair is ("<<$x>>",
                            // "$x"), and the token is replaced by the value stored under "$x", or
                            // by "0" when no value is stored.
                            for(int i = 0; i + 1 < checks.length; i += 2) {
                                String s = checks[i + 1];
                                if(playerData.get("variables") != null && ((HashMap<String,String>) playerData.get("variables")).get(s) != null) {
                                    currentText = currentText.replace(checks[i],((HashMap<String,String>) playerData.get("variables")).get(s));
                                } else {
                                    currentText = currentText.replace(checks[i],"0");
                                }
                            }
                        }




                        // firetime is now + delay seconds. Each message then advances delay by 1 s
                        // plus 4 s per 120 characters. A 60-character line at delay 1.5 moves the
                        // next message to 4.5 s, or to 2.5 s in fast forward.
                        lastNotification = new LifeLineNotification(currentText, System.currentTimeMillis() +  delay * 1000);
                        if(!((Boolean) playerData.get("fastforward"))) {
                            delay += 1 + 4 * (currentText.length()/120.0);
                        } else {
                            delay += 1;
                        }

                        notifications.add(lastNotification);
                    }
                }
            }
        }


        return notifications;
    }

    /**
     * Returns all matches flattened, each as its full match followed by its groups in order, up to
     * group 4. For the link pattern, "[[a]] x [[b]]" gives ["[[a]]", "a", "[[b]]", "b"]. A group
     * that exists but did not take part adds null.
     */
    public String[] getArrayOfMatches(Pattern pattern, String toMatch) {
        List<String> regexArray = new ArrayList<>();
        Matcher m = pattern.matcher(toMatch);
        while (m.find()) {
            regexArray.add(m.group());
            regexArray.add(m.group(1));
            try {
                regexArray.add(m.group(2));
                regexArray.add(m.group(3));
                regexArray.add(m.group(4));
            } catch (Exception e) {

            }
        }
        return regexArray.toArray(new String[regexArray.size()]);
    }

    /**
     * A sequence that ends in a plain message that is not game over has no prompt to answer. It is
     * rewound to the latest entry carrying a category, normally the CHOICE entry, so the player
     * can choose again.
     */
    public void checkForHungState () {
        // check to see if we are in a hung state
        int index = 0;
        if (mSequence.size() > 0) {
            LifeLineNotification lastEntry = mSequence.get(mSequence.size() - 1);
            if (lastEntry != null && lastEntry.category == null && !lastEntry.alertBody.equalsIgnoreCase(GAMEOVER)) {
                Timber.e("Story is in a hung state!");

                // The loop stops before index 0. If no earlier entry has a category, index stays 0
                // and the story restarts from "Start".
                for (int i = mSequence.size() - 1; i > 0; i--) {
                    if (mSequence.get(i).category != null) {
                        index = i;
                        break;
                    }
                }
                Timber.e("Resetting back to index: " + index);
                resetToIndex(index);
            }
        }

    }


    /**
     * Days 2 and 3 rewind to the first entry of their opening waypoint as found by
     * indexOfWayPoint. Other day values do nothing.
     */
    public void resetToDay(int day) {
        if (day == 1){
            resetToIndex(0);
        } else if (day == 2) {
            int index = indexOfWayPoint("dawnofdaytwo");
            resetToIndex(index);
        } else if (day == 3) {
            int index = indexOfWayPoint("dawnofdaythree");
            resetToIndex(index);
        }
    }

    /**
     * Infers the furthest day reached from markers in the current sequence, checking day three
     * first.
     */
    public int daysPlayed(){
        int index = indexOfWayPoint("dawnofdaythree");
        if(index != -1) {
            return 3;
        } else {
            index = indexOfWayPoint("dawnofdaytwo");
            if(index != -1) {
                return 2;
            }
            return 1;
        }
    }

    /**
     * Returns the first index whose waypoint stamp matches, ignoring case, or -1. For the two day
     * names it also accepts a fixed opening message and stamps the waypoint onto that entry, so
     * later lookups match by stamp. The stamp is written to disk at the next save.
     */
    public int indexOfWayPoint(String waypoint) {
        List<LifeLineNotification> sequence = mSequence;
        for(int i = 0; i < mSequence.size(); i++) {
            if(sequence.get(i).waypoint != null && sequence.get(i).waypoint.equalsIgnoreCase(waypoint)) {
                return i;
            } else if(waypoint.equalsIgnoreCase("dawnofdaytwo") && sequence.get(i).alertBody.equalsIgnoreCase("Hey! Check it out! I'm not dead!")){
                mSequence.get(i).waypoint = waypoint;
                return i;
            } else if(waypoint.equalsIgnoreCase("dawnofdaythree") && sequence.get(i).alertBody.equalsIgnoreCase("Morning, which means it's time to rise and shine. So I'm rising. And I'm definitely shining.")){
                mSequence.get(i).waypoint = waypoint;
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the non-overlapping matches that find() reports, scanning from the start of the
     * string.
     */
    public int getNumberOfRegexMatches(Pattern pattern, String toMatch) {
        int count = 0;
        Matcher m = pattern.matcher(toMatch);
        while (m.find()) {
            count++;
        }
        return count;
    }


    /**
     * Handles a set body such as "$x to $y + 2". The first token is the target and the second is
     * skipped, whatever it says. The rest pass through evalToken and then evalTokens. With $y =
     * "3" this gives ["3", "+", "2"], so $x = "5". When the result is null, the variable is left
     * unchanged.
     */
    public void evalSet(String condition) {
        String[] tokens = condition.split("\\s+");
        ArrayList<String> newTokens = new ArrayList<>();
        String setVariable = null;
        int i = -1;
        for (String token : tokens) {
            i++;
            if (i == 0) {
                setVariable = token;
                continue;
            } else if (i == 1) {
                // this is the 'to'
                continue;
            }
            String newToken = evalToken(token);
            if (newToken != null) newTokens.add(newToken);
        }
        if (setVariable != null && !setVariable.isEmpty()) {
            String result = evalTokens(newTokens);
            if (result != null) {
                Map<String, String> variables = (Map<String, String>) playerData.get("variables");
                variables.remove(setVariable);
                variables.put(setVariable, result);
            }
        }
    }


    /**
     * Evaluates strictly left to right with no precedence, so "2 + 3 * 4" gives "20". Surrounding
     * quotes are stripped only from the first token. Two operators in a row give null. Math on
     * non-numbers throws NumberFormatException, and "/" uses integer division, which throws
     * ArithmeticException on 0.
     */
    private String evalTokens(List<String> tokens) {
        String result = null;
        String operator = null;

        for (String token : tokens) {
            if (result == null) {
                if (token.length() >= 2 && token.substring(0, 1).equalsIgnoreCase("\"") && token.substring(token.length() - 1).equalsIgnoreCase("\"")) {
                    result = token.substring(1, token.length() - 1);
                } else {
                    result = token;
                }
                continue;
            }

            if (token.equalsIgnoreCase("+") || token.equalsIgnoreCase("-") || token.equalsIgnoreCase("*") || token.equalsIgnoreCase("/")) {
                if (operator != null) {
                    Timber.e("invalid format! " + token + ": " + tokens);
                    result = null;
                    break;
                }

                operator = token;
                continue;
            } else if (operator != null) {
                // lets math this

                if (operator.equalsIgnoreCase("+"))
                    result = "" + (Integer.parseInt(result) + Integer.parseInt(token));

                if (operator.equalsIgnoreCase("-"))
                    result = "" + (Integer.parseInt(result) - Integer.parseInt(token));

                if (operator.equalsIgnoreCase("*"))
                    result = "" + (Integer.parseInt(result) * Integer.parseInt(token));

                if (operator.equalsIgnoreCase("/"))
                    result = "" + (Integer.parseInt(result) / Integer.parseInt(token));
                operator = null;
                continue;
            }

            Timber.e("invalid format! " + token + ": " + tokens);
        }

        return result;
    }


    /**
     * A "$" token becomes the variable's stored value, or null after logging when it is unset.
     * Callers drop nulls, so an unset variable simply disappears from the expression.
     */
    private String evalToken(String token) {
        String newToken;
        if (token.startsWith("$")) {
            newToken = ((HashMap<String,String>)playerData.get("variables")).get(token);
            if (newToken == null) {
                Timber.e("ERROR: token " + token + " was not initialized prior to being used");
            }
        } else {
            newToken = token;
        }
        return newToken;
    }


    /**
     * Tokens before a comparison word form the left side, and tokens up to a logic word form the
     * right side. Each clause is combined with the running result by the logic word before it,
     * strictly left to right. For "$a is 1 or $b gt 2" with $a = "0" and $b = "5", the first
     * clause is false, the second true, and the result true. Words are matched case-sensitively.
     */
    public boolean evalConditional(String condition) {
        boolean result = true;
        String[] tokens = condition.split("\\s+");

        ArrayList<String> leftTokens = new ArrayList<>();
        ArrayList<String> rightTokens = new ArrayList<>();

        String conditional = null;
        String logic = null;

        List<String> conditionals = Arrays.asList("=", "==", "eq", "is", "gt", ">", "gte", ">=", "lt", "<", "lte", "<=");
        List<String> logics = Arrays.asList("&&", "and", "||", "or");

        for (String token : tokens) {
            String newToken = evalToken(token);

            if (newToken != null) {
                if (conditional == null) {
                    // check to see if this string is a possible conditional
                    if (conditionals.contains(newToken)) {
                        conditional = newToken;
                    } else {
                        leftTokens.add(newToken);
                    }

                } else if (logics.contains(newToken)) {
                    // this is a new logical condition

                    boolean newResult = evalConditionalLeft(leftTokens, rightTokens, conditional);

                    if (logic != null && (logic.equalsIgnoreCase("&&") || logic.equalsIgnoreCase("and"))) {
                        if (result && newResult) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else if (logic != null && (logic.equalsIgnoreCase("||") || logic.equalsIgnoreCase("or"))) {
                        if (!result && !newResult) {
                            result = false;
                        } else {
                            result = true;
                        }
                    } else {
                        // if the result isn't an && or || then just apply the new result
                        result = newResult;
                    }

                    logic = newToken;
                    conditional = null;
                    leftTokens.clear();
                    rightTokens.clear();

                } else {
                    rightTokens.add(newToken);
                }
            }
        }

        boolean newResult = evalConditionalLeft(leftTokens, rightTokens, conditional);

        if (logic != null && (logic.equalsIgnoreCase("&&") || logic.equalsIgnoreCase("and"))) {
            if (result && newResult) {
                result = true;
            } else {
                result = false;
            }
        } else if (logic != null && (logic.equalsIgnoreCase("||") || logic.equalsIgnoreCase("or"))) {
            if (!result && !newResult) {
                result = false;
            } else {
                result = true;
            }
        } else {
            // if the result isn't an && or || then just apply the new result
            result = newResult;
        }

        return result;
    }

    /**
     * A clause with an empty side or no comparison word is false. Equality compares strings
     * ignoring case, while the ordered comparisons parse both sides as integers and throw on
     * non-numbers, so "10" gt "9" is true.
     */
    private boolean evalConditionalLeft(List<String> leftTokens, List<String> rightTokens, String conditional) {

        boolean result = false;

        if (leftTokens.size() > 0 && rightTokens.size() > 0 && conditional != null) {
            String leftObject = evalTokens(leftTokens);
            String rightObject = evalTokens(rightTokens);

            if (conditional.equalsIgnoreCase("=") || conditional.equalsIgnoreCase("==") || conditional.equalsIgnoreCase("eq") || conditional.equalsIgnoreCase("is")) {

                if(leftObject != null && rightObject != null && leftObject.equalsIgnoreCase(rightObject)) {
                    result = true;
                }

            } else if (conditional.equalsIgnoreCase("gt") || conditional.equalsIgnoreCase(">")) {

                if(Integer.parseInt(leftObject) > Integer.parseInt(rightObject)) {
                    result = true;
                } else {
                    result = false;
                }

            } else if (conditional.equalsIgnoreCase("gte") || conditional.equalsIgnoreCase(">=")) {

                if(Integer.parseInt(leftObject) >= Integer.parseInt(rightObject)) {
                    result = true;
                } else {
                    result = false;
                }

            } else if (conditional.equalsIgnoreCase("lt") || conditional.equalsIgnoreCase("<")) {

                if(Integer.parseInt(leftObject) < Integer.parseInt(rightObject)) {
                    result = true;
                } else {
                    result = false;
                }

            } else if (conditional.equalsIgnoreCase("lte") || conditional.equalsIgnoreCase("<=")) {

                if(Integer.parseInt(leftObject) <= Integer.parseInt(rightObject)) {
                    result = true;
                } else {
                    result = false;
                }

            }
        }
        return result;
    }




    /**
     *
     *    Getters
     *
     */


    public List<String> getCategories () {
        return mCategories;
    }

    /**
     * Returns null for a name that parse never saw as a header.
     */
    public List<String> getWayPoint (String key) {
        return wayPoints.get(key);
    }

    /**
     * Returns the live list, so callers that change it change the story state.
     */
    public List<LifeLineNotification> getSequence() {
        return mSequence;
    }

    public List<Action> getChoices (String category) { return mCategoriesDict.get(category);}




    /**
     * Cancels the alarms this instance scheduled and those of the saved sequence, then clears every
     * notification the app has showing.
     */
    public void cancelAllNotifications () {


        // The shown code only clears currentNotifications here and never adds to it.
        if (currentNotifications != null) currentNotifications.clear();


        // First cancel any pending 'alarms' via the AlarmManager
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        for (PendingIntent intent : pendingAlarmIntents) {
            Timber.i("Cancelling Notification " + intent.toString());
            am.cancel(intent);
        }

        // Alarms set before a process restart are not in pendingAlarmIntents. Each alarm's action is
        // its firetime, so they are found again from the saved messages and their reminders.
        for (LifeLineNotification notification : mSequence) {
            cancelAlarm(am, notification.firetime);
            for (long time : REMINDER_TIMES) {
                cancelAlarm(am, notification.firetime + time * 1000);
            }
        }

        // Second - Cancel any currently active notifications
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancelAll();

        // The list is emptied only after each entry has been cancelled, so afterwards it holds
        // only alarms scheduled later.
        pendingAlarmIntents.clear();
    }


    /**
     * Cancels the alarm scheduled for this firetime, if one is still to come.
     */
    private void cancelAlarm(AlarmManager am, long firetime) {
        // Firetimes already past are skipped, because those alarms have already fired.
        if (firetime <= System.currentTimeMillis()) return;
        // The intent must match the scheduled one in component and action. Extras are not part of
        // PendingIntent matching, so they can be left out.
        Intent intent = new Intent(context, NotificationScheduler.class).setAction("" + firetime);
        // FLAG_NO_CREATE returns null when no such PendingIntent exists, so a lookup never creates
        // one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (sender != null) am.cancel(sender);
    }

    /**
     * Schedules one exact broadcast alarm per notification at its firetime. Each carries the
     * message, the title, an id and the category as "identifier", and its PendingIntent is kept
     * for cancelAllNotifications.
     */
    public void scheduleNotifications (Action.StoryDataNotificationEvent event) {
        List<LifeLineNotification> notifications = event.lifeLineNotifications;
        int x = 0;
        for (LifeLineNotification notification : notifications) {
            x++;
            Intent toSend = new Intent(context, NotificationScheduler.class);
            toSend.putExtra("message", notification.alertBody);
            toSend.putExtra("title", "LifeLine");

            // The two reminder texts all share id 404. Every other message gets its 1-based
            // position in this batch.
            if (notification.alertBody.equalsIgnoreCase(context.getResources().getString(R.string.reminder_taylor_waiting)) || notification.alertBody.equalsIgnoreCase(context.getResources().getString(R.string.reminder_restart_story))) {
                toSend.putExtra("id", 404);
            } else {
                toSend.putExtra("id", x);
            }

            // Plain messages pass a null category, and prompts pass the identifier that getChoices
            // resolves.
            toSend.putExtra("identifier", notification.category);


            toSend.setAction("" + notification.firetime); // need to do this to keep the PendingIntent.getBroadcast from stomping on our other PendingIntents with same requestCode
            // Request code 0 is allowed only because the firetime action makes each intent
            // distinct, and cancelAllNotifications can rebuild it after a restart. Newer Android
            // versions require a mutability flag here.
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0 , toSend, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingAlarmIntents.add(mAlarmSender);

            Timber.i("Message: " + notification.alertBody + "Time: " + notification.firetime);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // From KitKat on, set() may deliver late or in batches, so setExact keeps the story
            // timing. RTC alarms do not wake a sleeping device, so they are delivered when it next
            // wakes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC, notification.firetime, mAlarmSender);
            } else {
                am.set(AlarmManager.RTC, notification.firetime, mAlarmSender);
            }
        }
    }
    /**
     * Returns the live list, not a copy.
     */
    public List<NotificationScheduler.NotificationUpdateObject> getCurrentNotifications () {
        return currentNotifications;
    }

    /**
     * Flips the in-memory flag and saves it, so the getter and later saves keep the new style.
     */
    public void toggleNotificationStyle(){
        boolean currentlyInbox = getInboxStyleNotifications();
        setInboxStyleNotifications(!currentlyInbox);
        Timber.i("Changing notification style to " + !currentlyInbox);

    }

}
