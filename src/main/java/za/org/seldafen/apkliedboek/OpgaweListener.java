package za.org.seldafen.apkliedboek;

/**
 * Callbacks the settings popups use to report a new text alignment, font size, theme or font, and
 * their dismissal.
 */
public interface OpgaweListener {

	public void onTextAlignmentChanged(String alignment);
	public void onFontSizeChanged(String size);
	public void onThemeChanged(MainViewActivity.Theme theme);
	public void onFontChanged(String font);
	public void onDismiss();
	
}
