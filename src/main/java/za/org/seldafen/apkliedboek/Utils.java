/*
 * Maps a display theme to colours and applies them to menu items, buttons, edit texts and other
 * views, alongside small helpers for alerts, paths, dp conversion, asset reading and logging. Each
 * colour getter compares the theme with blackOnWhite, whiteOnBlack and sepia and returns either a
 * fixed Color constant or a colour resource resolved through ContextCompat. Any other value,
 * including null, falls through to a fixed default. The styling methods call these getters, so
 * changing one getter changes every widget styled from it. The only shared state is the two static
 * logging flags that logMessage checks on each call.
 */
package za.org.seldafen.apkliedboek;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

public class Utils {
    /**
     * No code in this class sets either flag, so as written logMessage neither writes to logcat
     * nor forwards entries to FileLogger.
     */
    private static boolean debugLogEnabled = false;
    private static boolean remoteLogEnabled = false;

    /**
     * Resolves the action bar foreground resource for the theme; for example, whiteOnBlack picks
     * R.color.black_actionbar_fg, which ContextCompat.getColor turns into an ARGB int.
     */
    public static int getActionBarTextColor(Context context, MainViewActivity.Theme theme)
    {
        // The -1 is never resolved, because the final else returns before the getColor call.
        int res = -1;
        if (theme == MainViewActivity.Theme.blackOnWhite)
            res = R.color.white_actionbar_fg;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            res = R.color.black_actionbar_fg;
        else if (theme == MainViewActivity.Theme.sepia)
            res = R.color.sepia_actionbar_fg;
        else
            return Color.BLACK;

        return ContextCompat.getColor(context, res);
    }

    /**
     * Both light and dark themes get Color.LTGRAY; only sepia reads a resource, the same one its
     * action bar text uses.
     */
    public static int getIconColor(Context context, MainViewActivity.Theme theme)
    {
        if (theme == MainViewActivity.Theme.blackOnWhite)
            return Color.LTGRAY;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            return Color.LTGRAY;
        else if (theme == MainViewActivity.Theme.sepia)
            return ContextCompat.getColor(context, R.color.sepia_actionbar_fg);
        else
            return Color.BLACK;
    }

    /**
     * Returns the background color for the action bar based on the current theme
     * */
    public static int getActionBarBgColor(Context context, MainViewActivity.Theme theme)
    {
        int res = -1;
        if (theme == MainViewActivity.Theme.blackOnWhite)
            res = R.color.white_actionbar_bg;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            res = R.color.black_actionbar_bg;
        else if (theme == MainViewActivity.Theme.sepia)
            res = R.color.sepia_actionbar_bg;
        else
            return Color.WHITE;

        return ContextCompat.getColor(context, res);
    }

    public static int getContentTextColor(Context context, MainViewActivity.Theme theme)
    {
        int res = -1;
        if (theme == MainViewActivity.Theme.blackOnWhite)
            res = R.color.white_content_fg;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            res = R.color.black_content_fg;
        else if (theme == MainViewActivity.Theme.sepia)
            res = R.color.sepia_content_fg;
        else
            return Color.BLACK;

        return ContextCompat.getColor(context, res);
    }

    public static int getContentBgColor(Context context, MainViewActivity.Theme theme)
    {
        int res = -1;
        if (theme == MainViewActivity.Theme.blackOnWhite)
            res = R.color.white_content_bg;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            res = R.color.black_content_bg;
        else if (theme == MainViewActivity.Theme.sepia)
            res = R.color.sepia_content_bg;
        else
            return Color.WHITE;

        return ContextCompat.getColor(context, res);
    }

    /**
     * All three named themes resolve R.color.black_hint_text; only an unmatched theme gets
     * Color.DKGRAY.
     */
    public static int getHintTextColor(Context context, MainViewActivity.Theme theme)
    {
        if (theme == MainViewActivity.Theme.blackOnWhite)
            return ContextCompat.getColor(context, R.color.black_hint_text);
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            return ContextCompat.getColor(context, R.color.black_hint_text);
        else if (theme == MainViewActivity.Theme.sepia)
            return ContextCompat.getColor(context, R.color.black_hint_text);
        else
            return Color.DKGRAY;
    }

