/*
 * Picks which avatar video and matching wallpaper to show, based on a JSON list of entries read
 * from a file and the scenes reported by SceneEventResolver. initVideoInfo parses the file into
 * per-sub-scene lists, and the observer re-parses it when a secure setting changes. Each getVideo
 * call runs adjustVideos, adjustScenes and adjustFestivals in that order to rebuild the playable
 * set and queue videos for newly entered scenes or festivals. It then returns a queued video, or a
 * weighted random pick, or the default. After a returned video plays, onCurrentVideoPlayed records
 * it in the history, writes its paths to secure settings and broadcasts them.
 */
package com.hihonor.wallpaper.avatar;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.hihonor.android.provider.SettingsEx;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSceneMapper {
    private static final String CAROUSEL_WALLPAPER_CHANGED =
            "android.intent.action.CAROUSEL_WALLPAPER_CHANGED";

    private static final String DYNAMIC_WALLPAPER_CONTENT_CHANGED =
            "android.intent.action.DYNAMIC_WALLPAPER_CONTENT_CHANGED";

    private static final String TAG = "VideoSceneMapper";

    /**
     * Size limit of the played history: once it holds more than 8 entries, adjustVideos drops the
     * oldest one per call, so a played video stays out of random selection until several other
     * plays have pushed it out.
     */
    private static final int SURPRISE_TIMES = 8;

    private static final String MAIN_SCENE = "mainScene";

    private static final String SUB_SCENE = "subScene";

    private static final String VIDEO_PATH = "videoUri";

    private static final String INTERACTION = "interaction";

    private static final String WALLPAPER_PATH = "wallpaperUri";

    private static final String EXTEND = "extern";

    private static final String IGNORE = "ignore";

    private static final String START_TIME = "startTime";

    private static final String END_TIME = "endTime";

    private static final String IS_DEFAULT = "isDefault";

    private static final String SUITABLE_START_TIMES = "suitableStartTimeS";

    private static final String SUITABLE_END_TIMES = "suitableEndTimeS";

    private static final String CURRENT_AVATAR_VIDEO = "current_avatar_video";

    private static final String CURRENT_AVATAR_WALLPAPER = "current_avatar_wallpaper";

    private static final String JSON_FILE_PATH = "/data/themes/avatar/avatar.json";

    private static final String AVATAR_VIDEO_STATE = "avatar_video_state";

    private static final String MODULE_AVATAR_WALLPAPER = "AvatarWallpaper";

    // Sub scene value of festival videos
    private static final int FESTIVAL_SCENE = 8193;

    // Bits of a sub scene value that identify its main scene
    private static final int MAIN_SCENE_MASK = 0xfff000;

    /**
     * A change to this secure setting makes dbObserver re-read and re-parse the JSON file.
     */
    private static final Uri AVATAR_VIDEO_STATE_URI = Settings.Secure
            .getUriFor(AVATAR_VIDEO_STATE);
    
    private Context context;

    /**
     * Entry returned whenever nothing else can be chosen; parseVideoInfo sets it from the
     * isDefault flag or falls back to array element 0.
     */
    private AvatarVideoInfo defaultVideo;

    /**
     * Maps a number of main scenes to percentage weights, one per main scene in ascending order.
     * The constructor's lists for 2 to 5 scenes each sum to 100, as selectSceneByProbability
     * expects.
     */
    private Map<Integer, List<Integer>> probabilityLists = new HashMap<>();

    /**
     * Every parsed entry keyed by sub scene, including ignored ones; parseVideoInfo replaces the
     * whole map, and isPlayable filters it later.
     */
    private Map<Integer, List<AvatarVideoInfo>> allScenesInfoMap = new HashMap<>();

    /**
     * Scenes that had playable videos on the previous getVideo call; adjustScenes compares against
     * it to find scenes that were just entered.
     */
    private List<Integer> currentSubScenes = new ArrayList<>();

    /**
     * Rebuilt on each getVideo call: entries playable right now that are not in the played
     * history, keyed by sub scene.
     */
    private Map<Integer, List<AvatarVideoInfo>> playbackVideoMap = new HashMap<>();

    /**
     * Entries whose interaction is not DEFAULT. parseVideoInfo updates it in place instead of
     * rebuilding it, so only initVideoInfo empties it.
     */
    private List<AvatarVideoInfo> interactionVideoList = new ArrayList<>();

    /**
     * Recent plays, oldest first, appended by onCurrentVideoPlayed; equality is sub scene plus
     * video path.
     */
    private List<AvatarVideoInfo> playedVideoList = new LinkedList<>();

    /**
     * Main scene (sub scene masked with MAIN_SCENE_MASK) to the sub scenes in playbackVideoMap
     * under it.
     */
    private Map<Integer, List<Integer>> playbackSceneMap = new HashMap<>();

    /**
     * Festival entries already seen on the previous call, so that adjustFestivals queues only
     * festivals that have just become playable.
     */
    private List<AvatarVideoInfo> lastFestivals = new ArrayList<>();

    /**
     * Videos queued for immediate play, taken first-in first-out by getVideo before any random
     * selection.
     */
    private List<AvatarVideoInfo> waitingVideoList = new ArrayList<>();

    /**
     * Video returned by the last getVideo or getDoubleClickVideo; onCurrentVideoPlayed consumes it
     * and clears it, and a null value means the default was returned.
     */
    private AvatarVideoInfo currentSelectedVideo;

    private SceneEventResolver sceneResolver;

    /**
     * Wallpaper path from the last saveVideoPath, re-sent by onKeyguardGoingAway.
     */
    private String mLastWallpaperPath = "";

    /**
     * Wallpaper flags; only the FLAG_SYSTEM bit is read, in onKeyguardGoingAway.
     */
    private int mWhich = WallpaperManager.FLAG_LOCK;

    /**
     * Runs on the background handler and re-parses only the file; selection state such as history
     * and queues is left as is.
     */
    private final ContentObserver dbObserver = new ContentObserver(
            GlobalContext.getBackgroundHandler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            LogUtil.i(TAG, "Video state changed : " + uri);
            if (AVATAR_VIDEO_STATE_URI.equals(uri)) {
                JSONArray jsonArray = getVideoJsonFile();
                parseVideoInfo(jsonArray);
            }
        }
    };

    /**
     * The weights must be in place before initVideoInfo, and the observer is registered last, so a
     * settings change can't re-parse before the first parse has run.
     */
    public VideoSceneMapper(Context context) {
        LogUtil.i(TAG, "VideoSceneMapper");
        this.context = context;
        sceneResolver = new SceneEventResolver(context);
        probabilityLists.put(2, Arrays.asList(70, 30));
        probabilityLists.put(3, Arrays.asList(50, 30, 20));
        probabilityLists.put(4, Arrays.asList(50, 25, 15, 10));
        probabilityLists.put(5, Arrays.asList(35, 30, 20, 10, 5));
        // May end the process if the file yields no default entry.
        initVideoInfo();
        context.getContentResolver().registerContentObserver(AVATAR_VIDEO_STATE_URI, true,
                dbObserver);
    }

    /**
     * One JSON entry: its scene pair, video and wallpaper paths, optional date window (used only
     * for festival entries) and optional daily time ranges in seconds since midnight.
     */
    private class AvatarVideoInfo {

        private boolean ignore;

        private boolean hasTimeLimit;

        private int mainScene;

        private int subScene;

        private String videoPath;

        private String wallpaperPath;

        private int interaction;

        private LocalDateTime startTime;

        private LocalDateTime endTime;

        private ArrayList<Integer> suitableStartTimeS;

        private ArrayList<Integer> suitableEndTimeS;

        /**
         * Returns false for ignored entries and for entries whose sub scene is not current, except
         * festival entries, which skip the scene check but must fall inside their date window. The
         * time of day is then turned into seconds since midnight and checked against the ranges.
         * Example: 08:30:00 gives 30600, which fits a range of 28800 to 36000.
         */
        public boolean isPlayable(List<Integer> currentScenes, LocalDateTime currentTime) {
            if (currentScenes == null || currentTime == null) {
                LogUtil.i(TAG, "input is null.");
                return false;
            }

            if (ignore) {
                return false;
            }

            // Festival entries pass this check whatever the current scenes are.
            if (!currentScenes.contains(this.subScene) && this.subScene != FESTIVAL_SCENE) {
                return false;
            }

            if (this.subScene == FESTIVAL_SCENE) {
                if (!isAvatarVideoInFestival(this, currentTime)) {
                    return false;
                }
            }

            LocalDate today = currentTime.toLocalDate();
            LocalDateTime midnight = today.atStartOfDay();
            Duration duration = Duration.between(midnight, currentTime);
            long currSecondsTime = duration.getSeconds();
            return isAvatarVideoInTime(this, currSecondsTime);
        }

        /**
         * Two entries are equal when both the sub scene and the video path match; list contains
         * and remove calls elsewhere rely on this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AvatarVideoInfo that = (AvatarVideoInfo) o;
            return this.subScene == that.subScene
                    && Objects.equals(this.videoPath, that.videoPath);
        }

        /**
         * Hashes only the video path, which stays consistent with equals because equal entries
         * always share a path.
         */
        @Override
        public int hashCode() {
            int result = 17;
            
            result = 31 * result + videoPath.hashCode();

            return result;
        }
    }

    /**
     * Adds or replaces the weights used when this many main scenes compete. If a list sums to less
     * than 100, selectSceneByProbability can return -1, and getVideo then falls back to the
     * default.
     */
    public void setProbabilities(int variety, List<Integer> probability) {
        probabilityLists.put(variety, probability);
    }

    public static class InteractionType {

        public static final int DEFAULT = 0;

        public static final int DOUBLE_CLICK = 1;

        public static final String DOUBLE_CLICK_LABEL = "DOUBLE_CLICK";

        /**
         * Only the exact label DOUBLE_CLICK maps to DOUBLE_CLICK; any other value, null included,
         * maps to DEFAULT.
         */
        public static int interactionToInt(String label) {
            if (DOUBLE_CLICK_LABEL.equals(label)) {
                return DOUBLE_CLICK;
            } else {
                return DEFAULT;
            }
        }
    }

    /**
     * Resets every piece of selection state, then parses the file again. defaultVideo ends up null
     * when the file is missing, unreadable or not a JSON array, or when no kept entry is marked
     * default and element 0 was skipped.
     */
    public synchronized void initVideoInfo() {
        LogUtil.i(TAG, "initVideoInfo");
        playbackSceneMap.clear();
        playbackVideoMap.clear();
        playedVideoList.clear();
        currentSubScenes.clear();
        lastFestivals.clear();
        waitingVideoList.clear();
        interactionVideoList.clear();
        currentSelectedVideo = null;
        defaultVideo = null;
        JSONArray sceneInfoArray = getVideoJsonFile();
        parseVideoInfo(sceneInfoArray);
        // Without a default, several fallback paths in getVideo and onCurrentVideoPlayed have
        // nothing to return, so the failure is reported and the process is ended.
        if (defaultVideo == null) {
            BigDataReporter.reportOnCommandFailed(MODULE_AVATAR_WALLPAPER,
                    "NoDefaultVideoExists");
            CommonUtils.killProcess();
            LogUtil.e(TAG, "defaultVideo is null.");
        }
    }

    /**
     * Must be called when the mapper is discarded, so the observer and the resolver's event
     * registration are dropped.
     */
    public void release() {
        context.getContentResolver().unregisterContentObserver(dbObserver);
        if (sceneResolver != null) {
            sceneResolver.releaseEvent();
        }
    }

    /**
     * Call after the video from getVideo or getDoubleClickVideo has played. A second call with no
     * new selection in between saves the default paths.
     */
    public void onCurrentVideoPlayed() {
        LogUtil.i(TAG, "onCurrentVideoPlayed");
        if (currentSelectedVideo == null) {
            LogUtil.w(TAG, "currentSelectedVideo is null");
            saveVideoPath(defaultVideo.videoPath, defaultVideo.wallpaperPath);
            return;
        }
        playedVideoList.add(currentSelectedVideo);
        saveVideoPath(currentSelectedVideo.videoPath, currentSelectedVideo.wallpaperPath);
        currentSelectedVideo = null;
    }

    /**
     * Removes entries from the head of the history until one is playable now. The entries skipped
     * on the way are dropped, and the returned entry also leaves the history, so it can be chosen
     * again.
     */
    private AvatarVideoInfo getVideoFromPlayedVideoList() {
        LocalDateTime currentTime = LocalDateTime.now();
        while (!playedVideoList.isEmpty()) {
            AvatarVideoInfo videoInfo = playedVideoList.remove(0);
            if (videoInfo.isPlayable(currentSubScenes, currentTime)) {
                return videoInfo;
            }
        }
        return null;
    }

    /**
     * Reads the whole file as UTF-8 and returns null if the file is missing, can't be read or
     * isn't a JSON array.
     */
    private JSONArray getVideoJsonFile() {
        LogUtil.i(TAG, "getVideoJsonFile");
        JSONArray jsonArray;
        File file = new File(JSON_FILE_PATH);
        if (!file.exists()) {
            LogUtil.e(TAG, "file is not exists");
            return null;
        }
        String content;
        try {
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e(TAG, "file read error : " + e.getMessage());
            return null;
        }

        try {
            jsonArray = new JSONArray(content);
        } catch (JSONException e) {
            LogUtil.e(TAG, "string to json error(" + e.getMessage() + "), string: " + content);
            return null;
        }

        return jsonArray;
    }

    /**
     * Builds a new map and a new default, then swaps both in only at the end, so a JSONException
     * part-way leaves the previous map and default unchanged. Missing required keys (mainScene,
     * subScene, videoUri, wallpaperUri) or a non-object element raise that exception and stop the
     * whole parse. Changes already made to interactionVideoList are kept.
     */
    private synchronized void parseVideoInfo(JSONArray jsonArray) {
        if (jsonArray == null) {
            LogUtil.e(TAG, "jsonArray is null");
            return;
        }
        try {
            Map<Integer, List<AvatarVideoInfo>> scenesInfoMap = new HashMap<>();
            AvatarVideoInfo newDefaultVideo = null;
            AvatarVideoInfo videoInfo = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                AvatarVideoInfo info = new AvatarVideoInfo();
                String mainSceneLabel = json.getString(MAIN_SCENE);
                String subSceneLabel = json.getString(SUB_SCENE);
                int mainScene = SceneType.mainSceneToInt(mainSceneLabel);
                int subScene = SceneType.subSceneToInt(subSceneLabel);
                // Labels that SceneType maps to 0 are unknown, so the entry is dropped and the
                // rest of the array is still read.
                if (mainScene == 0 || subScene == 0) {
                    LogUtil.w(TAG, "invalid scene, mainScene:"
                        + mainSceneLabel + " , subScene:" + subSceneLabel);
                    continue;
                }
                info.mainScene = mainScene;
                info.subScene = subScene;
                info.videoPath = json.getString(VIDEO_PATH);
                info.wallpaperPath = json.getString(WALLPAPER_PATH);
                if (json.has(EXTEND)) {
                    JSONObject externJson = json.getJSONObject(EXTEND);
                    if (externJson.has(IGNORE)) {
                        info.ignore = externJson.getBoolean(IGNORE);
                    }
                    // Both times must be present and non-empty to set a window. A malformed time
                    // drops the whole entry, not just its window.
                    if (externJson.has(START_TIME) && externJson.has(END_TIME)) {
                        String startTimeStr = externJson.getString(START_TIME);
                        String endTimeStr = externJson.getString(END_TIME);
                        if (!startTimeStr.isEmpty() && !endTimeStr.isEmpty()) {
                            DateTimeFormatter formatter =
                                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                            LocalDateTime startTime;
                            LocalDateTime endTime;
                            try {
                                startTime = LocalDateTime.parse(startTimeStr, formatter);
                                endTime = LocalDateTime.parse(endTimeStr, formatter);
                            } catch (DateTimeParseException e) {
                                LogUtil.w(TAG, "invalid time, startTime:"
                                    + startTimeStr + " , endTime:" + endTimeStr);
                                continue;
                            }
                            info.startTime = startTime;
                            info.endTime = endTime;
                        }
                    }
                    // The range lists are paired by index up to the shorter array's length. If
                    // either array is empty, the lists stay null and the entry has no time limit.
                    if (externJson.has(SUITABLE_START_TIMES) && externJson.has(SUITABLE_END_TIMES)) {
                        JSONArray startTimes = externJson.getJSONArray(SUITABLE_START_TIMES);
                        JSONArray endTimes = externJson.getJSONArray(SUITABLE_END_TIMES);
                        int timeLimitCount = Math.min(startTimes.length(), endTimes.length());
                        if (timeLimitCount > 0) {
                            info.hasTimeLimit = true;
                            info.suitableStartTimeS = new ArrayList<>();
                            info.suitableEndTimeS = new ArrayList<>();
                        }
                        for (int j = 0; j < timeLimitCount; j++) {
                            info.suitableStartTimeS.add(startTimes.getInt(j));
                            info.suitableEndTimeS.add(endTimes.getInt(j));
                        }
                    }
                    // Interaction is read only inside extern; entries without extern keep the int
                    // default 0, which equals DEFAULT.
                    if (externJson.has(INTERACTION)) {
                        info.interaction =
                            InteractionType.interactionToInt(externJson.getString(INTERACTION));
                    } else {
                        info.interaction = InteractionType.DEFAULT;
                    }
                }
                // If several entries are marked default, the last one wins.
                if (json.has(IS_DEFAULT) && json.getInt(IS_DEFAULT) == 1) {
                    newDefaultVideo = info;
                }
                // Remembers element 0 as the fallback default, but only when that element reached
                // this point; if it was skipped, there is no fallback.
                if (i == 0) {
                    videoInfo = info;
                }
                scenesInfoMap.computeIfAbsent(info.subScene,
                        k -> new ArrayList<>()).add(info);
                // Interaction entries are deduplicated through equals. An entry marked ignore
                // removes its match from the list, so a video that no longer appears in the file
                // stays in the list.
                if (info.interaction != InteractionType.DEFAULT) {
                    if (interactionVideoList == null) {
                        interactionVideoList = new ArrayList<>();
                    }
                    if (info.ignore || interactionVideoList.contains(info)) {
                        if (info.ignore) {
                            interactionVideoList.remove(info);
                        }
                    } else {
                        interactionVideoList.add(info);
                    }
                }
            }
            if (newDefaultVideo == null) {
                newDefaultVideo = videoInfo;
            }
            allScenesInfoMap = scenesInfoMap;
            defaultVideo = newDefaultVideo;
        } catch (JSONException e) {
            LogUtil.e(TAG, "getJSONObject error: " + e.getMessage());
            return;
        }
    }

    /**
     * Returns {videoPath, wallpaperPath} or null when the list is empty. With two or more entries
     * the random index excludes the last position, and the pick moves to the end. Example: with
     * [A, B, C], picking B gives [A, C, B], so B can't be picked on the next call. Interaction
     * entries also remain in the scene lists and can come from getVideo.
     */
    public String[] getDoubleClickVideo() {
        AvatarVideoInfo retInfo;
        if (interactionVideoList == null || interactionVideoList.isEmpty()) {
            LogUtil.w(TAG, "getDoubleClickVideo: empty");
            return null;
        } else if (interactionVideoList.size() == 1) {
            retInfo = interactionVideoList.get(0);
        } else {
            SecureRandom rand = new SecureRandom();
            int ranIndex = rand.nextInt(interactionVideoList.size() - 1);
            retInfo = interactionVideoList.get(ranIndex);
            interactionVideoList.remove(retInfo);
            interactionVideoList.add(retInfo);
        }
        currentSelectedVideo = retInfo;
        // The pick becomes the pending selection and leaves the history, so onCurrentVideoPlayed
        // appends it as the newest entry.
        if (playedVideoList.contains(retInfo)) {
            playedVideoList.remove(retInfo);
        }
        return new String[]{retInfo.videoPath, retInfo.wallpaperPath};
    }

    /**
     * Returns {videoPath, wallpaperPath}. The three adjust steps must run in this order:
     * adjustVideos builds the playable map that adjustScenes groups and that both later steps
     * queue from.
     */
    public String[] getVideo() {
        List<Integer> currentScenes = sceneResolver.getCurrentScenes();
        adjustVideos(currentScenes);
        adjustScenes(currentScenes);
        adjustFestivals();
        currentSelectedVideo = null;
        // A queued video from a newly entered scene or a new festival takes priority over weighted
        // selection.
        if (!waitingVideoList.isEmpty()) {
            currentSelectedVideo = waitingVideoList.remove(0);
            LogUtil.i(TAG, "new subScene :" + currentSelectedVideo.subScene);
            return new String[]{currentSelectedVideo.videoPath, currentSelectedVideo.wallpaperPath};
        }
        if (getPlaybackVideoMapNum() == 0) {
            LogUtil.i(TAG, "getVideo: no video to play");
            return new String[]{defaultVideo.videoPath, defaultVideo.wallpaperPath};
        }
        // Sorting makes weight positions stable: the smallest main scene value always gets the
        // first, largest weight. Example: with three main scenes the chances are 50, 30 and 20
        // percent in ascending order.
        List<Integer> mainScenes = new ArrayList<>(playbackSceneMap.keySet());
        Collections.sort(mainScenes);
        int mainSceneIndex = selectSceneByProbability(mainScenes.size());
        if (mainSceneIndex < 0) {
            BigDataReporter.reportOnCommandFailed(MODULE_AVATAR_WALLPAPER,
                    "CanNotFindVideoByScene: " + SceneType.intToMainSceneLabel(mainSceneIndex));
            LogUtil.i(TAG, "select mainScene error:" + mainScenes.size());
            if (defaultVideo == null) {
                LogUtil.i(TAG, "defaultVideo is null");
                return null;
            }
            return new String[]{defaultVideo.videoPath, defaultVideo.wallpaperPath};
        }
        int currentMainScene = mainScenes.get(mainSceneIndex);
        List<Integer> subScenes = playbackSceneMap.get(currentMainScene);
        if (subScenes == null || subScenes.isEmpty()) {
            reportVideoNotFindByScene(currentMainScene);
            LogUtil.i(TAG, "select subScene error: no subScenes");
            if (defaultVideo == null) {
                LogUtil.i(TAG, "defaultVideo is null");
                return null;
            }
            return new String[]{defaultVideo.videoPath, defaultVideo.wallpaperPath};
        }
        // After the main scene, the sub scene is picked with equal chance among those with
        // playable videos.
        SecureRandom rand = new SecureRandom();
        int subSceneIndex = rand.nextInt(subScenes.size());
        currentSelectedVideo = selectAvatarVideo(subScenes.get(subSceneIndex));
        if (currentSelectedVideo == null) {
            reportVideoNotFindByScene(currentMainScene);
            LogUtil.i(TAG, "select video error:" + subScenes.get(subSceneIndex));
            return new String[]{defaultVideo.videoPath, defaultVideo.wallpaperPath};
        }
        return new String[]{currentSelectedVideo.videoPath, currentSelectedVideo.wallpaperPath};
    }

    /**
     * Converts the scene value to a label and filters it through SceneType before reporting and
     * logging it.
     */
    private void reportVideoNotFindByScene(int scene) {
        String filterLabel = SceneType.filterSceneLabel(SceneType.intToSubSceneLabel(scene));
        String reportString =  "CanNotFindVideoByScene: " + filterLabel;
        BigDataReporter.reportOnCommandFailed(MODULE_AVATAR_WALLPAPER, reportString);
        LogUtil.w(TAG, reportString);
    }

    /**
     * Label of the pending selection, or of the default when nothing is pending.
     */
    public String getSubScene() {
        int scene = (currentSelectedVideo != null)
            ? currentSelectedVideo.subScene : defaultVideo.subScene;
        return SceneType.intToSubSceneLabel(scene);
    }

    /**
     * Regroups the playable sub scenes by main scene, then compares the resolver's scenes with
     * those seen last time. Each newly entered scene that has playable videos queues one of them
     * at random. A new scene without playable videos is not remembered, so it counts as new again
     * on the next call.
     */
    private synchronized void adjustScenes(List<Integer> currentScenes) {
        playbackSceneMap.clear();
        for (Integer scene : playbackVideoMap.keySet()) {
            // Example: sub scene 8193 (0x2001) masked with 0xfff000 gives main scene 8192
            // (0x2000).
            int mainScene = scene & MAIN_SCENE_MASK;
            List<Integer> subScenes = playbackSceneMap.get(mainScene);
            if (subScenes != null) {
                if (!subScenes.contains(scene)) {
                    subScenes.add(scene);
                }
            } else {
                subScenes = new ArrayList<>();
                subScenes.add(scene);
                playbackSceneMap.put(mainScene, subScenes);
            }
        }
        LogUtil.i(TAG, "adjustScenes: " + playbackVideoMap.keySet());
        // Scenes present now but not last time, and the reverse; when both are empty the queue and
        // the remembered set are left unchanged.
        List<Integer> addScenes = currentScenes.stream().filter(scene -> !currentSubScenes
                    .contains(scene)).collect(Collectors.toList());
        List<Integer> removeScenes = currentSubScenes.stream().filter(scene -> !currentScenes
                    .contains(scene)).collect(Collectors.toList());
        if (removeScenes.isEmpty() && addScenes.isEmpty()) {
            return;
        }
        currentSubScenes.removeAll(removeScenes);
        for (Integer scene : addScenes) {
            List<AvatarVideoInfo> videoList = playbackVideoMap.get(scene);
            if (videoList != null && !videoList.isEmpty()) {
                SecureRandom rand = new SecureRandom();
                int index = rand.nextInt(videoList.size());
                if (index >= 0) {
                    waitingVideoList.add(videoList.get(index));
                }
                currentSubScenes.add(scene);
            }
        }
    }

    /**
     * Queues one random festival entry among playable ones not seen on the previous call.
     * lastFestivals then becomes the playable festivals plus festival entries in the history.
     * Played festivals are therefore still counted as seen when they leave the history, and are
     * not queued again. If several festivals appear at once, only one is queued and the rest are
     * marked as seen.
     */
    private synchronized void adjustFestivals() {
        List<AvatarVideoInfo> festivals = new ArrayList<>();
        // Contains only festival entries that are playable now and not in the history, because
        // adjustVideos built this map just before.
        List<AvatarVideoInfo> festivalList = playbackVideoMap.get(FESTIVAL_SCENE);
        if (festivalList != null && !festivalList.isEmpty()) {
            List<AvatarVideoInfo> festivalDiff = new ArrayList<>();
            for (AvatarVideoInfo info : festivalList) {
                if (!lastFestivals.contains(info)) {
                    festivalDiff.add(info);
                }
            }
            if (!festivalDiff.isEmpty()) {
                SecureRandom rand = new SecureRandom();
                int index = rand.nextInt(festivalDiff.size());
                waitingVideoList.add(festivalDiff.get(index));
            }
            festivals.addAll(festivalList);
        }
        festivals.addAll(playedVideoList.stream().filter(info -> info.subScene
                        == FESTIVAL_SCENE).collect(Collectors.toList()));
        lastFestivals.clear();
        lastFestivals = festivals;
    }

    /**
     * Returns an index into the sorted main scenes, or -1. It draws a score from 1 to 100 and
     * walks the cumulative weights. Example with 50, 30, 20: scores 1-50 give 0, 51-80 give 1, and
     * 81-100 give 2.
     */
    private int selectSceneByProbability(int sceneCount) {
        if (sceneCount == 0) {
            LogUtil.e(TAG, "scenes is empty!");
            return -1;
        }
        if (sceneCount == 1) {
            return 0;
        }
        List<Integer> probabilities = probabilityLists.get(sceneCount);
        SecureRandom rand = new SecureRandom();
        int score = rand.nextInt(100) + 1;
        int temp = 0;
        for (int i = 0; i < probabilities.size(); i++) {
            temp += probabilities.get(i);
            if (score <= temp) {
                return i;
            }
        }
        // Reached only when the weights sum to less than the drawn score.
        return -1;
    }

    /**
     * Time-limited entries take precedence: if any exist in this scene, the random pick is made
     * only among them. Returns null if the scene has no list.
     */
    private synchronized AvatarVideoInfo selectAvatarVideo(Integer scene) {
        List<AvatarVideoInfo> videoList = playbackVideoMap.get(scene);
        AvatarVideoInfo retInfo = null;
        if (videoList != null) {
            List<AvatarVideoInfo> timeVideo =
                    videoList.stream().filter(videoInfo -> videoInfo.hasTimeLimit)
                            .collect(Collectors.toList());
            if (!timeVideo.isEmpty()) {
                LogUtil.i(TAG, "selectAvatarVideo: play timeLimit video");
                videoList = timeVideo;
            }
            SecureRandom rand = new SecureRandom();
            int index = rand.nextInt(videoList.size());
            retInfo = videoList.get(index);
        }
        return retInfo;
    }

    /**
     * Records the played paths for the current user in secure settings and broadcasts the
     * wallpaper path.
     */
    private void saveVideoPath(String videoPath, String wallpaperPath) {
        int userId = 0;
        try {
            // Looks up ActivityManager.getCurrentUser by reflection and falls back to user 0 if
            // the lookup or the call fails.
            Method methodSystem = ActivityManager.class.getMethod("getCurrentUser");
            if (methodSystem != null) {
                userId = (Integer) methodSystem.invoke(null);
            }
        } catch (NoSuchMethodException exception) {
            LogUtil.e(TAG, "getCurrentUser No such Method err");
        } catch (IllegalAccessException desEx) {
            LogUtil.e(TAG, "getCurrentUser illegal param err");
        } catch (InvocationTargetException e) {
            LogUtil.e(TAG, "getCurrentUser invocation err");
        }

        SettingsEx.Secure.putStringForUser(context.getContentResolver(),
                CURRENT_AVATAR_VIDEO, videoPath, userId);
        SettingsEx.Secure.putStringForUser(context.getContentResolver(),
                CURRENT_AVATAR_WALLPAPER, wallpaperPath, userId);

        // The broadcast carries the path in the WallPaperPath extra, and the path is kept so that
        // onKeyguardGoingAway can send it again.
        Intent intent = new Intent(CAROUSEL_WALLPAPER_CHANGED);
        intent.putExtra("WallPaperPath", wallpaperPath);
        mLastWallpaperPath = wallpaperPath;
        context.sendBroadcast(intent);
    }

    public void setWallpaperFlags(int which) {
        mWhich = which;
    }

    /**
     * Sends the last saved wallpaper path again when the keyguard goes away. SendBroadcast is set
     * to true only if the stored flags include FLAG_SYSTEM; the default lock-only flags leave it
     * out.
     */
    public void onKeyguardGoingAway() {
        Intent intent = new Intent(DYNAMIC_WALLPAPER_CONTENT_CHANGED);
        intent.putExtra("WallPaperPath", mLastWallpaperPath);
        if ((WallpaperManager.FLAG_SYSTEM & mWhich) != 0) {
            intent.putExtra("SendBroadcast", true);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Entries without range lists are always in time. Otherwise each pair is a half-open interval
     * from start up to but not including end, so a pair with start not below end matches no time,
     * and ranges can't wrap past midnight.
     */
    private boolean isAvatarVideoInTime(AvatarVideoInfo info, long currSecondsTime) {
        if (info.suitableStartTimeS != null && info.suitableEndTimeS != null) {
            int count = info.suitableStartTimeS.size();
            for (int i = 0; i < count; i++) {
                long start = info.suitableStartTimeS.get(i);
                long end = info.suitableEndTimeS.get(i);
                if (currSecondsTime >= start && currSecondsTime < end) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Both bounds are exclusive, so the exact start and end instants don't count. A missing start
     * or end means no window.
     */
    private boolean isAvatarVideoInFestival(AvatarVideoInfo info, LocalDateTime currentTime) {
        return (info.startTime == null || info.endTime == null)
            || (currentTime.isAfter(info.startTime) && currentTime.isBefore(info.endTime));
    }

    /**
     * Total number of entries across all playable sub scene lists.
     */
    private synchronized int getPlaybackVideoMapNum() {
        int num = 0;
        for (Map.Entry<Integer, List<AvatarVideoInfo>> entry : playbackVideoMap.entrySet()) {
            if (entry.getValue() != null) {
                num += entry.getValue().size();
            }
        }
        return num;
    }

    /**
     * Trims the history, then rebuilds playbackVideoMap from every parsed entry. Entries that
     * can't play right now are also purged from the festival, queue and history lists, so a
     * festival that becomes playable again is treated as new. If nothing is left, the oldest
     * playable history entry is reused so that a scene video can still be chosen instead of the
     * default.
     */
    private synchronized void adjustVideos(List<Integer> scenes) {
        LogUtil.i(TAG, "adjustVideos:");
        LocalDateTime currentTime = LocalDateTime.now();
        // Removes at most one entry per call, so the history can only shrink back toward 8 one
        // step at a time.
        if (playedVideoList.size() > SURPRISE_TIMES) {
            playedVideoList.remove(0);
        }
        playbackVideoMap.clear();
        for (Map.Entry<Integer, List<AvatarVideoInfo>> videoEntry : allScenesInfoMap
                                    .entrySet()) {
            int subScene = videoEntry.getKey();
            List<AvatarVideoInfo> videoList = videoEntry.getValue();
            for (AvatarVideoInfo info : videoList) {
                if (info.isPlayable(scenes, currentTime)) {
                    if (!playedVideoList.contains(info)) {
                        playbackVideoMap.computeIfAbsent(subScene, k -> new ArrayList<>())
                                .add(info);
                    }
                } else {
                    // Clearing an entry from the queue here keeps getVideo from returning a queued
                    // video whose scene or time window has already ended.
                    lastFestivals.remove(info);
                    waitingVideoList.remove(info);
                    playedVideoList.remove(info);
                }
            }
        }
        AvatarVideoInfo fillInfo = null;
        int videoNum = getPlaybackVideoMapNum();
        // Every playable entry is in the recent history, so the oldest one that still fits is
        // moved back into the map.
        if (videoNum == 0) {
            LogUtil.i(TAG, "adjustVideos: no playable video");
            fillInfo = getVideoFromPlayedVideoList();
        }
        if (fillInfo != null) {
            int subScene = fillInfo.subScene;
            playbackVideoMap.computeIfAbsent(subScene, k -> new ArrayList<>())
                .add(fillInfo);
            videoNum += 1;
        }
        LogUtil.i(TAG, "adjustVideos: playback:" + videoNum
                + " ,played:" + playedVideoList.size());
    }
}
