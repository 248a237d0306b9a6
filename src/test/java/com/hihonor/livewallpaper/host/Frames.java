package com.hihonor.livewallpaper.host;

import java.util.ArrayList;
import java.util.List;

/** Frame sequences that tests expect. */
public final class Frames {
    private Frames() {
    }

    /**
     * From one frame to another in steps of step, and one by one once within slowLast frames of
     * the end (the players' last_fixed_frame rule).
     */
    public static List<Integer> play(int from, int to, int step, int slowLast) {
        List<Integer> frames = new ArrayList<>(List.of(from));
        for (int frame = from; frame != to; frames.add(frame)) {
            int stepNow = Math.abs(to - frame) <= slowLast ? 1 : step;
            frame += Integer.signum(to - frame) * stepNow;
        }
        return frames;
    }
}
