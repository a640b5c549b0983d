/*
 * Shows the user's card progress as stacked bars, one band per card level, plotted against days
 * counted from today, with a line on top for a weighted overall knowledge value. On create it
 * either restores the statistics list from the saved state and draws at once, or loads every
 * Statistic row on a background task and draws when it finishes. The statistics field is shared by
 * the loader, the chart, state saving, the menu and the reset listener, and null means nothing is
 * loaded yet. Confirming the reset deletes the loaded rows and reloads the chart. An ad banner is
 * shown unless a separate license package is installed.
 */
package com.melreno;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.google.ads.AdView;
import com.melreno.db.DatabaseHelper;
import com.melreno.db.Statistic;
import com.melreno.db.StatisticDao;
import com.melreno.util.TimeUtil;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draw a chart to show user kanji learning progress.
 * 
 */
@SuppressLint("DefaultLocale")
public class ProgressActivity extends FragmentActivity {
    public static final String TAG = "ProgressActivity";
    /**
     * Package name whose presence on the device switches the ad banner off.
     */
    public static final String LICENSE_PACKAGE = "com.melreno.license";

    /**
     * Kept as an ArrayList so it can be put into the saved-state Bundle as a Serializable.
     */
    private ArrayList<Statistic> statistics;
    /**
     * Captured once when the activity is constructed; every x value in the chart is measured from
     * this day.
     */
    private final long today = TimeUtil.getToday();

    private DatabaseHelper dh;
    private StatisticDao statisticDao;
    /**
     * getDimension returns the size already converted to pixels, and it is used for every chart
     * text.
     */
    private float textSize;