    /**
     * blackOnWhite and whiteOnBlack both resolve R.color.white_actionbar_bg here, and only sepia
     * differs.
     */
    public static int getHeaderColor(Context context, MainViewActivity.Theme theme)
    {
        if (theme == MainViewActivity.Theme.blackOnWhite)
            return ContextCompat.getColor(context, R.color.white_actionbar_bg);
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            return ContextCompat.getColor(context, R.color.white_actionbar_bg);
        else if (theme == MainViewActivity.Theme.sepia)
            return ContextCompat.getColor(context, R.color.sepia_actionbar_bg);
        else
            return Color.WHITE;
    }

    /**
     * Used by styleButton for the one-pixel outline of its background shape.
     */
    public static int getBorderColor(Context context, MainViewActivity.Theme theme)
    {
        if (theme == MainViewActivity.Theme.blackOnWhite)
            return Color.DKGRAY;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            return Color.LTGRAY;
        else if (theme == MainViewActivity.Theme.sepia)
            return ContextCompat.getColor(context, R.color.sepia_content_fg);
        else
            return Color.DKGRAY;
    }

    public static int getSecondaryTextColor(Context context, MainViewActivity.Theme theme)
    {
        if (theme == MainViewActivity.Theme.blackOnWhite)
            return Color.LTGRAY;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            return Color.DKGRAY;
        else if (theme == MainViewActivity.Theme.sepia)
            return ContextCompat.getColor(context, R.color.sepia_content_fg);
        else
            return Color.LTGRAY;
    }

    public static int getInverseTextColor(Context context, MainViewActivity.Theme theme)
    {
        if (theme == MainViewActivity.Theme.blackOnWhite)
            return Color.WHITE;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            return Color.WHITE;
        else if (theme == MainViewActivity.Theme.sepia)
            return ContextCompat.getColor(context, R.color.sepia_content_bg);
        else
            return Color.LTGRAY;
    }

    public static int getButtonFillColor(Context context, MainViewActivity.Theme theme)
    {
        if (theme == MainViewActivity.Theme.blackOnWhite)
            return Color.WHITE;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            return Color.BLACK;
        else if (theme == MainViewActivity.Theme.sepia)
            return ContextCompat.getColor(context, R.color.sepia_content_bg);
        else
            return Color.LTGRAY;
    }

    public static int getInverseFgColor(Context context, MainViewActivity.Theme theme)
    {
        if (theme == MainViewActivity.Theme.blackOnWhite)
            return Color.BLACK;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            return Color.WHITE;
        else if (theme == MainViewActivity.Theme.sepia)
            return ContextCompat.getColor(context, R.color.sepia_content_fg);
        else
            return Color.LTGRAY;
    }

    /**
     * blackOnWhite gets a literal RGB colour (175, 238, 238), not a resource, so it does not
     * follow the colour resource files.
     */
    public static int getHighlightColor(Context context, MainViewActivity.Theme theme)
    {
        if (theme == MainViewActivity.Theme.blackOnWhite)
            return Color.rgb(175, 238, 238);
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            return Color.DKGRAY;
        else if (theme == MainViewActivity.Theme.sepia)
            return ContextCompat.getColor(context, R.color.sepia_content_fg);
        else
            return Color.LTGRAY;
    }

    public static int getAltBgColor(Context context, MainViewActivity.Theme theme)
    {
        if (theme == MainViewActivity.Theme.blackOnWhite)
            return Color.BLACK;
        else if (theme == MainViewActivity.Theme.whiteOnBlack)
            return Color.WHITE;
        else if (theme == MainViewActivity.Theme.sepia)
            return ContextCompat.getColor(context, R.color.sepia_content_bg);
        else
            return Color.LTGRAY;
    }

    /**
     * Expects the item to have an icon, since getIcon's result is dereferenced directly. Recolours
     * the icon with the action bar text colour and re-enables the item.
     */
    public static void tintMenuItemIcon(Context ctx, MenuItem mi, MainViewActivity.Theme theme)
    {
        logMessage("Utils", "enableMenuItemWithImage", "entered");
        mi.setEnabled(true);
        Drawable icon = mi.getIcon();
        // Clearing first drops any earlier filter, for example the grey applied by
        // disableMenuItemWithImage, before the new one is set.
        icon.setColorFilter(null);
        // SRC_IN keeps the icon's alpha shape but replaces every visible pixel's colour with the
        // theme colour.
        icon.setColorFilter(Utils.getActionBarTextColor(ctx, theme), PorterDuff.Mode.SRC_IN);
        mi.setIcon(icon);
    }

