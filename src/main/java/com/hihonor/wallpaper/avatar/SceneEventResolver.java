/*
 * Turns device events into a list of active wallpaper scene codes. The constructor registers a
 * SceneEventListener with an EventManager for six event types and starts it; each incoming event
 * is routed to a handle method that caches the newest info or updates a flag in this object's
 * fields. getCurrentScenes reads only that cached state, never querying the EventManager, and
 * builds a fresh list starting with SceneType.NORMAL. releaseEvent unregisters everything and
 * destroys the manager once the resolver is no longer needed.
 */
package com.hihonor.wallpaper.avatar;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import com.hihonor.msdp.movement.HnMSDPMovementChangeEvent;
import com.hihonor.msdp.movement.HnMSDPMovementEvent;
import com.hihonor.wallpaper.base.event.BaseInfo;
import com.hihonor.wallpaper.base.event.EventInfo;
import com.hihonor.wallpaper.base.event.EventManager;
import com.hihonor.wallpaper.utils.LogUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SceneEventResolver
 */
public class SceneEventResolver {
    private static final String TAG = "SceneEventResolver";

    private final Context context;

    private EventManager eventManager;

    private EventManager.Callback eventListener;

    // user motion statue
    private boolean isUserCurSporting = false;

    // today is user's birthday?
    private boolean isTodayUsersBirthday = false;


    // y card for train is present or not
    private boolean isOnTrain = false;

    // current location status
    private EventInfo.LocationInfo.LocationStatus curLocationStatus = EventInfo.LocationInfo.LocationStatus.OUTSIDE;

    /**
     * Last weather info delivered; replaced only by a non-null event, so it can be stale or marked
     * invalid through isVaild.
     */
    private EventInfo.WeatherInfo curWeatherInfo;

    /**
     * Last music info whose controller list was non-null; events with a null list leave the
     * previous value in place.
     */
    private EventInfo.MusicInfo curMusicInfo;

    /**
     * Last YoYo info, read by updateYoYoScene; its train cards were already consumed by
     * updateTrainState when the event arrived.
     */
    private EventInfo.YoYoInfo curYoYoInfo;

    /**
     * constructor
     *
     * @param context context
     */
    public SceneEventResolver(Context context) {
        this.context = context;
        initEvent();
    }

    /**
     * Registers the listener, then the six event types, then starts the manager; until callbacks
     * fill the cached fields, getCurrentScenes returns only NORMAL, since location starts as
     * OUTSIDE and every flag starts false.
     */
    private void initEvent() {
        eventListener = new SceneEventListener();
        eventManager = new EventManager(context);
        eventManager.registerListener(eventListener);
        eventManager.registerEvent(EventManager.EventType.WEATHER);
        eventManager.registerEvent(EventManager.EventType.MOTION);
        eventManager.registerEvent(EventManager.EventType.LOCATION);
        eventManager.registerEvent(EventManager.EventType.MUSIC);
        eventManager.registerEvent(EventManager.EventType.ANNIVERSARY);
        eventManager.registerEvent(EventManager.EventType.YOYO);
        eventManager.start();
    }

    /**
     * get cuurent scenes
     *
     * @return current scenes
     */
    public List<Integer> getCurrentScenes() {
        // NORMAL is always first and the rest follow the order of the update calls below; several
        // can apply at once, e.g. music playing at home in the rain gives NORMAL, MUSIC, RESTING,
        // RAIN.
        List<Integer> scenes = new ArrayList<>();
        scenes.add(SceneType.NORMAL);
        updateBirthdayScene(scenes);
        updateMusicScene(scenes);
        updateSportScene(scenes);
        updateLocationScene(scenes);
        updateWeatherScene(scenes);
        updateYoYoScene(scenes);
        LogUtil.i(TAG, "getCurrentScenes : " + scenes);
        return scenes;
    }

    /**
     * Does nothing if eventManager is null; the cached fields are not reset, so getCurrentScenes
     * still reports the last known state afterwards.
     */
    public void releaseEvent() {
        if (eventManager != null) {
            eventManager.unRegisterAllEvent();
            eventManager.destroy();
        }
    }

    private void updateBirthdayScene(List<Integer> scenes) {
        if (isTodayUsersBirthday) {
            scenes.add(SceneType.BIRTHDAY);
        }
    }

