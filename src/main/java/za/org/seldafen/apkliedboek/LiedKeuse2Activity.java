/*
 * Builds a tappable list of song-number ranges for two song sections, each section led by a header
 * row, and opens a selection screen for the range the user taps. onCreate reads each section's
 * first and last song number from the database, fills items with a header followed by blocks of 50
 * from addSongRanges, then binds SongListAdapter, which draws headers and ranges in theme colours.
 * The adapter and the click listener both index the same items list, so a list position maps
 * straight to an entry. The chosen range, section, theme and the creatingSanglys and
 * disableAutoLock values are passed on to the next screen.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;


public class LiedKeuse2Activity
	extends ThemedActivity
{
	//----------------------------------------------------------------------------------------------

	// data used to populate the list view
	private ArrayList<OpgaweItem> items;
	/**
	 * applyThemeToActionBar uses this without a null check outside the blackOnWhite theme, so it
	 * must be assigned before that runs; onCreate assigns it before its own call.
	 */
	ListView songListView;
	Context context;
	private SongListAdapter adapter;

	//----------------------------------------------------------------------------------------------

	@Override
	protected void applyThemeToActionBar()
	{
	// Base theming runs first so the local overrides below win over it.
	super.applyThemeToActionBar();

	View v;
	Button btn;

	Utils.logMessage(getClass().toString(), "applyThemeLocal", "entered");

	// deal with local (activity specific) overrides
	if (this.theme == MainViewActivity.Theme.blackOnWhite)
	{
		// In blackOnWhite only the container background changes; the divider, list background and
		// cancel button keep their layout defaults.
		v = findViewById(R.id.container);
		if (v != null)
		{
			v.setBackgroundColor(Utils.getContentBgColor(this, this.theme));
			Utils.logMessage(getClass().toString(), "applyThemeLocal", "set container bg color");
		}
	}
	else
	{
		// Read once so the container and the list share the same background colour.
		int bgcolor = Utils.getContentBgColor(this, this.theme);

		v = findViewById(R.id.container);
		if (v != null)
		{
			v.setBackgroundColor(bgcolor);
			Utils.logMessage(getClass().toString(), "applyThemeLocal", "set container bg color");
		}
		else
		{
			Utils.logMessage(getClass().toString(), "applyThemeLocal", "container view was null");
		}

		// The divider takes the icon colour and is kept at a height of 1.
		songListView.setDivider(new ColorDrawable(Utils.getIconColor(this, this.theme)));
		songListView.setDividerHeight(1);
		songListView.setBackgroundColor(bgcolor);

		btn = findViewById(R.id.b_kanselleer);
		if (btn != null)
		{
			Utils.styleButton(this, btn, this.theme);
		}
	}

	} /* end of applyThemeToActionBar */

	//----------------------------------------------------------------------------------------------

	private void addSongRanges(
		int min,
		int max,
		int songType,
		int delta)
	{
	// build the data in the format desired by the list view, adding the
	// song label and section along the way

	int mincount = min;
	// Blocks are inclusive, so min=1 and delta=50 give 1..50 first; the loop adds only full blocks
	// that end at or before max.
	int maxcount = mincount + delta - 1;

	OpgaweItem opgawe;

	while (maxcount <= max)
	{
		opgawe = new OpgaweItem(
			mincount,
			maxcount,
			songType,
			1);

		items.add(opgawe);

		// The next block starts just past the last one: after 1..50 it becomes 51..100.
		mincount = maxcount + 1;
		maxcount = mincount + delta - 1;
	}

	// make sure we get the last(s) one(s) even if there are less than 50

	if (mincount <= max)
	{
		// Tail block for leftover numbers: with min=1 and max=170, the loop stops after 101..150
		// because 151..200 passes 170, so 151..170 is added here; with max=150, mincount is 151
		// and nothing is added.
		opgawe = new OpgaweItem(
			mincount,
			max,
			songType,
			1);

		items.add(opgawe);
	}

	}  /* end of addSongRanges */

	//----------------------------------------------------------------------------------------------

	private void openSongView(OpgaweItem opgawe)
	{
		Intent intent = new Intent(
			this,
			SelekteerWeergaweViewActivity.class);

		// Both bounds are inclusive, and a range row carries its section in songType.
		intent.putExtra("songMin", opgawe.min);
		intent.putExtra("songMax", opgawe.max);
		intent.putExtra("songType", opgawe.songType);
		intent.putExtra("creatingSanglys", creatingSanglys);
		intent.putExtra("theme", theme.toString());
		intent.putExtra("disableAutoLock", disableAutoLock);

		startActivity(intent);

	} /* end of openSongView */

	//----------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lied_keuse2);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		context = this;

		// extract the values we need
		SongDatabaseHelper db = SongDatabaseHelper.getInstance(this);
		// Sections 0 and 3 are the two listed here; their bounds feed addSongRanges below.
		int psMax = db.getMaxSongNumber(0);
		int gsMax = db.getMaxSongNumber(3);

		int psMin = db.getFirstSongNumber(0);
		int gsMin = db.getFirstSongNumber(3);

		// build the data in the format desired by the list view, adding the
		// song label and section along the way

		items = new ArrayList<OpgaweItem>();

		OpgaweItem opgawe;
		// Header rows use itemType 0 and songType -1; the adapter disables type 0 rows, so they
		// never reach openSongView.
		opgawe = new OpgaweItem(0, 0, -1, 0);
		opgawe.label = "Psalms:";
		items.add(opgawe);

		addSongRanges(psMin, psMax, 0, 50);

		opgawe = new OpgaweItem(0, 0, -1, 0);
		opgawe.label = "Gesange:";
		items.add(opgawe);

		addSongRanges(gsMin, gsMax, 3, 50);

		//----------------------------------------------------------------------

		android.support.v7.app.ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			// The back arrow appears only while a song list is being built; otherwise there is no
			// up navigation.
			if (creatingSanglys)
			{
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
			}
			else
			{
				ab.setDisplayHomeAsUpEnabled(false);
			}
			ab.setTitle("Selekteer Lied");
		}

		songListView = findViewById(R.id.lv_song_opgawe);

		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes items directly, matching getItem and getItemId, which also use
				// the raw index.
				OpgaweItem opgawe = items.get(position);
				Utils.logMessage(
					getClass().toString(),
					"setOnItemClickListener",
					"selected item with label=" + opgawe.label);
				openSongView(opgawe);
			}
		});

		adapter = new SongListAdapter();
		songListView.setAdapter(adapter);

		applyThemeToActionBar();

		new SleepTask().execute();

	} /* end of onCreate */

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

	private class SongListAdapter
		extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return items.size();
		}

		//------------------------------------------------------------------------------------------

		@Override
		public Object getItem(int i)
		{
			return items.get(i);
		}

		//------------------------------------------------------------------------------------------

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		//------------------------------------------------------------------------------------------

		@Override
		public int	getItemViewType(int position)
		{
		// itemType doubles as the view type, so it must stay within 0..1 to fit getViewTypeCount.
		return items.get(position).itemType;
		}

		//------------------------------------------------------------------------------------------

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int bg = Utils.getContentBgColor(context, theme);
			int fg = Utils.getContentTextColor(context, theme);
			View view = convertView;

			OpgaweItem item = items.get(position);
			LayoutInflater inflater;

			TextView text;

			if (view == null)
			{
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Both row types use the same level-1 layout; headers are told apart only by the
				// colours and bold text set below.
				switch (item.itemType)
				{
					case 0:
						inflater.inflate(R.layout.opgawe_header_level_1_item, parent, false);
						view = inflater.inflate(R.layout.opgawe_level_1_item, parent, false);
						break;

					case 1:
						view = inflater.inflate(R.layout.opgawe_level_1_item, parent, false);
						break;
				}
			}

			// view stays null here only when an itemType other than 0 or 1 meets a missing
			// convertView.
			if (view != null)
			{
				text = view.findViewById(R.id.text1);
				text.setText(item.label);

				// Colours are reset on every call because a recycled row keeps whatever colours it
				// had before.
				view.setBackgroundColor(bg);
				text.setTextColor(fg);

				if (item.itemType == 0)
				{
					// Headers invert the scheme: secondary text colour as background, inverse text
					// colour, bold.
					view.setBackgroundColor(Utils.getSecondaryTextColor(context, theme));
					text.setTextColor(Utils.getInverseTextColor(context, theme));
					text.setTypeface(null, Typeface.BOLD);
				}
			}

			return view;
		}

		//------------------------------------------------------------------------------------------

		@Override
		public int getViewTypeCount()
		{
		return 2;
		}

		//------------------------------------------------------------------------------------------

		// needed to stop the selector on the header entries
		@Override
		public boolean isEnabled(int position)
		{
		// Type 0 rows are headers, so they are neither highlighted nor clickable.
		return getItemViewType(position) != 0;
		}

		//------------------------------------------------------------------------------------------

	} /* end of SongListAdapter */

	//----------------------------------------------------------------------------------------------

} /* end of LiedKeuse2Activity */
