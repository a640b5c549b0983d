/*
 * Keeps one stored statistic per day, each created or updated from a set of per-level counts. It
 * looks up the row for today first, and otherwise builds the missing days from the most recent
 * stored row. Database errors are logged and then rethrown unchecked.
 */
package com.melreno.db;

import android.util.Log;
import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.Calendar;

public class StatisticDao extends RuntimeExceptionDao<Statistic, Long> {

	public static final String TAG = "StatisticDao";
	
	private Calendar calendar = Calendar.getInstance();

	public StatisticDao(Dao<Statistic, Long> dao) {
		super(dao);
	}

	/**
	 * Updates today's row if one is found under the today value as its id. Otherwise it creates a
	 * first row, or adds one row for each day missing since the latest row.
	 */
	public void updateProgress(long today, SparseArray<Long> levelCounts) {
		Statistic current = queryForId(today);
		if (current != null) {
			current.updateCounts(levelCounts);
			update(current);
		} else {
			try {
				// Orders by the date column, newest first, so the first result is the latest
				// stored day.
				current = queryBuilder().orderBy("date", false).queryForFirst();
				if (current == null) {
					current = new Statistic();
					current.date = today;
					current.updateCounts(levelCounts);
					create(current);
				} else {
					// fill every day from the latest stored one up to today
					calendar.setTimeInMillis(current.date);
					// Reuses the latest row and moves its date forward one calendar day at a time,
					// which keeps local midnight across daylight-saving changes. If the latest row
					// is three days back, this creates three rows, each with the same counts.
					while (current.date < today) {
						calendar.add(Calendar.DATE, 1);
						current.date = calendar.getTimeInMillis();
						current.updateCounts(levelCounts);
						create(current);
					}
				}
			} catch (SQLException e) {
				Log.e(TAG, e.getSQLState(), e);
				throw new RuntimeException(e);
			}
		}
	}

}
