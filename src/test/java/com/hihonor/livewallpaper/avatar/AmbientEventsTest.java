/*
 * Robolectric tests of SceneEventResolver. Each test sets one fake source (weather, assistant
 * cards, movement, geofences or the signed-in account), builds a resolver, waits for it to settle
 * and checks getCurrentScenes. Every expected list starts with NORMAL. Before each test the
 * movement stub is reset and the device providers are installed. After each test the account is
 * signed out and the last resolver is released.
 */
package com.hihonor.livewallpaper.avatar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.hihonor.awareness.client.AwarenessClient;
import com.hihonor.cloudservice.common.internal.CloudAccount;
import com.hihonor.cloudservice.honorid.api.CloudAccountManager;
import com.hihonor.honorid.core.data.UserInfo;
import com.hihonor.livewallpaper.host.DeviceProviders;
import com.hihonor.livewallpaper.host.WallpaperHost;
import com.hihonor.msdp.movement.HnMSDPMovementEvent;
import com.hihonor.msdp.movement.HnMSDPMovementManager;
import com.hihonor.wallpaper.avatar.SceneEventResolver;
import com.hihonor.wallpaper.avatar.SceneType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Each event source's answer, parsed into the scenes the avatar plays. */
@RunWith(RobolectricTestRunner.class)
public class AmbientEventsTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000;

    private static final String RUNNING = "android.activity_recognition.running";

    private SceneEventResolver resolver;

    @Before
    public void installDevice() {
        HnMSDPMovementManager.reset();
        DeviceProviders.install();
    }

    @After
    public void release() {
        CloudAccountManager.signIn(null);
        if (resolver != null) {
            resolver.releaseEvent();
        }
    }

    @Test
    public void todaysWeatherItemGivesItsSceneAndSunriseNearby() {
        // Weather times are set relative to Robolectric's clock.
        long now = ShadowSystem.currentTimeMillis();
        DeviceProviders.weatherJson = DeviceProviders.weather(now, 18, now - 5 * HOUR, now + 5 * HOUR);
        // Code 18 gives RAIN. Sunrise 5 hours before now does not add SUNRISE.
        assertEquals(List.of(SceneType.NORMAL, SceneType.RAIN), scenes());
        DeviceProviders.weatherJson = DeviceProviders.weather(now, 54, now - HOUR / 4, now + 5 * HOUR);
        // Code 54 gives SNOW, and a sunrise 15 minutes (HOUR / 4) before now adds SUNRISE ahead of
        // it.
        assertEquals(List.of(SceneType.NORMAL, SceneType.SUNRISE, SceneType.SNOW), scenes());
        // An item 30 hours old does not count as today's, so only NORMAL is left.
        DeviceProviders.weatherJson = DeviceProviders.weather(now - 30 * HOUR, 18, now - 5 * HOUR, now + 5 * HOUR);
        assertEquals(List.of(SceneType.NORMAL), scenes());
    }

    @Test
    public void assistantCardsGiveTheirScenesOnlyWhenSwitchedOn() {
        // Each row gives a package, a card type, a card name and extras JSON (or null). The taxi
        // extras carry orderStatus 200.
        DeviceProviders.CARDS.add(new Object[] {"com.hihonor.assistant", "taxi", "carHailing",
            "{\"viewData\":\"{\\\"orderStatus\\\":200}\"}"});
        DeviceProviders.CARDS.add(new Object[] {"com.hihonor.assistant", "train", "wait", null});
        DeviceProviders.CARDS.add(new Object[] {"com.other.app", "movie", "movieInfo", null});
        // While cardsOn is false, no card gives a scene.
        assertEquals(List.of(SceneType.NORMAL), scenes());

        DeviceProviders.cardsOn = true;
        // The taxi card gives TAXION and the train card gives TRAIN. The card from another package
        // gives nothing.
        assertEquals(List.of(SceneType.NORMAL, SceneType.TAXION, SceneType.TRAIN), scenes());
    }

    @Test
    public void aTaxiCardWithoutExtrasLeavesTheOtherCardsTheirScenes() {
        DeviceProviders.cardsOn = true;
        // With null extras the taxi card gives no scene, yet the train card's scene is still
        // produced.
        DeviceProviders.CARDS.add(new Object[] {"com.hihonor.assistant", "taxi", "carHailing", null});
        DeviceProviders.CARDS.add(new Object[] {"com.hihonor.assistant", "train", "wait", null});
        assertEquals(List.of(SceneType.NORMAL, SceneType.TRAIN), scenes());
    }

    @Test
    public void runningIsASportOnlyAboveNinetyPercent() {
        // Baseline scenes with no movement event.
        List<Integer> before = scenes();
        HnMSDPMovementManager.dispatchMovementEvent(new HnMSDPMovementEvent(RUNNING, 1, 95));
        assertEquals(List.of(SceneType.NORMAL, SceneType.SPORT), resolver.getCurrentScenes());
        // Confidence 90 is not above 90, so SPORT is dropped and the scenes return to the
        // baseline.
        HnMSDPMovementManager.dispatchMovementEvent(new HnMSDPMovementEvent(RUNNING, 1, 90));
        assertEquals(before, resolver.getCurrentScenes());
        HnMSDPMovementManager.dispatchMovementEvent(new HnMSDPMovementEvent(RUNNING, 1, 95));
        // The same activity with 2 in place of 1 at 95 also clears SPORT.
        HnMSDPMovementManager.dispatchMovementEvent(new HnMSDPMovementEvent(RUNNING, 2, 95));
        assertEquals(before, resolver.getCurrentScenes());
    }

    @Test
    public void homeAndWorkFencesGiveRestAndWork() {
        // Called only to create the resolver. Fence events are read right away, without settling.
        scenes();
        assertEquals(List.of(SceneType.NORMAL, SceneType.RESTING), afterFence("enter", "home"));
        assertEquals(List.of(SceneType.NORMAL), afterFence("exit", "home"));
        assertEquals(List.of(SceneType.NORMAL, SceneType.WORK), afterFence("enter", "company"));
    }

    @Test
    public void theSignedInUsersBirthdayIsTodayOnlyOnItsDay() {
        assertEquals(List.of(SceneType.NORMAL), scenes());
        // Today's month and day with year 1990, written as eight digits, yyyyMMdd.
        String today = LocalDate.now().withYear(1990).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(List.of(SceneType.NORMAL, SceneType.BIRTHDAY), afterSignIn(today));
        assertEquals(List.of(SceneType.NORMAL), afterSignIn(LocalDate.now().plusDays(1).withYear(1990)
                .format(DateTimeFormatter.BASIC_ISO_DATE)));
        // A date written with hyphens gives no BIRTHDAY.
        assertEquals(List.of(SceneType.NORMAL), afterSignIn("1990-01-01"));
    }

    /** A new resolver's scenes, once its sources answered. */
    private List<Integer> scenes() {
        // The old resolver is released first, so only one resolver listens to the sources at a
        // time.
        if (resolver != null) {
            resolver.releaseEvent();
        }
        resolver = new SceneEventResolver(RuntimeEnvironment.getApplication());
        settle();
        return resolver.getCurrentScenes();
    }

    private List<Integer> afterFence(String action, String location) {
        Bundle parameters = new Bundle();
        parameters.putString("action", action);
        parameters.putString("location", location);
        AwarenessClient.notifyFenceEvent("geoLocation", parameters, null);
        return resolver.getCurrentScenes();
    }

    /** The account app signs in a user born on that date and says the user's info changed. */
    private List<Integer> afterSignIn(String birthDate) {
        CloudAccountManager.signIn(new CloudAccount(new UserInfo(birthDate)));
        // This broadcast makes the resolver read the account again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.hihonor.id.ACTION_USERINFO_CHANGE"));
        settle();
        return resolver.getCurrentScenes();
    }

    /**
     * Waits for the host pool, runs the main looper, then waits for the pool again, so work passed
     * from the pool to the main thread and back finishes before scenes are read.
     */
    private static void settle() {
        WallpaperHost.awaitPool();
        shadowOf(Looper.getMainLooper()).idle();
        WallpaperHost.awaitPool();
    }
}
