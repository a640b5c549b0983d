/*
 * Stand-in for the chart library's chart view, which no registry serves: a plain View that
 * keeps the dataset, renderer and chart types it was given, and draws nothing.
 */
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String[] types;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    public String[] getTypes() {
        return types;
    }
}
