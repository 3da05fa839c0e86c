/*
 * Tests the story engine behind the game's activity through the StoryData instance that story()
 * returns. They cover parsing scripts into waypoints, conditions and set expressions, message
 * timing, alarm scheduling, and saving, loading and rewinding the player's sequence. Helpers build
 * sequence entries and write them to preferences; newProcess() then makes the next story() load
 * them as a fresh process would. Tests that parse their own script lines work on that instance's
 * waypoints, while the rest use the script story() starts with.
 */
package com.telvator.lifeline;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvator.lifeline.data.Action;
import com.telvator.lifeline.data.LifeLineNotification;
import com.telvator.lifeline.data.StoryData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the activity rests on: the script parser, expressions, timing, reminders, saving
 * and rewinding.
 */
public class StoryDataTest extends AppTestBase {

    /**
     * Robolectric's application context, used for preferences, the alarm service and string
     * resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Collects each notification's alertBody in order, so whole sequences can be compared as one
     * list.
     */
    private static List<String> bodies(List<LifeLineNotification> notifications) {
        List<String> bodies = new ArrayList<>();
        for (LifeLineNotification notification : notifications) {
            bodies.add(notification.alertBody);
        }
        return bodies;
    }

    /**
     * The player's variables live untyped in playerData under "variables", so the cast is
     * unchecked; writes to this map are seen by the story's expressions.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> variables() {
        return (Map<String, String>) story().playerData.get("variables");
    }

    /**
     * Fires one minute in the past, so the entry counts as already delivered when the sequence is
     * loaded.
     */
    private static LifeLineNotification entry(String body, String category, String decision) {
        return new LifeLineNotification(System.currentTimeMillis() - 60000, category, body, decision);
    }

    /** Saves these entries as the story so far; the next story() loads them as a new process. */
    private void saveSequence(LifeLineNotification... entries) {
        // Mutates the story's own sequence list in place before saving, so savePlayerData writes
        // exactly these entries.
        story().getSequence().clear();
        story().getSequence().addAll(Arrays.asList(entries));
        story().savePlayerData();
        newProcess();
    }

    /**
     * Writes entries in an older layout: each one is serialised to JSON with Gson and stored as a
     * string list under the given key.
     */
    private void saveOld(String key, String... bodies) {
        List<String> json = new ArrayList<>();
        for (String body : bodies) {
            json.add(new Gson().toJson(new LifeLineNotification(body, 0.0)));
        }
        new TinyDB(app).putListString(key, json);
    }

    @Test
    public void parserSplitsWaypointsCommandsAndChoices() {
        StoryData data = story();
        variables().put("$name", "Sam");
        // The leading byte-order mark before the waypoint header and the "//" line must both be
        // ignored. Commands embedded in a line become lines of their own, and the choice line
        // turns into a category marker.
        data.parse(Arrays.asList("\uFEFF:: Start", "// a comment", "Hi <<$name>>!<<set $x to 1>>Bye",
                "Pick one", "<<choice [[Yes please|a]]>> | <<choice [[No|b]]>>", "", ":: a", "A"));
        assertEquals(Arrays.asList("Hi <<$name>>!", "<<set $x to 1>>", "Bye", "Pick one", "<<category lifeline0>>", ""),
                data.getWayPoint("Start"));
        assertEquals(Arrays.asList("lifeline0"), data.getCategories());
        Action yes = data.getChoices("lifeline0").get(0);
        Action no = data.getChoices("lifeline0").get(1);
        assertEquals("Yes please|a|No|b", yes.title + "|" + yes.identifier + "|" + no.title + "|" + no.identifier);

        List<LifeLineNotification> start = data.parseWayPoint("Start");
        // Variables are substituted when the waypoint is expanded, set commands yield no message,
        // and the line before the choices gets the " [Respond....]" suffix plus the choice
        // category.
        assertEquals(Arrays.asList("Hi Sam!", "Bye", "Pick one [Respond....]"), bodies(start));
        assertEquals("lifeline0", start.get(2).category);
    }

