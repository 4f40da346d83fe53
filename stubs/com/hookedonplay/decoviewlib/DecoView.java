/*
 * Replacement for the DecoView library, which no package registry here serves. It holds only what
 * MainActivity calls: ring arcs added as series and moved by animated events.
 */
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

    private final List<SeriesItem> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @return the series' index, in the order the series were added.
     */
    public int addSeries(SeriesItem item) {
        series.add(item);
        invalidate();
        return series.size() - 1;
    }

    /**
     * Moves the event's series from where it stands to the event's position over the event's
     * duration, telling the series' listeners of each frame.
     */
    public void addEvent(DecoEvent event) {
        final SeriesItem item = series.get(event.getIndex());
        final float start = item.position;
        final float end = event.getPosition();
        if (item.animator != null) {
            item.animator.cancel();
        }
        item.visible = true;
        item.animator = ValueAnimator.ofFloat(0f, 1f).setDuration(event.getDuration());
        item.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                item.position = fraction >= 1f ? end : start + (end - start) * fraction;
                for (SeriesItem.SeriesItemListener listener : item.listeners) {
                    listener.onSeriesItemAnimationProgress(fraction, item.position);
                    listener.onSeriesItemDisplayProgress(item.displayFraction());
                }
                invalidate();
            }
        });
        item.animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        for (SeriesItem item : series) {
            if (!item.visible) {
                continue;
            }
            float edge = item.lineWidth / 2;
            bounds.set(left + item.inset.x + edge, top + item.inset.y + edge,
                    left + size - item.inset.x - edge, top + size - item.inset.y - edge);
            paint.setColor(item.color);
            paint.setStrokeWidth(item.lineWidth);
            canvas.drawArc(bounds, -90, 360 * item.displayFraction(), false, paint);
        }
    }
}
