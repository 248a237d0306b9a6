/*
 * Reads the live-wallpaper XML configuration file into an InteractionWallpaperConfig with a pull
 * parser. parseConfig opens the file and walks every start tag, handing each one to a handler.
 * Each handler advances the same parser itself until its own closing tag, so the outer loop
 * resumes after the element it consumed. A video_segment creates a segment, and later clip
 * settings, clip_item entries and their on_event children attach to it through getLastVideoSegment
 * and getLastVideoItem, so a segment and its item must exist before their children are read.
 * Nested elements are flattened into string maps keyed by tag or attribute name, and an exception
 * that escapes the handlers, such as a non-numeric integer, makes parseConfig return null.
 */
package com.hihonor.wallpaper.interaction;

import android.text.TextUtils;
import android.util.Xml;

import com.hihonor.wallpaper.interaction.event.AoCameraEvent;
import com.hihonor.wallpaper.interaction.event.InteractionEvent;
import com.hihonor.wallpaper.interaction.event.TouchEvent;
import com.hihonor.wallpaper.media.VideoItem;
import com.hihonor.wallpaper.media.VideoSegment;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class InteractionWallpaperConfigParser {

    private static final String TAG = "InteractionWallpaperConfigParser";

    /**
     * Returns null when the file is missing, unreadable or throws while parsing. initConfig runs
     * only after a successful read, so it sees every parsed segment and event.
     */
    public InteractionWallpaperConfig parseConfig() {
        LogUtil.i(TAG, "parse config start");
        InteractionWallpaperConfig interactionWallpaperConfig = new InteractionWallpaperConfig();
        boolean getConfigFromXml = getConfigFromXml(interactionWallpaperConfig,
                WallpaperConfigurationUtils.getLivepaperConfigFilePath());
        if (!getConfigFromXml) {
            LogUtil.e(TAG, "getConfigFromXml fail");
            return null;
        }
        interactionWallpaperConfig.initConfig();
        LogUtil.i(TAG, "parse config end, config version:" + interactionWallpaperConfig.getVersion());
        return interactionWallpaperConfig;
    }

    /**
     * Fills the given config in place. When this returns false the config may already be partly
     * filled, and parseConfig discards it by returning null.
     */
    private boolean getConfigFromXml(InteractionWallpaperConfig interactionWallpaperConfig, String configFilePath) {
        File configFile = new File(configFilePath);
        if (!configFile.exists() || !configFile.canRead()) {
            LogUtil.e(TAG, "configFile not exist or can not read");
            return false;
        }
        try (InputStream inputStream = Files.newInputStream(configFile.toPath())) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            // The numbers are XmlPullParser constants: 1 is END_DOCUMENT and 2 is START_TAG.
            // Handlers called from here consume their element's whole subtree, so this loop does
            // not see the nested tags they read.
            for (int eventType = parser.getEventType(); eventType != 1; eventType = parser.next()) {
                if (eventType == 2) {
                    handleStartTag(parser, parser.getName(), interactionWallpaperConfig);
                }
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception occur while getConfigFromXml");
            return false;
        }
    }

    private void handleStartTag(XmlPullParser parser, String tagName, InteractionWallpaperConfig interactionWallpaperConfig) {
        LogUtil.i(TAG, "handleStartTag tagName: " + tagName);
        // Unlisted tags are ignored, but the loop in getConfigFromXml still visits their children,
        // so a listed tag inside an unknown wrapper is still handled.
        switch (tagName) {
            case "video_segment":
                handleVideoSegment(parser, interactionWallpaperConfig);
                break;
            case "support_dark_mode":
            case "interaction_version":
                handleSimpleElement(parser, tagName, interactionWallpaperConfig);
                break;
            case "event_attribute":
            case "support_suspend_event":
            case "interaction_event":
                handleNestElement(parser, tagName, interactionWallpaperConfig);
                break;
            default:
                break;
        }
    }

    /**
     * Applies text events until the first end tag with the same name. The text is trimmed before
     * parsing, so "<screen_id> 1 </screen_id>" reads as 1. A parser error returns silently,
     * leaving the parser inside the element.
     */
    private void handleSimpleElement(XmlPullParser parser, String tagName, InteractionWallpaperConfig interactionWallpaperConfig) {
        LogUtil.i(TAG, "handleSimpleElement tagName: " + tagName);
        String endTag = "";
        while (!endTag.equals(tagName)) {
            int eventType;
            try {
                eventType = parser.next();
            } catch (Exception e) {
                LogUtil.e(TAG, "err in handleDarkMode");
                return;
            }
            // 4 is TEXT and 3 is END_TAG, and each text event overwrites the previous value. The
            // clip settings write into the last added segment, so they only take effect inside a
            // video_segment, whose handler adds the segment before reading its children. A
            // non-numeric value throws NumberFormatException, which is not caught here and fails
            // the whole parse in getConfigFromXml.
            if (eventType == 4) {
                switch (tagName) {
                    case "support_dark_mode":
                        interactionWallpaperConfig.setSupportDarkMode(Boolean.parseBoolean(parser.getText().trim()));
                        break;
                    case "clip_pool_capacity":
                        interactionWallpaperConfig.getLastVideoSegment().setClipPoolCapacity(Integer.parseInt(parser.getText().trim()));
                        break;
                    case "interaction_version":
                        interactionWallpaperConfig.setVersion(Integer.parseInt(parser.getText().trim()));
                        break;
                    case "screen_id":
                        interactionWallpaperConfig.getLastVideoSegment().setScreenId(Integer.parseInt(parser.getText().trim()));
                        break;
                    case "clip_transition_ms":
                        interactionWallpaperConfig.getLastVideoSegment().setClipTransitionMs(Integer.parseInt(parser.getText().trim()));
                        break;
                    default:
                        break;
                }
            }
            if (eventType == 3) {
                endTag = parser.getName();
            }
        }
    }

    /**
     * Collects the element's attributes and the trimmed text of its child elements into one map.
     * By tag name, it then hands the map to the config, the current clip item or a new event. Tags
     * other than the five checked at the end build a map that is dropped.
     */
    private void handleNestElement(XmlPullParser parser, String tagName, InteractionWallpaperConfig interactionWallpaperConfig) {
        LogUtil.i(TAG, "handleNestElement tag:" + tagName);
        String nestTag = "";
        Map<String, String> attributeMap = new HashMap<>();
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            attributeMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        // A clip_item receives the segment's file under the key "file", replacing any file
        // attribute of its own. A new VideoItem is appended before the children are read, so
        // on_event children attach to this item through getLastVideoItem.
        if ("clip_item".equals(tagName)) {
            VideoSegment lastVideoSegment = interactionWallpaperConfig.getLastVideoSegment();
            attributeMap.put("file", lastVideoSegment.getFile());
            lastVideoSegment.addVideoItem(new VideoItem());
        }
        String tmpNestTag = "";
        // Ends at the first end tag with this element's name. On a parser error the loop breaks,
        // and the partly built map is still handed on below.
        while (!nestTag.equals(tagName)) {
            int eventType;
            try {
                eventType = parser.next();
            } catch (Exception e) {
                LogUtil.e(TAG, "err in handleInteractionEvent");
                break;
            }
            if (eventType == 2) {
                tmpNestTag = parser.getName();
                // The recursive call consumes everything up to the on_event end tag, so its
                // children do not leak into this map.
                if (TextUtils.equals(parser.getName(), "on_event")) {
                    handleNestElement(parser, "on_event", interactionWallpaperConfig);
                }
            } else if (eventType == 4) {
                String text = parser.getText().trim();
                if (!TextUtils.isEmpty(tmpNestTag) && !TextUtils.isEmpty(text)) {
                    // Text is keyed by the most recent start tag, and repeated keys are joined
                    // with ';': <key>a</key><key>b</key> gives "a;b". Text under a child named
                    // like an attribute is appended to that attribute's value. Whitespace between
                    // tags trims to empty and is skipped.
                    if (attributeMap.containsKey(tmpNestTag)) {
                        attributeMap.put(tmpNestTag, attributeMap.get(tmpNestTag) + ";" + text);
                    } else {
                        attributeMap.put(tmpNestTag, text);
                    }
                }
            }
            if (eventType == 3) {
                nestTag = parser.getName();
            }
        }
        if ("interaction_event".equals(tagName)) {
            interactionWallpaperConfig.addInteractionEvents(attributeMap);
        } else if ("event_attribute".equals(tagName)) {
            interactionWallpaperConfig.addEventAttribute(attributeMap);
        } else if ("support_suspend_event".equals(tagName)) {
            interactionWallpaperConfig.addSupportSuspendEvents(attributeMap);
        } else if ("clip_item".equals(tagName)) {
            interactionWallpaperConfig.getLastVideoSegment().getLastVideoItem().setAttribute(attributeMap);
        } else if ("on_event".equals(tagName)) {
            handleOnEvent(interactionWallpaperConfig, attributeMap);
        }
    }

    /**
     * Chooses the event class from the "event" entry: AO_CAMERA and TOUCH get their own
     * subclasses, and any other name gets a plain InteractionEvent. The event goes to the last
     * item of the last segment, so it relies on the enclosing clip_item having added that item.
     */
    private void handleOnEvent(InteractionWallpaperConfig interactionWallpaperConfig, Map<String, String> attributeMap) {
        String eventName = attributeMap.get("event");
        if (eventName == null) {
            LogUtil.e(TAG, "handleOnEvent eventName is null");
            return;
        }
        switch (eventName) {
            case "AO_CAMERA":
                AoCameraEvent aoCameraEvent = new AoCameraEvent();
                aoCameraEvent.addAttribute(attributeMap);
                interactionWallpaperConfig.getLastVideoSegment().getLastVideoItem().addEvent(aoCameraEvent);
                break;
            case "TOUCH":
                TouchEvent touchEvent = new TouchEvent();
                touchEvent.addAttribute(attributeMap);
                interactionWallpaperConfig.getLastVideoSegment().getLastVideoItem().addEvent(touchEvent);
                break;
            default:
                InteractionEvent interactionEvent = new InteractionEvent();
                interactionEvent.addAttribute(attributeMap);
                interactionWallpaperConfig.getLastVideoSegment().getLastVideoItem().addEvent(interactionEvent);
                break;
        }
    }

    /**
     * The segment is added before its attributes and children are read, so children that call
     * getLastVideoSegment write into it.
     */
    private void handleVideoSegment(XmlPullParser parser, InteractionWallpaperConfig interactionWallpaperConfig) {
        LogUtil.i(TAG, "handleVideoSegment");
        VideoSegment videoSegment = new VideoSegment();
        interactionWallpaperConfig.addVideoSegment(videoSegment);
        int attributeCount = parser.getAttributeCount();
        Map<String, String> attributeMap = new HashMap<>();
        for (int i = 0; i < attributeCount; i++) {
            attributeMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        videoSegment.setAttribute(attributeMap);
        String endTag = "";
        while (!endTag.equals("video_segment")) {
            int eventType;
            try {
                eventType = parser.next();
            } catch (Exception e) {
                LogUtil.e(TAG, "err in handleVideoSegment");
                // Returning here leaves the segment in the config with whatever was read so far.
                return;
            }
            if (eventType == 2) {
                // Only these three children carry a single value. Every other child, such as
                // clip_item, is read as a nested element.
                if (TextUtils.equals(parser.getName(), "screen_id") || TextUtils.equals(parser.getName(), "clip_pool_capacity")
                        || TextUtils.equals(parser.getName(), "clip_transition_ms")) {
                    handleSimpleElement(parser, parser.getName(), interactionWallpaperConfig);
                } else {
                    handleNestElement(parser, parser.getName(), interactionWallpaperConfig);
                }
            } else if (eventType == 3) {
                endTag = parser.getName();
            }
        }
    }

    /**
     * Fixed value that does not depend on any parsed configuration.
     */
    public int currentWallpaperCategory() {
        return 10;
    }
}
