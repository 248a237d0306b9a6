/*
 * Checks how VideoSceneMapper picks clips from an avatar catalog written to
 * WallpaperHost.AVATAR_DIR: which scene is the default, how daily windows and festival dates
 * compete with it, how double-tap clips alternate, and that a broken re-read keeps the old
 * catalog. Each test first calls map, which writes the scenes, builds the mapper and waits on the
 * host pool, and only then queries it. release frees the mapper after every test. In the
 * assertions getVideo()[0] is an .mp4 path and getVideo()[1] a .png path.
 */
package com.hihonor.livewallpaper.avatar;

import static com.hihonor.livewallpaper.avatar.AvatarThemes.path;
import static com.hihonor.livewallpaper.avatar.AvatarThemes.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.hihonor.livewallpaper.host.WallpaperHost;
import com.hihonor.wallpaper.avatar.VideoSceneMapper;
import com.hihonor.wallpaper.utils.GlobalContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** avatar.json parsing and the choice of a scene's clip by time. */
@RunWith(RobolectricTestRunner.class)
public class VideoSceneMapperTest {
    /**
     * Pattern that dates() writes festival start and end times in; the bad-date test uses a slash
     * form that does not match it.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Set by map in each test, so it stays null when a test fails before map builds it; release
     * checks for that.
     */
    private VideoSceneMapper mapper;

    @After
    public void release() {
        if (mapper != null) {
            mapper.release();
        }
    }

    @Test
    public void unknownLabelsAreSkippedAndTheFlaggedSceneIsTheDefault() throws Exception {
        // The weekend main scene and the picnic sub-scene carry the labels the test expects to be
        // dropped; the status/sports scene is valid but loses to the scene flagged isDefault.
        map(List.of(scene("weekend", "general", "odd", ""), scene("general", "picnic", "odd2", ""),
                scene("status", "sports", "sport", ""), scene("general", "general", "home", "\"isDefault\": 1")));
        assertEquals(path("home.mp4"), mapper.getVideo()[0]);
        // The default scene was written with sub-scene "general", yet the mapper reports "normal".
        assertEquals("normal", mapper.getSubScene());
        // Repeated calls keep returning the default's image, so no other scene takes a turn.
        for (int i = 0; i < 5; i++) {
            assertEquals(path("home.png"), mapper.getVideo()[1]);
        }
    }

    @Test
    public void withoutAFlagTheFirstSceneIsTheDefaultWhenNothingElsePlays() throws Exception {
        // Neither scene is flagged, so the first one listed, sport, is expected as the clip.
        map(List.of(scene("status", "sports", "sport", ""), scene("status", "music", "music", "")));
        assertEquals(path("sport.mp4"), mapper.getVideo()[0]);
    }

    @Test
    public void aDailyWindowWinsWhileItHoldsAndAClosedOneNeverPlays() throws Exception {
        // window(0, 86_400) spans all 86,400 seconds of a day, so allday always fits; window(0, 0)
        // is empty, so never can't be picked.
        map(List.of(scene("general", "general", "any", "\"isDefault\": 1"),
                scene("general", "general", "allday", window(0, 86_400)),
                scene("general", "general", "never", window(0, 0))));
        // The first pick may be either the default or the open window, so the test accepts both.
        Set<String> first = new HashSet<>(List.of(path("any.mp4"), path("allday.mp4")));
        String chosen = mapper.getVideo()[0];
        assertTrue(first.contains(chosen));
        // After the first pick every call returns allday: the open window wins over the default
        // while it holds.
        for (int i = 0; i < 5; i++) {
            assertEquals(path("allday.mp4"), mapper.getVideo()[0]);
        }
    }

