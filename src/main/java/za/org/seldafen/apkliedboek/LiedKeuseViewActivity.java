package za.org.seldafen.apkliedboek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lets the user type a Psalm or Skrifberyming number and opens version, verse or song view
 * depending on how many versions and verses the song has.
 */
public class LiedKeuseViewActivity
	extends ThemedActivity
{
	//----------------------------------------------------------------------------------------------

	EditText skriftField;
	EditText psalmField;
	EditText activeField;
	Button showButton;

	private int psalmMin;
	private int psalmMax;
	private int skriftMin;
	private int skriftMax;

	int songNumber;
	int songType;
	TextView.OnEditorActionListener editorListener;

	//----------------------------------------------------------------------------------------------

	// called by onSelekteerLied() to check that the entered song number is in
	// range for the active field; sets the song type when it is

	private boolean checkSongNumberInRange()
	{
		if (activeField == psalmField)
		{
			if ((songNumber >= psalmMin) && (songNumber <= psalmMax))
			{
				songType = 0;
			}
			else
			{
				// invalid song number range
				Utils.showAlert(
					this,
					"Ongeldige keuse",
					"Geldige Psalm nommers is vannaf " + psalmMin +
						" tot en met " + psalmMax);

				return false;
			}
		}
		else if (activeField == skriftField)
		{
			if ((songNumber >= skriftMin) && (songNumber <= skriftMax))
			{
				songType = 1;
			}
			else
			{
				// invalid song number range
				Utils.showAlert(
					this,
					"Ongeldige keuse",
					"Geldige Skrifberyming kategorieë is vannaf " + skriftMin +
						" tot en met " + skriftMax);

				return false;
			}
		}
		else
		{
			return false;
		}

		return true;

	} /* end of checkSongNumberInRange */

	//----------------------------------------------------------------------------------------------

	// called directly by onSelekteerLied()

	private void launchSongView()
	{
		// check for more than one version of the song
		SongDatabaseHelper db = SongDatabaseHelper.getInstance(this);

		int versions = db.getNumberOfSongVersions(songType, songNumber);

		// launch a sub-view to get the user to pick if more than one version

		Intent intent;

		// With several versions the user picks one first; with one verse the song opens directly
		// or goes back to the list being built; otherwise the user chooses verses.
		if (versions > 1)
		{
			intent = new Intent(
				this,
				SelekteerWeergaweViewActivity.class);

			intent.putExtra("songMin", songNumber);
			intent.putExtra("songMax", songNumber);
		}
		else
		{
			String songName = db.getSongName(songType, songNumber, -1);

			int numVerses = db.getMaxVerseNumber(
				songType,
				songNumber,
				-1);

			Utils.logMessage(this.getClass().toString(), "checkAndPerformIntent", "found " + numVerses + " verses");

			// test to see if the song only has one verse in which case there's no need
			// to present a choice

			if (numVerses <= 1)
			{
				SongData songData = new SongData(
						this,
						songType,
						songNumber,
						-1,
						songName);

				// there will be only one
				songData.addVerse(1);
				boolean launchViewer = true;

				// While a song list is being built the single-verse song is returned to it instead
				// of being shown in the viewer.
				if (creatingSanglys)
				{
					returnSongData(songData);
					launchViewer = false;
				}

				if (launchViewer)
				{
					ArrayList<DataSourceItem> dataSource = new ArrayList<DataSourceItem>();

					DataSourceItem sitem;

					// add these to the data source
					for (Integer verse : songData.getVerses())
					{
						sitem = new DataSourceItem(DataSourceItem.ItemType.SONG);
						sitem.section = songType;
						sitem.songNumber = songNumber;
						sitem.index = -1;
						sitem.title = songName;
						sitem.version = verse;

						dataSource.add(sitem);
					}

					// add the data source to the viewer and open it

					openDataSource(dataSource);
				}

				return;
			}
			else
			{
				Utils.logMessage(this.getClass().toString(), "checkAndPerformIntent", "setting up intent to verse selection");

				// start the activity that lets the user select the verses of the song
				intent = new Intent(
					this,
					SelekteerVerseViewActivity.class);

				intent.putExtra("songNum", songNumber);
				intent.putExtra("songName", songName);
				intent.putExtra("song_id", -1);
			}
		}

		// send the song type (section)
		intent.putExtra("songType", songType);
		intent.putExtra("creatingSanglys", creatingSanglys);
		intent.putExtra("theme", theme.toString());
		intent.putExtra("disableAutoLock", disableAutoLock);

		startActivity(intent);

	} /* end of launchSongView */

	//----------------------------------------------------------------------------------------------

	private void setupEditorActions()
	{
		// allow user to continue after having input the song number

		editorListener = new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(
				TextView v,
				int actionId,
				KeyEvent event)
			{
				Utils.logMessage(
					getClass().toString(),
					"onEditorAction",
					"got event");

				// Some keyboards send IME_ACTION_GO with a null event, so the event is only
				// inspected for the other actions.
				if (actionId == EditorInfo.IME_ACTION_GO)
				{
					Utils.logMessage(
						getClass().toString(),
						"onEditorAction",
						"got go");
				}
				else if ((event.getAction() != KeyEvent.ACTION_DOWN) ||
					(event.getKeyCode() != KeyEvent.KEYCODE_ENTER))
				{
					// the user is not letting us know they want to do a search
					return false;
				}

				onSelekteerLied(activeField);
				return true;
			}
		};

		psalmField.setOnEditorActionListener(editorListener);
		skriftField.setOnEditorActionListener(editorListener);

	} /* end of setupEditorActions */

	//----------------------------------------------------------------------------------------------

	private void clearOtherField()
	{
		// Only one field may hold a number at a time, so entering one field clears the other.
		if (activeField != psalmField)
		{
			psalmField.setText("");
		}

		if (activeField != skriftField)
		{
			skriftField.setText("");
		}

	} /* end of clearOtherField */

	//----------------------------------------------------------------------------------------------

	private void setupFocusListeners()
	{
		// respond properly to the change in which edit we're using

		psalmField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					activeField = psalmField;

					// Psalm has gained focus, clear the skriftberyming field
					clearOtherField();

					Utils.logMessage(
						getClass().toString(),
						"onFocusChange",
						"Psalm is now active EditText");
				}
			}
		});

		skriftField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					activeField = skriftField;

					// Skrifberyming has gained focus, clear the psalm field
					clearOtherField();

					Utils.logMessage(
						getClass().toString(),
						"onFocusChange",
						"Skrifberyming is now active EditText");
				}
			}
		});

		SearchTextWatcher stw = new SearchTextWatcher();

		psalmField.addTextChangedListener(stw);
		skriftField.addTextChangedListener(stw);

	} /* end of setupFocusListeners */

	//----------------------------------------------------------------------------------------------

	private void hideKeyboard()
	{
		if (activeField != null)
		{
			InputMethodManager imm =
				(InputMethodManager) getSystemService(
					Activity.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(
				activeField.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		}

	} /* end of hideKeyboard */

	//----------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_liedkeuse);

		setTitle("Liedkeuse");

		// get the range for the different song types

		psalmMin = 1;
		skriftMin = 1;

		SongDatabaseHelper db = SongDatabaseHelper.getInstance(this);

		psalmMax = db.getMaxSongNumber(0);
		skriftMax = db.getMaxSongNumber(1);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		android.support.v7.app.ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			if (creatingSanglys)
			{
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
			}
			else
			{
				ab.setDisplayHomeAsUpEnabled(false);
			}
		}

		psalmField = findViewById(R.id.ed_psalm_number);

		skriftField = findViewById(R.id.ed_skrifberyming_number);

		// set up the value text
		psalmField.setHint(String.valueOf(psalmMin) + " - " + String.valueOf(psalmMax));
		skriftField.setHint(String.valueOf(skriftMin) + " - " + String.valueOf(skriftMax));

		showButton = findViewById(R.id.buttonVertoon);
		showButton.setEnabled(false);

		setupFocusListeners();
		setupEditorActions();
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_lied_keuse_view, menu);
		return true;
	}

	//----------------------------------------------------------------------------------------------

	public void onKanselleer(View view)
	{
	Utils.logMessage(getClass().toString(), "onKanselleer", "cancel button clicked");

	if (creatingSanglys)
	{
		openSanglys();
	}
	else
	{
		restartWithFlag("Cancel");
	}

	} /* end of onKanselleer */

	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);

	} /* end of onOptionsItemSelected */

	//----------------------------------------------------------------------------------------------

	// called by the onClick of the Vertoon button or the keyboard Go

	public void onSelekteerLied(View v)
	{
		// activeField is set only after a field gains focus, so this assumes one already has.
		if ((activeField.getText().toString().length() == 0))
		{
			hideKeyboard();
			return;
		}

		try
		{
			// Text that is not a number throws, and the catch below shows a warning instead of a
			// crash.
			songNumber = Integer.valueOf(activeField.getText().toString());

			Utils.logMessage(
				getClass().toString(),
				"onSelekteerLied",
				"songnum=" + songNumber);

			// once this passes we know the songNum and songType are set
			if (!checkSongNumberInRange())
			{
				return;
			}

			hideKeyboard();

			launchSongView();
		}
		catch (Exception e)
		{
			Utils.showAlert(this, "WAARSKUWING", "Sleutel asb 'n geldige liednommer in");
		}

	} /* end of onSelekteerLied */

	//----------------------------------------------------------------------------------------------

	private class SearchTextWatcher
		implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			return;
		}

		//------------------------------------------------------------------------------------------

		@Override
 		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The show button follows whichever field is active, not the field that fired the
			// change.
			if (activeField.getText().toString().isEmpty())
			{
				showButton.setEnabled(false);
			}
			else
			{
				showButton.setEnabled(true);
			}
		}

		//------------------------------------------------------------------------------------------

		@Override
		public void afterTextChanged(Editable s)
		{
			return;
		}

		//------------------------------------------------------------------------------------------

	} /* end of SearchTextWatcher */

	//----------------------------------------------------------------------------------------------

} /* end of LiedKeuseViewActivity */
