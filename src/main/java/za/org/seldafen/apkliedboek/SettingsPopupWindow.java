/*
 * A popup for choosing the colour theme, font and text size. Each button click updates the
 * matching field, restyles the buttons and tells the OpgaweListener at once. When the popup is
 * dismissed, the current theme, font and size are written to the "SettingsFile" shared preferences
 * and the listener's onDismiss is called. If fonts are not selectable, the size and font buttons
 * are greyed out or disabled and their highlight is never touched.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

public class SettingsPopupWindow extends PopupWindow {
    /**
     * Set once in the constructor from the inflated layout. The click listeners tell which button
     * was pressed by comparing against these references.
     */
    Button georgiaButton, palatinoButton, decreaseButton, increaseButton, blackOnWhiteButton, whiteOnBlackButton, sepiaButton;

    MainViewActivity.Theme theme;
    /**
     * Held as a decimal integer string such as "18", because it is parsed with Integer.parseInt on
     * each size click.
     */
    String textSize;
    String font;
    Context context;
    boolean fontSelectable;
    private OpgaweListener listener;

    /**
     * Shared by the three theme buttons. A view that matches none of them leaves the theme as it
     * was, and the listener is still notified.
     */
    View.OnClickListener themeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == blackOnWhiteButton)
                theme = MainViewActivity.Theme.blackOnWhite;
            else if (v == whiteOnBlackButton)
                theme = MainViewActivity.Theme.whiteOnBlack;
            else if (v== sepiaButton)
                theme = MainViewActivity.Theme.sepia;

            // this here is the anonymous listener, so the log tag is its class name, not the
            // popup's.
            Utils.logMessage(this.getClass().toString(), "onClick", "theme=" + theme.toString());
            // The button highlight is refreshed before the listener is told, so the popup already
            // shows the new choice when the listener reacts.
            updateButtons();
            listener.onThemeChanged(theme);
        }
    };

    View.OnClickListener fontListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each branch sets font to its own string value. A click from any other view keeps the
            // current font, and the listener is still notified.
            if(v.equals(palatinoButton)){
                font = "Arial";
                Utils.logMessage(this.getClass().toString(), "OnClickFont", "clicked palatino");
            }else if(v.equals(georgiaButton)){
                font = "Georgia";
                Utils.logMessage(this.getClass().toString(), "OnClickFont", "clicked georgia");
            }
            updateButtons();
            listener.onFontChanged(font);
        }
    };

    /**
     * Changes the size by one step with no upper or lower bound. For example, "18" becomes "19" on
     * increase and "17" on decrease. The button highlight is not refreshed here.
     */
    View.OnClickListener textSizeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Throws NumberFormatException if textSize is not a plain integer string.
            int newSize = Integer.parseInt(textSize);
            if(v.equals(increaseButton)){
                Utils.logMessage(this.getClass().toString(), "OnClickTextSize", "clicked increase");
                newSize += 1;
            }else if(v.equals(decreaseButton)){
                Utils.logMessage(this.getClass().toString(), "OnClickTextSize", "clicked decrease");
                newSize -= 1;
            }
            textSize = String.valueOf(newSize);
            listener.onFontSizeChanged(textSize);
        }
    };

    /**
     * Runs on every dismissal, so the choices are saved even if the user only looked and changed
     * nothing.
     */
    PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener(){

        @Override
        public void onDismiss() {
            Utils.logMessage(this.getClass().toString(), "onDismiss", "popup will dimiss, save setings");
            SharedPreferences userprefs = context.getSharedPreferences("SettingsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userprefs.edit();
            Utils.logMessage(this.getClass().toString(), "onDismiss", "writing user pref");
            editor.putString("theme", theme.toString());
            editor.putString("agterwerkFont", font);
            editor.putString("agterwerkFontSize", textSize);
            // commit writes synchronously before the listener is told, so anything the listener
            // reads from the preferences already sees the new values.
            editor.commit();
            listener.onDismiss();
        }
    };

    /**
     * theme, font and textSize are the values currently in force, and they are shown as the
     * starting selection. fontSelectable decides whether the size and font buttons respond at all.
     */
    public SettingsPopupWindow(Context context, OpgaweListener listener, MainViewActivity.Theme theme,  String font, String textSize, boolean fontSelectable) {
        super(context);
        this.context = context;
        this.theme = theme;
        this.font = font;
        this.textSize = textSize;
        this.fontSelectable = fontSelectable;
        Utils.logMessage(getClass().toString(), "SettingsPopupWindow", "setting layout");

        // inflate the layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the popup window, not a view tree, hosts the content.
        View view = inflater.inflate(R.layout.activity_agterwerk_settings, null);
        this.setContentView(view);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        // set listeners
        setOnDismissListener(dismissListener);

        // set controls
        decreaseButton= view.findViewById(R.id.b_decrease);
        increaseButton = view.findViewById(R.id.b_increase);
        georgiaButton = view.findViewById(R.id.b_georgia);
        palatinoButton = view.findViewById(R.id.b_palatino);
        blackOnWhiteButton = view.findViewById(R.id.b_blackonwhite);
        whiteOnBlackButton = view.findViewById(R.id.b_whiteonblack);
        sepiaButton = view.findViewById(R.id.b_sepia);

        // When fonts are not selectable, the size and font buttons are disabled, so the click
        // listeners attached below never fire for them.
        if(!fontSelectable){
            Utils.greyOutButton(increaseButton);
            Utils.greyOutButton(decreaseButton);
            Utils.disableButton(context, georgiaButton);
            Utils.disableButton(context,palatinoButton);
        }

        // set onclick listeners
        increaseButton.setOnClickListener(textSizeListener);
        decreaseButton.setOnClickListener(textSizeListener);
        georgiaButton.setOnClickListener(fontListener);
        palatinoButton.setOnClickListener(fontListener);
        blackOnWhiteButton.setOnClickListener(themeListener);
        whiteOnBlackButton.setOnClickListener(themeListener);
        sepiaButton.setOnClickListener(themeListener);

        // Assigned before any click or dismissal can happen, because the popup is not shown until
        // after construction.
        this.listener = listener;

        // Highlights the starting theme and font. This needs every button already looked up, which
        // is why it comes last.
        updateButtons();

        Utils.logMessage(getClass().toString(), "SettingsPopupWindow", "Done setup");
    }

    /**
     * Exactly one theme button gets its "selected" background. A theme with no matching branch
     * leaves all three backgrounds as they were.
     */
    private void updateButtons(){
        if (theme== MainViewActivity.Theme.whiteOnBlack) {
            whiteOnBlackButton.setBackgroundResource(R.drawable.rounded_black_button_selected);
            blackOnWhiteButton.setBackgroundResource(R.drawable.rounded_white_button);
            sepiaButton.setBackgroundResource(R.drawable.rounded_sepia_button);
        }else if(theme == MainViewActivity.Theme.blackOnWhite){
            whiteOnBlackButton.setBackgroundResource(R.drawable.rounded_black_button);
            blackOnWhiteButton.setBackgroundResource(R.drawable.rounded_white_button_selected);
            sepiaButton.setBackgroundResource(R.drawable.rounded_sepia_button);
        }else if(theme== MainViewActivity.Theme.sepia){
            whiteOnBlackButton.setBackgroundResource(R.drawable.rounded_black_button);
            blackOnWhiteButton.setBackgroundResource(R.drawable.rounded_white_button);
            sepiaButton.setBackgroundResource(R.drawable.rounded_sepia_button_selected);
        }

        // When fonts are selectable, any font other than "Georgia" highlights the palatino button.
        if(fontSelectable){
            if(font.equals("Georgia")){
                georgiaButton.setBackgroundResource(R.drawable.rounded_white_button_selected);
                palatinoButton.setBackgroundResource(R.drawable.rounded_white_button);
            }else{
                georgiaButton.setBackgroundResource(R.drawable.rounded_white_button);
                palatinoButton.setBackgroundResource(R.drawable.rounded_white_button_selected);
            }
        }
    }
}
