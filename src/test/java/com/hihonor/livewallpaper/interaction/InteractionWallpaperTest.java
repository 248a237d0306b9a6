/*
 * Drives the interaction wallpaper through WallpaperHost and checks which frame numbers each input
 * makes it show. Each case writes a theme of event attributes and items with InteractionThemes,
 * where an item is a frame range with its trigger. It then sends text inputs such as taps, window
 * focus, screen on and off, keyguard and gaze events, and compares what takeFrames returns since
 * the last take. Rules that depend on time, like the tap response interval, the gaze hold and the
 * two-second gaze timeout, are stepped by idling Robolectric's main looper. The host field is
 * shared by the helpers and the @After.
 */
package com.hihonor.livewallpaper.interaction;

import static com.hihonor.livewallpaper.interaction.InteractionThemes.BREATH;
import static com.hihonor.livewallpaper.interaction.InteractionThemes.BREATH_LOOP;
import static com.hihonor.livewallpaper.interaction.InteractionThemes.GAZE;
import static com.hihonor.livewallpaper.interaction.InteractionThemes.SLEEP;
import static com.hihonor.livewallpaper.interaction.InteractionThemes.TOUCH;
import static com.hihonor.livewallpaper.interaction.InteractionThemes.UNLOCK;
import static com.hihonor.livewallpaper.interaction.InteractionThemes.attribute;
import static com.hihonor.livewallpaper.interaction.InteractionThemes.item;
import static com.hihonor.livewallpaper.interaction.InteractionThemes.on;
import static com.hihonor.livewallpaper.interaction.InteractionThemes.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hihonor.awareness.client.AwarenessClient;
import com.hihonor.livewallpaper.host.Themes;
import com.hihonor.livewallpaper.host.WallpaperHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class InteractionWallpaperTest {
    /** Taps at these heights of the 470-pixel screen: its upper half, its middle, its lower half. */
    private static final String TAP_UP = "command:android.wallpaper.tap.down,100,100";
    /**
     * 235 is exactly half of 470, the border between the two tap areas, so this tap shows which
     * area owns that edge.
     */
    private static final String TAP_MIDDLE = "command:android.wallpaper.tap.down,100,235";
    private static final String TAP_DOWN = "command:android.wallpaper.tap.down,100,400";

    /**
     * Plays frames 60..119 on a one-shot tap in the area from 0 to 0.5 of the screen height, which
     * TAP_UP (100 of 470, about 0.21) falls in.
     */
    private static final String WAVE = item("wave", 60, 119, tap("ONESHOT", "0", "0.5"));
    /**
     * Plays frames 120..179 on a one-shot tap from 0.5 to 1 of the height, which TAP_DOWN (400 of
     * 470, about 0.85) falls in.
     */
    private static final String JUMP = item("jump", 120, 179, tap("ONESHOT", "0.5", "1"));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start and stays null until then, so destroy skips a case that failed before starting
     * the wallpaper.
     */
    private WallpaperHost host;

    @After
    public void destroy() throws Exception {
        // The engine's end lets its interactor go from the activity notifiers, which outlive a test.
        if (host != null) {
            host.send("destroy");
        }
    }

    @Test
    public void wakingPlaysTheSetupItemAndATapTheTouchItemOfItsArea() throws Exception {
        // Before waking, the start shows one still frame, 59, the last frame of the setup item
        // whose range 0..59 waking then plays.
        assertEquals(List.of(59), start(TOUCH, BREATH, WAVE, JUMP, UNLOCK, SLEEP));

        plays("wakingup", range(0, 59));
        plays(TAP_UP, range(60, 119));
        plays(TAP_DOWN, range(120, 179));
        // An area holds its top edge and not its bottom one.
        plays(TAP_MIDDLE, range(120, 179));
    }

    @Test
    public void tapsWithinTheResponseIntervalOfTheLastAreDropped() throws Exception {
        // Raises the touch attribute written as 0 to 5000, the tap response interval in
        // milliseconds that the five-second holds step past.
        wake(TOUCH.replace(">0<", ">5000<"), BREATH, WAVE, JUMP, UNLOCK, SLEEP);
        // The wall clock starts near 0 here, and the first tap is measured from 0.
        hold(5);

        // At about 5 s the tap is 5000 ms after 0, so it is outside the interval and plays wave.
        plays(TAP_UP, range(60, 119));
        // This tap comes at once after the last, inside the 5000 ms interval, so it plays nothing
        // even though it hits another area.
        plays(TAP_DOWN, List.of());
        hold(5);
        plays(TAP_DOWN, range(120, 179));
    }

    @Test
    public void unlockAndLauncherFocusPlayTheKeyguardGoneItem() throws Exception {
        wake(TOUCH, BREATH, WAVE, UNLOCK, SLEEP);

        // Focus on an app other than the launcher plays nothing.
        plays("focus:com.android.settings", List.of());
        plays("focus:com.hihonor.android.launcher/.Launcher", range(220, 259));

        // Locks the screen again so the unlock item can play once more.
        sleepAndWake();
        plays("userpresent", range(220, 259));

        sleepAndWake();
        plays("command:android.wallpaper.keyguardgoingaway", range(220, 259));
        // Once the keyguard is gone, taps play nothing.
        plays(TAP_UP, List.of());
    }

    @Test
    public void aClosedPreviewLeavesTheUnlockToTheLiveWallpaper() throws Exception {
        wake(TOUCH, BREATH, WAVE, UNLOCK, SLEEP);
        // A preview engine opens beside the live one and is closed again before the screen locks.
        host.send("preview");
        sleepAndWake();

        // the live wallpaper, the only engine left, hears that the user is present
        plays("userpresent", range(220, 259));
    }

    @Test
    public void goingToSleepPlaysTheSleepItemOnlyWhileSomethingPlays() throws Exception {
        start(TOUCH, BREATH_LOOP, WAVE, UNLOCK, SLEEP);
        host.send("wakingup");
        // Holds the setup item's first pass and at least one pass of its loop, which repeats
        // frames 30..59.
        List<Integer> breathing = host.takeFrames();
        assertEquals(range(0, 59), breathing.subList(0, 60));
        assertEquals(range(30, 59), breathing.subList(60, 90));

        host.send("goingtosleep");
        // Going to sleep while the loop runs lets it finish at 59 before the sleep item 260..299
        // plays.
        assertLoopEndsThenPlays(host.takeFrames(), 260, 299);
        // With nothing playing now, a second goingtosleep plays nothing.
        plays("goingtosleep", List.of());
    }

    @Test
    public void aBreathingItemWhoseExitLiesApartPlaysItsInitBeforeItsLoop() throws Exception {
        // Adds an exit range 90..119 apart from the loop; the frames checked are still the init
        // 0..59 and then the loop 30..59.
        start(TOUCH, BREATH_LOOP.replace(" frame_loop_end=\"59\"",
                " frame_loop_end=\"59\" frame_exit_begin=\"90\" frame_exit_end=\"119\""), WAVE, UNLOCK, SLEEP);
        host.send("wakingup");
        List<Integer> breathing = host.takeFrames();
        assertEquals(range(0, 59), breathing.subList(0, 60));
        assertEquals(range(30, 59), breathing.subList(60, 90));
    }

    @Test
    public void aGazeHeldForItsTimePlaysTheAoCameraItemOfItsValue() throws Exception {
        // An AO_CAMERA one-shot item for value 1, with the attribute written as 0 raised to 1000,
        // the hold time that the one-second hold passes.
        String look = item("look", 180, 219, on("AO_CAMERA", "ONESHOT", 1).replace("\"0\"", "\"1000\""));
        // The same trigger for value 0, which the gaze:away input gives.
        String away = item("away", 120, 179, on("AO_CAMERA", "ONESHOT", 1).replace("\"0\"", "\"1000\"")
                + " value=\"0\"");
        start(GAZE, BREATH, look, away, UNLOCK, SLEEP);
        plays("wakingup", range(0, 59));

        // The first gaze only starts the hold, so nothing plays until a second has passed.
        plays("gaze:160,100", List.of());
        hold(1);
        plays("gaze:160,100", range(180, 219));

        plays("gaze:away", List.of());
        hold(1);
        plays("gaze:away", range(120, 179));
    }

    @Test
    public void twoSecondsWithoutAGazeEventCountAsEyesAway() throws Exception {
        // Without the 1000, the hold time is 0, so a gaze plays at once.
        String look = item("look", 180, 219, on("AO_CAMERA", "ONESHOT", 1));
        String away = item("away", 120, 179, on("AO_CAMERA", "ONESHOT", 1) + " value=\"0\"");
        start(GAZE, BREATH, look, away, UNLOCK, SLEEP);
        List<Integer> waking = range(0, 59);
        // With no gaze event within two seconds of waking, the away item (value 0) plays right
        // after the setup item.
        waking.addAll(range(120, 179));
        plays("wakingup", waking);

        // Each gaze event starts the two seconds again.
        List<Integer> gazed = range(180, 219);
        gazed.addAll(range(120, 179));
        plays("gaze:160,100", gazed);
    }

    @Test
    public void withoutTheGazeAbilityNoGazeIsSeen() throws Exception {
        String look = item("look", 180, 219, on("AO_CAMERA", "ONESHOT", 1));
        // Turns the awareness client's eye gaze ability off; it is static, so the finally block
        // puts back 2, the value the other cases run with.
        AwarenessClient.setEyeGazeAbility(0);
        try {
            wake(GAZE, BREATH, look, UNLOCK, SLEEP);
            plays("gaze:160,100", List.of());
        } finally {
            AwarenessClient.setEyeGazeAbility(2);
        }
    }

    @Test
    public void withoutTheGazeAbilityTwoSecondsWithoutAGazeEventPlayNothing() throws Exception {
        String away = item("away", 120, 179, on("AO_CAMERA", "ONESHOT", 1) + " value=\"0\"");
        AwarenessClient.setEyeGazeAbility(0);
        try {
            start(GAZE, BREATH, away, UNLOCK, SLEEP);
            // Without the ability, the gaze-free seconds do not play the away item, only the setup
            // item.
            plays("wakingup", range(0, 59));
        } finally {
            AwarenessClient.setEyeGazeAbility(2);
        }
    }

    @Test
    public void aTapCutsIntoTheBreathingLoopOnlyAsTheSetupInterruptionTypeAllows() throws Exception {
        // Interruption type 2 on the setup item lets the tap cut into the breathing loop at once,
        // so only the wave frames follow.
        wake(TOUCH + attribute("_SETUP", false, 2), BREATH_LOOP, WAVE, UNLOCK, SLEEP);
        plays(TAP_UP, range(60, 119));
        // Ends the first wallpaper before wake starts a second one and replaces host.
        host.send("destroy");

        // With interruption type 0, the tap waits for the loop to reach 59 before wave plays.
        wake(TOUCH + attribute("_SETUP", false, 0), BREATH_LOOP, WAVE, UNLOCK, SLEEP);
        host.send(TAP_UP);
        assertLoopEndsThenPlays(host.takeFrames(), 60, 119);
    }

    @Test
    public void consecutiveTapsWalkTheConfigOrderAndAnEventWithoutShotPlaysNothing() throws Exception {
        // An upper-half one-shot tap trigger with its strategy changed from SEQUENTIAL to
        // CONSECUTIVE.
        String next = tap("ONESHOT", "0", "0.5").replace("SEQUENTIAL", "CONSECUTIVE");
        // A lower-half tap trigger with its shot and strategy attributes removed.
        String still = item("still", 220, 259, tap("ONESHOT", "0.5", "1").replaceAll(" (shot|strategy)=\"\\w+\"", ""));
        wake(TOUCH, BREATH, item("a", 60, 119, next), item("b", 120, 179, next), item("c", 180, 219, next), still, SLEEP);

        // Three taps on the same area play a, b and c in the order the config lists them.
        plays(TAP_UP, range(60, 119));
        plays(TAP_UP, range(120, 179));
        plays(TAP_UP, range(180, 219));
        // The lower tap hits still, which has no shot, so nothing plays.
        plays(TAP_DOWN, List.of());
    }

    @Test
    public void reapplyReadsTheChangedConfig() throws Exception {
        start(TOUCH, BREATH, WAVE, UNLOCK, SLEEP);
        // Overwrites the theme in the host's theme directory with a setup item that ends at 29.
        Themes.writeConfig(WallpaperHost.THEME_DIR, InteractionThemes.config(TOUCH,
                item("breath", 0, 29, on("_SETUP", "ONESHOT", 3)), WAVE, UNLOCK, SLEEP));

        // Reapply shows frame 29, the end of the new setup item, and waking then plays 0..29.
        plays("reapply", List.of(29));
        plays("wakingup", range(0, 29));
    }

    /** Starts the wallpaper on a theme of these event attributes and items; gives the frames shown. */
    private List<Integer> start(String attributes, String... items) throws Exception {
        // Each start writes its theme into a new temporary folder.
        host = WallpaperHost.start("interaction", InteractionThemes.write(folder.newFolder(), attributes, items));
        return host.takeFrames();
    }

    /** Starts the wallpaper on a theme of these event attributes and items, and wakes it. */
    private void wake(String attributes, String... items) throws Exception {
        start(attributes, items);
        host.send("wakingup");
        // Drops the frames of waking so that later checks see only what their own input plays.
        host.takeFrames();
    }

    /** Locks the screen again: to sleep, and awake. */
    private void sleepAndWake() throws Exception {
        host.send("goingtosleep");
        host.send("wakingup");
        host.takeFrames();
    }

    /** Sends the input and checks the frames it played. */
    private void plays(String input, List<Integer> frames) throws Exception {
        host.send(input);
        // An empty list means the input played nothing.
        assertEquals(frames, host.takeFrames());
    }

    /** The frames finish the breathing loop (at 59), then play first..last. */
    private static void assertLoopEndsThenPlays(List<Integer> frames, int first, int last) {
        // The first frame of the item must have a frame before it, and that frame must be 59, the
        // loop's end. Everything from it on must be exactly first..last.
        int item = frames.indexOf(first);
        assertTrue(item > 0);
        assertEquals(59, (int) frames.get(item - 1));
        assertEquals(range(first, last), frames.subList(item, frames.size()));
    }

    private static void hold(int seconds) {
        // Advances the main looper's clock by this many seconds and runs every delayed task that
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<Integer> range(int first, int last) {
        // Both ends are included, so range(60, 119) holds 60 frames.
        return IntStream.rangeClosed(first, last).boxed().collect(Collectors.toList());
    }
}
