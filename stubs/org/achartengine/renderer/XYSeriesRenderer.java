/*
 * Stand-in for the chart library's series renderer, which no registry serves. It takes the
 * settings that ProgressActivity makes and renders nothing.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    public void setColor(int color) { }

    public void setDisplayChartValues(boolean display) { }

    public void setChartValuesTextSize(float size) { }

    public void setFillPoints(boolean fill) { }

    public void setPointStyle(PointStyle style) { }

    public void setLineWidth(float width) { }
}
