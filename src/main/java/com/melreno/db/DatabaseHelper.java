/*
 * Opens the app's SQLite database through ORMLite, creates the card and statistic tables, and
 * fills or refreshes the card table from a pipe-separated raw resource. getInstance returns the
 * helper held by OpenHelperManager, and callers pair it with releaseHelper. When the database is
 * first created, every row is inserted with fresh study state. On a version change the study
 * fields are read first, then each row's reference fields are overwritten from the resource and
 * updated, so study progress survives new card data.
 */
package com.melreno.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import au.com.bytecode.opencsv.CSVReader;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.melreno.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String TAG = DatabaseHelper.class.getSimpleName();

    public static final String DB_NAME = "melreno.db";
    /**
     * Raising this number makes SQLite call onUpgrade on existing databases, which reloads the
     * card reference data.
     */
    public static final int DB_VERSION = 20130314;

    private Context context;

    static {
        // Registers this class with OpenHelperManager as soon as the class loads, so that
        // getHelper can construct it.
        OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
    }

    public DatabaseHelper(Context context) {
        // The last argument makes ORMLite read table configuration from this raw resource instead
        // of scanning annotations at runtime.
        super(context, DB_NAME, null, DB_VERSION, R.raw.ormlite_config);
        this.context = context;
    }

    /**
     * Get the helper, possibly constructing it if necessary.
     */
    public static DatabaseHelper getInstance(Context context) {
        // Each call should be balanced by releaseHelper; OpenHelperManager counts these uses and
        // closes the helper when the count returns to zero.
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
    }

    /**
     * Gets a DAO for accessing flash cards (Card class).
     * @return the card DAO
     */
    public CardDao getCardDao() {
        try {
            // A new CardDao wrapper is built on each call, around the DAO that ORMLite returns.
            Dao<Card, Integer> cardDao = getDao(Card.class);
            return new CardDao(cardDao);
        } catch(SQLException ex) {
            Log.e(TAG, ex.getSQLState(), ex);
            throw new RuntimeException(ex);
        }
    }

    public StatisticDao getStatisticDao() {
        try {
            Dao<Statistic, Long> statisticDao = getDao(Statistic.class);
            return new StatisticDao(statisticDao);
        } catch(SQLException ex) {
            Log.e(TAG, ex.getSQLState(), ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource conn) {
        Log.i(TAG, "Creating database");
        try {
            // Both tables must exist before the population task inserts rows.
            TableUtils.createTable(conn, Card.class);
            TableUtils.createTable(conn, Statistic.class);
            CardDao cardDao = getCardDao();
            // callBatchTasks runs all the inserts as one batch instead of committing each row
            // separately.
            cardDao.callBatchTasks(new PopulateCardsTable(cardDao));
        } catch(SQLException ex) {
            Log.e(TAG, ex.getSQLState(), ex);
            throw new RuntimeException(ex);
        } catch(Exception ex) {
            // Resource reading and parse failures land here and are rethrown unchecked, so opening
            // the database fails.
            Log.e(TAG, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource conn, int oldV, int newV) {
        Log.i(TAG, "Upgrading database: " + oldV + " to " + newV);
        
        try {
            CardDao cardDao = getCardDao();
            
            // Save volatile data to update the table
            SparseArray<Card> cards = getCardsForUpgrade(cardDao);
            // Rows are updated rather than recreated. The saved level, enabled, dueDate and hint
            // values travel inside each Card and are written back together with the new reference
            // data.
            cardDao.callBatchTasks(new UpdateCardsTable(cardDao, cards));
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    private SparseArray<Card> getCardsForUpgrade(CardDao cardDao) throws SQLException {
        List<Card> list = cardDao.getVolatileData();
        // Indexes the saved study state by card id so UpdateCardsTable can look up the card for
        // each resource row.
        SparseArray<Card> cards = new SparseArray<Card>();
        for(Card card : list) {
            cards.put(card.id, card);
        }
        return cards;
    }

    /**
     * Callable to populate the cards table.
     *
     */
    private class PopulateCardsTable implements Callable<Void> {

        private CardDao cardDao;

        private PopulateCardsTable(CardDao cardDao) {
            this.cardDao = cardDao;
        }

        @Override
        public Void call() throws Exception {
            // Each resource line has twelve pipe-separated columns: id, kanji, rtkIndex, keyword,
            // meanings, on readings, kun readings, grade, frequency, jlpt, stroke count and SKIP
            // code.
            InputStream in = context.getResources().openRawResource(R.raw.cards);
            CSVReader reader = new CSVReader(new InputStreamReader(in), '|');
            String[] line = reader.readNext();
            // One Card object is reused for every row; each create writes its current field values
            // as a new row.
            Card card = new Card();
            while(line != null) {
                card.id = Integer.parseInt(line[0]);
                card.kanji = line[1];
                card.rtkIndex = Short.parseShort(line[2]);
                card.rtkKeyword = line[3];
                // Empty meanings and readings are stored as null, which SearchFilter checks before
                // matching.
                card.meanings = line[4].equals("") ? null : line[4];
                card.readingsOn = line[5].equals("") ? null : line[5];
                card.readingsKun = line[6].equals("") ? null : line[6];
                card.grade = Byte.parseByte(line[7]);
                card.frequency = Short.parseShort(line[8]);
                card.jlpt = Byte.parseByte(line[9]);
                card.strokeCount = Byte.parseByte(line[10]);
                card.skipCode = line[11];
                card.level = 1;
                // Only cards with rtkIndex of 10 or less start enabled; for example, index 10 is
                // enabled and index 11 is not.
                card.enabled = card.rtkIndex <= 10;
                card.dueDate = 0;
                card.hint = null;
                cardDao.create(card);
                line = reader.readNext();
            }
            reader.close();
            in.close();
            return null;
        }
    }

    /**
     * Callable to update the cards table data on upgrade.
     *
     */
    private class UpdateCardsTable implements Callable<Void> {

        private CardDao cardDao;
        private SparseArray<Card> cards;

        private UpdateCardsTable(CardDao cardDao, SparseArray<Card> cards) {
            this.cardDao = cardDao;
            this.cards = cards;
        }

        @Override
        public Void call() throws Exception {
            InputStream in = context.getResources().openRawResource(R.raw.cards);
            CSVReader reader = new CSVReader(new InputStreamReader(in), '|');
            String[] line = reader.readNext();
            while(line != null) {
                int id = Integer.parseInt(line[0]);
                // Looks up the saved study state by id; the fields not assigned below keep their
                // saved values.
                Card card = cards.get(id);
                card.kanji = line[1];
                card.rtkIndex = Short.parseShort(line[2]);
                card.rtkKeyword = line[3];
                card.meanings = line[4].equals("") ? null : line[4];
                card.readingsOn = line[5].equals("") ? null : line[5];
                card.readingsKun = line[6].equals("") ? null : line[6];
                card.grade = Byte.parseByte(line[7]);
                card.frequency = Short.parseShort(line[8]);
                card.jlpt = Byte.parseByte(line[9]);
                card.strokeCount = Byte.parseByte(line[10]);
                card.skipCode = line[11];
                // Writes all columns, so the saved study fields are stored again unchanged.
                cardDao.update(card);
                line = reader.readNext();
            }
            reader.close();
            in.close();
            return null;
        }
    }
}
