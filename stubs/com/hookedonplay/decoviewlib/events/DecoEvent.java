/*
 * Replacement for the DecoView library's events, which no package registry here serves: a move of
 * one series to a position over a duration.
 */
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {

    private final float position;
    private int index;
    private long duration;

    private DecoEvent(float position) {
        this.position = position;
    }

    public float getPosition() {
        return position;
    }

    public int getIndex() {
        return index;
    }

    public long getDuration() {
        return duration;
    }

    public static class Builder {
        private final DecoEvent event;

        public Builder(float position) {
            event = new DecoEvent(position);
        }

        public Builder setIndex(int index) {
            event.index = index;
            return this;
        }

        public Builder setDuration(long duration) {
            event.duration = duration;
            return this;
        }

        public DecoEvent build() {
            return event;
        }
    }
}
