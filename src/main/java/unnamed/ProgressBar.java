/*
 * Draws a progress bar on a Canvas in one of two modes. The plain mode fills the bar in proportion
 * to progress 0..100. The animated mode uses a java.util.Timer that calls run every 100 ms. run
 * bounces progress between 0 and 100 in steps of 10 and asks the canvas to repaint. startAnimation
 * and stopAnimation create and drop that timer, and paint draws whichever mode animated currently
 * selects.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar implements Runnable {
    private final Canvas canvas;
    private Timer timer;
    private int barWidth;
    private int barHeight;
    private boolean reversing;
    private int progress;
    public boolean animated;
    private int fillColor;
    private int trackColor;
    private int borderColor;

    public ProgressBar(Canvas canvas) {
        this.canvas = canvas;
    }

    public final void configure(int barWidth, int barHeight, int fillColor, int trackColor, int borderColor, boolean animated) {
        if (barWidth < 0 || barHeight < 0)
            throw new IllegalArgumentException();

        this.barWidth = barWidth;
        this.barHeight = barHeight;
        this.fillColor = fillColor;
        this.trackColor = trackColor;
        this.borderColor = borderColor;
        this.animated = animated;
        this.progress = 0;
    }

    /**
     * Turning animation on restarts it from 0. Turning it off keeps the current progress value.
     */
    public final void setAnimated(boolean animated) {
        if (animated)
            progress = 0;

        this.animated = animated;
    }

    /**
     * Does nothing unless animated is set and no timer exists, so repeated calls never start a
     * second timer. The first tick comes after 100 ms.
     */
    public final void startAnimation() {
        if (!animated || timer != null)
            return;

        timer = new Timer();

        TimerTask task = new TimerTask() {
            public final void run() {
                ProgressBar.this.run();
            }
        };

        timer.schedule(task, 100L, 100L);
    }

    /**
     * The timer is cancelled and then dropped so that a later startAnimation can build a new one,
     * since a cancelled Timer cannot schedule again.
     */
    public final void stopAnimation() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void setSize(int width, int height) {
        barWidth = width;
        barHeight = height;
    }

    public final void paint(Graphics g, int x, int y) {
        if (animated) {
            // two square blocks move towards and away from each other
            int leftPos = progress * (barWidth - barHeight) / 100;
            // Both blocks are barHeight-square and travel over barWidth - barHeight. With width
            // 110, height 10 and progress 30, the left block sits at x+30 and the right at x+70.
            int rightPos = (100 - progress) * (barWidth - barHeight) / 100;

            g.setColor(fillColor);
            g.fillRect(x + leftPos, y, barHeight, barHeight);
            g.fillRect(x + rightPos, y, barHeight, barHeight);
            g.setColor(borderColor);
            g.drawRect(x, y, barWidth, barHeight);
        } else {
            // With progress 45 and width 200, the fill is 90 pixels wide and the track covers the
            // other 110.
            int filledWidth = progress * barWidth / 100;

            g.setColor(fillColor);
            g.fillRect(x, y, filledWidth, barHeight);
            g.setColor(trackColor);
            g.fillRect(x + filledWidth, y, barWidth - filledWidth, barHeight);
            g.setColor(borderColor);
            g.drawRect(x, y, barWidth, barHeight);
        }
    }

    /**
     * Clamps the value to 0..100, so paint never draws outside the bar.
     */
    public final void setProgress(int value) {
        if (value > 100)
            value = 100;
        else if (value < 0)
            value = 0;

        this.progress = value;
    }

    /**
     * The direction flips at either end. From 90, the next tick gives 100 and sets reversing;
     * ticks then go 90, 80 and on down to 0, where the direction turns back.
     */
    public final void run() {
        if (!animated)
            return;

        int newProgress = progress;

        if (reversing) {
            newProgress -= 10;

            if (newProgress <= 0)
                reversing = false;
        } else {
            newProgress += 10;

            if (newProgress >= 100)
                reversing = true;
        }

        setProgress(newProgress);
        canvas.repaint();
    }
}
