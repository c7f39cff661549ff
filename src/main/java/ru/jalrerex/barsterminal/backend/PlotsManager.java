/*
 * Links plot data with the button list. New plots are created and stored through PlotsTempData,
 * and getPlot looks them up by the same index the toggle buttons use. Adding a plot posts
 * addNewButtonView to the main looper. As a result, addPlotView can be called from a background
 * thread while the button view is still created on the UI thread.
 */
package ru.jalrerex.barsterminal.backend;

import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import ru.jalrerex.barsterminal.PlotsActivity;

public class PlotsManager {
    private PlotButtonsAdapter buttons = null;
    private ListView buttonsView = null;
    private PlotsTempData plotsData = null;
    private PlotsActivity context = null;

    public PlotsManager (PlotsActivity context, PlotsTempData plotsData, PlotButtonsAdapter buttons, ListView buttonsView) {
        super();
        this.plotsData = plotsData;
        this.buttons =  buttons;
        this.buttonsView = buttonsView;
        this.context = context;
    }

    public PlotsTempData.PlotData createNewPlot() {
        return plotsData.createPlotData();
    }

    /**
     * The data is stored at once, but its button appears only later, when the posted runnable runs
     * on the main thread.
     */
    public void addPlotView(PlotsTempData.PlotData data) {
        plotsData.addData(data);
        doNotification();
    }

    private void addButtonView(View view) {
    }

    public int getCount() {
        return plotsData.getCount();
    }

    /**
     * Binds a new Handler to the activity's main looper on each call. The runnable skips the call
     * if context is null.
     */
    public void doNotification() {
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    context.addNewButtonView(context);
                }
                }
        };
        mainHandler.post(myRunnable);
    }
    public void notifyChange() {

    }

    public PlotsTempData.PlotData getPlot(int position) {
        return plotsData.getData(position);
    }


}
