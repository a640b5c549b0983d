/*
 * Opens ProgressActivity and HelpActivity from MainActivity's dashboard under Robolectric. It
 * checks the progress chart built from stored statistics, the ad banner against an installed
 * licence package, the reset-statistics dialog before and after recreation, and the help page's
 * JavaScript bridge. Each test starts a fresh MainActivity whose AsyncTasks queue on the paused
 * executor that Tasks.install sets, so Tasks.runAll must follow any step that starts work before
 * results are read. progress() keeps its controller so stop can tear it down before the main
 * activity.
 */
package com.melreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melreno.db.DatabaseHelper;
import com.melreno.db.Statistic;
import com.melreno.db.StatisticDao;
import com.melreno.util.TimeUtil;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ProgressAndHelpTest {
    private ActivityController<MainActivity> main;
    private ActivityController<ProgressActivity> controller;

    @Before
    public void start() {
        // Must run before MainActivity is built, or the tasks it starts during setup would not go
        // through the paused executor that Tasks.runAll drains.
        Tasks.install();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Tasks.runAll();
    }

    @After
    public void stop() {
        // Null in the help test, which never opens ProgressActivity.
        if (controller != null) controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private ProgressActivity progress() {
        main.get().findViewById(R.id.dash_progress).performClick();
        // Built from the intent MainActivity recorded, so ProgressActivity gets whatever extras
        // the dashboard click put in.
        controller = Robolectric.buildActivity(ProgressActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        Tasks.runAll();
        return controller.get();
    }

    private XYMultipleSeriesDataset chart(ProgressActivity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.chart_container);
        // Exactly one child, so a redraw must replace the old chart view rather than add a second
        // one.
        assertEquals(1, container.getChildCount());
        return ((GraphicalView) container.getChildAt(0)).getDataset();
    }

    @Test
    public void chartStacksLevelsPerDayWithTheOverallLine() {
        StatisticDao dao = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getStatisticDao();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUtil.getToday(true));
        calendar.add(Calendar.DATE, -2);
        Statistic old = new Statistic();
        old.date = calendar.getTimeInMillis();
        old.cardCount1 = 4;
        old.cardCount2 = 4;
        old.cardCount3 = 2;
        old.cardCount4 = 4;
        old.cardCount5 = 3;
        dao.create(old);
        // Gives back the helper taken above before the activity opens the database, so the
        // activity reads the row written here.
        DatabaseHelper.releaseHelper();

        ProgressActivity activity = progress();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_banner).getVisibility());
        XYMultipleSeriesDataset dataset = chart(activity);
        assertEquals(6, dataset.getSeriesCount());
        // series run from the largest stack (all five levels) down to level 1, then the line
        XYSeries all = dataset.getSeriesAt(0);
        assertEquals(2, all.getItemCount());
        // Running sums of the row's counts 4, 4, 2, 4, 3 for levels 1 to 5: 17 for all five
        // levels, 14 for levels 1 to 4, then 10, 8 and 4 for level 1 alone.
        double[] totals = { 17, 14, 10, 8, 4 };
        for (int i = 0; i < 5; i++) {
            XYSeries series = dataset.getSeriesAt(i);
            // Point order within a series is not fixed, so row is the index holding x = -2, and 1
            // - row is today's point at x = 0.
            int row = series.getX(0) == -2 ? 0 : 1;
            assertEquals(-2, series.getX(row), 0);
            assertEquals(totals[i], series.getY(row), 0);
            assertEquals(0, series.getX(1 - row), 0);
            // Today's point is 10 in every stack, so all of today's counted cards sit at level 1.
            assertEquals(10, series.getY(1 - row), 0);
        }
        XYSeries overall = dataset.getSeriesAt(5);
        int row = overall.getX(0) == -2 ? 0 : 1;
        // Level weights 0, 0.25, 0.5, 0.75 and 1 give 0 + 1 + 1 + 3 + 3 = 8 for the old row, and
        // today's all-level-1 point weighs 0.
        assertEquals(4 * 0.25 + 2 * 0.5 + 4 * 0.75 + 3, overall.getY(row), 1e-9);
        assertEquals(0, overall.getY(1 - row), 0);
        assertEquals("Line", ((GraphicalView) ((ViewGroup) activity.findViewById(R.id.chart_container)).getChildAt(0)).getTypes()[5]);
    }

    @Test
    public void licencePackageHidesTheAd() {
        PackageInfo licence = new PackageInfo();
        licence.packageName = ProgressActivity.LICENSE_PACKAGE;
        // Registering a package under the LICENSE_PACKAGE name is all it takes to hide the banner.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(licence);
        assertEquals(View.GONE, progress().findViewById(R.id.ad_banner).getVisibility());
    }

    /**
     * Opens the reset dialog from the menu, presses the given button, then drains the work the
     * press starts so the next chart read sees the redraw.
     */
    private void reset(ProgressActivity activity, int button) {
        Tasks.menu(activity, R.id.menu_reset_statistic);
        Tasks.runAll();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Tasks.runAll();
    }

    @Test
    public void resetStatisticsAsksThenDeletesAndRedraws() {
        ProgressActivity activity = progress();
        reset(activity, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves the data alone, so the single point, today's statistic, remains.
        assertEquals(1, chart(activity).getSeriesAt(0).getItemCount());
        reset(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, chart(activity).getSeriesAt(0).getItemCount());
        assertEquals(0, DatabaseHelper.getInstance(activity).getStatisticDao().countOf());
        DatabaseHelper.releaseHelper();
    }

    @Test
    public void resetDialogWorksAfterRotation() {
        Tasks.menu(progress(), R.id.menu_reset_statistic);
        Tasks.runAll();
        // Recreation replaces the activity, and the confirm press below must still reach the new
        // one, whose chart it empties.
        controller.recreate();
        Tasks.runAll();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tasks.runAll();
        assertEquals(0, chart(controller.get()).getSeriesAt(0).getItemCount());
    }

    @Test
    public void helpLoadsThePageWhichDismissesTheSpinner() throws Exception {
        main.get().findViewById(R.id.dash_help).performClick();
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        HelpActivity activity = help.get();
        WebView page = (WebView) activity.findViewById(R.id.help_page);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/help_page.html", url);
        // Reads the same asset the WebView was given and checks that it calls the bridge under the
        // name Android, which getJavascriptInterface looks up below.
        InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()));
        String html = new String(in.readAllBytes(), "UTF-8");
        in.close();
        assertTrue(html.contains("Android.dismissProgress()"));

        View spinner = activity.findViewById(R.id.progress_indicator);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        ((HelpActivity.WebInterface) shadowOf(page).getJavascriptInterface("Android")).dismissProgress();
        Tasks.runAll();
        assertEquals(View.GONE, spinner.getVisibility());
        help.pause().stop().destroy();
    }
}
