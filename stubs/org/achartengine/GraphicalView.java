/*
 * Stand-in for the chart library's chart view, which no registry serves: a plain View that
 * keeps the dataset and chart types it was given, and draws nothing.
 */
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final String[] types;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, String[] types) {
        super(context);
        this.dataset = dataset;
        this.types = types;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public String[] getTypes() {
        return types;
    }
}
