/*
 * Defines the payload objects that event sources hand to listeners. There is one BaseInfo subclass
 * per event kind (weather, music, location, motion, birthday, YoYo), and each passes its private
 * type string to the BaseInfo constructor. The payloads are holders of public, mutable fields with
 * no locking, so whoever fills them owns their consistency. Only WeatherInfo and YoYoInfo offer
 * clear() to return to a -1 sentinel. WeatherInfo also carries the icon-code table and
 * getWeatherType, which folds the many icon codes into the coarser WeatherType groups.
 */
package com.hihonor.wallpaper.base.event;

import android.media.session.MediaController;

import com.hihonor.msdp.movement.HnMSDPMovementChangeEvent;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class EventInfo {
    /** Music event action*/
    public static final String MUSIC_INFO = MusicInfo.TYPE;
    /** Location event action*/
    public static final String LOCATION_INFO = LocationInfo.TYPE;
    /** Motion event action*/
    public static final String MOTION_INFO = MotionInfo.TYPE;
    /** Weather event action*/
    public static final String WEATHER_INFO = WeatherInfo.TYPE;
    /** Anniversary event action*/
    public static final String BIRTHDAYS_INFO = BirthdayInfo.TYPE;
    /** YoYo event action*/
    public static final String YOYO_INFO = YoYoInfo.TYPE;

    /**
     * Holds one weather snapshot. The constructor runs clear(), so a fresh instance reports
     * isVaild false and -1 in every numeric field until a writer fills them in.
     */
    public static class WeatherInfo extends BaseInfo {
        private static final String TAG = "WeatherInfo";
        /**
         * Sentinel for unset fields. Passing an icon left at -1 to getWeatherType yields OTHER,
         * because no icon constant has that value.
         */
        private static final int INVALID_VAL = -1;

        private static final String TYPE = "WeatherInfo";

        /**
         * Starts false and is reset to false by clear(). Nothing in this class sets it to true, so
         * whoever fills the fields must also set this flag.
         */
        public boolean isVaild = false;
        /**
         * The sunrise and sunset times stay at -1 until assigned. The unit is not fixed by this
         * class.
         */
        public long mSunriseTime;
        public long mSunsetTime;
        /**
         * A raw code from WeatherIcon. Pass it to getWeatherType to get its coarse group.
         */
        public int mWeatherIcon;
        public long mUpdateTimeInMs;

        public WeatherInfo() {
            super(TYPE);
            clear();
        }

        /**
         * Maps an icon code to its WeatherType group through fall-through case groups. Java
         * rejects duplicate case labels, so each icon value can sit in only one group, and every
         * constant declared in WeatherIcon appears in some group. OTHER therefore comes back only
         * for undeclared codes such as 9, 10, 27, 28 or the -1 left by clear(). Example:
         * getWeatherType(48) matches HEAVY_RAIN and returns WeatherType.HEAVY_RAIN.
         */
        public static WeatherType getWeatherType(int mWeatherIcon) {
            switch (mWeatherIcon) {
                // HOT (30) is grouped with sunny and clear skies. Night codes such as MOSTLY_CLEAR
                // (34) go to CLOUDY below instead.
                case WeatherIcon.SUNNY:
                case WeatherIcon.HOT:
                case WeatherIcon.CLEAR:
                    return WeatherType.SUNNY;

                // UNKNOWN (0) and COLD (31) land in CLOUDY, not OTHER, so an icon field holding 0
                // reads as cloudy.
                case WeatherIcon.UNKNOWN:
                case WeatherIcon.MOSTLY_SUNNY:
                case WeatherIcon.PARTLY_SUNNY:
                case WeatherIcon.INTERMITTENT_CLOUDS:
                case WeatherIcon.MOSTLY_CLOUDY:
                case WeatherIcon.CLOUDY:
                case WeatherIcon.COLD:
                case WeatherIcon.MOSTLY_CLEAR:
                case WeatherIcon.PARTLY_CLOUDY_NIGHT:
                case WeatherIcon.INTERMITTENT_CLOUDS_NIGHT:
                case WeatherIcon.MOSTLY_CLOUDY_NIGHT:
                    return WeatherType.CLOUDY;

                // Day and night haze share one group. HAZY_MOON_LIGHT (37) sits here next to the
                // graded haze codes 70 to 72.
                case WeatherIcon.HAZY_SUNSHINE:
                case WeatherIcon.HAZY_MOON_LIGHT:
                case WeatherIcon.MIDDLE_HAZE:
                case WeatherIcon.HEAVY_HAZE:
                case WeatherIcon.SEVERE_HAZE:
                    return WeatherType.HAZE;

                case WeatherIcon.DREARY:
                case WeatherIcon.OVERCAST:
                    return WeatherType.DREARY;

                // FOG (11) and FOG_NIGHT (97) are far apart numerically. The switch groups codes
                // by meaning, not by range, so a numeric range test could not replace it.
                case WeatherIcon.FOG:
                case WeatherIcon.DENSE_FOG:
                case WeatherIcon.STRONG_FOG:
                case WeatherIcon.HEAVY_FOG:
                case WeatherIcon.SEVERE_FOG:
                case WeatherIcon.FOG_NIGHT:
                    return WeatherType.FOG;

                case WeatherIcon.WINDY:
                    return WeatherType.WINDY;

                // Mixed and icy precipitation, such as ICE, SLEET and RAIN_AND_SNOW, counts as
                // SNOW rather than RAIN.
                case WeatherIcon.FLURRIES:
                case WeatherIcon.MOSTLY_CLOUDY_WITH_FLURRIES:
                case WeatherIcon.PARTLY_SUNNY_WITH_FLURRIES:
                case WeatherIcon.SNOW:
                case WeatherIcon.MOSTLY_CLOUDY_WITH_SNOW:
                case WeatherIcon.ICE:
                case WeatherIcon.SLEET:
                case WeatherIcon.RAIN_AND_SNOW:
                case WeatherIcon.MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT:
                case WeatherIcon.MOSTLY_CLOUDY_WITH_SNOW_NIGHT:
                case WeatherIcon.LIGHT_SNOW:
                case WeatherIcon.MODERATE_SNOW:
                case WeatherIcon.LIGHT_TO_MODERATE_SNOW:
                case WeatherIcon.BLOWING_SNOW:
                case WeatherIcon.SLEET_NIGHT:
                    return WeatherType.SNOW;

                // HEAVY_SNOW_NIGHT_EXT is 1001, outside the 0 to 98 span of most icons, yet it
                // groups with the daytime heavy-snow codes.
                case WeatherIcon.HEAVY_SNOW:
                case WeatherIcon.SNOW_STORM:
                case WeatherIcon.MODERATE_TO_HEAVY_SNOW:
                case WeatherIcon.HEAVY_SNOW_TO_SNOW_STORM:
                case WeatherIcon.HEAVY_SNOW_NIGHT_EXT:
                    return WeatherType.HEAVY_SNOW;

                // Freezing rain, by day and by night, counts as plain RAIN here.
                case WeatherIcon.SHOWERS:
                case WeatherIcon.MOSTLY_CLOUDY_WITH_SHOWERS:
                case WeatherIcon.PARTLY_SUNNY_WITH_SHOWERS:
                case WeatherIcon.RAIN:
                case WeatherIcon.FREEZING_RAIN:
                case WeatherIcon.PARTLY_CLOUDY_WITH_SHOWERS:
                case WeatherIcon.MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT:
                case WeatherIcon.LIGHT_RAIN:
                case WeatherIcon.MODERATE_RAIN:
                case WeatherIcon.LIGHT_TO_MODERATE_RAIN:
                case WeatherIcon.RAIN_NIGHT:
                case WeatherIcon.FREEZING_RAIN_NIGHT:
                case WeatherIcon.LIGHT_RAIN_NIGHT:
                case WeatherIcon.MODERATE_RAIN_NIGHT:
                case WeatherIcon.LIGHT_TO_MODERATE_RAIN_NIGHT:
                case WeatherIcon.SHOWERS_NIGHT:
                case WeatherIcon.PARTLY_SUNNY_WITH_SHOWERS_NIGHT:
                case WeatherIcon.PARTLY_CLOUDY_WITH_SHOWERS_NIGHT:
                    return WeatherType.RAIN;

                // Storm codes without thunder, for example STORM (49) and SEVERE_STORM_NIGHT (84),
                // go to HEAVY_RAIN. Thunder storms form their own group below.
                case WeatherIcon.HEAVY_RAIN:
                case WeatherIcon.STORM:
                case WeatherIcon.HEAVY_STORM:
                case WeatherIcon.SEVERE_STORM:
                case WeatherIcon.MODERATE_TO_HEAVY_RAIN:
                case WeatherIcon.HEAVY_RAIN_TO_STORM:
                case WeatherIcon.STORM_TO_HEAVY_STORM:
                case WeatherIcon.HEAVY_TO_SEVERE_STORM:
                case WeatherIcon.HEAVY_RAIN_NIGHT:
                case WeatherIcon.STORM_NIGHT:
                case WeatherIcon.HEAVY_STORM_NIGHT:
                case WeatherIcon.SEVERE_STORM_NIGHT:
                case WeatherIcon.MODERATE_TO_HEAVY_RAIN_NIGHT:
                case WeatherIcon.HEAVY_RAIN_TO_STORM_NIGHT:
                case WeatherIcon.STORM_TO_HEAVY_STORM_NIGHT:
                case WeatherIcon.HEAVY_TO_SEVERE_STORM_NIGHT:
                    return WeatherType.HEAVY_RAIN;

                // DUST_STORM_NIGHT_EXT (1000) joins the daytime dust and sand codes 56 and 65 to
                // 67.
                case WeatherIcon.DUST_STORM:
                case WeatherIcon.DUST:
                case WeatherIcon.SAND:
                case WeatherIcon.SAND_STORM:
                case WeatherIcon.DUST_STORM_NIGHT_EXT:
                    return WeatherType.DUST;

                // Hail showers, by day (45) and by night (93), count as THUNDER_STORM.
                case WeatherIcon.THUNDER_STORMS:
                case WeatherIcon.MOSTLY_CLOUDY_WITH_THUNDER_STORMS:
                case WeatherIcon.PARTLY_SUNNY_WITH_THUNDER_STORMS:
                case WeatherIcon.PARTLY_CLOUDY_WITH_THUNDER_STORMS:
                case WeatherIcon.MOSTLY_CLOUDY_WITH_THUNDER_STORMS_NIGHT:
                case WeatherIcon.THUNDER_SHOWER_WITH_HAIL:
                case WeatherIcon.THUNDER_STORMS_NIGHT:
                case WeatherIcon.PARTLY_SUNNY_WITH_THUNDER_STORMS_NIGHT:
                case WeatherIcon.PARTLY_CLOUDY_WITH_THUNDER_STORMS_NIGHT:
                case WeatherIcon.THUNDER_SHOWER_WITH_HAIL_NIGHT:
                    return WeatherType.THUNDER_STORM;
                // Reached only by codes not declared in WeatherIcon, including negative values.
                default:
                    return WeatherType.OTHER;
            }
        }

        /**
         * Declaration order does not follow numeric order.
         */
        public static class WeatherIcon {
            /** Unknown*/
            public static final int UNKNOWN = 0;
            /** Sunny*/
            public static final int SUNNY = 1;
            /** Mostly sunny*/
            public static final int MOSTLY_SUNNY = 2;
            /** Partly sunny*/
            public static final int PARTLY_SUNNY = 3;
            /** Intermittent clouds*/
            public static final int INTERMITTENT_CLOUDS = 4;
            /** Hazy Sunshine*/
            public static final int HAZY_SUNSHINE = 5;
            /** Mostly cloudy*/
            public static final int MOSTLY_CLOUDY = 6;
            /** Cloudy*/
            public static final int CLOUDY = 7;
            /** Dreary*/
            public static final int DREARY = 8;
            /** Showers*/
            public static final int SHOWERS = 12;
            /** Mostly cloudy with showers*/
            public static final int MOSTLY_CLOUDY_WITH_SHOWERS = 13;
            /** Partly sunny with showers*/
            public static final int PARTLY_SUNNY_WITH_SHOWERS = 14;
            /** Thunder storms*/
            public static final int THUNDER_STORMS = 15;
            /** Mostly cloudy with thunder storms*/
            public static final int MOSTLY_CLOUDY_WITH_THUNDER_STORMS = 16;
            /** Partly sunny with thunder storms*/
            public static final int PARTLY_SUNNY_WITH_THUNDER_STORMS = 17;
            /** Rain*/
            public static final int RAIN = 18;
            /** Flurries*/
            public static final int FLURRIES = 19;
            /** Mostly cloudy with flurries*/
            public static final int MOSTLY_CLOUDY_WITH_FLURRIES = 20;
            /** Partly sunny with flurries*/
            public static final int PARTLY_SUNNY_WITH_FLURRIES = 21;
            /** Snow*/
            public static final int SNOW = 22;
            /** Mostly cloudy with snow*/
            public static final int MOSTLY_CLOUDY_WITH_SNOW = 23;
            /** Ice*/
            public static final int ICE = 24;
            /** Sleet*/
            public static final int SLEET = 25;
            /** Freezing rain*/
            public static final int FREEZING_RAIN = 26;
            /** Rain and snow*/
            public static final int RAIN_AND_SNOW = 29;
            /** Hot*/
            public static final int HOT = 30;
            /** Cold*/
            public static final int COLD = 31;
            /** Windy*/
            public static final int WINDY = 32;
            /** Clear*/
            public static final int CLEAR = 33;
            /** Mostly clear*/
            public static final int MOSTLY_CLEAR = 34;
            /** Partly cloudy - Night*/
            public static final int PARTLY_CLOUDY_NIGHT = 35;
            /** Intermittent clouds - Night*/
            public static final int INTERMITTENT_CLOUDS_NIGHT = 36;
            /** Hazy moonlight*/
            public static final int HAZY_MOON_LIGHT = 37;
            /** Mostly cloudy - Night*/
            public static final int MOSTLY_CLOUDY_NIGHT = 38;
            /** Partly cloudy with showers*/
            public static final int PARTLY_CLOUDY_WITH_SHOWERS = 39;
            /** Mostly cloudy with showers - Night*/
            public static final int MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT = 40;
            /** Partly cloudy with thunder storms*/
            public static final int PARTLY_CLOUDY_WITH_THUNDER_STORMS = 41;
            /** Mostly cloudy with thunder storms - Night*/
            public static final int MOSTLY_CLOUDY_WITH_THUNDER_STORMS_NIGHT = 42;
            /** Mostly cloudy with flurries - Night*/
            public static final int MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT = 43;
            /** Mostly cloudy with snow - Night*/
            public static final int MOSTLY_CLOUDY_WITH_SNOW_NIGHT = 44;
            /** Thunder shower with hail*/
            public static final int THUNDER_SHOWER_WITH_HAIL = 45;
            /** Thunder shower with hail - Night*/
            public static final int THUNDER_SHOWER_WITH_HAIL_NIGHT = 93;
            /** Light rain*/
            public static final int LIGHT_RAIN = 46;
            /** Moderate rain*/
            public static final int MODERATE_RAIN = 47;
            /** Heavy rain*/
            public static final int HEAVY_RAIN = 48;
            /** Storm*/
            public static final int STORM = 49;
            /** Heavy storm*/
            public static final int HEAVY_STORM = 50;
            /** Severe storm*/
            public static final int SEVERE_STORM = 51;
            /** Light snow*/
            public static final int LIGHT_SNOW = 52;
            /** Moderate snow*/
            public static final int MODERATE_SNOW = 53;
            /** Heavy snow*/
            public static final int HEAVY_SNOW = 54;
            /** Snow storm*/
            public static final int SNOW_STORM = 55;
            /** Dust*/
            public static final int DUST = 65;
            /** Sand*/
            public static final int SAND = 66;
            /** Sand storm*/
            public static final int SAND_STORM = 67;
            /** Dense fog*/
            public static final int DENSE_FOG = 68;
            /** Strong fog*/
            public static final int STRONG_FOG = 69;
            /** Middle haze*/
            public static final int MIDDLE_HAZE = 70;
            /** Heavy haze*/
            public static final int HEAVY_HAZE = 71;
            /** Severe haze*/
            public static final int SEVERE_HAZE = 72;
            /** Heavy fog*/
            public static final int HEAVY_FOG = 73;
            /** Severe fog*/
            public static final int SEVERE_FOG = 74;
            /** Overcast*/
            public static final int OVERCAST = 75;
            /** Blowing snow*/
            public static final int BLOWING_SNOW = 76;
            /** Rain - Night*/
            public static final int RAIN_NIGHT = 77;
            /** Freezing rain - Night*/
            public static final int FREEZING_RAIN_NIGHT = 78;
            /** Light rain - Night*/
            public static final int LIGHT_RAIN_NIGHT = 79;
            /** Moderate rain - Night*/
            public static final int MODERATE_RAIN_NIGHT = 80;
            /** Heavy rain - Night*/
            public static final int HEAVY_RAIN_NIGHT = 81;
            /** Storm - Night*/
            public static final int STORM_NIGHT = 82;
            /** Heavy storm - Night*/
            public static final int HEAVY_STORM_NIGHT = 83;
            /** Severe storm - Night*/
            public static final int SEVERE_STORM_NIGHT = 84;
            /** Light to moderate rain - Night*/
            public static final int LIGHT_TO_MODERATE_RAIN_NIGHT = 85;
            /** Moderate to heavy rain - Night*/
            public static final int MODERATE_TO_HEAVY_RAIN_NIGHT = 86;
            /** Heavy rain to storm - Night*/
            public static final int HEAVY_RAIN_TO_STORM_NIGHT = 87;
            /** Storm to heavy storm - Night*/
            public static final int STORM_TO_HEAVY_STORM_NIGHT = 88;
            /** Heavy to severe storm - Night*/
            public static final int HEAVY_TO_SEVERE_STORM_NIGHT = 89;
            /** Thunder storms - Night*/
            public static final int THUNDER_STORMS_NIGHT = 90;
            /** Partly cloudy with thunder storms - Night*/
            public static final int PARTLY_CLOUDY_WITH_THUNDER_STORMS_NIGHT = 92;
            /** Partly sunny with thunder storms - Night*/
            public static final int PARTLY_SUNNY_WITH_THUNDER_STORMS_NIGHT = 91;
            /** Showers - Night*/
            public static final int SHOWERS_NIGHT = 94;
            /** Partly sunny with showers - Night*/
            public static final int PARTLY_SUNNY_WITH_SHOWERS_NIGHT = 95;
            /** Partly cloudy with showers - Night*/
            public static final int PARTLY_CLOUDY_WITH_SHOWERS_NIGHT = 96;
            /** Fog - Night*/
            public static final int FOG_NIGHT = 97;
            /** Fog*/
            public static final int FOG = 11;
            /** Sleet - Night*/
            public static final int SLEET_NIGHT = 98;
            /** Dust storm*/
            public static final int DUST_STORM = 56;
            /** Light to moderate rain*/
            public static final int LIGHT_TO_MODERATE_RAIN = 57;
            /** Heavy rain to storm*/
            public static final int HEAVY_RAIN_TO_STORM = 59;
            /** Moderate to heavy rain*/
            public static final int MODERATE_TO_HEAVY_RAIN = 58;
            /** Heavy to severe storm*/
            public static final int HEAVY_TO_SEVERE_STORM = 61;
            /** Storm to heavy storm*/
            public static final int STORM_TO_HEAVY_STORM = 60;
            /** Light to moderate snow*/
            public static final int LIGHT_TO_MODERATE_SNOW = 62;
            /** Heavy snow to snow storm*/
            public static final int HEAVY_SNOW_TO_SNOW_STORM = 64;
            /** Moderate to heavy snow*/
            public static final int MODERATE_TO_HEAVY_SNOW = 63;
            /** Dust storm - Night*/
            public static final int DUST_STORM_NIGHT_EXT = 1000;
            /** Heavy snow - Night*/
            public static final int HEAVY_SNOW_NIGHT_EXT = 1001;
        }

        /**
         * Each value except OTHER is the target of at least one case group in getWeatherType.
         * OTHER comes only from the default branch.
         */
        public static enum WeatherType {
            /** Sunny*/
            SUNNY,
            /** Dreary*/
            DREARY,
            /** Fog*/
            FOG,
            /** Haze*/
            HAZE,
            /** Cloudy*/
            CLOUDY,
            /** Rain*/
            RAIN,
            /** Heavy rain*/
            HEAVY_RAIN,
            /** Dust*/
            DUST,
            /** Snow*/
            SNOW,
            /** Heavy snow*/
            HEAVY_SNOW,
            /** Thunder storm*/
            THUNDER_STORM,
            /** Windy*/
            WINDY,
            /** Other*/
            OTHER;
        }

        /**
         * Restores the state the constructor leaves: flag false and all four numeric fields at -1,
         * with the int widened for the long fields. A consumer can then tell an unfilled snapshot
         * from a real time of 0.
         */
        public void clear() {
            isVaild = false;
            mSunsetTime = INVALID_VAL;
            mSunriseTime = INVALID_VAL;
            mWeatherIcon = INVALID_VAL;
            mUpdateTimeInMs = INVALID_VAL;
        }

        @Override
        public String toString() {
            // The icon is printed as its raw code, not its WeatherType. A fresh instance prints -1
            // for all four numbers and isVaild=false.
            return "WeatherInfo{"
                    + "sunriseTime="
                    + mSunriseTime
                    + ", sunsetTime="
                    + mSunsetTime
                    + ", weatherIcon="
                    + mWeatherIcon
                    + ", updateTimeInMs="
                    + mUpdateTimeInMs
                    + ", isVaild="
                    + isVaild
                    + '}';
        }
    }

    /**
     * Carries the media controllers seen at an update, with its timestamp. It has no clear(), and
     * mUpdateTimeInMs starts at Java's default 0 rather than -1.
     */
    public static class MusicInfo extends BaseInfo {
        private static final String TAG = "MusicInfo";

        private static final String TYPE = "MusicInfo";

        public long mUpdateTimeInMs;
        /**
         * Starts as an empty, non-null list. The field is public, though, so it may be set to
         * null, which toString handles.
         */
        public List<MediaController> mControllers = new ArrayList<>();

        public MusicInfo() {
            super(TYPE);
        }

        @Override
        public String toString() {
            StringBuilder toStr = new StringBuilder();

            toStr.append("MusicInfo{");

            toStr.append("updateTimeInMs=").append(mUpdateTimeInMs).append(", ");

            toStr.append("controllers=").append("[");
            if (mControllers != null) {
                // Each entry is followed by ", ", including the last, so two controllers print as
                // [a, b, ].
                for (MediaController mediaController : mControllers) {
                    toStr.append(mediaController.toString()).append(", ");
                }
            } else {
                // The brackets are appended on both paths, so a null list prints as
                // controllers=[null].
                toStr.append("null");
            }
            toStr.append("]");

            toStr.append("}");

            return toStr.toString();
        }
    }

    /**
     * Reports where the user currently is, with the time of the update.
     */
    public static class LocationInfo extends BaseInfo {
        private static final String TAG = "LocationInfo";

        private static final String TYPE = "LocationInfo";
        public long mUpdateTimeInMs;
        /**
         * Defaults to OUTSIDE, so a new instance never carries a null status unless a writer
         * assigns one.
         */
        public LocationStatus mLocationStatus = LocationStatus.OUTSIDE;

        /**
         * AT_COMPANY_HOME is a value of its own, not a combination. A check for "at home" must
         * test it alongside AT_HOME, and likewise for company.
         */
        public enum LocationStatus {
            /** At home*/
            AT_HOME,
            /** At company*/
            AT_COMPANY,
            /** At company and home*/
            AT_COMPANY_HOME,
            /** Outside*/
            OUTSIDE;
        }

        public LocationInfo() {
            super(TYPE);
        }

        @Override
        public String toString() {
            // A fresh instance prints LocationInfo{updateTimeInMs=0, locationStatus=OUTSIDE}.
            return "LocationInfo{"
                    + "updateTimeInMs="
                    + mUpdateTimeInMs
                    + ", locationStatus="
                    + mLocationStatus
                    + '}';
        }
    }

    /**
     * Wraps the latest movement change event from the HnMSDP movement library, with its timestamp.
     * The event stays null until a writer assigns one.
     */
    public static class MotionInfo extends BaseInfo {
        private static final String TAG = "MotionInfo";

        private static final String TYPE = "MotionInfo";

        public long mUpdateTimeInMs;
        public HnMSDPMovementChangeEvent mMsdpMovementChangeEvent = null;

        public MotionInfo() {
            super(TYPE);
        }

        @Override
        public String toString() {
            StringBuilder toStr = new StringBuilder();

            toStr.append("MotionInfo{");

            toStr.append("updateTimeInMs=").append(mUpdateTimeInMs).append(", ");

            toStr.append("msdpMovementChangeEvent=");
            // A null event prints as msdpMovementChangeEvent=null. Otherwise the event's own
            // toString supplies the text.
            if (mMsdpMovementChangeEvent != null) {
                toStr.append(mMsdpMovementChangeEvent);
            } else {
                toStr.append("null");
            }

            toStr.append("}");

            return toStr.toString();
        }
    }

    /**
     * Holds one calendar date from java.time, which carries no time or zone, plus the update
     * timestamp.
     */
    public static class BirthdayInfo extends BaseInfo {
        private static final String TAG = "BirthdayInfo";

        private static final String TYPE = "BirthdayInfo";

        public LocalDate mBirthday;
        public long mUpdateTimeInMs;

        public BirthdayInfo() {
            super(TYPE);
        }

        @Override
        public String toString() {
            // Prints only whether mBirthday is set, never the date itself. EventManager logs every
            // delivered info through toString, so this keeps the date out of those log lines.
            return "BirthdayInfo{"
                    + "updateTimeInMs="
                    + mUpdateTimeInMs
                    + ", mBirthday="
                    + (mBirthday == null ? "null" : "non-Null")
                    + '}';
        }
    }

    /**
     * Yoyo subcards
     */
    public static class YoYoCardWanted {
        /** Flight*/
        public static final String FLIGHT = "flight";
        /** Flight*/
        public static final String FLIGHT_TAKEOFF = "flight-takeoff-0";
        /** Flight*/
        public static final String FLIGHT_BOARDING = "flight-startBoarding-0";
        /** Flight*/
        public static final String FLIGHT_BOARDED = "flight-boarded-0";
        /** Flight*/
        public static final String FLIGHT_BOARDINGWITHCARD = "flight-boardingGateWithCard-0";
        /** Subway*/
        public static final String SUBWAY = "QRCodeMetro";
        /** Subway*/
        public static final String SUBWAY_NORMAL = "QRCodeMetro-normal-0";
        /** Subway*/
        public static final String SUBWAY_INOUT = "QRCodeMetro-inOutStation-0";
        /** Subway*/
        public static final String SUBWAY_INQRCODE = "QRCodeMetro-inQRCode-0";
        /** Train*/
        public static final String TRAIN = "train";
        /** Train*/
        public static final String TRAIN_WAIT = "train-wait-0";
        /** Train*/
        public static final String TRAIN_CHECKTICKETSTART = "train-checkticketstart-0";
        /** Train*/
        public static final String TRAIN_CHECKTICKETEND = "train-checkticketend-0";
        /** Train*/
        public static final String TRAIN_ONTHEWAY = "train-ontheway-0";
        /** Train*/
        public static final String TRAIN_ARRIVETRAINSTATION = "train-arrivetrainstation-0";
        /** Train*/
        public static final String TRAIN_ARRIVE = "train-arrivetrainstation-0";
        /** Train*/
        public static final String TRAIN_DESTINATION = "train-comingtrainstation-0";
        /** Taxi*/
        public static final String TAXI = "taxi";
        /** Taxi*/
        public static final String TAXI_DISPATCHING = "taxi-carHailing-100";
        /** Taxi*/
        public static final String TAXI_DRIVER_TAKE = "taxi-carHailing-101";
        /** Taxi*/
        public static final String TAXI_DRIVER_ARRIVE = "taxi-carHailing-102";
        /** Taxi*/
        public static final String TAXI_REDISPATCH = "taxi-carHailing-103";
        /** Taxi*/
        public static final String TAXI_DRIVING = "taxi-carHailing-200";
        /** Taxi*/
        public static final String TAXI_NEAR_DESTINATION = "taxi-carHailing-201";
        /** Express*/
        public static final String EXPRESS = "express";
        /** Express*/
        public static final String EXPRESS_PICKUP = "express-pickup-0";
        /** Express*/
        public static final String EXPRESS_DELIVERING = "express-delivering-0";
        /** Takeaway*/
        public static final String TAKEOUT = "takeout";
        /** Takeaway*/
        public static final String TAKEOUT_CARD = "takeout-takeoutinfo-0";
        /** Cinema*/
        public static final String MOVIE = "movie";
        /** Cinema*/
        public static final String MOVIE_INFO = "movie-movieInfo-0";
        /** Cinema*/
        public static final String MOVIE_IMPORTANT = "movie-movieInfoImportant-0";
        /** Cinema*/
        public static final String MOVIE_HIBOARD = "movie-movieInfoHiboard-0";
    }

    /**
     * Holds the current YoYo cards as a list of business, type and status entries. The constructor
     * does not call clear(), so mUpdateTimeInMs starts at 0 rather than -1.
     */
    public static class YoYoInfo extends BaseInfo {
        private static final String TAG = "YoYoInfo";

        private static final String TYPE = "YoYoInfo";
        private static final int INVALID_VAL = -1;

        /**
         * Defaults to true and is left unchanged by clear(), so a reset keeps the enabled state.
         */
        public boolean isYoYoEnabled = true;

        public long mUpdateTimeInMs;
        /**
         * Its keys are plain strings. Note that YoYoCardWanted holds TRAIN_ARRIVE and
         * TRAIN_ARRIVETRAINSTATION with the same value, so an equality test cannot tell those two
         * apart.
         */
        public List<YoYoCard> mCardList = new ArrayList<>();

        public YoYoInfo() {
            super(TYPE);
        }

        /**
         * Empties the existing list in place rather than replacing it, so anyone holding the
         * mCardList reference sees it emptied too.
         */
        public void clear() {
            mUpdateTimeInMs = INVALID_VAL;
            mCardList.clear();
        }

        @Override
        public String toString() {
            // For one taxi card this yields YoYoInfo{mUpdateTimeInMs=5,
            // mCardList=[YoYoCard{taxi,taxi-carHailing-100,0}]}. mCardList must be non-null here,
            // since its toString is called directly.
            final StringBuilder sb = new StringBuilder("YoYoInfo{");
            sb.append("mUpdateTimeInMs=").append(mUpdateTimeInMs);
            sb.append(", mCardList=").append(mCardList.toString());
            sb.append('}');
            return sb.toString();
        }

        /**
         * YoYoCard is an inner, non-static class, so every card needs an enclosing YoYoInfo.
         * Outside this class, create one as info.new YoYoCard(...).
         */
        public class YoYoCard {
            public String business;
            public String type;
            /**
             * An integer status with no range enforced here. It is 0 when the two-argument
             * constructor is used.
             */
            public int orderStatus;

            public YoYoCard(String business, String type, int orderStatus) {
                this.business = business;
                this.type = type;
                this.orderStatus = orderStatus;
            }

            /**
             * Same as the three-argument form with an orderStatus of 0.
             */
            public YoYoCard(String business, String type) {
                this.business = business;
                this.type = type;
                this.orderStatus = 0;
            }

            @Override
            public String toString() {
                // Joins the fields with commas and no names, for example
                // YoYoCard{taxi,taxi-carHailing-100,0}.
                return "YoYoCard{" + business + "," + type + "," + orderStatus + "}";
            }
        }
    }
}
