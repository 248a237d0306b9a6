/*
 * Mutable holder for four sensor-algorithm values: a float ratio sum and three integer counters.
 * Each field has a getter and setter, and clear() returns all four to zero so the same instance
 * can be reused.
 */
package com.hihonor.wallpaper.verticalinfold;

public class SensorAlgoData {
    private float sumRatio = 0;
    private int avgIndex = 0;
    private int indexSize = 0;
    private int dSize = 0;

    /**
     * Stores all four values as given, with no range checks, so negative or zero sizes are kept
     * unchanged.
     */
    public SensorAlgoData(float sumRatio, int avgIndex, int indexSize, int dSize) {
        this.sumRatio = sumRatio;
        this.avgIndex = avgIndex;
        this.indexSize = indexSize;
        this.dSize = dSize;
    }

    public float getSumRatio() {
        return sumRatio;
    }

    public void setSumRatio(float sumRatio) {
        this.sumRatio = sumRatio;
    }

    public int getAvgIndex() {
        return avgIndex;
    }

    public void setAvgIndex(int avgIndex) {
        this.avgIndex = avgIndex;
    }

    public int getIndexSize() {
        return indexSize;
    }

    public void setIndexSize(int indexSize) {
        this.indexSize = indexSize;
    }

    public int getdSize() {
        return dSize;
    }

    public void setdSize(int dSize) {
        this.dSize = dSize;
    }

    /**
     * Restores the same zero state the field initializers give.
     */
    public void clear() {
        this.sumRatio = 0;
        this.avgIndex = 0;
        this.indexSize = 0;
        this.dSize = 0;
    }
}
