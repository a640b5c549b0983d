/*
 * Runs a flashcard practice session: it loads due cards, cram cards or a saved session off the UI
 * thread, shows the card at the head of a queue, and moves it on as the user skips it or marks it
 * right or wrong. The cards and doneCards lists are the shared state, and practiceNextCard always
 * draws cards.peek(). Each user action is wrapped in a Command and run through the CommandStack so
 * the undo menu can reverse it. Marking writes the card's new level and due date to the database
 * at once. The lists survive rotation through the instance-state bundle, and on a confirmed exit
 * they can be saved as id strings that the next launch reads and then clears.
 */
package com.melreno;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.melreno.db.Card;
import com.melreno.db.CardDao;
import com.melreno.db.DatabaseHelper;
import com.melreno.util.Command;
import com.melreno.util.CommandStack;
import com.melreno.util.ListUtil;
import com.melreno.util.TimeUtil;
import com.melreno.view.CardDetailDialog;
import com.melreno.view.CardHintDialog;
import com.melreno.view.ToastHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class PracticeActivity extends FragmentActivity {
	/**
	 * Intent extra; when true, LoadCardsTask asks the DAO for cram cards instead of cards due
	 * today.
	 */
	public static final String CRAM_FLAG = "cram";
	
	/**
	 * Passed to the CommandStack constructor in onCreate.
	 */
	private static final int UNDO_LIMIT = 10;
	/**
	 * Child indexes used for both flippers; which card face sits at FRONT_INDEX depends on the
	 * practice_mode setting read in onCreate.
	 */
	private static final int FRONT_INDEX = 0, BACK_INDEX = 1;
	public static final String TAG = "PracticeActivity";
	
	/**
	 * settings holds the user preferences (limits, intervals, keep-awake, order); pref is private
	 * to this activity and holds only a saved session.
	 */
	private SharedPreferences settings, pref;
	
	/**
	 * Captured once when the activity is built, so every due check and every new due date in this
	 * session uses the same day, even if the session runs past midnight.
	 */
	private long today = TimeUtil.getToday();
	private DateFormat dateFormat = TimeUtil.getDateFormat();
	private Calendar calendar = Calendar.getInstance();
	
	private DatabaseHelper dh;
	private CardDao cardDao;
	
	/**
	 * cards is the queue whose head is the current card, and doneCards collects cards marked
	 * correct; both stay null until a load finishes, which is why the handlers check for null.
	 */
	private LinkedList<Card> cards, doneCards;
	private boolean isCramSession;
	
	private ViewSwitcher mainSwitcher;
	private ViewFlipper cardFlipper, buttonsFlipper;
	private TextView progressText, cardIndex, keywordText, meaningsText, kanjiText, onText, kunText;
	private ProgressBar progressBar;
	private Button cardButton;
	private ImageButton dueButton;
	
	private CommandStack commandStack;

	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.flip_button:
				flipCard();
				break;
			case R.id.not_sure_button:
			// Both buttons only rotate the card to the back of the queue, leaving its level and
			// due date unchanged.
			case R.id.skip_button:
				skipCard();
				break;
			case R.id.correct_button:
				markCard(true);
				break;
			case R.id.wrong_button:
				markCard(false);
				break;
			default:
				break;
			}
		}
	};
	
	private final DialogFragment confirmDialogFragment = new ConfirmDialogFragment();
	
	/**
	 * Static so that the fragment manager can create it again after a rotation; it reaches the
	 * activity through getActivity().
	 */
	public static class ConfirmDialogFragment extends DialogFragment {
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The cast requires the host activity to be a PracticeActivity.
			DialogInterface.OnClickListener confirmListener = ((PracticeActivity) getActivity()).confirmListener;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_exit_practice);
			builder.setMessage(R.string.confirm_save_session);
			builder.setPositiveButton(R.string.button_yes, confirmListener);
			// Neutral ("no") leaves without saving; negative ("cancel") matches no case in
			// confirmListener, so the dialog just closes and practice goes on.
			builder.setNeutralButton(R.string.button_no, confirmListener);
			builder.setNegativeButton(R.string.button_cancel, confirmListener);
			return builder.create();
		}
	}
	
	private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Saving must come before finish so the ids are written while the lists still
				// exist.
				saveSession();
				finish();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				finish();
				break;
			}
		}
	};
	
	private final CardDetailDialog cardDetailDialog = new CardDetailDialog();
	private final CardHintDialog cardHintDialog = new CardHintDialog();
	
	@Override
	protected void onCreate(Bundle inState) {
		Log.d(TAG, "onCreate");
		super.onCreate(inState);
		setContentView(R.layout.activity_practice);
		// Inflated without a parent so the two faces can be added to cardFlipper in the order
		// chosen below.
		View cardEnglish = this.getLayoutInflater().inflate(R.layout.card_english, null);
		View cardKanji = this.getLayoutInflater().inflate(R.layout.card_kanji, null);
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		pref = this.getPreferences(MODE_PRIVATE);
		
		Intent intent = getIntent();
		isCramSession = intent.getBooleanExtra(CRAM_FLAG, false);
		
		dh = DatabaseHelper.getInstance(this);
		cardDao = dh.getCardDao();
		
		commandStack = new CommandStack(UNDO_LIMIT);
		
		if (settings.getBoolean("practice_awake", false)) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		mainSwitcher = (ViewSwitcher) findViewById(R.id.main_switcher);
		cardFlipper = (ViewFlipper) findViewById(R.id.card_flipper);
		buttonsFlipper = (ViewFlipper) findViewById(R.id.buttons_flipper);
		
		// With "0" the English keyword face is shown first and the kanji face is the answer; any
		// other value swaps them.
		String practiceOrder = settings.getString("practice_mode", "0");
		if (practiceOrder.equals("0")) {
			cardFlipper.addView(cardEnglish);
			cardFlipper.addView(cardKanji);
		} else {
			cardFlipper.addView(cardKanji);
			cardFlipper.addView(cardEnglish);
		}
		
		progressText = (TextView) findViewById(R.id.progress_text);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		cardIndex = (TextView) findViewById(R.id.card_index);
		
		cardButton = (Button) findViewById(R.id.card_button);
		dueButton = (ImageButton) findViewById(R.id.due_button);
		
		keywordText = (TextView) cardEnglish.findViewById(R.id.keyword_text);
		meaningsText = (TextView) cardEnglish.findViewById(R.id.meanings_text);
		
		kanjiText = (TextView) cardKanji.findViewById(R.id.kanji_text);
		onText = (TextView) cardKanji.findViewById(R.id.readings_on_text);
		kunText = (TextView) cardKanji.findViewById(R.id.readings_kun_text);

		findViewById(R.id.flip_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.skip_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.correct_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.wrong_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.not_sure_button).setOnClickListener(buttonClickListener);
		
		// A rotation bundle is checked first and restores the lists at once, so rotating does not
		// reload; otherwise a saved session wins over a fresh load.
		if (inState != null && inState.containsKey("cards")) {
			// The lists were stored as ArrayList in onSaveInstanceState, which is what makes these
			// casts hold.
			cards = new LinkedList<Card>((ArrayList<Card>) inState.getSerializable("cards"));
			doneCards = new LinkedList<Card>((ArrayList<Card>) inState.getSerializable("done_cards"));
			practiceNextCard();
		} else if (pref.contains("cards")) {
			new LoadSessionTask().execute();
		} else {
			new LoadCardsTask().execute();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// While a load task is still running, cards is null and nothing is stored, so the
		// recreated activity loads again.
		if (cards != null) {
			outState.putSerializable("cards", new ArrayList<Card>(cards));
			outState.putSerializable("done_cards", new ArrayList<Card>(doneCards));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.activity_practice, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		confirmDialogFragment.show(getSupportFragmentManager(), null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the getInstance call in onCreate.
		DatabaseHelper.releaseHelper();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Until a load finishes there is no current card, so hint, detail and undo are ignored.
		if (cards == null) {
			return false;
		}
		switch (item.getItemId()) {
		case R.id.menu_card_hint:
			cardHintDialog.setCard(cards.peek());
			cardHintDialog.show(getSupportFragmentManager(), null);
			return true;
		case R.id.menu_card_detail:
			cardDetailDialog.setCard(cards.peek());
			cardDetailDialog.show(getSupportFragmentManager(), null);
			return true;
		case R.id.menu_undo:
			commandStack.undo();
			// Redraws so the screen shows whatever card the undo put back at the head.
			practiceNextCard();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Draws the head card, or ends the session with a toast when the queue is empty. Skipped and
	 * wrong cards stay in cards, so they count as remaining: with 3 done and 7 left the text reads
	 * "Done 3 / 10" and the bar is at 3 of 10.
	 */
	private void practiceNextCard() {
		if (cards != null) {
			if (cards.isEmpty()) {
				ToastHelper.showShort(this, R.string.msg_practice_finished);
				finish();
			} else {
				Card card = cards.peek();
				// The card's level becomes the drawable level of the button background.
				cardButton.getBackground().setLevel(card.level);
				// The due icon shows only when the card's due date is today or earlier.
				dueButton.setVisibility(today >= card.dueDate ? View.VISIBLE : View.INVISIBLE);
				cardIndex.setText("# " + card.rtkIndex);
				
				keywordText.setText(card.rtkKeyword);
				
				kanjiText.setText(card.kanji);
				
				// Fields are stored semicolon-separated: meanings are shown one per line, readings
				// keep the semicolon and gain a space.
				meaningsText.setText(card.meanings == null ? null : card.meanings.replace(";", "\n"));
				onText.setText(card.readingsOn == null ? null : card.readingsOn.replace(";", "; "));
				kunText.setText(card.readingsKun == null ? null : card.readingsKun.replace(";", "; "));
				
				int done = doneCards.size();
				int total = done + cards.size();
				progressText.setText("Done " + done + " / " + total);
				progressBar.setMax(total);
				progressBar.setProgress(done);
				
				// Each new card starts on its front face with the flip button, even if the last
				// card was left flipped.
				cardFlipper.setDisplayedChild(FRONT_INDEX);
				buttonsFlipper.setDisplayedChild(FRONT_INDEX);
			}
		}
	}
	
	private void skipCard() {
		if (cards != null) {
			commandStack.execute(new SkipCardCommand());
			practiceNextCard();
		}
	}
	
	private void flipCard() {
		// Shows the answer face together with the correct and wrong buttons.
		cardFlipper.setDisplayedChild(BACK_INDEX);
		buttonsFlipper.setDisplayedChild(BACK_INDEX);
	}
	
	private void markCard(boolean isCorrect) {
		if (cards != null) {
			commandStack.execute(new MarkCardCommand(isCorrect));
			practiceNextCard();
		}
	}
	
	/**
	 * Stores only card ids, joined by ";", in queue order so the same order comes back on restore;
	 * commit writes synchronously before the activity finishes.
	 */
	private void saveSession() {
		if (cards != null) {
			List<Integer> savedCards = new LinkedList<Integer>();
			List<Integer> savedDone = new LinkedList<Integer>();
			for (Card card : cards) {
				savedCards.add(card.id);
			}
			for (Card card : doneCards) {
				savedDone.add(card.id);
			}
			Editor editor = pref.edit();
			editor.putString("cards", ListUtil.joinList(savedCards, ";"));
			editor.putString("done_cards", ListUtil.joinList(savedDone, ";"));
			editor.commit();
			ToastHelper.showShort(PracticeActivity.this, R.string.msg_session_saved);
		}
	}
	
	private class LoadCardsTask extends AsyncTask<Void, Void, List<Card>> {
		@Override
		protected void onPreExecute() {
			// Switches to the second child of mainSwitcher for the duration of the load;
			// onPostExecute switches back.
			mainSwitcher.showNext();
		}
		@Override
		protected List<Card> doInBackground(Void... params) {
			// The limit setting is stored as a string and parsed here, with "0" as the default.
			int limit = Integer.parseInt(settings.getString("practice_limit", "0"));
			return isCramSession ? cardDao.getCramCards(limit) : cardDao.getPracticeCards(today, limit);
		}
		@Override
		protected void onPostExecute(List<Card> result) {
			// No cards to practice: the activity closes instead of showing an empty queue.
			if (result.size() == 0) {
				ToastHelper.showShort(PracticeActivity.this, R.string.msg_no_practice);
				PracticeActivity.this.finish();
			} else {
				if (isCramSession) {
					ToastHelper.showShort(PracticeActivity.this, R.string.msg_cram_started);
				}
				cards = new LinkedList<Card>(result);
				doneCards = new LinkedList<Card>();
				mainSwitcher.showPrevious();
				practiceNextCard();
			}
		}
	}
	
	private class LoadSessionTask extends AsyncTask<Void, Void, Void> {
		// Filled in the background and handed to cards and doneCards in onPostExecute, on the UI
		// thread, so the activity sees no list while it is being filled.
		private final LinkedList<Card> loadedCards = new LinkedList<Card>(), loadedDone = new LinkedList<Card>();
		@Override
		protected void onPreExecute() {
			mainSwitcher.showNext();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Splitting an empty string gives one empty element, which the loops below stop on;
			// "12;40" yields ids 12 and 40.
			String[] savedCards = pref.getString("cards", "").split(";");
			String[] savedDone = pref.getString("done_cards", "").split(";");
			
			for (String id : savedCards) {
				if (id.equals("")) break;
				loadedCards.add(cardDao.queryForId(Integer.parseInt(id)));
			}
			for (String id : savedDone) {
				if (id.equals("")) break;
				loadedDone.add(cardDao.queryForId(Integer.parseInt(id)));
			}
			
			// The saved session is dropped once read, so a later launch starts fresh unless the
			// user saves again.
			Editor editor = pref.edit();
			editor.remove("cards");
			editor.remove("done_cards");
			editor.commit();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			cards = loadedCards;
			doneCards = loadedDone;
			ToastHelper.showShort(PracticeActivity.this, R.string.msg_session_restored);
			mainSwitcher.showPrevious();
			practiceNextCard();
		}
	}
	
	/**
	 * Keeps the card's due date and level from before execute so undo can put them back.
	 */
	private class MarkCardCommand implements Command {
		private boolean isCorrect;
		private long previousDueDate;
		private byte previousLevel;
		
		public MarkCardCommand(boolean isCorrect) {
			super();
			this.isCorrect = isCorrect;
		}

		@Override
		public void execute() {
			Card card = cards.poll();
			previousDueDate = card.dueDate;
			previousLevel = card.level;
			
			// A correct answer only promotes a card that is due; an early correct answer leaves
			// its schedule alone and just moves it to doneCards. At level 2 with review_interval_2
			// set to "3", the card becomes due three days after today and moves to level 3, and
			// levels stop rising at 5.
			if (isCorrect && today >= card.dueDate) {
				String intervalKey = "review_interval_" + card.level;
				int interval = Integer.parseInt(settings.getString(intervalKey, "0"));
				calendar.setTimeInMillis(today);
				calendar.add(Calendar.DAY_OF_MONTH, interval);
				card.dueDate = calendar.getTimeInMillis();
				if (card.level < 5) {
					card.level++;
				}
			}
			// A wrong answer resets the card to level 1, due today, and sends it to the back of
			// the queue so it comes round again this session.
			if (!isCorrect) {
				card.dueDate = today;
				card.level = 1;
			}
			
			Log.d(TAG, "Card #" + card.rtkIndex + ", L" + card.level);
			Log.d(TAG, "Next due date: " + dateFormat.format(card.dueDate));
			
			// Written to the database before the card changes list, so the stored state matches
			// even if the session is never saved.
			cardDao.update(card);
			if (isCorrect) {
				doneCards.offer(card);
			} else {
				cards.offer(card);
			}
		}
		
		@Override
		public void undo() {
			Card card;
			if (isCorrect) {
				card = doneCards.removeLast();
			} else {
				card = cards.removeLast();
			}
			card.dueDate = previousDueDate;
			card.level = previousLevel;
			
			cardDao.update(card);
			cards.addFirst(card);
		}
	}
	
	private class SkipCardCommand implements Command {
		@Override
		public void execute() {
			// Moves the head to the tail; undo moves the tail back to the head, so with a single
			// card both leave the queue as it was.
			cards.offer(cards.poll());
		}

		@Override
		public void undo() {
			cards.addFirst(cards.removeLast());
		}
	}
}