    @Test
    public void aFestivalPlaysOnceInsideItsDatesOnly() throws Exception {
        // now is read once, so both festival ranges are placed against the same instant.
        LocalDateTime now = LocalDateTime.now();
        // past lasts one day and ended a year ago; today runs from yesterday to tomorrow and so
        // contains now.
        map(List.of(scene("general", "general", "home", "\"isDefault\": 1"),
                scene("event", "event", "past", dates(now.minusYears(1).minusDays(1), now.minusYears(1))),
                scene("event", "event", "today", dates(now.minusDays(1), now.plusDays(1)))));
        // The first call still gives the default, and the festival that holds follows on the next
        // call.
        assertEquals(path("home.mp4"), mapper.getVideo()[0]);
        assertEquals(path("today.mp4"), mapper.getVideo()[0]);
        // Over five more calls the festival that ended a year ago never appears.
        for (int i = 0; i < 5; i++) {
            assertFalse(path("past.mp4").equals(mapper.getVideo()[0]));
        }
    }

    @Test
    public void doubleTapClipsTakeTurns() throws Exception {
        // extern JSON that marks a scene as a double-tap clip.
        String tap = "\"extern\": {\"interaction\": \"DOUBLE_CLICK\"}";
        map(List.of(scene("general", "general", "home", "\"isDefault\": 1"), scene("status", "movie", "wave", tap),
                scene("status", "movie", "jump", tap)));
        // The two tap scenes come in their listed order and wrap around after the last: wave,
        // jump, wave. The default home is not among them.
        assertEquals(path("wave.mp4"), mapper.getDoubleClickVideo()[0]);
        assertEquals(path("jump.mp4"), mapper.getDoubleClickVideo()[0]);
        assertEquals(path("wave.mp4"), mapper.getDoubleClickVideo()[0]);
    }

    @Test
    public void aBadFestivalDateOrABrokenReReadKeepsTheCatalog() throws Exception {
        // The festival's dates use slashes rather than DATE's pattern, yet the catalog loads and
        // the default plays.
        map(List.of(scene("general", "general", "home", "\"isDefault\": 1"),
                scene("event", "event", "odd",
                        "\"extern\": {\"startTime\": \"2020/01/01\", \"endTime\": \"2030/01/01\"}")));
        assertEquals(path("home.mp4"), mapper.getVideo()[0]);

        // The catalog changes to one scene without its clip, and the app is told so.
        AvatarThemes.writeJson(WallpaperHost.AVATAR_DIR,
                List.of("{\"mainScene\": \"general\", \"subScene\": \"general\"}"));
        // A change on the avatar_video_state secure setting is how the test makes the mapper read
        // the catalog again.
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(Settings.Secure.getUriFor("avatar_video_state"), null);
        // The re-read runs on the background handler's looper, so idling it finishes that work
        // before the assert.
        shadowOf(GlobalContext.getBackgroundHandler().getLooper()).idle();
        // The new catalog's only scene has no clip, so the earlier home clip is still returned.
        assertEquals(path("home.mp4"), mapper.getVideo()[0]);
    }

    private void map(List<String> scenes) throws Exception {
        // Without a default the mapper ends the app: let that name no process.
        ShadowProcess.setPid(Integer.MAX_VALUE);
        // The catalog must be on disk before the constructor runs, and awaitPool holds the test
        // until the host's pool is done, so queries can follow at once.
        AvatarThemes.writeJson(WallpaperHost.AVATAR_DIR, scenes);
        mapper = new VideoSceneMapper(RuntimeEnvironment.getApplication());
        WallpaperHost.awaitPool();
    }

    /**
     * Builds extern JSON holding one daily window in seconds; window(0, 86_400) gives [0] and
     * [86400].
     */
    private static String window(int start, int end) {
        return "\"extern\": {\"suitableStartTimeS\": [" + start + "], \"suitableEndTimeS\": [" + end + "]}";
    }

    /**
     * Builds extern JSON holding a festival's start and end, both formatted with DATE.
     */
    private static String dates(LocalDateTime start, LocalDateTime end) {
        return "\"extern\": {\"startTime\": \"" + DATE.format(start) + "\", \"endTime\": \"" + DATE.format(end) + "\"}";
    }
}