    @Test
    public void everyPathOfTheScriptEndsInAChoiceOrGameOver() {
        StoryData data = story();
        List<String> waypoints = new ArrayList<>(Arrays.asList("Start"));
        // Gathers the target of every choice in every category, so each waypoint a player can
        // choose is checked.
        for (String category : data.getCategories()) {
            for (Action action : data.getChoices(category)) {
                waypoints.add(action.identifier);
            }
        }
        assertTrue(waypoints.containsAll(Arrays.asList("dawnofdaytwo", "dawnofdaythree", "static", "ridge")));
        for (String waypoint : waypoints) {
            List<LifeLineNotification> notifications = data.parseWayPoint(waypoint);
            LifeLineNotification last = notifications.get(notifications.size() - 1);
            // A waypoint whose last message has neither a choice category nor GAMEOVER would leave
            // the player with nothing to tap.
            assertTrue(waypoint, last.category != null || last.alertBody.equals(StoryData.GAMEOVER));
        }
    }

    @Test
    public void conditionsCombineLeftToRightAndCompareIntegers() {
        StoryData data = story();
        variables().put("$v", "3");
        // No precedence: (1 is 1 and 2 is 3) is false, then "or 1 is 1" gives true.
        assertTrue(data.evalConditional("1 is 1 and 2 is 3 or 1 is 1"));
        // Read left to right, (true or true) is true and "1 is 2" makes it false, although giving
        // "and" precedence would make it true.
        assertFalse(data.evalConditional("1 is 1 or 2 is 2 and 1 is 2"));
        // "&&" works like "and", and the "eq" comparison here holds despite the different case.
        assertTrue(data.evalConditional("$v gt 2 && Valley eq valley"));
        assertFalse(data.evalConditional("$v >= 10"));
        assertTrue(data.evalConditional("$v lte 3"));
        // An unset variable does not match 1, and a bare variable with no comparison evaluates to
        // false.
        assertFalse(data.evalConditional("$unset is 1"));
        assertFalse(data.evalConditional("$v"));
    }

    @Test
    public void setEvaluatesLeftToRightWithIntegerMathsAndQuotes() {
        StoryData data = story();
        // Left to right, 2 + 3 = 5, then 5 * 4 = 20, not 14.
        data.evalSet("$n to 2 + 3 * 4");
        assertEquals("20", variables().get("$n"));
        // Integer division: 20 / 3 is stored as "6".
        data.evalSet("$n to $n / 3");
        assertEquals("6", variables().get("$n"));
        data.evalSet("$s to \"crew\"");
        assertEquals("crew", variables().get("$s"));
        // Assigning an unset variable leaves the target unchanged.
        data.evalSet("$n to $unset");
        assertEquals("6", variables().get("$n"));
    }

    @Test
    public void ifElseifElseNestOneLevelAndSilentlyHidesText() {
        StoryData data = story();
        data.parse(Arrays.asList(":: A", "<<set $v to 2>>", "<<if $v is 1>>", "one", "<<elseif $v is 2>>", "two",
                "<<if $v gt 5>>", "big", "<<else>>", "small", "<<endif>>", "<<else>>", "other", "<<endif>>",
                "<<if $v is 2>>", "yes", "<<elseif $v lt 5>>", "also", "<<endif>>",
                "<<silently>>", "hidden", "<<set $w to 1>>", "<<endsilently>>", "w is <<$w>>", "u is <<$u>>"));
        // "two" comes from the elseif, "small" from the nested else; "also" is skipped because the
        // earlier branch matched. Silently hides "hidden" but still runs its set, and the unset $u
        // prints as 0.
        assertEquals(Arrays.asList("two", "small", "yes", "w is 1", "u is 0"), bodies(data.parseWayPoint("A")));
    }

