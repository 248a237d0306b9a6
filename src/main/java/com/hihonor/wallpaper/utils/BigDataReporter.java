/*
 * Builds wallpaper event reports as JSON and sends them through the HiViewEx reporting API under
 * one fixed event id, off the calling thread. Each public report method fills an ArrayMap with
 * string keys such as result flag, command, category, theme title, AOD mode and reason, wraps it
 * in a JSONObject and passes it to reportToHiViewOnBackground. That method queues reportToHiView
 * on the shared executor from GlobalContext. Overloads that take a WallpaperConfig send nothing
 * when the config or its current theme title is null. Two separate helpers read a theme title from
 * one of two XML config files with a pull parser.
 */
package com.hihonor.wallpaper.utils;

import android.util.ArrayMap;
import android.util.Log;
import android.util.Xml;

import com.hihonor.android.app.HiViewEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no fields besides constants, so every report is built from its arguments and global
 * lookups at call time.
 */
public class BigDataReporter {
    /**
     * Passed to HiViewEx.byJson for every report; the same number is also written literally inside
     * a log message in reportToHiView, so that text must be updated by hand if this changes.
     */
    public static final int EVENT_ID = 990227061;
    /**
     * Public key that reportNoResourceError fills with the missing file's bare name, not its full
     * path.
     */
    public static final String LOST_RESOURCE_FILE_NAME = "LOST_RESOURCE_FILE_NAME";
    /**
     * Reason values are public so callers can pass them as the reason argument of the failure
     * overloads; REASON_NO_CONFIG_FILE and REASON_NO_VIDEO_RESOURCE are only chosen inside
     * reportNoResourceError.
     */
    public static final String REASON_AO_REGISTER_EXCEPTION = "AO Register Exception";
    public static final String REASON_MEDIACODEC_EXCEPTION = "MediaCodec Exception";
    public static final String REASON_MEDIACODEC_WRAPPER_EXCEPTION = "MediaCodecWrapper Exception";
    public static final String REASON_NO_CONFIG_FILE = "NoConfigFile";
    public static final String REASON_NO_VIDEO_RESOURCE = "NoVideoResource";
    /**
     * Key whose value is GLOBAL_AOD, LOCAL_AOD or AOD_OFF; only some overloads set it, so
     * consumers must handle reports without it.
     */
    private static final String AOD_MODE = "AOD_MODE";
    private static final String AOD_OFF = "AodOff";
    private static final String COMMAND = "COMMAND";
    private static final String GLOBAL_AOD = "FullScreenAod";
    private static final String INTERACTION_RESULT = "INTERACTION_RESULT";
    private static final String LOCAL_AOD = "LocalScreenAod";
    private static final String REASON = "REASON";
    private static final String TAG = "BigDataReporter";
    private static final String THEME_TITLE = "THEME_TITLE";
    private static final String TIMESTAMP_MS = "TIMESTAMP_MS";
    private static final String WALLPAPER_CATEGORY = "WALLPAPER_CATEGORY";
    /**
     * Result flags are stored as strings via String.valueOf, so the JSON carries "1" for failure
     * and "0" for success rather than numbers.
     */
    private static final int WALLPAPER_FAIL = 1;
    private static final String WALLPAPER_RESULT = "WALLPAPER_RESULT";
    private static final int WALLPAPER_SUCCESS = 0;

