/*
 * Value holder for one decoded frame: its presentation time, codec output index, rotation and
 * codec flags. Its fields are public and mutable. isMatch treats two frames as the same when their
 * times differ by less than 1000 and their rotations are equal.
 */
package com.hihonor.wallpaper.outfold.media;

public class OutputBuffer {
    public static final long UNKNOWN_TIME = -1;
    public long presentationTimeUs = UNKNOWN_TIME;
    public int index;
    public int rotation = 0;
    public int flags = 0;

    public OutputBuffer() {
        presentationTimeUs = UNKNOWN_TIME;
        // -1 marks that no codec index is held.
        index = -1;
        rotation = 0;
        flags = 0;
    }

    public OutputBuffer(long presentationTimeUs, int index) {
        this.presentationTimeUs = presentationTimeUs;
        this.index = index;
        this.rotation = 0;
        this.flags = 0;
    }

    public OutputBuffer(long presentationTimeUs, int index, int rotation, int flags) {
        this.presentationTimeUs = presentationTimeUs;
        this.index = index;
        this.rotation = rotation;
        this.flags = flags;
    }

    public boolean isMatch(OutputBuffer another) {
        // For example, times 20,000 and 20,500 match (difference 500), but 20,000 and 21,000 do
        // not, because 1000 is not below 1000.
        return Math.abs(this.presentationTimeUs - another.presentationTimeUs) < 1000 && this.rotation == another.rotation;
    }

    public void resetTime() {
        presentationTimeUs = UNKNOWN_TIME;
    }

    @Override
    public String toString() {
        // Flags are left out of the text.
        return "{" +
                "t=" + presentationTimeUs +
                ", i=" + index +
                ", r=" + rotation +
                '}';
    }
}
