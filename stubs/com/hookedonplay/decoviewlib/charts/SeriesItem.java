/*
 * Replacement for the DecoView library's series, which no package registry here serves. The fields
 * are read, and the position moved, by DecoView.
 */
package com.hookedonplay.decoviewlib.charts;

import android.animation.ValueAnimator;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one ring's colour, range, position, width, inset and visibility, which the chained Builder
 * sets; DecoView reads these fields, animates the position and calls each registered listener on
 * every frame.
 */
public class SeriesItem {

    public interface SeriesItemListener {
        void onSeriesItemAnimationProgress(float percentComplete, float currentPosition);

        void onSeriesItemDisplayProgress(float percentComplete);
    }

    public final int color;
    public float minValue, maxValue, position, lineWidth;
    public boolean visible;
    public PointF inset = new PointF();
    public ValueAnimator animator;
    public final List<SeriesItemListener> listeners = new ArrayList<>();

    private SeriesItem(int color) {
        this.color = color;
    }

    public void addArcSeriesItemListener(SeriesItemListener listener) {
        listeners.add(listener);
    }

    /**
     * @return the position's share of the range, 0 to 1.
     */
    public float displayFraction() {
        return (position - minValue) / (maxValue - minValue);
    }

    public static class Builder {
        private final SeriesItem item;

        public Builder(int color) {
            item = new SeriesItem(color);
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            item.minValue = minValue;
            item.maxValue = maxValue;
            item.position = initialValue;
            return this;
        }

        public Builder setInitialVisibility(boolean visible) {
            item.visible = visible;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            item.lineWidth = lineWidth;
            return this;
        }

        public Builder setInset(PointF inset) {
            item.inset = inset;
            return this;
        }

        public SeriesItem build() {
            return item;
        }
    }
}
