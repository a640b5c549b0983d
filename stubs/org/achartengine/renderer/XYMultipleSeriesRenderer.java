/*
 * Stand-in for the chart library's chart renderer, which no registry serves. It takes the
 * settings that ProgressActivity makes and renders nothing.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

/**
 * Each setter here ignores its argument, unlike the library's renderer, which keeps every setting
 * for drawing.
 */
public class XYMultipleSeriesRenderer {
    public void addSeriesRenderer(XYSeriesRenderer renderer) { }

    public void setXTitle(String title) { }

    public void setYTitle(String title) { }

    public void setMarginsColor(int color) { }

    public void setAxesColor(int color) { }

    public void setXLabelsColor(int color) { }

    public void setYLabelsColor(int scale, int color) { }

    public void setShowGrid(boolean showGrid) { }

    public void setZoomButtonsVisible(boolean visible) { }

    public void setYLabelsAlign(Paint.Align align) { }

    public void setYLabels(int count) { }

    public void setXLabels(int count) { }

    public void setLabelsTextSize(float size) { }

    public void setAxisTitleTextSize(float size) { }

    public void setBarSpacing(double spacing) { }

    public void setShowLegend(boolean showLegend) { }

    public void setYAxisMin(double min) { }

    public void setXAxisMin(double min) { }

    public void setXAxisMax(double max) { }

    public void setMargins(int[] margins) { }
}
