/*
 * Dashboard that shows the number of cards at levels 1 to 5 and the number due today, and opens
 * the browse, practice, progress, help and settings screens. Every resume runs
 * UpdateDashboardTask, which counts cards off the UI thread, records today's progress and then
 * fills in the views. Backup and restore also run as tasks against external storage, and a
 * successful restore refreshes the dashboard. The fields today, dueCount and levelCounts are
 * written by the update task and read afterwards, on the UI thread, when the views are filled.
 */
package com.melreno;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melreno.db.CardDao;
import com.melreno.db.DatabaseHelper;
import com.melreno.db.StatisticDao;
import com.melreno.util.ExternalBackupManager;
import com.melreno.util.TimeUtil;
import com.melreno.view.AboutDialog;
import com.melreno.view.ToastHelper;

public class MainActivity extends FragmentActivity {
	public static final String TAG = "MainActivity";
	
	private DatabaseHelper dh;
	private CardDao cardDao;
	private StatisticDao statisticDao;
	
	private TextView cardCount1;
	private TextView cardCount2;
	private TextView cardCount3;
	private TextView cardCount4;
	private TextView cardCount5;
	private TextView dueText;
	/**
	 * Also decides cram mode for practice; it holds the last refreshed value and starts at 0.
	 */
	private long dueCount;
	private long today;
	private SparseArray<Long> levelCounts;
	
	private View browseButton;
	private View practiceButton;
	private View progressButton;
	private View helpButton;
	
	private ViewSwitcher mainSwitcher;
	
	private AboutDialog aboutDialog = new AboutDialog();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// Obtained here and released in onDestroy.
		dh = DatabaseHelper.getInstance(this);
		cardDao = dh.getCardDao();
		statisticDao = dh.getStatisticDao();
		
		mainSwitcher = (ViewSwitcher) findViewById(R.id.main_switcher);
		
		browseButton = findViewById(R.id.dash_browse);
		practiceButton = findViewById(R.id.dash_practice);
		progressButton = findViewById(R.id.dash_progress);
		helpButton = findViewById(R.id.dash_help);
		
		dueText = (TextView) findViewById(R.id.due_count);
		cardCount1 = (TextView) findViewById(R.id.card_count_1);
		cardCount2 = (TextView) findViewById(R.id.card_count_2);
		cardCount3 = (TextView) findViewById(R.id.card_count_3);
		cardCount4 = (TextView) findViewById(R.id.card_count_4);
		cardCount5 = (TextView) findViewById(R.id.card_count_5);
		
		browseButton.setOnClickListener(buttonClickListener);
		practiceButton.setOnClickListener(buttonClickListener);
		progressButton.setOnClickListener(buttonClickListener);
		helpButton.setOnClickListener(buttonClickListener);
		
		// With readAgain false, defaults are applied only once, so values the user has already set
		// are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so counts changed by other screens are shown on return.
		new UpdateDashboardTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DatabaseHelper.releaseHelper();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean ret;
		
		switch (item.getItemId()) {
		case R.id.menu_backup:
			new BackupTask().execute();
			ret = true;
			break;
		case R.id.menu_restore:
			new RestoreTask().execute();
			ret = true;
			break;
		case R.id.menu_about:
			aboutDialog.show(getSupportFragmentManager(), null);
			ret = true;
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dash_browse:
				startActivity(new Intent(MainActivity.this, BrowseActivity.class));
				break;
			case R.id.dash_practice:
				Intent intent = new Intent(MainActivity.this, PracticeActivity.class);
				// Cram mode is on when nothing is due; before the first refresh ends, dueCount is
				// still 0, so this passes true.
				intent.putExtra(PracticeActivity.CRAM_FLAG, dueCount == 0);
				startActivity(intent);
				break;
			case R.id.dash_progress:
				startActivity(new Intent(MainActivity.this, ProgressActivity.class));
				break;
			case R.id.dash_help:
				startActivity(new Intent(MainActivity.this, HelpActivity.class));
				break;
			}
		}
	};
	
	private class BackupTask extends AsyncTask<Void, Void, Boolean> {
		private ExternalBackupManager bm;
		
		@Override
		protected void onPreExecute() {
			mainSwitcher.showNext();
			bm = new ExternalBackupManager(MainActivity.this);
			// The warning is shown here because a toast needs the UI thread; doInBackground then
			// returns false, so the failure message follows it.
			if (!bm.isExternalAvailable()) {
				ToastHelper.showShort(MainActivity.this, R.string.msg_no_external);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			if (bm.isExternalAvailable()) {
				success = bm.backupToExternal();
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			mainSwitcher.showPrevious();
			int msgId = (success ? 
					R.string.msg_backup_success : R.string.msg_backup_failed);
			ToastHelper.showShort(MainActivity.this, msgId);
		}
	}
	
	private class RestoreTask extends AsyncTask<Void, Void, Boolean> {
		private ExternalBackupManager bm;
		
		@Override
		protected void onPreExecute() {
			mainSwitcher.showNext();
			bm = new ExternalBackupManager(MainActivity.this);
			// No backup only triggers a warning; the restore is still tried whenever storage is
			// available, and its result picks the final message.
			if (!bm.isExternalAvailable()) {
				ToastHelper.showShort(MainActivity.this, R.string.msg_no_external);
			} else if (!bm.isBackupAvailable()) {
				ToastHelper.showShort(MainActivity.this, R.string.msg_no_backup);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			if (bm.isExternalAvailable()) {
				success = bm.restoreFromExternal();
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			mainSwitcher.showPrevious();
			int msgId = (success ?
					R.string.msg_restore_success : R.string.msg_restore_failed);
			ToastHelper.showShort(MainActivity.this, msgId);
			if (success) {
				// A restore changes the card data, so the counts are read again.
				new UpdateDashboardTask().execute();
			}
		}
	}
	
	private class UpdateDashboardTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			mainSwitcher.showNext();
			// Read again on every refresh, so a dashboard resumed on a later day counts for that day.
			today = TimeUtil.getToday(true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			levelCounts = cardDao.getLevelCounts();
			dueCount = cardDao.getDueCount(today);
			// Stores today's level counts as progress, so each dashboard refresh updates that
			// day's record.
			statisticDao.updateProgress(today, levelCounts);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void res) {
			// A level with no cards has no entry in levelCounts, so it shows 0.
			cardCount1.setText(levelCounts.get(1, 0L).toString());
			cardCount2.setText(levelCounts.get(2, 0L).toString());
			cardCount3.setText(levelCounts.get(3, 0L).toString());
			cardCount4.setText(levelCounts.get(4, 0L).toString());
			cardCount5.setText(levelCounts.get(5, 0L).toString());
			dueText.setText(dueCount + " cards to review today");
			// The due line is hidden when nothing is due, for example 0 gives GONE.
			dueText.setVisibility(dueCount > 0 ? View.VISIBLE : View.GONE);
			mainSwitcher.showPrevious();
		}
	}
}