    /**
     * Undoes a tint by removing the colour filter, leaving the icon in the colours of its
     * drawable.
     */
    public static void restoreMenuItemIcon( MenuItem mi )
    {
        logMessage("Utils", "enableMenuItemWithImage", "entered");
        mi.setEnabled(true);
        Drawable icon = mi.getIcon();
        icon.setColorFilter(null);
        mi.setIcon(icon);
    }

    /**
     * Only acts when the context is an AppCompatActivity; with a null or other context, nothing
     * changes, not even the enabled state.
     */
    public static void enableMenuItemText(Context ctx, MenuItem mi, MainViewActivity.Theme theme)
    {
        if (ctx == null)
            return;

        if (ctx instanceof android.support.v7.app.AppCompatActivity)
        {
            mi.setEnabled(true);
            // Finds the menu item's view by reusing the item id as a view id; it can be null, for
            // example when the item is shown as an icon or in the overflow menu.
            View v = ((android.support.v7.app.AppCompatActivity)ctx).findViewById(mi.getItemId());
            if (v == null)
                logMessage(ctx.getClass().toString(), "enableTextMenuItem", "v was NULL for menu item");

            // Safe to reach with a null view, because setViewTextColor returns at once on null.
            setViewTextColor(v, getActionBarTextColor(ctx, theme));
        }
    }
    public static void showAlert(Context ctx, String title, String msg)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