    @Test
    public void delaysSpaceTheMessagesAndFastModeShortensThem() {
        StoryData data = story();
        data.parse(Arrays.asList(":: A", "first", "[[delay 1m|B]]", ":: B", "second, a bit longer", "[[C]]", ":: C", "third",
                ":: Start", "go"));
        long now = System.currentTimeMillis();
        List<LifeLineNotification> slow = data.parseWayPoint("A");
        // A delay link inserts a "[Taylor is busy]" message before the linked waypoint's text.
        assertEquals(Arrays.asList("first", "[Taylor is busy]", "second, a bit longer", "third"), bodies(slow));
        assertEquals(1500, slow.get(0).firetime - now, 100);
        assertEquals(1167, slow.get(1).firetime - slow.get(0).firetime, 50);
        // The one-minute delay appears as a 60000 ms gap between the busy message and the next
        // line.
        assertEquals(60000, slow.get(2).firetime - slow.get(1).firetime, 50);
        assertEquals(1667, slow.get(3).firetime - slow.get(2).firetime, 50);

        data.setFastState(true);
        List<LifeLineNotification> fast = data.parseWayPoint("A");
        // Fast mode moves the first message to one second and compresses the whole delayed stretch
        // to four seconds.
        assertEquals(1000, fast.get(0).firetime - now, 100);
        assertEquals(4000, fast.get(2).firetime - fast.get(0).firetime, 50);
        assertEquals(1000, fast.get(3).firetime - fast.get(2).firetime, 50);
        // The Start waypoint's first message fires at once in fast mode.
        assertEquals(0, data.parseWayPoint("Start").get(0).firetime - now, 100);
    }

    @Test
    public void choicesScheduleTheMessagesAndThreeRemindersThatReplaceOneAnother() {
        StoryData data = story();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        data.triggerWayPoint("Start");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Index 2 is the choice prompt; reminders are timed from when it fires.
        long prompt = data.getSequence().get(2).firetime;
        List<Integer> ids = new ArrayList<>();
        List<Long> reminderHours = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            ids.add(intent.getIntExtra("id", 0));
            // Extra id 404 marks a reminder alarm; the others carry the messages' ids 1 to 3.
            if (intent.getIntExtra("id", 0) == 404) {
                assertEquals(app.getString(R.string.reminder_taylor_waiting), intent.getStringExtra("message"));
                // Integer division truncates to whole hours, giving 1, 24 and 48.
                reminderHours.add((alarm.triggerAtTime - prompt) / 3600000);
            }
        }
        assertEquals(Arrays.asList(1, 2, 3, 404, 404, 404), ids);
        assertEquals(Arrays.asList(1L, 24L, 48L), reminderHours);

