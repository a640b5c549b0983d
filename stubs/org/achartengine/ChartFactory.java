/*
 * Stand-in for the chart library's factory, which no registry serves. It hands back a
 * GraphicalView that keeps the dataset and chart types; nothing draws a chart.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getCombinedXYChartView(Context context,
            XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        return new GraphicalView(context, dataset, types);
    }
}