        alertDialogBuilder.setTitle(title);
        // Not cancelable, so neither the back key nor a touch outside closes the dialog; only the
        // OK button does.
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.create().show();
    }
    /**
     * Mirrors enableMenuItemText: disables the item and greys its view text with R.color.disabled,
     * but only for an AppCompatActivity context.
     */
    public static void disableMenuItem(Context ctx, MenuItem mi)
    {
        if (ctx == null)
            return;

        if (ctx instanceof android.support.v7.app.AppCompatActivity)
        {
            mi.setEnabled(false);
            View v = ((android.support.v7.app.AppCompatActivity)ctx).findViewById(mi.getItemId());
            setViewTextColor(v,  ContextCompat.getColor(ctx, R.color.disabled) );
        }
    }
    /**
     * Greys the icon with LTGRAY via SRC_IN; restoreMenuItemIcon or tintMenuItemIcon clears this
     * filter again.
     */
    public static void disableMenuItemWithImage(MenuItem mi)
    {
        logMessage("Utils", "disableMenuItemWithImage", "entered");
        mi.setEnabled(false);
        Drawable icon = mi.getIcon();
        icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        mi.setIcon(icon);
    }

    /**
     * Sets a text colour on any view type that has a public setTextColor(int), such as TextView
     * and its subclasses, without the caller casting.
     */
    public static void setViewTextColor(View v, int color)
    {
        if (v == null)
            return;
        try
        {
            // Views without such a method throw NoSuchMethodException here; the catch below only
            // logs it, so the view keeps its colour.
            Method method = v.getClass().getMethod("setTextColor", int.class);
            method.invoke(v, color);
        }
        catch (Exception ex)
        {
            // Might not be a valid method!
            logMessage("Utils", "setTextColor", "Error while setting the text color: " + ex.getMessage() );
        }
    }

    /**
     * Order matters: the disabled colour is applied after disabling, and styleButton calls this
     * last so its own text colour does not overwrite the grey.
     */
    public static void disableButton(Context ctx, android.widget.Button button)
    {
        button.setEnabled(false);

        // Apply the disabled color
        setViewTextColor(button, ContextCompat.getColor(ctx, R.color.disabled));
    }
    public static void styleEditText(Context ctx, EditText editText, MainViewActivity.Theme theme)
    {
        // Apply the text color
        editText.setTextColor(Utils.getContentTextColor(ctx, theme));

        // Apply the hint text color
        editText.setHintTextColor(Utils.getHintTextColor(ctx, theme));
    }

    /**
     * Builds a fresh rounded rectangle background each call, so any previous background or tint on
     * the button is replaced.
     */
    public static void styleButton(Context ctx, Button button, MainViewActivity.Theme theme)
    {
        int textColor = Utils.getActionBarTextColor(ctx, theme);
        int fillColor = Utils.getActionBarBgColor(ctx, theme);
        int borderColor = Utils.getBorderColor(ctx, theme);

        // Apply the text color
        button.setTextColor(textColor);

        // Apply the drawable
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setColor(fillColor);
        // GradientDrawable takes pixels here, so radius 5 and stroke width 1 are device pixels,
        // not dp, and look thinner on dense screens.
        bgShape.setCornerRadius(5);
        bgShape.setStroke(1, borderColor);
        button.setBackground(bgShape);

        // Re-greys a button that was already disabled, because the setTextColor above has just
        // replaced its disabled colour.
        if (!button.isEnabled())
            disableButton(ctx, button);
    }

    /**
     * Enables the button and tints its existing background drawable; it assumes the button has a
     * background, since getBackground's result is used directly.
     */
    public static void applyButtonTint(Context ctx, Button button, int color)
    {
        button.setEnabled(true);

        Drawable icon = button.getBackground();
        icon.setColorFilter(null);
        // Reapply the cleared background before setting the new tint
        button.setBackground(icon);
        // The same drawable object is filtered after being set, so the second setBackground is
        // what hands the tinted state back to the button.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        button.setBackground(icon);
    }

    /**
     * Disables the button and tints its whole background LTGRAY with SRC_IN, so the drawable's own
     * colours are lost until the filter is cleared, for example by applyButtonTint.
     */
    public static void greyOutButton(Button button)
    {
        button.setEnabled(false);
        Drawable icon = button.getBackground();
        icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        button.setBackground(icon);
    }

    /**
     * Same as greyOutButton, for an ImageButton; only the background is tinted, not the image it
     * shows.
     */
    public static void greyOutImageButton(ImageButton button)
    {
        button.setEnabled(false);
        Drawable icon = button.getBackground();
        icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        button.setBackground(icon);
    }

    /**
     * Joins two directory names to form a complete path.
     * */
    public static String joinPath(String p1, String p2)
    {
        // Uses java.io.File to insert the platform separator, for example ("songs", "a.txt") gives
        // "songs/a.txt" on Android; a null p1 yields just p2.
        return (new File(p1, p2)).toString();
    }

    /**
     * Scales by the screen density, for example 10 dp at density 1.5 gives 15.0 px.
     */
    public static int dpToPx(float dp, Context context)
    {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        // The cast truncates rather than rounds, so 3 dp at density 1.5 (4.5 px) becomes 4.
        return (int)px;
    }

    /**
     * Joins class, method and description with "; " into one line, used for both logcat and the
     * file log so entries read alike.
     */
    public static void logMessage(String cls, String method, String desc)
    {
        if (debugLogEnabled)
        {
            Log.d("APKSangbundel", cls + "; " + method + "; " + desc);
        }

        // Hands the same three parts to the FileLogger instance, passing null as its argument.
        if (remoteLogEnabled)
            FileLogger.getInstance(null).writeEntry(cls, method, desc);
    }

    /**
     * Enumeration for content kind
     * */
    public enum ContentKind
    {
        /**
         * The trailing comma after the last constant is legal Java and adds no extra value.
         */
        SONG,
        VERSE,
    }

    /**
     * Returns the whole asset as one string, or "" when it cannot be opened or read; a missing
     * asset and an empty asset therefore look the same to callers.
     */
    public static String readAssetText(Context ctx, String assetFileName)
    {
        AssetManager assets = ctx.getResources().getAssets();
        try
        {
            Utils.logMessage("Utils", "readAssetFileContentToString", "reading as UTF-8");
            InputStream input = assets.open(assetFileName);

            // Decodes explicitly as UTF-8 rather than the platform default, so accented song text
            // keeps the same characters on every device.
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips "\n", "\r\n" and "\r", and each line gets a fresh "\n", so "a\r\nb"
            // becomes "a\nb\n" and any non-empty result ends with a newline.
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            reader.close();
            return sb.toString();
        }
        catch(Exception ex)
        {
            Utils.logMessage("Utils", "init", ex.getMessage() );
        }

        // Reached only after an exception has been logged; no exception ever reaches the caller.
        return "";
    }

    /**
     * Mixes int codes and char literals, which widen to their int values; the list is kept
     * unsorted in source and ordered by the static block below.
     */
    static final int[] invalidFileNameChars = { 34, 60, 62,
            124, 0, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 10, 11, 12, 13, 14, 15,
            16, 17, 18, 19, 20, 21, 22,
            23, 24, 25, 26, 27, 28, 29,
            30, 31, ':', '*', '?', '\\', '/' };

    static {
        // Sorts in ascending order once, when the class is first loaded; a binary search over this
        // array relies on that order.
        Arrays.sort(invalidFileNameChars);
    }
}