    private void updateMusicScene(List<Integer> scenes) {
        EventInfo.MusicInfo musicInfo = curMusicInfo;
        boolean mediaPlaybackStatus = false;

        if (musicInfo != null && musicInfo.mControllers != null) {
            // Stops at the first session in STATE_PLAYING; paused, stopped or null playback states
            // do not count, and two players with one playing still add MUSIC once.
            for (MediaController controller : musicInfo.mControllers) {
                PlaybackState playbackState = controller.getPlaybackState();
                if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                    mediaPlaybackStatus = true;
                    break;
                }
            }
        } else {
            LogUtil.i(TAG, "updateMediaPlaybackStatus : musicInfo is not available.");
        }

        //update current media playback status
        if (mediaPlaybackStatus) {
            scenes.add(SceneType.MUSIC);
        }
    }

    private void updateSportScene(List<Integer> scenes) {
        if (isUserCurSporting) {
            scenes.add(SceneType.SPORT);
        }
    }

    private void updateLocationScene(List<Integer> scenes) {
        // AT_HOME maps to RESTING and AT_COMPANY to WORK, at most one of them applies, and OUTSIDE
        // or any other status adds nothing.
        EventInfo.LocationInfo.LocationStatus locationStatus = curLocationStatus;
        if (locationStatus == EventInfo.LocationInfo.LocationStatus.AT_HOME) {
            scenes.add(SceneType.RESTING);
        }

        if (locationStatus == EventInfo.LocationInfo.LocationStatus.AT_COMPANY) {
            scenes.add(SceneType.WORK);
        }
    }

    private void updateWeatherScene(List<Integer> scenes) {
        int weatherScene = -1; // default
        boolean isSunriseTime = false;
        boolean isSunsetTime = false;

        EventInfo.WeatherInfo newestWeatherInfo = curWeatherInfo;
        if (newestWeatherInfo != null && newestWeatherInfo.isVaild) {
            EventInfo.WeatherInfo.WeatherType newType = EventInfo.WeatherInfo.getWeatherType(
                    newestWeatherInfo.mWeatherIcon);
            weatherScene = getSceneByWeatherType(newType);

            long sunriseTime = newestWeatherInfo.mSunriseTime;
            long sunsetTime = newestWeatherInfo.mSunsetTime;
            long curTime = System.currentTimeMillis();
            // The window is inclusive, 1,800,000 ms (30 minutes) on each side of the stored
            // sunrise time, which is compared to System.currentTimeMillis and so is read as epoch
            // milliseconds. Example: sunrise at 06:00 and now 05:40 is a 20-minute gap, inside the
            // window, so SUNRISE is added.
            if (curTime >= sunriseTime - 1800000 && curTime <= sunriseTime + 1800000) {
                isSunriseTime = true;
                LogUtil.i(TAG, "The current time is within the sunrise period.");
            }
            if (curTime >= sunsetTime - 1800000 && curTime <= sunsetTime + 1800000) {
                isSunsetTime = true;
                LogUtil.i(TAG, "The current time is within the sunset period.");
            }
        } else {
            LogUtil.i(TAG, "updateWeatherScene : weatherInfo is not available.");
        }

        if (isSunriseTime) {
            scenes.add(SceneType.SUNRISE);
        }
        if (isSunsetTime) {
            scenes.add(SceneType.SUNSETS);
        }
        if (weatherScene != -1) {
            scenes.add(weatherScene);
        }
    }

    /**
     * RAIN and HEAVY_RAIN share one scene, as do SNOW and HEAVY_SNOW; every other weather type
     * returns -1, which the caller drops.
     */
    private int getSceneByWeatherType(EventInfo.WeatherInfo.WeatherType weatherType) {
        int weatherScene;
        switch (weatherType) {
            case SUNNY:
                weatherScene = SceneType.SUNNY;
                break;
            case RAIN:
            case HEAVY_RAIN:
                weatherScene = SceneType.RAIN;
                break;
            case SNOW:
            case HEAVY_SNOW:
                weatherScene = SceneType.SNOW;
                break;
            case WINDY:
                weatherScene = SceneType.WIND;
                break;
            case FOG:
                weatherScene = SceneType.FOG;
                break;
            case HAZE:
                weatherScene = SceneType.HAZE;
                break;
            default:
                weatherScene = -1;
        }

        return weatherScene;
    }

    private void updateYoYoScene(List<Integer> scenes) {
        EventInfo.YoYoInfo newestYoYoInfo = curYoYoInfo;

        // A missing or disabled YoYo info returns before the train check too, so TRAIN is added
        // only when the latest YoYo info is present and enabled.
        if (newestYoYoInfo == null) {
            LogUtil.i(TAG, "updateYoYoScene : YoYoInfo is illegal.");
            return;
        }

        if (!newestYoYoInfo.isYoYoEnabled) {
            LogUtil.i(TAG, "updateYoYoScene : YoYo service is not enabled.");
            return;
        }

        if (newestYoYoInfo.mCardList != null) {
            // The set collapses duplicates, so several cards mapping to one scene add it once; its
            // iteration order decides the order these scenes take in the list.
            Set<Integer> yoyoScenes = new HashSet<>();
            for (EventInfo.YoYoInfo.YoYoCard yoYoCard : newestYoYoInfo.mCardList) {
                // Builds the key business-type-orderStatus, e.g. business taxi, type carHailing
                // and orderStatus 101 give taxi-carHailing-101, which hits a TAXIING case; keys
                // not listed, including train cards, add nothing.
                String yoYoService = yoYoCard.business + '-' + yoYoCard.type + '-' + yoYoCard.orderStatus;
                switch (yoYoService) {
                    case "taxi-carHailing-100":
                    case "taxi-carHailing-101":
                    case "taxi-carHailing-102":
                    case "taxi-carHailing-103":
                        yoyoScenes.add(SceneType.TAXIING);
                        break;
                    case "taxi-carHailing-200":
                    case "taxi-carHailing-201":
                        yoyoScenes.add(SceneType.TAXION);
                        break;
                    case "flight-boarded-0":
                    case "flight-takeoff-0":
                        yoyoScenes.add(SceneType.FLIGHT);
                        break;
                    case "QRCodeMetro-inQRCode-0":
                    case "QRCodeMetro-inOutStation-0":
                    case "QRCodeMetro-normal-0":
                        yoyoScenes.add(SceneType.SUBWAY);
                        break;
                    case "express-pickup-0":
                        yoyoScenes.add(SceneType.EXPRESS);
                        break;
                    case "takeout-takeoutinfo-0":
                        yoyoScenes.add(SceneType.TAKEOUT);
                        break;
                    case "movie-movieInfo-0":
                    case "movie-movieInfoImportant-0":
                        yoyoScenes.add(SceneType.MOVIE);
                        break;
                    default:
                        break;
                }
            }

            if (!yoyoScenes.isEmpty()) {
                scenes.addAll(yoyoScenes);
            }
        } else {
            LogUtil.i(TAG, "updateYoYoScene : YoYoInfo is not available.");
        }

        // isOnTrain was set by updateTrainState when the event arrived, not from this card list,
        // so TRAIN is appended even when mCardList is null.
        if (isOnTrain) {
            scenes.add(SceneType.TRAIN);
        }
    }

    /**
     * dispatches each event update to its handler by event type.
     */
    class SceneEventListener implements EventManager.Callback {
        @Override
        public void onEvent(BaseInfo info) {
            LogUtil.i(TAG, "info update: " + info);

            // The type string picks both the handler and the cast; unknown types fall to default
            // and change nothing, and BirthdayInfo goes to handleAnniversaryEvent.
            String infoType = info.getEventType();
            switch (infoType) {
                case "WeatherInfo":
                    handleWeatherEvent((EventInfo.WeatherInfo) info);
                    break;

                case "MotionInfo":
                    handleMotionEvent((EventInfo.MotionInfo) info);
                    break;

                case "LocationInfo":
                    handleLocationEvent((EventInfo.LocationInfo) info);
                    break;

                case "MusicInfo":
                    handleMusicEvent((EventInfo.MusicInfo) info);
                    break;

                case "BirthdayInfo":
                    handleAnniversaryEvent((EventInfo.BirthdayInfo) info);
                    break;

                case "YoYoInfo":
                    handleYoYoEvent((EventInfo.YoYoInfo) info);
                    break;

                default:
                    break;
            }
        }
    }


    private void handleWeatherEvent(EventInfo.WeatherInfo info) {
        if (info == null) {
            LogUtil.w(TAG, "handleWeatherEvent : weatherInfo is null.");
            return;
        }

        curWeatherInfo = info;
    }

    private void handleMotionEvent(EventInfo.MotionInfo info) {
        HnMSDPMovementChangeEvent movementEvents = info.mMsdpMovementChangeEvent;
        // Starts from the current flag, so a batch with no running events leaves it unchanged.
        boolean isMotionSport = isUserCurSporting;

        // Only the first running event in the batch decides and ends the loop: eventType 1 with
        // confidence above 90 sets true; eventType 1 at 90 or below, or eventType 2, sets false.
        // Example: type 1 with 95 gives true, type 1 with 90 gives false; other movements are only
        // logged.
        for (HnMSDPMovementEvent event : movementEvents.getMovementEvents()) {
            int eventType = event.getEventType();
            int confidence = event.getConfidence();
            String movement = event.getMovement();
            LogUtil.i(TAG, "EventType: " + eventType + ", Movement: " + movement + "， Confidence: " + confidence);

            // judge whether user is doing sports
            if (movement.equals("android.activity_recognition.running") && eventType == 1
                    && confidence > 90) {
                isMotionSport = true;
                break;
            }

            // && binds tighter than ||, so this reads as (running, type 1, confidence <= 90) or
            // (running, type 2).
            if (movement.equals("android.activity_recognition.running") && eventType == 1
                    && confidence <= 90 || movement.equals("android.activity_recognition.running")
                    && eventType == 2) {
                isMotionSport = false;
                break;
            }
        }

        // update isUserCurSporting
        isUserCurSporting = isMotionSport;
    }

    private void handleLocationEvent(EventInfo.LocationInfo info) {
        if (info == null) {
            LogUtil.w(TAG, "handleLocationEvent : locationInfo is null.");
            return;
        }

        // Stores the status as given, so a later event can move the location scene between
        // RESTING, WORK and none.
        curLocationStatus = info.mLocationStatus;
    }

    private void handleMusicEvent(EventInfo.MusicInfo info) {
        if (info == null || info.mControllers == null) {
            LogUtil.w(TAG, "handleMusicEvent : musicInfo is illegal.");
            return;
        }

        curMusicInfo = info;
    }

    private void handleAnniversaryEvent(EventInfo.BirthdayInfo info) {
        if (info == null) {
            LogUtil.w(TAG, "handleAnniversaryEvent : birthdayInfo is illegal.");
            return;
        }

        // Compares month and day only, ignoring the year, against today's date when the event
        // arrives; getCurrentScenes does not recompute it, so the flag reflects the day of the
        // last BirthdayInfo event. Example: birthday 1990-05-12 with an event on May 12 sets true.
        LocalDate localDateNow = LocalDate.now();
        int currMonth = localDateNow.getMonthValue();
        int currDay = localDateNow.getDayOfMonth();

        // A null mBirthday clears the flag rather than keeping the old value.
        boolean isBirthDay = false;
        if (info.mBirthday != null) {
            int month = info.mBirthday.getMonthValue();
            int day = info.mBirthday.getDayOfMonth();
            if (month == currMonth && day == currDay) {
                isBirthDay = true;
            }
        }

        isTodayUsersBirthday = isBirthDay;
    }

    private void handleYoYoEvent(EventInfo.YoYoInfo info) {
        if (info == null) {
            LogUtil.w(TAG, "handleYoYoEvent : yoyoInfo is illegal.");
            return;
        }

        // The card scan runs before the enabled check, so for a disabled service its result is
        // then overwritten with false.
        updateTrainState(info.mCardList);

        if (!info.isYoYoEnabled) {
            isOnTrain = false;
        }

        curYoYoInfo = info;
    }

    /**
     * Scans cards in list order: a later matching train card overrides an earlier one, and cards
     * with no matching key leave isOnTrain as it was. Example: train-wait-0 then
     * train-arrivetrainstation-0 ends false.
     */
    private void updateTrainState(List<EventInfo.YoYoInfo.YoYoCard> cardlist) {
        if (cardlist == null) {
            LogUtil.w(TAG, "updateTrainState : cardList is illegal.");
            return;
        }

        for (EventInfo.YoYoInfo.YoYoCard yoYoCard : cardlist) {
            String trainService;
            // Calling equals on the literal makes a null business skip the card instead of
            // throwing.
            if ("train".equals(yoYoCard.business)) {
                trainService = yoYoCard.business + '-' + yoYoCard.type + '-' + yoYoCard.orderStatus;
            } else {
                continue;
            }

            switch (trainService) {
                case "train-checkticketstart-0":
                case "train-checkticketend-0":
                case "train-wait-0":
                    isOnTrain = true;
                    break;

                case "train-arrivetrainstation-0":
                    isOnTrain = false;
                    break;

                default:
                    break;
            }
        }
    }
}