    // UI references
    private ViewSwitcher mainSwitcher;
    private ViewGroup chartContainer;
    private AdView adBanner;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_progress);

        // setup database
        dh = DatabaseHelper.getInstance(this);
        statisticDao = dh.getStatisticDao();
        textSize = getResources().getDimension(R.dimen.chart_text);

        // setup UI
        mainSwitcher = (ViewSwitcher) findViewById(R.id.main_switcher);
        chartContainer = (ViewGroup) findViewById(R.id.chart_container);
        adBanner = (AdView) findViewById(R.id.ad_banner);

        // show ad unless user has bought the license
        if (!isLicenseExists()) {
            Log.d(TAG, "Ad-free license doesn't exists");
            adBanner.setVisibility(View.VISIBLE);
        }

        // load data
        if (inState != null && inState.containsKey("statistics")) {
            statistics = (ArrayList<Statistic>) inState.getSerializable("statistics");

            drawChart();
        } else {
            new LoadChartData().execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the getInstance call in onCreate.
        DatabaseHelper.releaseHelper();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // While loading is still running nothing is saved, so a recreated activity starts a new
        // load.
        if (statistics != null) {
            outState.putSerializable("statistics", statistics);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_progress, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This also keeps the reset listener from running when there is no list to delete.
        if (statistics == null) {
            return false; // ignore menu items (if any) while chart is not loaded
        }

        switch (item.getItemId()) {
        case R.id.menu_reset_statistic:
            confirmDialogFragment.show(getSupportFragmentManager(), null);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Can be called again after each reload, because the old chart view is removed before the new
     * one is added.
     */
    private void drawChart() {
        if (statistics == null)
            return;

        Resources res = getResources();

        // series for stacked bars of each level
        XYSeries s1 = new XYSeries("L1");
        XYSeries s2 = new XYSeries("L2");
        XYSeries s3 = new XYSeries("L3");
        XYSeries s4 = new XYSeries("L4");
        XYSeries s5 = new XYSeries("L5");

        // series for line graph
        XYSeries sOverall = new XYSeries("Overall");

        // add data to series
        for (Statistic stat : statistics) {
            // The x value of each bar and point is this day difference, not a calendar date.
            int days = TimeUtil.getDaysDiff(stat.date, today);
            int c1 = stat.cardCount1;
            int c2 = stat.cardCount2;
            int c3 = stat.cardCount3;
            int c4 = stat.cardCount4;
            int c5 = stat.cardCount5;

            // cumulative sums so that the bars stack
            s1.add(days, c1);
            // Example: counts 3, 2, 1, 0, 4 give bar tops of 3, 5, 6, 6 and 10.
            s2.add(days, c1 + c2);
            s3.add(days, c1 + c2 + c3);
            s4.add(days, c1 + c2 + c3 + c4);
            s5.add(days, c1 + c2 + c3 + c4 + c5);

            // calculate the level of knowledge
            sOverall.add(days, c2 * 0.25 + c3 * 0.5 + c4 * 0.75 + c5);
        }

        // create dataset for combined XY chart
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // Series are added from the tallest cumulative total down to the shortest, so later,
        // shorter bars paint over earlier ones and each level shows as its own band.
        dataset.addSeries(s5);
        dataset.addSeries(s4);
        dataset.addSeries(s3);
        dataset.addSeries(s2);
        dataset.addSeries(s1);
        dataset.addSeries(sOverall);

        // create series renderer for each series
        XYSeriesRenderer r1 = new XYSeriesRenderer();
        XYSeriesRenderer r2 = new XYSeriesRenderer();
        XYSeriesRenderer r3 = new XYSeriesRenderer();
        XYSeriesRenderer r4 = new XYSeriesRenderer();
        XYSeriesRenderer r5 = new XYSeriesRenderer();
        XYSeriesRenderer rOverall = new XYSeriesRenderer();

        // set chart colors
        r1.setColor(res.getColor(R.color.card_level_1));
        r2.setColor(res.getColor(R.color.card_level_2));
        r3.setColor(res.getColor(R.color.card_level_3));
        r4.setColor(res.getColor(R.color.card_level_4));
        r5.setColor(res.getColor(R.color.card_level_5));
        rOverall.setColor(res.getColor(R.color.chart_overall));
        rOverall.setDisplayChartValues(true);
        rOverall.setChartValuesTextSize(textSize);

        // create renderer
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        // Renderers must be added in the same order as the dataset series, because they are
        // matched by index.
        renderer.addSeriesRenderer(r5);
        renderer.addSeriesRenderer(r4);
        renderer.addSeriesRenderer(r3);
        renderer.addSeriesRenderer(r2);
        renderer.addSeriesRenderer(r1);
        renderer.addSeriesRenderer(rOverall);
        renderer.setXTitle("Days");
        renderer.setYTitle("Card counts");
        renderer.setMarginsColor(android.graphics.Color.WHITE);
        renderer.setAxesColor(res.getColor(R.color.chart_axes));
        renderer.setXLabelsColor(res.getColor(R.color.chart_axes));
        renderer.setYLabelsColor(0, res.getColor(R.color.chart_axes));
        renderer.setShowGrid(true);
        renderer.setZoomButtonsVisible(true);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabels(10);
        renderer.setXLabels(10);
        renderer.setLabelsTextSize(textSize);
        renderer.setAxisTitleTextSize(textSize);
        renderer.setBarSpacing(0.1);
        renderer.setShowLegend(false);
        // The starting view runs from -7 to 1 on the days axis; the zoom buttons let the user
        // change it.
        renderer.setYAxisMin(0);
        renderer.setXAxisMin(-7);
        renderer.setXAxisMax(1);
        // AChartEngine reads the margins as top, left, bottom, right.
        renderer.setMargins(new int[] { 20, 40, 40, 20 });

        rOverall.setFillPoints(true);
        rOverall.setPointStyle(PointStyle.CIRCLE);
        rOverall.setLineWidth(3f);

        // adjust chart view when in landscape mode
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape has more width, so it starts at -14 days and shows more x labels and fewer
            // y labels.
            renderer.setXAxisMin(-14);
            renderer.setXLabels(15);
            renderer.setYLabels(8);
        }

        // There is one chart type per dataset series, in the same order: five bar series, then the
        // overall line.
        String[] types = new String[] { "Bar", "Bar", "Bar", "Bar", "Bar", "Line" };
        GraphicalView graph = ChartFactory.getCombinedXYChartView(this, dataset, renderer, types);

        // Clearing first means a redraw replaces the old chart instead of adding a second one.
        chartContainer.removeAllViews();
        chartContainer.addView(graph);
    }

    private boolean isLicenseExists() {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which is the only way this returns false.
            getPackageManager().getApplicationInfo(LICENSE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * AsyncTask for loading statistical data from database.
     * 
     */
    private class LoadChartData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Switches to the switcher's other child while loading; onPostExecute switches back.
            mainSwitcher.showNext();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground has set statistics.
            drawChart();
            mainSwitcher.showPrevious();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, and the copy into an ArrayList keeps the field serializable
            // for onSaveInstanceState.
            statistics = new ArrayList<Statistic>(statisticDao.queryForAll());

            return null;
        }
    }

    // ---------- DialogFragments ----------

    private final DialogFragment confirmDialogFragment = new ConfirmDialogFragment();

    /**
     * Static so that the fragment manager can create it again after a rotation; it reaches the
     * activity through getActivity().
     */
    public static class ConfirmDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The listener is read from whichever activity the fragment is attached to now, so a
            // dialog recreated after rotation uses the new activity's listener.
            DialogInterface.OnClickListener confirmListener = ((ProgressActivity) getActivity()).confirmListener;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.title_confirm_reset);
            builder.setMessage(R.string.confirm_reset_statistic);
            builder.setPositiveButton(R.string.button_yes, confirmListener);
            // Both buttons share one listener; only the positive button causes any action.
            builder.setNegativeButton(R.string.button_no, confirmListener);

            return builder.create();
        }
    }
    
    private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Deletes exactly the rows held in the list, then queries again so the chart shows
                // whatever remains.
                statisticDao.delete(statistics);
                new LoadChartData().execute();

                break;
            }
        }
    };
}
