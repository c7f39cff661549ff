/*
 * Draws the visible plots onto a SurfaceHolder about every 100 ms, on its own thread, until
 * interruptThread() is called. Each frame fills the background and splits the height into equal
 * bands, one per visible plot. It draws each plot as a polyline running right to left, plus its
 * title. setTempData must be called before the thread runs, because drawing reads the data without
 * a null check. setWH is optional, since otherwise the size comes from the first canvas.
 */
package ru.jalrerex.barsterminal.backend;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;

import ru.jalrerex.barsterminal.MainActivity;

public class PlotsDrawingThread extends Thread{
    private SurfaceHolder holder = null;
    private boolean interrupted = false;
    private PlotsTempData tmpData = null;
    private int measuredWidth = -1;
    private int measuredHeight = -1;
    private int plotHeight = -1;
    private int visibleCount = -1;
    private final int MAX_VALUES_DRAWED = 500;
    private final int BACKGROUND_COLOR = Color.GRAY;
    private final int LINE_COLOR = Color.YELLOW;
    private final int LINE_SEPARATOR_COLOR = Color.WHITE;
    private final int LINE_SEPARATOR_WIDTH = 1;
    private final int STROKE_WIDTH = 3;
    private final int TOP_BORDER = 50;
    private final int BOT_BORDER = 10;
    private double yPrevious;
    private double yMax = 0;

    public PlotsDrawingThread(SurfaceHolder holder ) {
        this.holder = holder;
    }

    public void syncData() {
    }

    public void doDrawing(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        // Size is read from the first canvas only if setWH has not set it. After that it stays
        // fixed unless setWH is called.
        if (measuredWidth == -1) {
            measuredWidth = canvas.getWidth();
            measuredHeight = canvas.getHeight();
        }
        if (tmpData.getCount() == 0) {
            return;
        }
        Paint linePaint = new Paint();
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(STROKE_WIDTH);
        // Must run before the plot loop, because it assigns each plot's visible index and sets
        // plotHeight, and y() uses both.
        doDrawLineSeparators(canvas);
        for (int plot = 0; plot < tmpData.getCount(); plot++) {
            PlotsTempData.PlotData currData = tmpData.getData(plot);
            if (currData.getVisibility() == false) {
                continue;
            }
            // Each segment joins points current and current + 1, so a plot of n values gives n - 1
            // segments, capped at 500. A single value draws nothing.
            int loopCount = Math.min(currData.getCount() - 1, MAX_VALUES_DRAWED);
            int visibleIndex = currData.getVisibleIndex();
            for (int current = 0; current < loopCount; current++) {
                Log.i(MainActivity.TAG, "x(i) "+ x(current)+" y(i) "+ y(currData.getValue(current + 1),
                        plot,  visibleIndex));
                canvas.drawLine(
                        x(current),
                        y(currData.getValue(current),
                                plot, visibleIndex),
                        x(current + 1),
                        y(currData.getValue(current + 1),
                                plot, visibleIndex),
                        linePaint);
            }
            linePaint.setTextSize(20);
            // The title sits 10 px above the bottom of the plot's band and starts at mid width.
            canvas.drawText(currData.getTitle(), measuredWidth / 2, plotHeight *(visibleIndex + 1) -10, linePaint);
        }
    }

    public void doDrawLineSeparators(Canvas canvas) {
        // Visible plots get indexes 0, 1, 2 and so on in list order, and hidden ones get -1. With
        // none visible, plotHeight keeps its old value and no separator is drawn.
        visibleCount = 0;
        for (int i = 0; i < tmpData.getCount(); i++) {
            if (tmpData.getData(i).getVisibility() == true) {
                tmpData.getData(i).setVisibleIndex(visibleCount);
                visibleCount++;
            }
            else {
                tmpData.getData(i).setVisibleIndex(-1);
            }
        }
        if (visibleCount == 0) {
            return;
        }

        // Integer division: a 1000 px canvas with 3 visible plots gives 333 px bands, leaving the
        // last pixel row unused.
        plotHeight = measuredHeight / visibleCount;
        Paint linePaint = new Paint();
        linePaint.setColor(LINE_SEPARATOR_COLOR);
        linePaint.setStrokeWidth(LINE_SEPARATOR_WIDTH);

        for (int i = 0; i < visibleCount; i++) {
        canvas.drawLine(0, plotHeight* i, measuredWidth,
                plotHeight* i, linePaint);
        }
    }

    public void setTempData(PlotsTempData data) {
        tmpData = data;
    }

    public void setWH(int width, int height) {
        measuredHeight = height;
        measuredWidth = width;
    }

    @Override
    public void run() {
        Canvas canvas;
        // The canvas is posted in finally, so an exception while drawing still unlocks it before
        // the exception ends the thread.
        while (interrupted == false) {
            canvas = null;
            try {
                syncData();
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    doDrawing(canvas);
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * interrupt() wakes the thread from sleep. The loop then sees the flag and ends after the
     * current pass.
     */
    public void interruptThread() {
        interrupted = true;
        interrupt();
    }

    /**
     * Points run leftward 2.5 px apart, starting 20 px inside the right edge. With width 1080,
     * points 0, 1 and 2 land at 1060, 1058 and 1055.
     */
    private int x(int num) {
        int right = measuredWidth - BOT_BORDER;
        int left =  right-BOT_BORDER;

        return left - (int)(num * 2.5);
    }

    /**
     * Both branches compute yValue - min, scaled by the plot's range into the band. That leaves 10
     * px above and 50 px below, and larger values sit lower. With min 0, max 100, value 50,
     * plotHeight 400 and visible index 1: 0.5 * 340 = 170, plus 10 and 400, gives 580.
     */
    private int y(double yValue, int plot, int visibleIndex) {
        double max = tmpData.getData(plot).getMax(), min = tmpData.getData(plot).getMin();
        double delta = max - min;
        if (delta < 0)
            delta *= -1;
        int currPlot = visibleIndex == -1 ? 0 : visibleIndex;
        double yCoeff = 0;
        if (min < 0)
            yCoeff = (yValue + -1 * min) / delta;
        else
            yCoeff = (yValue - min) / delta;
        int yPix = (int)(yCoeff * (plotHeight - TOP_BORDER - BOT_BORDER));
        return yPix + BOT_BORDER + plotHeight * currPlot;
    }
}