    /**
     * Success report for a state transition: COMMAND joins the two action names with "->", e.g.
     * fromState 1 and toState 2 give "android.wallpaper.lockscreen->android.wallpaper.launcher".
     * AOD_MODE comes from isAod alone; unlike the overloads that take a title string, the global
     * AOD switch is not consulted.
     */
    public static void reportOnCommandSucceed(int fromState, int toState, String wallpaperCategory, WallpaperConfig wallpaperConfig, boolean isAod) {
        if (wallpaperConfig != null) {
            String currentThemeTitle = wallpaperConfig.getCurrentThemeTitle();
            // A null title drops the report silently, with nothing logged, so these events vanish
            // whenever the config has no current theme.
            if (currentThemeTitle != null) {
                LogUtil.i(TAG, "current theme title = " + currentThemeTitle);
                ArrayMap arrayMap = new ArrayMap();
                arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_SUCCESS));
                arrayMap.put(COMMAND, convertStateToCommand(fromState) + "->" + convertStateToCommand(toState));
                arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
                arrayMap.put(THEME_TITLE, currentThemeTitle);
                if (isAod) {
                    arrayMap.put(AOD_MODE, GLOBAL_AOD);
                } else {
                    arrayMap.put(AOD_MODE, LOCAL_AOD);
                }
                reportToHiViewOnBackground(new JSONObject(arrayMap));
            }
        }
    }

    /**
     * Same as the transition overload above but the report has no AOD_MODE key at all.
     */
    public static void reportOnCommandSucceed(int fromState, int toState, String wallpaperCategory, WallpaperConfig wallpaperConfig) {
        if (wallpaperConfig != null) {
            String currentThemeTitle = wallpaperConfig.getCurrentThemeTitle();
            if (currentThemeTitle != null) {
                LogUtil.i(TAG, "current theme title = " + currentThemeTitle);
                ArrayMap arrayMap = new ArrayMap();
                arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_SUCCESS));
                arrayMap.put(COMMAND, convertStateToCommand(fromState) + "->" + convertStateToCommand(toState));
                arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
                arrayMap.put(THEME_TITLE, currentThemeTitle);
                reportToHiViewOnBackground(new JSONObject(arrayMap));
            }
        }
    }

    /**
     * COMMAND is the category and command joined by an underscore, e.g. category "video" with
     * command "play" gives "video_play"; no AOD_MODE key is added.
     */
    public static void reportOnCommandSucceed(String command, String wallpaperCategory, WallpaperConfig wallpaperConfig) {
        if (wallpaperConfig != null) {
            String currentThemeTitle = wallpaperConfig.getCurrentThemeTitle();
            if (currentThemeTitle != null) {
                LogUtil.i(TAG, "current theme title = " + currentThemeTitle);
                ArrayMap arrayMap = new ArrayMap();
                arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_SUCCESS));
                arrayMap.put(COMMAND, wallpaperCategory + "_" + command);
                arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
                arrayMap.put(THEME_TITLE, currentThemeTitle);
                reportToHiViewOnBackground(new JSONObject(arrayMap));
            }
        }
    }

    /**
     * Same underscore-joined command as the previous overload, plus AOD_MODE chosen from isAod.
     */
    public static void reportOnCommandSucceed(String command, String wallpaperCategory, WallpaperConfig wallpaperConfig, boolean isAod) {
        if (wallpaperConfig != null) {
            String currentThemeTitle = wallpaperConfig.getCurrentThemeTitle();
            if (currentThemeTitle != null) {
                LogUtil.i(TAG, "current theme title = " + currentThemeTitle);
                ArrayMap arrayMap = new ArrayMap();
                arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_SUCCESS));
                arrayMap.put(COMMAND, wallpaperCategory + "_" + command);
                arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
                arrayMap.put(THEME_TITLE, currentThemeTitle);
                arrayMap.put(AOD_MODE, isAod ? GLOBAL_AOD : LOCAL_AOD);
                reportToHiViewOnBackground(new JSONObject(arrayMap));
            }
        }
    }

    /**
     * Takes the title directly, so there is no null guard and the report is always queued, even
     * when themeTitle is null.
     */
    public static void reportOnCommandSucceed(String command, String wallpaperCategory, String themeTitle, boolean isAod) {
        ArrayMap arrayMap = new ArrayMap();
        arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_SUCCESS));
        arrayMap.put(COMMAND, wallpaperCategory + "_" + command);
        arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
        arrayMap.put(THEME_TITLE, themeTitle);
        // Reads the global AOD switch when the report is built, not when it is sent; a closed
        // switch records AodOff and ignores isAod.
        if (CommonUtils.getAodSwitch() == AodConfigurationUtils.AOD_SWITCH_CLOSE) {
            arrayMap.put(AOD_MODE, AOD_OFF);
        } else {
            arrayMap.put(AOD_MODE, isAod ? GLOBAL_AOD : LOCAL_AOD);
        }
        reportToHiViewOnBackground(new JSONObject(arrayMap));
    }

    /**
     * Unlike the previous overload, COMMAND is stored exactly as given, without the category
     * prefix.
     */
    public static void reportOnCommandSucceed(String command, String wallpaperCategory, String themeTitle, boolean isAod, JSONArray interactionResult) {
        ArrayMap arrayMap = new ArrayMap();
        arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_SUCCESS));
        arrayMap.put(COMMAND, command);
        arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
        arrayMap.put(THEME_TITLE, themeTitle);
        if (CommonUtils.getAodSwitch() == AodConfigurationUtils.AOD_SWITCH_CLOSE) {
            arrayMap.put(AOD_MODE, AOD_OFF);
        } else {
            arrayMap.put(AOD_MODE, isAod ? GLOBAL_AOD : LOCAL_AOD);
        }
        // interactionResult must not be null, or toString throws on the caller's thread before
        // anything is queued; the array is stored as its JSON text, so the report holds it as a
        // string value rather than a nested array.
        arrayMap.put(INTERACTION_RESULT, interactionResult.toString());
        JSONObject ev = new JSONObject(arrayMap);
        // Logs the whole event here, and reportToHiView logs it again when it is sent.
        LogUtil.i(TAG, "reportAOEvents: " + ev.toString());
        reportToHiViewOnBackground(ev);
    }

    /**
     * Failure report for a state transition: same command format as the success version, with the
     * flag set to failure and the caller's reason added.
     */
    public static void reportOnCommandFailed(int fromState, int toState, String reason, String wallpaperCategory, WallpaperConfig wallpaperConfig, boolean isAod) {
        if (wallpaperConfig != null) {
            String currentThemeTitle = wallpaperConfig.getCurrentThemeTitle();
            if (currentThemeTitle != null) {
                LogUtil.i(TAG, "current theme title = " + currentThemeTitle);
                ArrayMap arrayMap = new ArrayMap();
                arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_FAIL));
                arrayMap.put(REASON, reason);
                arrayMap.put(COMMAND, convertStateToCommand(fromState) + "->" + convertStateToCommand(toState));
                arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
                arrayMap.put(THEME_TITLE, currentThemeTitle);
                if (isAod) {
                    arrayMap.put(AOD_MODE, GLOBAL_AOD);
                } else {
                    arrayMap.put(AOD_MODE, LOCAL_AOD);
                }
                reportToHiViewOnBackground(new JSONObject(arrayMap));
            }
        }
    }

    /**
     * Failure transition report without an AOD_MODE key.
     */
    public static void reportOnCommandFailed(int fromState, int toState, String reason, String wallpaperCategory, WallpaperConfig wallpaperConfig) {
        if (wallpaperConfig != null) {
            String currentThemeTitle = wallpaperConfig.getCurrentThemeTitle();
            if (currentThemeTitle != null) {
                LogUtil.i(TAG, "current theme title = " + currentThemeTitle);
                ArrayMap arrayMap = new ArrayMap();
                arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_FAIL));
                arrayMap.put(REASON, reason);
                arrayMap.put(COMMAND, convertStateToCommand(fromState) + "->" + convertStateToCommand(toState));
                arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
                arrayMap.put(THEME_TITLE, currentThemeTitle);
                reportToHiViewOnBackground(new JSONObject(arrayMap));
            }
        }
    }

    /**
     * Argument order differs from the int overloads: here category comes before reason, while
     * those take reason before category, so swapped strings would compile and be reported under
     * the wrong keys.
     */
    public static void reportOnCommandFailed(String command, String wallpaperCategory, String reason, WallpaperConfig wallpaperConfig) {
        if (wallpaperConfig != null) {
            String currentThemeTitle = wallpaperConfig.getCurrentThemeTitle();
            if (currentThemeTitle != null) {
                LogUtil.i(TAG, "current theme title = " + currentThemeTitle);
                ArrayMap arrayMap = new ArrayMap();
                arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_FAIL));
                arrayMap.put(REASON, reason);
                arrayMap.put(COMMAND, wallpaperCategory + "_" + command);
                arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
                arrayMap.put(THEME_TITLE, currentThemeTitle);
                reportToHiViewOnBackground(new JSONObject(arrayMap));
            }
        }
    }

    /**
     * Same as the previous failure overload, plus AOD_MODE chosen from isAod.
     */
    public static void reportOnCommandFailed(String command, String wallpaperCategory, String reason, WallpaperConfig wallpaperConfig, boolean isAod) {
        if (wallpaperConfig != null) {
            String currentThemeTitle = wallpaperConfig.getCurrentThemeTitle();
            if (currentThemeTitle != null) {
                LogUtil.i(TAG, "current theme title = " + currentThemeTitle);
                ArrayMap arrayMap = new ArrayMap();
                arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_FAIL));
                arrayMap.put(REASON, reason);
                arrayMap.put(COMMAND, wallpaperCategory + "_" + command);
                arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
                arrayMap.put(THEME_TITLE, currentThemeTitle);
                if (isAod) {
                    arrayMap.put(AOD_MODE, GLOBAL_AOD);
                } else {
                    arrayMap.put(AOD_MODE, LOCAL_AOD);
                }
                reportToHiViewOnBackground(new JSONObject(arrayMap));
            }
        }
    }

    /**
     * Smallest failure report: no command, theme title or AOD key, and no null checks, so it is
     * always queued.
     */
    public static void reportOnCommandFailed(String wallpaperCategory, String reason) {
        ArrayMap arrayMap = new ArrayMap();
        arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_FAIL));
        arrayMap.put(REASON, reason);
        arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
        reportToHiViewOnBackground(new JSONObject(arrayMap));
    }

    /**
     * Takes its title from ConfigParserUtils.readThemeTitleFromXml rather than this class's
     * readers. The reason is chosen by exact string equality between the file's path and the live
     * paper config path; any other file, including the same config written as a different path
     * string, is reported as NoVideoResource.
     */
    public static void reportNoResourceError(File file, String wallpaperCategory) {
        String readThemeTitleFromXml = ConfigParserUtils.readThemeTitleFromXml();
        // Logs before the null check, so a null title is logged even though no report follows.
        LogUtil.i(TAG, "current theme title = " + readThemeTitleFromXml);
        // file is only dereferenced inside this branch, so a null file fails only when a title was
        // found.
        if (readThemeTitleFromXml != null) {
            ArrayMap arrayMap = new ArrayMap();
            arrayMap.put(WALLPAPER_RESULT, String.valueOf(WALLPAPER_FAIL));
            if (file.getPath().equals(WallpaperConfigurationUtils.getLivePaperConfigPath())) {
                arrayMap.put(REASON, REASON_NO_CONFIG_FILE);
            } else {
                arrayMap.put(REASON, REASON_NO_VIDEO_RESOURCE);
            }
            arrayMap.put(LOST_RESOURCE_FILE_NAME, file.getName());
            arrayMap.put(WALLPAPER_CATEGORY, wallpaperCategory);
            arrayMap.put(THEME_TITLE, readThemeTitleFromXml);
            reportToHiViewOnBackground(new JSONObject(arrayMap));
        }
    }

    /**
     * Sending is asynchronous, so callers get no result; a failed report only appears in the log
     * written by reportToHiView.
     */
    private static void reportToHiViewOnBackground(final JSONObject jSONObject) {
        GlobalContext.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                reportToHiView(jSONObject);
            }
        });
    }

    /**
     * Turns the JSON into text, wraps it with EVENT_ID through HiViewEx.byJson, attaches app info
     * from the global context and reports it.
     */
    private static void reportToHiView(JSONObject jSONObject) {
        try {
            Log.i(TAG, "reportToHiView " + jSONObject.toString());
            HiViewEx.report(HiViewEx.byJson(EVENT_ID, jSONObject.toString()).putAppInfo(GlobalContext.getContext()));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "HiViewEx report fail and error is :", e);
        } catch (Exception e2) {
            Log.w(TAG, "HiViewEx report type:990227061Report fail and error is :", e2);
        }
    }

    /**
     * Returns the text of the first "title" start tag in the title config file, or null when the
     * file is missing, no title is found, or reading or parsing fails. content is only assigned
     * right before a return, so every exception path also ends with null.
     */
    public static String readThemeTitileXml() {
        InputStream inputSream = null;
        String content = null;
        try {
            File file = new File(WallpaperConfigurationUtils.getTitleConfigFilePath());
            if (!file.exists()) {
                LogUtil.e(TAG, "Config file not exists.");
                return null;
            }
            inputSream = new FileInputStream(file);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            // Guards against a null parser; with a null parser the method falls through to the
            // final return and gives null.
            if (xmlPullParser != null) {
                // A null encoding lets the parser detect the file's encoding itself.
                xmlPullParser.setInput(inputSream, null);
                int eventType = xmlPullParser.getEventType();
                while (true) {
                    // Walking to the end of the document without a title, or without an HwTheme
                    // element, leaves content null.
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    // getName is null for text and other non-tag events, so comparisons put the
                    // literal first to avoid a NullPointerException.
                    String tagName = xmlPullParser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Every branch of this case either breaks out of the switch or
                            // returns, so control never falls through into the END_TAG case.
                            if (!"HwTheme".equals(tagName)) {
                                if (!"title".equals(tagName)) {
                                    break;
                                } else {
                                    // nextText only accepts plain text inside the element; a title
                                    // with nested tags throws XmlPullParserException, which leads
                                    // to a null return.
                                    content = xmlPullParser.nextText();
                                    LogUtil.i(TAG, "current theme title = " + content);
                                    try {
                                        // Closed here before returning; the finally block closes
                                        // it again, which a FileInputStream tolerates.
                                        inputSream.close();
                                    } catch (IOException e) {
                                        LogUtil.e(TAG, "close input stream makes IOException");
                                    }
                                    return content;
                                }
                            } else {
                                LogUtil.i(TAG, "parse() --> start HwTheme");
                                break;
                            }
                        case XmlPullParser.END_TAG:
                            if (!"HwTheme".equals(tagName)) {
                                break;
                            } else {
                                LogUtil.i(TAG, "parse() --> end HwTheme");
                                // Reaching the end of HwTheme means no title appeared inside it,
                                // so this returns null without scanning anything after that
                                // element.
                                return content;
                            }
                    }
                    eventType = xmlPullParser.next();
                }
            }
        } catch (FileNotFoundException e2) {
            LogUtil.e(TAG, "FileNotFoundException");
            if (inputSream != null) {
                try {
                    inputSream.close();
                } catch (IOException e3) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        } catch (XmlPullParserException e4) {
            LogUtil.e(TAG, "XmlPullParserException");
            if (inputSream != null) {
                try {
                    inputSream.close();
                } catch (IOException e5) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "IOException");
            if (inputSream != null) {
                try {
                    inputSream.close();
                } catch (IOException e6) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        } finally {
            // Runs on every exit, including the early returns, so this is the close that the
            // non-exception paths rely on.
            if (inputSream != null) {
                try {
                    inputSream.close();
                } catch (IOException e7) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        }

        return content;
    }

    /**
     * Same parsing logic as readThemeTitileXml but for the outer title config path; a change to
     * one parser needs to be repeated in the other to keep them consistent.
     */
    public static String readVerticalThemeTitileXml() {
        InputStream inputSream = null;
        String content = null;
        try {
            File file = new File(WallpaperConfigurationUtils.getOuterTitleConfigFilePath());
            // A missing outer config gives null, the same as a failed parse, so callers cannot
            // tell the two apart.
            if (!file.exists()) {
                LogUtil.e(TAG, "Config file not exists.");
                return null;
            }
            inputSream = new FileInputStream(file);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            if (xmlPullParser != null) {
                xmlPullParser.setInput(inputSream, null);
                int eventType = xmlPullParser.getEventType();
                while (true) {
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    String tagName = xmlPullParser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (!"HwTheme".equals(tagName)) {
                                if (!"title".equals(tagName)) {
                                    break;
                                } else {
                                    // As in the other reader, nested tags inside title throw and
                                    // lead to a null return.
                                    content = xmlPullParser.nextText();
                                    LogUtil.i(TAG, "current theme title = " + content);
                                    try {
                                        inputSream.close();
                                    } catch (IOException e) {
                                        LogUtil.e(TAG, "close input stream makes IOException");
                                    }
                                    return content;
                                }
                            } else {
                                LogUtil.i(TAG, "parse() --> start HwTheme");
                                break;
                            }
                        case XmlPullParser.END_TAG:
                            if (!"HwTheme".equals(tagName)) {
                                break;
                            } else {
                                LogUtil.i(TAG, "parse() --> end HwTheme");
                                // Ends at the close of HwTheme with null, because a title would
                                // already have returned.
                                return content;
                            }
                    }
                    eventType = xmlPullParser.next();
                }
            }
        } catch (FileNotFoundException e2) {
            LogUtil.e(TAG, "FileNotFoundException");
            if (inputSream != null) {
                try {
                    inputSream.close();
                } catch (IOException e3) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        } catch (XmlPullParserException e4) {
            LogUtil.e(TAG, "XmlPullParserException");
            if (inputSream != null) {
                try {
                    inputSream.close();
                } catch (IOException e5) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "IOException");
            if (inputSream != null) {
                try {
                    inputSream.close();
                } catch (IOException e6) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        } finally {
            // Closes the stream on every exit, possibly a second time after the close before the
            // title return.
            if (inputSream != null) {
                try {
                    inputSream.close();
                } catch (IOException e7) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        }

        return content;
    }

    // Maps a wallpaper state index to its command action name.
    private static String convertStateToCommand(int state) {
        // States 0 to 3 map in order to aod, lockscreen, launcher and videoplay.
        if (state == 0) {
            return "android.wallpaper.aod";
        }
        if (state == 1) {
            return "android.wallpaper.lockscreen";
        }
        if (state == 2) {
            return "android.wallpaper.launcher";
        }
        // Any other value, including negatives, becomes "invalid_action", so a transition with an
        // unknown state is still reported rather than rejected.
        if (state != 3) {
            return "invalid_action";
        }
        return "android.wallpaper.videoplay";
    }
}
