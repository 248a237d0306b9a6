/*
 * Reads wallpaper settings and a theme title from XML files on disk with Android's pull parser.
 * Both public config readers open a file whose path comes from WallpaperConfigurationUtils and
 * hand the parser to parse. parse gathers each child element's text into a name-to-text map, which
 * createConfig passes with the caller's type to a new ConfigFactory. readThemeTitleFromXml scans a
 * separate file for the first title element. Every handled failure is logged and ends in a null
 * result instead of an exception.
 */
package com.hihonor.wallpaper.utils;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigParserUtils {
    private static final String TAG = "ParserUtils";

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private ConfigParserUtils() {}

    /**
     * @param type config type passed to ConfigFactory
     * @return WallpaperConfig, or null if it could not be parsed
     */
    public static WallpaperConfig parseWallpaperConfig(int type) {
        WallpaperConfig config = null;
        FileInputStream fileInputStream = null;
        // Filled by parse with one entry per element name; the factory builds the config from it.
        HashMap<String, String> paramMap = new HashMap<String, String>();
        try {
            File configFile = new File(WallpaperConfigurationUtils.getLivepaperConfigFilePath());
            XmlPullParser parser = null;
            // When the file is missing, parser stays null, parse is skipped and null is returned.
            if (configFile.exists()) {
                fileInputStream = new FileInputStream(configFile);
                // The null encoding given to setInput lets the parser detect the file's encoding
                // itself.
                parser = Xml.newPullParser();
                // init Xml parser
                parser.setInput(fileInputStream, null);
            } else {
                LogUtil.e(TAG, "Config file not exists.");
            }

            if (parser != null) {
                config = parse(parser, paramMap, type);
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "FileNotFoundException");
        } catch (XmlPullParserException e) {
            LogUtil.e(TAG, "XmlPullParserException");
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        }
        return config;
    }


    /**
     * @param type config type passed to ConfigFactory
     * @return WallpaperConfig, or null if it could not be parsed
     */
    public static WallpaperConfig parseVerticalInFoldWallpaperConfig(int type) {
        // Follows the same steps as parseWallpaperConfig and differs only in reading the outer
        // config file path.
        WallpaperConfig config = null;
        FileInputStream fileInputStream = null;
        HashMap<String, String> paramMap = new HashMap<String, String>();
        try {
            File configFile = new File(WallpaperConfigurationUtils.getOuterLivepaperConfigFilePath());
            XmlPullParser parser = null;
            if (configFile.exists()) {
                fileInputStream = new FileInputStream(configFile);
                parser = Xml.newPullParser();
                // init Xml parser
                parser.setInput(fileInputStream, null);
            } else {
                LogUtil.e(TAG, "Config file not exists.");
            }

            if (parser != null) {
                config = parse(parser, paramMap, type);
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "FileNotFoundException");
        } catch (XmlPullParserException e) {
            LogUtil.e(TAG, "XmlPullParserException");
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        }
        return config;
    }

    /**
     * Treats the document as flat: the root tag is only logged, and every other start tag stores
     * its text through nextText, which moves on to that element's end tag. For example,
     * <WallpaperConfig><speed>3</speed></WallpaperConfig> yields {speed=3}. A repeated name keeps
     * the last value. An element containing child tags makes nextText throw
     * XmlPullParserException, so the result is null.
     */
    private static WallpaperConfig parse(XmlPullParser parser, HashMap<String, String> paramMap,
                                         int type) {
        int eventType;
        String eltName;
        WallpaperConfig config = null;
        try {
            eventType = parser.getEventType();
            while (XmlPullParser.END_DOCUMENT != eventType) {
                eltName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("WallpaperConfig".equals(eltName)) {
                            LogUtil.i(TAG, "parse() --> start WallpaperConfig");
                        } else {
                            paramMap.put(eltName, parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("WallpaperConfig".equals(eltName)) {
                            LogUtil.i(TAG, "parse() --> end WallpaperConfig");
                            // Builds the config as soon as the root closes, so anything after it
                            // is ignored.
                            return createConfig(paramMap, type);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            // Reached when no closing root tag is seen; the config is still built from whatever
            // was collected, even an empty map.
            return createConfig(paramMap, type);
        } catch (XmlPullParserException e) {
            LogUtil.e(TAG, "parse() --> XmlPullParserException");
        } catch (IOException e) {
            LogUtil.e(TAG, "parse() --> IOException");
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "parse() --> NumberFormatException");
        }

        // config is never assigned, so every caught error returns null.
        return config;
    }

    private static WallpaperConfig createConfig(HashMap<String, String> paramMap, int type) {
        // A fresh factory is created on each call, so no state carries over between parses.
        ConfigFactory factory = new ConfigFactory();
        return factory.getConfig(type, paramMap);
    }

    /**
     * read theme title from xml
     *
     * @return current theme title
     */
    public static String readThemeTitleFromXml() {
        FileInputStream fileInputStream = null;
        XmlPullParser parser = null;
        String title = null;
        try {
            File configFile = new File(WallpaperConfigurationUtils.getTitleConfigFilePath());
            if (!configFile.exists()) {
                LogUtil.e(TAG, "Config file not exists.");
                return null;
            }
            fileInputStream = new FileInputStream(configFile);
            parser = Xml.newPullParser();
            // Returns null without opening a parser; the finally block still closes the stream.
            if (parser == null) {
                return null;
            }
            parser.setInput(fileInputStream, null);
            int eventType = parser.getEventType();
            while (!(eventType == XmlPullParser.END_DOCUMENT)) {
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("HwTheme".equals(nodeName)) {
                            LogUtil.i(TAG, "parse() --> start HwTheme");
                        } else if ("title".equals(nodeName)) {
                            // Returns the text of the first title element met anywhere in the
                            // document, and stops parsing there.
                            title = parser.nextText();
                            LogUtil.i(TAG, "current theme title = " + title);
                            return title;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("HwTheme".equals(nodeName)) {
                            LogUtil.i(TAG, "parse() --> end HwTheme");
                            // title is still null here, so a closing HwTheme with no earlier title
                            // yields null.
                            return title;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "FileNotFoundException");
        } catch (XmlPullParserException e) {
            LogUtil.e(TAG, "XmlPullParserException");
        } catch (IOException e) {
            LogUtil.e(TAG, "IOException");
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ex) {
                    LogUtil.e(TAG, "close input stream makes IOException");
                }
            }
        }
        // Reached after an error or at document end without a title, so the result is null.
        return title;
    }
}