        // An unknown waypoint is refused with false.
        assertFalse(data.triggerWayPoint("nowhere"));
        assertTrue(data.triggerWayPoint("whois"));
        // Triggering a new waypoint cancels every alarm from the previous one, so none of the old
        // alarm objects remain.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertFalse(scheduled.contains(alarm));
        }

        data.parse(Arrays.asList(":: end", "bye", "gameover"));
        // The fifth alarm scheduled for a story that reaches gameover carries the restart reminder
        // instead of the waiting one.
        data.triggerWayPoint("end", true);
        ShadowAlarmManager.ScheduledAlarm last = shadowOf(alarms).getScheduledAlarms().get(4);
        assertEquals(app.getString(R.string.reminder_restart_story),
                shadowOf(last.operation).getSavedIntent().getStringExtra("message"));

        // After a restart the earlier alarms are still found and cancelled.
        scheduled = shadowOf(alarms).getScheduledAlarms();
        // The alarms must be found again from a new process, not from in-memory state, for
        // resetToIndex to cancel them.
        newProcess();
        story().resetToIndex(0);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertFalse(scheduled.contains(alarm));
        }
    }

    @Test
    public void savesInThreePartsAndLoadsThemWithVariablesAndSettings() {
        LifeLineNotification[] entries = new LifeLineNotification[10];
        for (int i = 0; i < 10; i++) {
            entries[i] = entry(i == 9 ? StoryData.GAMEOVER : "line " + i, null, null);
        }
        story().setSoundState(false);
        variables().put("$x", "5");
        // Ten entries are saved with sound off and $x set, to check that both the split and the
        // settings survive.
        saveSequence(entries);
        Map<String, ?> saved = PreferenceManager.getDefaultSharedPreferences(app).getAll();
        // The entries are split 3, 3 and 4 across the three "A" keys.
        assertEquals(3, TextUtils.split((String) saved.get("sequence-part1A"), TinyDB.LIST_SEPARATOR).length);
        assertEquals(3, TextUtils.split((String) saved.get("sequence-part2A"), TinyDB.LIST_SEPARATOR).length);
        assertEquals(4, TextUtils.split((String) saved.get("sequence-part3A"), TinyDB.LIST_SEPARATOR).length);

        assertEquals(10, story().getSequence().size());
        assertEquals("line 3", story().getSequence().get(3).alertBody);
        assertEquals("5", variables().get("$x"));
        assertFalse(story().getSoundState());
        // Music was never changed, so it loads as on.
        assertTrue(story().getMusicState());

        variables().clear();
        saveSequence(entry("only", null, null), entry(StoryData.GAMEOVER, null, null));
        assertEquals(Arrays.asList("only", StoryData.GAMEOVER), bodies(story().getSequence()));
        assertTrue(variables().isEmpty());
        // An empty sequence must also save and load as empty.
        saveSequence();
        assertTrue(story().getSequence().isEmpty());
    }

    @Test
    public void olderSavesStillLoad() {
        // Older saves use keys without the "A" suffix; here the first entry "old" is not part of
        // the loaded sequence.
        saveOld("sequence-part1", "old", "[incoming communication]");
        saveOld("sequence-part2", "kept");
        saveOld("sequence-part3", StoryData.GAMEOVER);
        assertEquals(Arrays.asList("[incoming communication]", "kept", StoryData.GAMEOVER), bodies(story().getSequence()));

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        newProcess();
        // The oldest layout, a single "sequence" key, also loads.
        saveOld("sequence", "plain", StoryData.GAMEOVER);
        assertEquals(Arrays.asList("plain", StoryData.GAMEOVER), bodies(story().getSequence()));
    }

    @Test
    public void aHungStoryRewindsToItsLastChoiceOrRestarts() {
        saveSequence(entry("Can you hear me out there?", "lifeline0", null), entry("CHOICE", "lifeline0", "clear"),
                entry("Oh, thank goodness. A real person.", null, null));
        // The trailing message after the choice is dropped and the choice's decision cleared, so
        // the player answers again.
        assertEquals(2, story().getSequence().size());
        assertNull(story().getSequence().get(1).decision);

        saveSequence(entry("lost", null, null), entry("lost too", null, null));
        // With no choice to return to, the story restarts from the first line of Start.
        assertEquals("Hello? Is this thing on?", story().getSequence().get(0).alertBody);
        assertEquals("Start", story().getSequence().get(0).waypoint);
    }

    @Test
    public void resetToIndexAndResetToDayReplayFromThere() {
        StoryData data = story();
        data.triggerWayPoint("Start");
        data.triggerWayPoint("clear");
        assertEquals(1, data.daysPlayed());
        int size = data.getSequence().size();
        // Resetting to the last index replays nothing new, so the size is unchanged.
        data.resetToIndex(size - 1);
        assertEquals(size, data.getSequence().size());

        data.resetToIndex(4);
        assertEquals("clear", data.getSequence().get(4).waypoint);
        assertEquals("Oh, thank goodness. A real person.", data.getSequence().get(4).alertBody);
        assertEquals(size, data.getSequence().size());

        // An entry with this text counts as the start of day two, and it reads back with the
        // dawnofdaytwo waypoint.
        data.getSequence().add(entry("Hey! Check it out! I'm not dead!", null, null));
        assertEquals(2, data.daysPlayed());
        assertEquals("dawnofdaytwo", data.getSequence().get(size).waypoint);

        // A replayed message sees the variables as they were then, not as later set.
        data.parse(Arrays.asList(":: Start", "hi", "<<set $v to 1>>", "go", "<<choice [[a|A]]>> | <<choice [[b|A]]>>",
                ":: A", "v is <<$v>>", "on", "<<choice [[c|B]]>> | <<choice [[d|B]]>>", ":: B", "<<set $v to 5>>", "later"));
        data.resetToIndex(0);
        data.triggerWayPoint("A");
        data.triggerWayPoint("B");
        // Index 3 is "v is <<$v>>"; replaying it must use $v as 1, not the 5 set later in B.
        data.resetToIndex(3);
        assertEquals("v is 1", data.getSequence().get(3).alertBody);

        // Reloads the story's own script in place of the test lines parsed above, so resetToDay
        // works on the real waypoints.
        data.loadFromFile();
        data.resetToDay(1);
        // Day one is rebuilt up to its first choice: four entries, $trust back to "0", and a
        // pending CHOICE last.
        assertEquals(4, data.getSequence().size());
        assertEquals("0", variables().get("$trust"));
        assertEquals("CHOICE", data.getSequence().get(3).alertBody);
    }
}
