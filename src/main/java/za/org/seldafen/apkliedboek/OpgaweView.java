/*
 * Shows a fixed menu as a themed list inside a layout that is inflated into this view. The
 * constructor inflates the layout, attaches an adapter over the static menuItems array and then
 * applies the theme. applyTheme stores the colours in fields, and the adapter reads those fields
 * each time it binds a row. Each item's level picks its row layout and whether the row can be
 * tapped: level 0 rows are drawn as bold headers and cannot be selected, while level 1 rows are
 * plain selectable entries.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class OpgaweView extends LinearLayout {
	
	public MainViewActivity.Theme theme; 
	private int backgroundColor; 
	private int textColor;
	
	ListView listView;
	Context context;
	private OpgaweAdapter adapter; 
	
	/**
	 * Level 0 marks a header row and level 1 a selectable entry. The adapter uses the level both
	 * as the view type and for isEnabled, so every level must stay within 0 to 3 to fit
	 * getViewTypeCount.
	 */
	public static final ExpansionFileRef[] menuItems = new ExpansionFileRef[] {
		new ExpansionFileRef("Soek",0),
		new ExpansionFileRef("Soek deur Psalms",1),
		new ExpansionFileRef("Soek deur Gesange",1),
		new ExpansionFileRef("Agterwerke",0),
		new ExpansionFileRef("Rubrisering",1),
		new ExpansionFileRef("Formuliere",1),
		new ExpansionFileRef("Belydenisskrifte",1),
		new ExpansionFileRef("Ander",0),
		new ExpansionFileRef("Wie is ons?",1),
		new ExpansionFileRef("Skerm-sluit",1),
	};
	
	public OpgaweView(Context context, MainViewActivity.Theme theme) {
		super(context);
		this.context = context;
		this.theme = theme;
		
		Utils.logMessage(getClass().toString(), "OpgaweView", "initialised, inflating view");
	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout as a child of this view, so the findViewById
        // calls that follow search inside it.
        inflater.inflate(R.layout.viewpager_opgawe_view, this, true);

        listView = findViewById(R.id.lv_opgawe);
        if (listView==null) {
        	Utils.logMessage(getClass().toString(), "OpgaweView", "listView was null");
        	return;
        }
        
        adapter = new OpgaweAdapter();
                
        listView.setAdapter(adapter);
        
        applyTheme();      
	}

	/**
	 * Needs listView and adapter set; callers may run it again after theme changes so
	 * colours are re-read and rows redrawn.
	 */
	public void applyTheme() {		
		backgroundColor = Utils.getContentBgColor(context, theme);
		textColor = Utils.getContentTextColor(context, theme);
		
		findViewById(R.id.container).setBackgroundColor(backgroundColor);
		
		listView.setDivider(new ColorDrawable(Utils.getIconColor(context, theme)));
		listView.setDividerHeight(1);
		
		// Rebinding the existing rows pushes the new colours into views already on screen, because
		// getView reads backgroundColor and textColor on every call.
		adapter.notifyDataSetChanged();
	}
	
	private class OpgaweAdapter extends BaseAdapter {
							
		@Override
		public int getCount() {		
			return menuItems.length;
		}

		@Override
		public Object getItem(int index) {			
			return menuItems[index];
		}

		@Override
		public long getItemId(int index) {			
			return index;
		}
		
		@Override
		public int getItemViewType(int position) {						
			ExpansionFileRef item = menuItems[position];
			// Returning the level as the view type means the list only recycles a row into another
			// row of the same level. For example, the view of the header "Soek" is never handed to
			// "Soek deur Psalms".
			return item.level;
		}

		@Override
		public boolean isEnabled(int position) {
			int level = getItemViewType(position);
			if (level==0 || level==2)
				return false;
			else
				return true;
		}
		
		@Override
		public int getViewTypeCount() {
			return 4;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {	
			
			LayoutInflater inflater = null; 
			ExpansionFileRef item = menuItems[position];
			if (view==null) {
				inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				switch (item.level) {
				case 0:
					inflater.inflate(R.layout.opgawe_header_level_1_item, parent ,false);
					// falls through to the level 1 layout
				case 1: view = inflater.inflate(R.layout.opgawe_level_1_item, parent, false);
				break;
				case 2: view = inflater.inflate(R.layout.opgawe_header_level_2_item, parent, false);
				break;
				case 3: view = inflater.inflate(R.layout.opgawe_level_2_item, parent, false);
				break;
				}
			}
			
			if (view==null) return null;
			
			// Colours are set on every bind, not only when a row is inflated, so a recycled row
			// also picks up a theme applied after it was created.
			view.setBackgroundColor(backgroundColor);
			TextView textView = view.findViewById(R.id.text1);
			textView.setText(item.label);
			textView.setTextColor(textColor);
			
			// The header colours and bold type override the defaults set just above for all rows.
			if (item.level==0) {
				//headers
				view.setBackgroundColor(Utils.getHeaderColor(context, theme));
				textView.setTextColor(Utils.getInverseTextColor(context, theme));
				textView.setTypeface(null, Typeface.BOLD);
			}
				
			return view;
		}	
	}
	
	
}
