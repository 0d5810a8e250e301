/*
 * Fills a slide with a logo on a coloured background chosen from the user's theme. The constructor
 * inflates the layout into this view, finds the logo and root views, and then themes them. The
 * theme field can be changed and applyTheme called again to restyle.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Interslide view showing the logo in the colours of the user's theme
 */
public class InterslideView extends LinearLayout {
    public MainViewActivity.Theme theme;
    private Context context;
    private ImageView logoImage;
    private LinearLayout rootView;

    public InterslideView(Context context, MainViewActivity.Theme theme) {
        super(context);
        this.context = context;
        Utils.logMessage(getClass().toString(), "InterslideView", "initialised, inflating view");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as parent with attach set to true adds the layout's views as children of
        // this view, so the findViewById calls below can find them.
        inflater.inflate(R.layout.viewpager_item_interslide, this, true);
        this.theme = theme;
        logoImage = findViewById(R.id.imageViewInterSlide);
        rootView = findViewById(R.id.interslideRootView);
        applyTheme();
    }

    public void applyTheme() {
        Utils.logMessage(this.getClass().toString(), "applyUserTheme", "applying user theme");

        rootView.setBackgroundColor(Utils.getActionBarBgColor(context, theme));

        // A theme with no matching branch leaves the logo image unchanged, but the background
        // colour is still set.
        if (theme == MainViewActivity.Theme.blackOnWhite)
            logoImage.setImageResource(R.drawable.logo_interslide);
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            logoImage.setImageResource(R.drawable.logo_interslide_black);
        else if (theme == MainViewActivity.Theme.sepia)
            logoImage.setImageResource(R.drawable.logo_interslide_sepia);
    }
}
