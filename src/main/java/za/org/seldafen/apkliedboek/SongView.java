/*
 * Shows one verse of a song in a WebView by loading an HTML template from the mounted OBB file and
 * filling it through JavaScript. The constructor asks the shared ObbManager whether the file is
 * mounted. If it is, the song loads at once. If not, MountDelayTask waits 100 ms, setupObbMount
 * starts the mount when the file is available, and onMountStateChanged loads the song once a
 * non-empty mount path arrives. loadSong builds songText from the SongDatabaseHelper lines before
 * starting the page load. onPageFinished then injects that text and applies the theme, font, size
 * and alignment. applyUserTheme can be called again after the public style fields change, to
 * restyle a page that is already loaded.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.List;

public class SongView extends LinearLayout implements ObbManager.MountListener {
    private Context context;
    private DataSourceItem songItem;
    private WebView webView;
    public MainViewActivity.Theme theme;
    /**
     * These are read by applyUserTheme each time it runs; fontSize is a pixel count as text, such
     * as "18".
     */
    public String font, fontSize, textAlignment;
    private String songText;
    private String pageUrl;
    /**
     * Root of the mounted OBB; loadSong builds the template URL from it, so it must be set before
     * loadSong runs.
     */
    private String obbPath;
    ObbManager obbManager;

    public SongView(Context mcontext, DataSourceItem item, MainViewActivity.Theme currentTheme, String currentFont, String currentFontSize, String currentTextAlignment) {
        super(mcontext);

        Utils.logMessage(getClass().toString(), "SongView", "initialised, inflating view");

        context = mcontext;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.viewpager_item_song, this, true);

        songItem = item;
        theme = currentTheme;
        font = currentFont;
        fontSize = currentFontSize;
        textAlignment = currentTextAlignment;

        // This view registers itself as the mount listener, so onMountStateChanged is how it
        // reaches loadSong when the file is not yet mounted.
        obbManager = ObbManager.getInstance(context, this);

        if (obbManager.isMounted()) {
            Utils.logMessage(getClass().toString(), "SongView", "obb mounted");

            obbPath = obbManager.getMountPath();

            loadSong();
        }
        else {
            // The mount is started only after a short background wait, through MountDelayTask's
            // onPostExecute.
            new MountDelayTask().execute();
        }
    }

    private void loadSong() {
        // Create a web client to use in our web view
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                Utils.logMessage(getClass().toString(), "onLoadResource", "started loading resource =" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Utils.logMessage(getClass().toString(), "onPageFinished", "url = " + url);

                // Both calls need the template's script functions, which exist only once the page
                // has finished loading.
                injectSongText();

                applyUserTheme();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Utils.logMessage(getClass().toString(), "onPageStarted", "started loading url = " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Utils.logMessage(getClass().toString(), "onReceivedError", description);
            }
        };

        Utils.logMessage(getClass().toString(), "SongView", "getting webview");
        webView = findViewById(R.id.songWebView);
        if (webView == null) {
            Utils.logMessage(getClass().toString(), "init", "using this resulted in null object");
        }

        Utils.logMessage(getClass().toString(), "init", "enabling javascript and zoom");
        try {
            WebSettings webSettings = webView.getSettings();
            // JavaScript must be enabled for the evaluateJavascript calls that fill and style the
            // page.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setBuiltInZoomControls(true);
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            webSettings.setDisplayZoomControls(false);
            webSettings.setDefaultTextEncodingName("utf-8");
        }
        catch (Exception e) {
            Utils.logMessage(getClass().toString(), "init", "EXCEPTION - " + e.getMessage());
        }
        Utils.logMessage(getClass().toString(), "init", "done enabling javascript");

        Utils.logMessage(getClass().toString(), "init", "getting datasource item");
        pageUrl = Utils.joinPath(obbPath, "Templates");
        pageUrl = Utils.joinPath(pageUrl, "Template_Verse_Android.html");
        pageUrl = "file://" + pageUrl;

        SongDatabaseHelper db = SongDatabaseHelper.getInstance(context);
        // Fetches the lines of the one verse this item names, by section, song number, version and
        // index.
        List<String> lines = db.getLinesForVerse(songItem.section, songItem.songNumber, songItem.version, songItem.index);
        // append title
        songText = "<h1>" + songItem.title.replaceAll("\"", "\\\\\"") + " vers " + String.valueOf(songItem.version) + "</h1>\\n";
        // append song lines
        for (String s : lines) {
            // songText is later placed inside a double-quoted JavaScript string, so each quote
            // becomes \" and each line ends with the two characters backslash and n. For example,
            // say "Amen" becomes say \"Amen\", and a title Lied 5 with version 2 gives <h1>Lied 5
            // vers 2</h1>\n.
            if (s.contains("\""))
                s = s.replaceAll("\"", "\\\\\"");
            songText = songText + "<p>" +  s + "</p>\\n";
        }

        // The client is attached before loadUrl so that its onPageFinished fires for this load;
        // songText is already complete by then.
        webView.setWebViewClient(webClient);
        webView.loadUrl(pageUrl);
    }

    /**
     * Inject the verse text into the webView.
     */
    private void injectSongText() {
        Utils.logMessage(getClass().toString(), "setSongText", "injecting song text");
        // Wraps songText in double quotes as the argument to the template's setSongText, giving
        // for example setSongText("<h1>...</h1>\n<p>...</p>\n").
        String jsFunction = "setSongText(" + "\"" + songText + "\")";
        Utils.logMessage(getClass().toString(), "setSongText", "function=" + jsFunction);
        webView.evaluateJavascript(jsFunction, null);
    }

    /**
     * Starts the mount only when the status is AVAILABLE; any other status does nothing, and
     * loading then waits for onMountStateChanged.
     */
    private void setupObbMount() {
        Utils.logMessage(getClass().toString(), "setupObbMount", "entered");
        ObbManager.ObbStatus status = obbManager.getStatus();
        if (status == ObbManager.ObbStatus.AVAILABLE) {
            Utils.logMessage(getClass().toString(), "setupOBBMount", "obb is available");

            Utils.logMessage(getClass().toString(), "setupOBBMount", "obb not mounted so initiating mount");

            obbManager.mountObb();
        }
    }

    /**
     * Apply the user's theme, font, font size and text alignment
     */
    public void applyUserTheme() {
        Utils.logMessage(getClass().toString(), "applyUserTheme", "applying user theme");
        // No page is loaded until the file is mounted; onPageFinished applies these fields then.
        if (webView == null) return;

        // apply background
        String jsFunction = theme.toString() + "()";
        Utils.logMessage(getClass().toString(), "applyUserTheme", "function=" + jsFunction);
        // The theme's string form is called as a script function with no arguments, so the
        // template needs a function of exactly that name; a theme printing as sepia calls sepia().
        webView.evaluateJavascript(jsFunction, null);

        // apply font
        jsFunction = "applyFont(\"" + font + "\")";
        Utils.logMessage(getClass().toString(), "applyUserTheme", "function=" + jsFunction);
        webView.evaluateJavascript(jsFunction, null);

        // apply font size
        jsFunction = "applyFontSize(\"" + fontSize + "px\")";
        Utils.logMessage(getClass().toString(), "applyUserTheme", "function=" + jsFunction);
        // A size of "18" is sent as applyFontSize("18px").
        webView.evaluateJavascript(jsFunction, null);

        // apply text alignment
        jsFunction = "applyTextAllignment(\"" + textAlignment + "\")";
        Utils.logMessage(getClass().toString(), "applyUserTheme", "function=" + jsFunction);
        webView.evaluateJavascript(jsFunction, null);
    }

    @Override
    public void onMountStateChanged(String mountPath, int status) {
        // The path is stored even when it is null or empty, but only a non-empty path loads the
        // song; the status argument is not checked.
        obbPath = mountPath;

        if (mountPath != null && mountPath.length() > 0)
            loadSong();
    }

    /**
     * Waits briefly in the background, then sets up the OBB mount.
     */
    protected class MountDelayTask extends AsyncTask<Void, Void, Void> {
        /**
         * A fixed 100 ms pause before mounting; if the sleep is interrupted, the exception is
         * ignored and the mount still goes ahead.
         */
        int delayMillis = 100;
        public MountDelayTask() {}
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(delayMillis);
            }
            catch (Exception e) {

            }
            return null;
        }
        @Override
        protected void onPostExecute(Void param) {
            // onPostExecute runs on the UI thread, so the mount is started from there rather than
            // from the background thread.
            setupObbMount();
        }
    }
}
