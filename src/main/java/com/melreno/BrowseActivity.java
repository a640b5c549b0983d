/*
 * Shows every card in a grid so the user can edit them, and writes the changed ones back to the
 * database. LoadCardsTask reads the cards off the UI thread into a BrowserAdapter, which the
 * search box, sort dialog, filter dialog and menus all act on. The adapter is serialized into the
 * saved state, so the query runs again only when the adapter comes back empty. Leaving with dirty
 * cards asks whether to save; Yes sets finishAfterSave, and SaveCardsTask finishes the activity
 * once the write is done. Each task flips mainSwitcher to its other child while it runs and back
 * when it ends.
 */
package com.melreno;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melreno.browser.BrowserAdapter;
import com.melreno.browser.CardFilter;
import com.melreno.browser.CardSorter;
import com.melreno.browser.EnabledSorter;
import com.melreno.browser.FrequencySorter;
import com.melreno.browser.GradeFilter;
import com.melreno.browser.IndexSorter;
import com.melreno.browser.JlptFilter;
import com.melreno.browser.KeywordSorter;
import com.melreno.browser.LevelSorter;
import com.melreno.browser.NoFilter;
import com.melreno.browser.SearchFilter;
import com.melreno.db.Card;
import com.melreno.db.CardDao;
import com.melreno.db.DatabaseHelper;
import com.melreno.view.CardDetailDialog;
import com.melreno.view.ToastHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class BrowseActivity extends FragmentActivity {
	public static final String TAG = "BrowseActivity";
	
	/**
	 * Shared by every instance; the sort dialog lists these labels in this order, so a dialog item
	 * index is also an index into this list.
	 */
	private static final List<CardSorter> sorters = new ArrayList<CardSorter>();
	/**
	 * Same index rule as sorters, used by the filter dialog.
	 */
	private static final List<CardFilter> filters;
	
	static {
		sorters.add(new IndexSorter("Card index"));
		sorters.add(new LevelSorter("Card level"));
		sorters.add(new KeywordSorter("English keyword"));
		sorters.add(new FrequencySorter("Frequency rank"));
		sorters.add(new EnabledSorter("Enabled status"));
		
		filters = new ArrayList<CardFilter>();
		filters.add(new NoFilter("All cards"));
		// The number passed to each GradeFilter is the grade value it matches, which need not
		// equal the number in the label, as the "S" entry shows.
		filters.add(new GradeFilter("Jōyō grade 1", 1));
		filters.add(new GradeFilter("Jōyō grade 2", 2));
		filters.add(new GradeFilter("Jōyō grade 3", 3));
		filters.add(new GradeFilter("Jōyō grade 4", 4));
		filters.add(new GradeFilter("Jōyō grade 5", 5));
		filters.add(new GradeFilter("Jōyō grade 6", 6));
		filters.add(new GradeFilter("Jōyō grade S", 8));
		// Takes an array so that one entry matches two grade values, 9 and 10.
		filters.add(new GradeFilter("Jinmeiyō", new int[]{9, 10}));
		// The JLPT numbers run opposite to the labels: N5 maps to 4 and N1 to 1, and N3 and N2
		// share 2.
		filters.add(new JlptFilter("JLPT N5", 4));
		filters.add(new JlptFilter("JLPT N4", 3));
		filters.add(new JlptFilter("JLPT N3 & N2", 2));
		filters.add(new JlptFilter("JLPT N1", 1));
	}
	
	private DatabaseHelper dh;
	private CardDao cardDao;
	
	private GridView list;
	private BrowserAdapter adapter;
	private ImageButton clearButton;
	private EditText searchInput;
	private ViewSwitcher mainSwitcher;
	/** Set by Yes on leaving: SaveCardsTask finishes the browser once the cards are written. */
	private boolean finishAfterSave;
	
	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		setContentView(R.layout.activity_browse);
		
		// Obtained here and released in onDestroy, so each create is paired with one release.
		dh = DatabaseHelper.getInstance(this);
		cardDao = dh.getCardDao();
		
		list = (GridView) findViewById(R.id.cards_list);
		mainSwitcher = (ViewSwitcher) findViewById(R.id.main_switcher);
		searchInput = (EditText) findViewById(R.id.search_input);
		clearButton = (ImageButton) findViewById(R.id.clear_button);
		
		findViewById(R.id.save_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.search_button).setOnClickListener(buttonClickListener);
		clearButton.setOnClickListener(buttonClickListener);
		searchInput.setOnEditorActionListener(searchActionListener);
		searchInput.addTextChangedListener(searchWatcher);
		
		// A restored adapter keeps the cards it held; only a fresh start, or a state without the
		// key, begins with an empty one.
		adapter = inState != null && inState.containsKey("adapter") ? 
				(BrowserAdapter) inState.getSerializable("adapter") :
					new BrowserAdapter();
		list.setAdapter(adapter);
		// The adapter also handles taps on grid items.
		list.setOnItemClickListener(adapter);
		list.setEmptyView(findViewById(R.id.empty_text));

		// A long press opens card_context; onContextItemSelected uses the pressed position to find
		// the card.
		registerForContextMenu(list);
		
		// Loads only when the adapter has no items, so a restored adapter holding cards skips the
		// query.
		if (adapter.getCount() == 0) {
			loadCards();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("adapter", adapter);
	}

	@Override
	public void onBackPressed() {
		// With unsaved edits, leaving waits for the user's answer in the confirm dialog instead of
		// finishing.
		if (adapter.getDirtyCount() > 0) {
			confirmDialogFragment.show(getSupportFragmentManager(), null);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both tasks check for null in onPostExecute, so a task that ends after the activity is
		// destroyed does nothing.
		adapter = null;
		DatabaseHelper.releaseHelper();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_browse, menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.card_context, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean ret;
		
		switch (item.getItemId()) {
		case R.id.menu_sort:
			sortDialogFragment.show(getSupportFragmentManager(), null);
			ret = true;
			break;
		case R.id.menu_filter:
			filterDialogFragment.show(getSupportFragmentManager(), null);
			ret = true;
			break;
		case R.id.menu_reset_all:
			adapter.resetAllCards();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final boolean ret;
		// info.position is the adapter position of the long-pressed card.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) {
		case R.id.menu_card_detail:
			// The card is set before show so the dialog has it when it builds its view.
			cardDetailDialog.setCard((Card) adapter.getItem(info.position));
			cardDetailDialog.show(getSupportFragmentManager(), null);
			ret = true;
			break;
		case R.id.menu_reset_card:
			adapter.resetCard(info.position);
			ret = true;
			break;
		default:
			ret = super.onContextItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	private void loadCards() {
		new LoadCardsTask().execute();
	}
	
	private void saveCards() {
		// Nothing is written when no card is dirty.
		if (adapter.getDirtyCount() != 0) {
			new SaveCardsTask().execute();
		}
	}
	
	private void searchCards() {
		// Blank or whitespace-only text is ignored and the current filter stays in place.
		String text = searchInput.getText().toString().trim();
		if (text.length() != 0) {
			adapter.applyFilter(new SearchFilter(text));
		}
	}
	
	private void clearSearch() {
		searchInput.getText().clear();
		// The text watcher only ever shows the button, so hiding it is done here.
		clearButton.setVisibility(View.GONE);
		adapter.removeFilter();
	}

	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.save_button:
				saveCards();
				break;
			case R.id.search_button:
				searchCards();
				break;
			case R.id.clear_button:
				clearSearch();
				break;
			}
		}
	};
	
	private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Neutral is No and closes without saving; Positive is Yes and saves first; Negative
			// is Cancel and only closes the dialog.
			dialog.dismiss();
			switch (which) {
			case Dialog.BUTTON_NEUTRAL:
				finish();
				break;
			case Dialog.BUTTON_POSITIVE:
				// Must be set before saveCards starts the task, since SaveCardsTask reads it in
				// onPostExecute.
				finishAfterSave = true;
				saveCards();
				break;
			}
		}
	};
	
	private final TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean ret = false;
			
			// Other editor actions return false so the default handling still runs.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchCards();
				ret = true;
			}
			
			return ret;
		}
	};
	
	private final TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) {
			// Only shows the button; emptying the box by hand leaves it visible until clearSearch
			// runs.
			if (s.length() > 0) {
				clearButton.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private final DialogFragment confirmDialogFragment = new ConfirmDialogFragment();
	
	/**
	 * The dialog fragments are static so that the fragment manager can create them again, and they
	 * reach the activity through getActivity(), which is the current one after a rotation.
	 */
	public static class ConfirmDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Keeps the fragment instance across a configuration change instead of creating a new
			// one.
			setRetainInstance(true);
			
			// One listener serves all three buttons and tells them apart by the button id it is
			// given.
			DialogInterface.OnClickListener confirmListener = ((BrowseActivity) getActivity()).confirmListener;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_exit_browser);
			builder.setMessage(R.string.confirm_save_changes);
			builder.setPositiveButton(R.string.button_yes, confirmListener);
			builder.setNeutralButton(R.string.button_no, confirmListener);
			builder.setNegativeButton(R.string.button_cancel, confirmListener);
			
			return builder.create();
		}
	}
	
	private final DialogFragment sortDialogFragment = new SortDialogFragment();
	
	public static class SortDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			setRetainInstance(true);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_sort_by);
			
			// Labels are taken in list order so that the clicked index picks the matching sorter.
			final CharSequence[] items = new CharSequence[sorters.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = sorters.get(i).getSorterLabel();
			}
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The clicked index selects from the same static list the labels came from.
					CardSorter sorter = sorters.get(which);
					((BrowseActivity) getActivity()).adapter.sortCards(sorter);
					ToastHelper.showShort(getActivity(), "Sorted by " + sorter.getSorterLabel());
				}
			});
			
			return builder.create();
		}
	}
	
	private final DialogFragment filterDialogFragment = new FilterDialogFragment();
	
	public static class FilterDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			setRetainInstance(true);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_filter_to);
			
			final CharSequence[] items = new CharSequence[filters.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = filters.get(i).getFilterLabel();
			}
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The clicked index selects from the same static list the labels came from.
					CardFilter filter = filters.get(which);
					BrowserAdapter adapter = ((BrowseActivity) getActivity()).adapter;
					adapter.applyFilter(filter);
					// The count is read after applyFilter, so it is the number of cards left after
					// filtering.
					String msg = String.format("Filtered to %s (%d cards)", filter.getFilterLabel(), adapter.getCount());
					ToastHelper.showShort(getActivity(), msg);
				}
			});
			
			return builder.create();
		}
	}
	
	private final CardDetailDialog cardDetailDialog = new CardDetailDialog();
	
	private class LoadCardsTask extends AsyncTask<Void, Void, List<Card>> {
		@Override
		protected void onPreExecute() {
			// Switches to the other child of the switcher for the whole query; onPostExecute
			// switches back.
			mainSwitcher.showNext();
		}
		
		@Override
		protected List<Card> doInBackground(Void... params) {
			List<Card> result = null;
			try {
				// Cards arrive sorted by rtkIndex ascending.
				result = cardDao.queryBuilder().orderBy("rtkIndex", true).query();
			} catch (SQLException e) {
				Log.d(TAG, e.getSQLState(), e);
				// The SQL error is rethrown unchecked, so a failed query stops the task with an
				// exception instead of returning an empty list.
				throw new RuntimeException(e);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(List<Card> result) {
			// If the activity was destroyed while loading, the result is dropped and the switcher
			// is left as it is.
			if (adapter != null) {
				adapter.setCards(result);
				mainSwitcher.showPrevious();
			}
		}
	}
	
	private class SaveCardsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			mainSwitcher.showNext();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The dirty set is read on the background thread and passed to update in a single
			// call.
			Set<Card> cards = adapter.getDirtyCards();
			cardDao.update(cards);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (adapter != null) {
				// Marks are cleared only after update returns, so the cards count as dirty until
				// the write is done.
				adapter.clearDirtyMarks();
				mainSwitcher.showPrevious();
				ToastHelper.showShort(BrowseActivity.this, R.string.msg_changes_saved);
				// Set only by Yes in the confirm dialog; a plain Save press keeps the browser
				// open.
				if (finishAfterSave) {
					finish();
				}
			}
		}
	}
}
