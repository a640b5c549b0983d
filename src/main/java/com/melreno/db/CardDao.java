package com.melreno.db;

import android.util.Log;
import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Card queries that wrap SQLException in RuntimeException, in the style of RuntimeExceptionDao.
 */
public class CardDao extends RuntimeExceptionDao<Card, Integer> {
    public static final String TAG = CardDao.class.getSimpleName();

    public CardDao(Dao<Card, Integer> dao) {
        super(dao);
    }
    
    /**
     * Returns enabled cards due at or before dueDate, at most maxRows. Order is lowest level
     * first, then earliest due date, then rtkIndex.
     */
    public List<Card> getPracticeCards(long dueDate, long maxRows) {
        try {
            QueryBuilder<Card, Integer> builder = queryBuilder();
            builder.where().eq("enabled", true).and().le("dueDate", dueDate);
            builder.orderByRaw("level, dueDate, rtkIndex");
            builder.limit(maxRows);
            return builder.query();
        } catch(SQLException ex) {
            Log.d(TAG, ex.getSQLState(), ex);
            throw new RuntimeException(ex);
        }
    }
    
    public List<Card> getCramCards(long maxRows) {
        try {
            QueryBuilder<Card, Integer> builder = queryBuilder();
            builder.where().eq("enabled", true);
            // The first key is random from 0 to level - 1. Level 1 cards always land in bucket 0,
            // while a level 4 card lands there one time in four. Due dates only break ties.
            builder.orderByRaw("ABS(RANDOM()) % level, level, dueDate");
            builder.limit(maxRows);
            return builder.query();
        } catch(SQLException ex) {
            Log.d(TAG, ex.getSQLState(), ex);
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Retrieves a count of the number of cards at each level.
     * @return the count at each level
     */
    public SparseArray<Long> getLevelCounts() {
        try {
            // Levels with no enabled cards are absent from the result, so callers must read with a
            // default, as Statistic.updateCounts does.
            GenericRawResults<String[]> results = queryRaw("SELECT level, count(*) FROM card WHERE enabled = 1 GROUP BY level");
            SparseArray<Long> cardCounts = new SparseArray<Long>();
            for(String[] row : results.getResults()) {
                cardCounts.put(Integer.valueOf(row[0]), Long.valueOf(row[1]));
            }
            
            return cardCounts;
        } catch(SQLException ex) {
            Log.d(TAG, ex.getSQLState(), ex);
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Retrieves a count of enabled cards with a due date at or before the specified date.
     * @param dueDate the due date
     * @return the count of matching cards
     */
    public long getDueCount(long dueDate) {
        // Same condition as getPracticeCards, but without its row limit.
        return queryRawValue("SELECT count(*) FROM card WHERE enabled = 1 AND dueDate <= ?", String.valueOf(dueDate));
    }
    
    /**
     * Retrieves volatile card data that are modified after the database is created.
     * It is used to persist the data on database upgrade and populate the updated table.
     * @return card data
     */
    public List<Card> getVolatileData() {
        // ORMLite adds the id column to this selection, and getCardsForUpgrade keys on it. All
        // other fields stay at Java defaults.
        try {
            QueryBuilder<Card, Integer> builder = queryBuilder();
            builder.selectColumns("level", "enabled", "dueDate", "hint");
            return builder.query();
        } catch(SQLException ex) {
            Log.e(TAG, ex.getSQLState(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Updates a collection of cards in a transaction.
     * @param cards the cards to update
     */
    public void update(final Collection<Card> cards) {
        try {
            // All cards are updated in one transaction, so a failure on any card rolls back the
            // whole batch.
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for(Card card : cards)
                        update(card);

                    return null;
                }
            });
        } catch(SQLException ex) {
            Log.e(TAG, ex.getSQLState(), ex);
            throw new RuntimeException(ex);
        }

    }
}
