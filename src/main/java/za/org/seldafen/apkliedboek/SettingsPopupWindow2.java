/*
 * Shows a popup of reading settings for text size, font, colour theme and alignment, starting from
 * the values passed to the constructor. Each button click updates the matching field and reports
 * the new value to the OpgaweListener at once, so the reader can restyle while the popup is open.
 * Every click except a text size change also refreshes the selected-button highlights through
 * updateButtons. Nothing is stored until the popup is dismissed; the dismiss listener then writes
 * all four current values to the "SettingsFile" preferences and notifies the callback. The
 * listeners, updateButtons and the dismiss listener all share the same fields, so theme, font and
 * textAlignment must be non-null from construction on.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

public class SettingsPopupWindow2 extends PopupWindow {

    /**
     * Receives every change and the dismissal; it is assigned near the end of the constructor,
     * once all listeners are attached.
     */
    private OpgaweListener callback;
    MainViewActivity.Theme theme;
    /**
     * fontSize is kept as a decimal integer string, such as "18", because the text size listener
     * parses it and the dismiss listener stores it as a string.
     */
    String font, fontSize, textAlignment;
    Context context;

    Button increaseButton, decreaseButton, georgiaButton, palatinoButton, blackOnWhiteButton, whiteOnBlackButton, sepiaButton;
    ImageButton alignLeftButton, alignCenterButton, alignRightButton;

    /**
     * Maps the clicked image button to "left", "center" or "right" by reference comparison; any
     * other view leaves textAlignment as it was but still refreshes the highlights and notifies
     * the callback.
     */
    View.OnClickListener alignmentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == alignLeftButton) {
                textAlignment = "left";
            }
            else {
                if (v == alignCenterButton) {
                    textAlignment = "center";
                }
                else {
                    if (v == alignRightButton) {
                        textAlignment = "right";
                    }
                }
            }

            Utils.logMessage(getClass().toString(), "onClick", "textAlignment=" + textAlignment);

            updateButtons();

            // The callback is notified on every click even when nothing changed, so tapping the
            // centre button twice sends "center" twice.
            callback.onTextAlignmentChanged(textAlignment);
        }
    };

    View.OnClickListener themeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern as the alignment listener: an unknown view keeps the current theme, yet
            // the callback still receives it.
            if (v == blackOnWhiteButton) {
                theme = MainViewActivity.Theme.blackOnWhite;
            }
            else {
                if (v == whiteOnBlackButton) {
                    theme = MainViewActivity.Theme.whiteOnBlack;
                }
                else {
                    if (v == sepiaButton) {
                        theme = MainViewActivity.Theme.sepia;
                    }
                }
            }

            // theme.toString() needs a non-null theme, which has to come from the constructor
            // argument.
            Utils.logMessage(getClass().toString(), "onClick", "theme=" + theme.toString());

            updateButtons();

            callback.onThemeChanged(theme);
        }
    };

    /**
     * Any view other than these two buttons keeps the current font and still calls onFontChanged.
     */
    View.OnClickListener fontListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(palatinoButton)) {
                font = "Arial";
                Utils.logMessage(getClass().toString(), "OnClickFont", "clicked palatino");
            }
            else {
                if (v.equals(georgiaButton)){
                    font = "Georgia";
                    Utils.logMessage(getClass().toString(), "OnClickFont", "clicked georgia");
                }
            }

            // updateButtons selects the georgia button only for the exact string "Georgia"; every
            // other font value, including the one stored for the palatino button, highlights the
            // palatino button.
            updateButtons();

            callback.onFontChanged(font);
        }
    };

    View.OnClickListener textSizeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The stored size is parsed on each click, so a non-numeric fontSize makes
            // Integer.parseInt throw NumberFormatException here.
            int currentSize = Integer.parseInt(fontSize);

            if (v.equals(increaseButton)) {
                currentSize++;
                Utils.logMessage(getClass().toString(), "OnClickTextSize", "clicked increase");
            }
            else {
                if (v.equals(decreaseButton)){
                    currentSize--;
                    Utils.logMessage(getClass().toString(), "OnClickTextSize", "clicked decrease");
                }
            }

            // Each click moves the size by exactly one and turns it back into text, so "18"
            // becomes "19" on increase. The size buttons have no selected state, so updateButtons
            // is not called.
            fontSize = String.valueOf(currentSize);
            callback.onFontSizeChanged(fontSize);
        }
    };

    // get *and save* all shared preferences
    PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            Utils.logMessage(getClass().toString(), "onDismiss", "popup will dimiss, save setings");

            // Writes all four values to the private "SettingsFile" store under the keys theme,
            // font, fontSize and textAlignment. The theme is saved by its toString form.
            SharedPreferences sharedPref = context.getSharedPreferences("SettingsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            Utils.logMessage(getClass().toString(), "onDismiss", "writing user pref");
            editor.putString("theme", theme.toString());
            editor.putString("font", font);
            editor.putString("fontSize", fontSize);
            editor.putString("textAlignment", textAlignment);
            // commit writes synchronously, so the saved values are already in place when
            // callback.onDismiss runs.
            editor.commit();

            callback.onDismiss();
        }
    };

    /**
     * Class constructor
     * @param context   Activity context in which the popup is shown
     */
    public SettingsPopupWindow2(Context context, OpgaweListener callback, MainViewActivity.Theme theme, String fontType, String fontSize,
                                String textAlignment, boolean enableStyling) {
        super(context);
        this.context = context;

        this.theme = theme;
        this.font = fontType;
        this.fontSize = fontSize;
        this.textAlignment = textAlignment;

        Utils.logMessage(getClass().toString(), "SettingsPopupWindow", "setting layout");

        // The layout is inflated with no parent, so the popup's size comes from the wrap-content
        // height and width set next.
        View contentView = LayoutInflater.from(context).inflate(R.layout.activity_settings, null);
        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Registering here means that every dismissal, however it is triggered, saves the
        // settings.
        setOnDismissListener(dismissListener);

        decreaseButton = contentView.findViewById(R.id.b_decrease);
        increaseButton = contentView.findViewById(R.id.b_increase);
        georgiaButton = contentView.findViewById(R.id.b_georgia);
        palatinoButton = contentView.findViewById(R.id.b_palatino);
        blackOnWhiteButton = contentView.findViewById(R.id.b_blackonwhite);
        whiteOnBlackButton = contentView.findViewById(R.id.b_whiteonblack);
        sepiaButton = contentView.findViewById(R.id.b_sepia);

        alignLeftButton = contentView.findViewById(R.id.b_alignleft);
        alignCenterButton = contentView.findViewById(R.id.b_alignCenter);
        alignRightButton = contentView.findViewById(R.id.b_alignright);

        // With styling off, the size and font buttons are disabled and the alignment buttons
        // greyed out. The theme buttons stay active, and listeners are still attached to all
        // buttons below.
        if (!enableStyling) {
            Utils.disableButton(context, decreaseButton);
            Utils.disableButton(context, increaseButton);
            Utils.disableButton(context, georgiaButton);
            Utils.disableButton(context, palatinoButton);

            Utils.greyOutImageButton(alignLeftButton);
            Utils.greyOutImageButton(alignCenterButton);
            Utils.greyOutImageButton(alignRightButton);
        }

        increaseButton.setOnClickListener(textSizeListener);
        decreaseButton.setOnClickListener(textSizeListener);
        georgiaButton.setOnClickListener(fontListener);
        palatinoButton.setOnClickListener(fontListener);
        blackOnWhiteButton.setOnClickListener(themeListener);
        whiteOnBlackButton.setOnClickListener(themeListener);
        sepiaButton.setOnClickListener(themeListener);
        alignLeftButton.setOnClickListener(alignmentListener);
        alignCenterButton.setOnClickListener(alignmentListener);
        alignRightButton.setOnClickListener(alignmentListener);

        this.callback = callback;

        // Draws the initial selection from the passed values; a null font or textAlignment would
        // first fail here.
        updateButtons();

        Utils.logMessage(getClass().toString(), "SettingsPopupWindow", "Done setup");
    }

    /**
     * Marks one button per group as selected by swapping drawables. Any font other than "Georgia"
     * selects palatino. A theme or alignment that matches none of its three values leaves that
     * group's backgrounds unchanged.
     */
    private void updateButtons() {
        if (font.equals("Georgia")) {
            georgiaButton.setBackgroundResource(R.drawable.rounded_white_button_selected);
            palatinoButton.setBackgroundResource(R.drawable.rounded_white_button);
        }
        else {
            georgiaButton.setBackgroundResource(R.drawable.rounded_white_button);
            palatinoButton.setBackgroundResource(R.drawable.rounded_white_button_selected);
        }

        // Each theme button keeps its own colour drawable and only switches between its plain
        // variant and its _selected variant.
        if (theme == MainViewActivity.Theme.whiteOnBlack) {
            whiteOnBlackButton.setBackgroundResource(R.drawable.rounded_black_button_selected);
            blackOnWhiteButton.setBackgroundResource(R.drawable.rounded_white_button);
            sepiaButton.setBackgroundResource(R.drawable.rounded_sepia_button);
        }
        else {
            if (theme == MainViewActivity.Theme.blackOnWhite) {
                whiteOnBlackButton.setBackgroundResource(R.drawable.rounded_black_button);
                blackOnWhiteButton.setBackgroundResource(R.drawable.rounded_white_button_selected);
                sepiaButton.setBackgroundResource(R.drawable.rounded_sepia_button);
            }
            else {
                if (theme == MainViewActivity.Theme.sepia) {
                    whiteOnBlackButton.setBackgroundResource(R.drawable.rounded_black_button);
                    blackOnWhiteButton.setBackgroundResource(R.drawable.rounded_white_button);
                    sepiaButton.setBackgroundResource(R.drawable.rounded_sepia_button_selected);
                }
            }
        }

        if (textAlignment.equals("left")) {
            alignLeftButton.setBackgroundResource(R.drawable.rounded_white_button_selected);
            alignCenterButton.setBackgroundResource(R.drawable.rounded_white_button);
            alignRightButton.setBackgroundResource(R.drawable.rounded_white_button);
        }
        else {
            if (textAlignment.equals("center")) {
                alignLeftButton.setBackgroundResource(R.drawable.rounded_white_button);
                alignCenterButton.setBackgroundResource(R.drawable.rounded_white_button_selected);
                alignRightButton.setBackgroundResource(R.drawable.rounded_white_button);
            }
            else {
                if (textAlignment.equals("right")) {
                    alignLeftButton.setBackgroundResource(R.drawable.rounded_white_button);
                    alignCenterButton.setBackgroundResource(R.drawable.rounded_white_button);
                    alignRightButton.setBackgroundResource(R.drawable.rounded_white_button_selected);
                }
            }
        }
    }
}
