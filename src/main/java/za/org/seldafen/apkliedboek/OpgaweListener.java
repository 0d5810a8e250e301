package za.org.seldafen.apkliedboek;

/**
 * Callbacks the list page uses to tell its host about opening, searching, theme binding, selection
 * and dismissal.
 */
public interface OpgaweListener {

	public void onOpen(String path);
	public void onSearch(String keywords);
	public void onBind(MainViewActivity.Theme theme);
	public void onSelect(String path);
	public void onDismiss();
	
}
