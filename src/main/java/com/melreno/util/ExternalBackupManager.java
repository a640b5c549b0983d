/*
 * Copies the user-editable fields of every card to a CSV file in an app folder on external
 * storage, and restores them from it. Both directions get the shared database helper and release
 * it in a finally block. They return false when the file cannot be opened or written. The restore
 * matches each row to an existing card by id rather than creating new cards.
 */
package com.melreno.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.melreno.db.Card;
import com.melreno.db.CardDao;
import com.melreno.db.DatabaseHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class ExternalBackupManager {

	public static final String APP_DIR = "MelreNo";
	public static final String CARD_FILE = "cards.csv";

	public static final String TAG = "ExternalBackupManager";

	private Context context;
	private File backupFile;
	private boolean externalAvailable = false;

	/**
	 * The backup file is set only when external storage is mounted. Otherwise it stays null and
	 * isExternalAvailable reports false.
	 */
	public ExternalBackupManager(Context context) {
		this.context = context;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File extPath = Environment.getExternalStorageDirectory();
			File appDir = new File(extPath, APP_DIR);
			if (!appDir.exists())
				appDir.mkdir();
			backupFile = new File(appDir, CARD_FILE);
			externalAvailable = true;
		}
	}

	public boolean isExternalAvailable() {
		return externalAvailable;
	}

	/**
	 * Uses the backup file, so it should only be called after isExternalAvailable returns true.
	 */
	public boolean isBackupAvailable() {
		if (backupFile.exists() && backupFile.canRead())
			return true;
		return false;
	}

	public String getFilePath() {
		return backupFile == null ? null : backupFile.getAbsolutePath();
	}

	/**
	 * Writes one row per card in the order id, level, enabled, due date, hint. restoreFromExternal
	 * reads the columns back in this same order.
	 */
	public boolean backupToExternal() {

		DatabaseHelper dh = DatabaseHelper.getInstance(context);
		CardDao cardDao = dh.getCardDao();
		CSVWriter csvWriter = null;

		try {
			// Comma separator and the default quote character, which restoreFromExternal reads with.
			csvWriter = new CSVWriter(new BufferedWriter(new FileWriter(backupFile)), ',');
			List<Card> cards = cardDao.getVolatileData();
			// One array is refilled for every card, because writeNext writes each row out as soon
			// as it is called.
			String[] writeData = new String[5];
			for (Card card : cards) {
				writeData[0] = Integer.toString(card.id);
				writeData[1] = Byte.toString(card.level);
				writeData[2] = Boolean.toString(card.enabled);
				writeData[3] = Long.toString(card.dueDate);
				writeData[4] = card.hint;
				csvWriter.writeNext(writeData);
			}
			csvWriter.flush();
		} catch (FileNotFoundException fnfex) {
			Log.e(TAG, fnfex.getMessage(), fnfex);
			return false;
		} catch (IOException ioex) {
			Log.e(TAG, ioex.getMessage(), ioex);
			return false;
		} finally {
			if (csvWriter != null) {
				try {
					csvWriter.close();
				} catch (IOException clex) {
					Log.e(TAG, clex.getMessage(), clex);
				}
			}
			// Pairs with the getInstance call above, so the helper is released even when the write
			// fails.
			DatabaseHelper.releaseHelper();
		}

		return true;
	}

	/**
	 * Overwrites the level, enabled flag, due date and hint of stored cards from the file. Each
	 * row's first field must be the id of a card that is already stored.
	 */
	public boolean restoreFromExternal() {

		DatabaseHelper dh = DatabaseHelper.getInstance(context);
		CardDao cardDao = dh.getCardDao();
		CSVReader csvReader = null;

		try {
			csvReader = new CSVReader(new FileReader(backupFile));
			List<String[]> readData = csvReader.readAll();
			List<Card> cards = cardDao.queryForAll();
			// Indexes the stored cards by id so each CSV row finds its card without searching the
			// whole list.
			SparseArray<Card> cardMap = new SparseArray<Card>(cards.size());
			for (Card card : cards)
				cardMap.put(card.id, card);
			for (String[] cardData : readData) {
				Card card = cardMap.get(Integer.parseInt(cardData[0]));
				card.level = Byte.parseByte(cardData[1]);
				card.enabled = Boolean.parseBoolean(cardData[2]);
				card.dueDate = Long.parseLong(cardData[3]);
				// An empty hint field is stored as null.
				card.hint = cardData[4].equals("") ? null : cardData[4];
			}
			// The cards changed by the loop are the same objects held in this list, so a single
			// update writes them all.
			cardDao.update(cards);
		} catch (FileNotFoundException fnfex) {
			Log.e(TAG, fnfex.getMessage(), fnfex);
			return false;
		} catch (IOException ioex) {
			Log.e(TAG, ioex.getMessage(), ioex);
			return false;
		} finally {
			if (csvReader != null) {
				try {
					csvReader.close();
				} catch (IOException clex) {
					Log.e(TAG, clex.getMessage(), clex);
				}
			}
			DatabaseHelper.releaseHelper();
		}

		return true;
	}

}
