package com.dorbebex.threedphotowallpaperengine.engine;

import java.util.List;

/**
 * Plain data holder whose public, capitalized fields mirror a nested document: metadata with a
 * description, version and creation text, plus a pattern list. Each pattern item wraps one event
 * with relative time, duration, type, frequency and intensity.
 */
public class VibratorConfig {
    public Metadata Metadata;
    public List<PatternItem> Pattern;

    public static class Metadata {
        public String Description;
        public int Version;
        public String Created;
    }

    public static class PatternItem {
        public Event Event;
    }

    public static class Event {
        public int RelativeTime;
        public int Duration;
        public String Type;
        public Parameters Parameters;
    }

    public static class Parameters {
        public int Frequency;
        public int Intensity;
    }
}
