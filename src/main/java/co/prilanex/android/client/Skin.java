/*
 * Holds the colours and images for a side menu and a top navigation bar, starting from built-in
 * defaults. parseHtml is called from JavaScript in a WebView with page HTML. It pulls out two meta
 * tags whose content is URL-encoded JSON, checks that each parses, caches it in SharedPreferences
 * and in an in-memory map, then lays its keys over the current fields and calls onParsed on the UI
 * thread. The two content getters prefer this session's map and fall back to the preferences
 * cache, so styling survives pages that lack the tags. The static helpers read one JSON field and
 * give a default when the object is null, the key is absent or the read throws.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.JavascriptInterface;

import co.prilanex.android.imagefromurl.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Skin {


    /**
     * Gives null when json is null, the key is absent or getString throws.
     */
    public static String getString(JSONObject json, String key) {
        String value = null;
        if(json != null && json.has(key)) {
            try {
                value = json.getString(key);
            } catch(JSONException e) {
            }
        }
        return value;
    }

    /**
     * Gives false when json is null, the key is absent or the value can't be read as a boolean.
     */
    public static boolean getBoolean(JSONObject json, String key) {
        boolean value = false;
        if(json != null && json.has(key))
            try {
                value = json.getBoolean(key);
            } catch(JSONException e) {
            }
        return value;
    }

    /**
     * Gives 0 when json is null, the key is absent or the value can't be read as an int.
     */
    public static int getInt(JSONObject json, String key) {
        int value = 0;
        if(json != null && json.has(key)) {
            try {
                value = json.getInt(key);
            } catch(JSONException e) {
            }
        }
        return value;
    }

    /**
     * Gives null when json is null, the key is absent or the value is not an object.
     */
    public static JSONObject getJson(JSONObject json, String key) {
        JSONObject value = null;
        if(json != null && json.has(key))
            try {
                value = json.getJSONObject(key);
            } catch(JSONException e) {
            }
        return value;
    }

    /**
     * Reads a hex colour string. Six digits or fewer get full alpha, so "FF0000" becomes
     * 0xFFFF0000, while eight digits keep their own alpha. A non-hex string gives the default.
     */
    public static int getColor(JSONObject json, String key, int defaultValue) {
        int value = defaultValue;
        if(json != null && json.has(key)) {
            try {
                String str = json.getString(key);
                // Parsing as a long lets eight-digit values such as "80FF0000", which exceed the
                // int range, parse before the cast keeps the low 32 bits. A leading "#" throws, so
                // "#FF0000" gives the default.
                value = (int) Long.parseLong(str, 16);
                if (str.length() <= 6)
                    value |= 0xFF000000;
            } catch (JSONException | NumberFormatException e) {
            }
        }
        return value;
    }


    /**
     * These keys name both the preference entries and the map entries, and the same text appears
     * in the end tags parseHtml searches for.
     */
    static public final String TOP_BAR_CONTENT_META = "Prilanex-Top-Bar-Content";
    static public final String SIDE_MENU_CONTENT_META = "Prilanex-Side-Menu-Content";

    ImageLoader _imageLoader;
    private Activity _context;
    private SharedPreferences _prefs;

    /**
     * JSON parsed from the current page, keyed as above; each parseHtml call clears it first.
     */
    private Map<String, JSONObject> meta = new HashMap<String, JSONObject>();

    public enum FillType {
        SolidColor,
        VerticalGradient,
        HorizontalGradient,
        Image,
    }

    /**
     * Holds only a string, either a value read from JSON or one of the fixed names the constructor
     * gives as defaults; the JSON constructor stores null if the key is missing.
     */
    class Image {
        private String _url;

        public Image(JSONObject json, String key)
        {
            _url = Skin.getString(json, key);
        }

        public Image(String url)
        {
            _url = url;
        }

        String url() { return _url; }
    }


    /**
     * A two-colour background. A solid colour is kept as a vertical gradient whose two colours are
     * equal, which is what the one-colour constructor builds.
     */
    public class Fill
    {
        private int _firstColor = Color.DKGRAY;
        private int _secondColor = Color.DKGRAY; // Use same for both for solid color
        private FillType _type = FillType.VerticalGradient;

        /**
         * Stay 0 unless the JSON object has them.
         */
        private int _halign;
        private int _valign;

        public Fill(int color)
        {
            _firstColor = color;
            _secondColor = color;
            _type = FillType.VerticalGradient;
        }

        public Fill(int firstColor, int secondColor)
        {
            _firstColor = firstColor;
            _secondColor = secondColor;
            _type = FillType.VerticalGradient;
        }

        /**
         * Keys are applied in order, so later ones win. "color" sets both colours, "bottomColor"
         * replaces the second and makes it vertical, and "rightColor" replaces the second and
         * makes it horizontal. For example {"color":"FF0000","rightColor":"0000FF"} gives red on
         * the left to blue on the right. A missing object keeps dark gray vertical.
         */
        public Fill(JSONObject json, String key) {

            JSONObject value = Skin.getJson(json, key);
            if(value != null) {

                if (value.has("halign"))
                    _halign = Skin.getInt(value, "halign");

                if (value.has("valign"))
                    _valign = Skin.getInt(value, "valign");

                if (value.has("color")) {
                    _firstColor = _secondColor = Skin.getColor(value, "color", Color.DKGRAY);
                    _type = FillType.VerticalGradient;
                }

                // A bottom color makes the gradient vertical
                if (value.has("bottomColor")) {
                    _secondColor = Skin.getColor(value, "bottomColor", Color.DKGRAY);
                    _type = FillType.VerticalGradient;
                }

                if (value.has("rightColor")) {
                    _secondColor = Skin.getColor(value, "rightColor", Color.DKGRAY);
                    _type = FillType.HorizontalGradient;
                }
            }
        }

        /**
         * Builds a new two-stop GradientDrawable on each call; the Image type leaves the view's
         * background as it was.
         */
        public void applyToView(View view) {
            switch(_type) {
                case SolidColor:
                {
                    view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{_firstColor, _firstColor}));
                }
                break;
                case VerticalGradient:
                {
                    view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{_firstColor, _secondColor }));
                }
                break;
                case HorizontalGradient:
                {
                    view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{_firstColor, _secondColor }));
                }
                break;
                case Image:
                {
                }
                break;
            }
        }
    }

    public Fill menuBackground;
    public Image menuLogo;
    public Fill menuItemBackground;
    public int menuItemTextColor;
    public int menuTitleColor;
    public int menuSubTitleColor;

    public Fill navBarWebViewBackground;
    public Fill navBarBackground;
    public Image navBarCloseButtonImage;
    public Image navBarMenuButtonImage;
    public Image navBarBackButtonImage;
    public Image navBarTopUpButtonImage;
    public Image navBarInitialTopUpButtonImage;
    public Image navBarLockImage;

    public int balanceColor;
    public int lowBalanceColor;
    public int lockedBalanceColor;


    /**
     * Sets every styled field to a built-in default, so the getters and fields are usable before
     * any page is parsed. The preference file opened here is where parsed meta content is cached.
     */
    public Skin(Activity context) {
        super();
        _context = context;
        _prefs = _context.getSharedPreferences("PrilaNexMatchInProgressPrefs", Activity.MODE_PRIVATE);

        menuBackground = new Fill(Color.rgb(82, 78, 91), Color.rgb(82, 78, 91));
        menuLogo = null;
        menuItemBackground = new Fill(Color.argb(25, 224, 178, 255));
        menuItemTextColor = Color.WHITE;
        menuTitleColor = Color.WHITE;
        menuSubTitleColor = Color.WHITE;

        navBarWebViewBackground = new Fill(Color.rgb(82, 78, 91));
        navBarBackground = new Fill(Color.rgb(82, 78, 91));
        navBarCloseButtonImage = new Image("CP_NavBar_Close");
        navBarMenuButtonImage = new Image("CP_NavBar_Menu");
        navBarBackButtonImage = new Image("CP_NavBar_Back");
        navBarTopUpButtonImage = new Image("CP_NavBar_TopUp");
        navBarInitialTopUpButtonImage = new Image("CP_NavBar_InitialTopUp");
        navBarLockImage = new Image("CP_NavBar_Lock");

        balanceColor = Color.WHITE;
        lowBalanceColor = Color.rgb(255, 128, 0);
        lockedBalanceColor = Color.WHITE;

    }

    /**
     * Clears only the stored copies. The map and the current fields are unchanged, so the getters
     * still return this session's values until the next parseHtml clears the map.
     */
    public void resetCache()
    {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.remove(TOP_BAR_CONTENT_META);
        editor.remove(SIDE_MENU_CONTENT_META);
        editor.apply();
    }


    /**
     * Finds the end tag first, then the last start tag before it, so each meta is matched to its
     * own content attribute. The text between them is URL-decoded and then &quot; is turned back
     * into quotes. Returns null if either tag is missing.
     */
    private String getMeta(String html, String startTag, String endTag) {
        // For example html with content="%7B%22a%22%3A1%7D" just before the top bar end tag yields
        // {"a":1}. URLDecoder also turns a '+' into a space.
        String result = null;

        int startIndex;
        int endIndex = html.indexOf(endTag);
        if (endIndex < 0) {
            // Not our meta
        } else {
            // Strip up to just end tag
            String metaAndMore = html.substring(0, endIndex);

            // Look for start of meta
            startIndex = metaAndMore.lastIndexOf(startTag);
            if (startIndex < 0) {
                // Not our meta
            } else {
                // Strip start tag
                String urlStuff = metaAndMore.substring(startIndex + startTag.length());

                try {
                    // Decode url
                    final String decoded = URLDecoder.decode(urlStuff, "UTF-8");

                    // Undo the entity encoding, since the result is parsed as JSON
                    result = decoded.replace("&quot;", "\"");

                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return result;
    }

    @JavascriptInterface
    public void parseHtml(String html) {
        // Cleared first, so a tag missing from this page falls back to its cached preference copy
        // in the getters.
        meta.clear();

        try {
            final String startTag = "<meta content=\"";
            final String topBarEndTag = "\" name=\"Prilanex-Top-Bar-Content\">";
            final String sideMenuEndTag = "\" name=\"Prilanex-Side-Menu-Content\">";
            String result = null;

            // Top bar
            result = getMeta(html, startTag, topBarEndTag);
            if (result != null && result.length() > 0) {
                // Parsing before saving keeps invalid JSON out of the cache. A JSONException here
                // jumps to the catch, which also skips the side menu.
                JSONObject json = new JSONObject(result); // Make sure we got valid something
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putString(TOP_BAR_CONTENT_META, result);
                editor.apply();
                meta.put(TOP_BAR_CONTENT_META, json);
            }

            // Side menu
            result = getMeta(html, startTag, sideMenuEndTag);
            if (result != null && result.length() > 0) {
                JSONObject json = new JSONObject(result); // Make sure we got valid something
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putString(SIDE_MENU_CONTENT_META, result);
                editor.apply();
                meta.put(SIDE_MENU_CONTENT_META, json);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read through the getters, so cached content stands in for a tag this page lacks. If
        // either is still null, no field changes and onParsed is not called.
        JSONObject sideMenu = getSideMenuContent();
        JSONObject topBar = getTopBarContent();
        if(sideMenu != null && topBar != null)
        {
            if(sideMenu.has("background"))
                menuBackground = new Fill(sideMenu, "background");

            if(sideMenu.has("itemBackground"))
                menuItemBackground = new Fill(sideMenu, "itemBackground");

            // Passing the current value as the default keeps it when the key is absent or not
            // valid hex.
            menuItemTextColor = Skin.getColor(sideMenu, "itemTextColor", menuItemTextColor);

            if(sideMenu.has("logoImage"))
                menuLogo = new Image(sideMenu, "logoImage");

            menuTitleColor = Skin.getColor(sideMenu, "titleColor", menuTitleColor);
            menuSubTitleColor = Skin.getColor(sideMenu, "subTitleColor", menuSubTitleColor);

            if(topBar.has("webViewBackground"))
                navBarWebViewBackground = new Fill(topBar, "webViewBackground");

            if(topBar.has("background"))
                navBarBackground = new Fill(topBar, "background");

            if(topBar.has("closeButtonImage"))
                navBarCloseButtonImage = new Image(topBar, "closeButtonImage");

            if(topBar.has("menuButtonImage"))
                navBarMenuButtonImage = new Image(topBar, "menuButtonImage");

            if(topBar.has("backButtonImage"))
                navBarBackButtonImage = new Image(topBar, "backButtonImage");

            if(topBar.has("topUpButtonImage"))
                navBarTopUpButtonImage = new Image(topBar, "topUpButtonImage");

            if(topBar.has("initialTopUpButtonImage"))
                navBarInitialTopUpButtonImage = new Image(topBar, "initialTopUpButtonImage");

            if(topBar.has("lockButtonImage"))
                navBarLockImage = new Image(topBar, "lockButtonImage");


            balanceColor = Skin.getColor(topBar, "balanceColor", balanceColor);
            lowBalanceColor = Skin.getColor(topBar, "lowBalanceColor", lowBalanceColor);
            lockedBalanceColor = Skin.getColor(topBar, "lockedBalanceColor", lockedBalanceColor);

            // JavascriptInterface calls arrive on a WebView background thread, so onParsed is
            // posted to the UI thread, where views may be touched.
            _context.runOnUiThread(new Runnable() {
                public void run() {
                    // On main thread...
                    onParsed();
                }
            });
        }
    }

    @JavascriptInterface
    public void showHTML(String html) {
    }

    /**
     * @return Parsed or cached top bar content
     */
    public JSONObject getTopBarContent() {
        JSONObject json = null;
        if (meta.containsKey(TOP_BAR_CONTENT_META)) {
            // Return what was parsed this session
            json = meta.get(TOP_BAR_CONTENT_META);
        } else if (_prefs.contains(TOP_BAR_CONTENT_META)) {
            // Fallback to prefs if not parsed this session
            try {
                // Gives null if the stored text fails to parse; text is only stored after it has
                // parsed once.
                json = new JSONObject(_prefs.getString(TOP_BAR_CONTENT_META, "{}"));
            } catch (JSONException e) {
            }
        }
        return json;
    }

    /**
     * @return Parsed or cached side menu content
     */
    public JSONObject getSideMenuContent() {
        JSONObject json = null;
        if (meta.containsKey(SIDE_MENU_CONTENT_META)) {
            // Return what was parsed this session
            json = meta.get(SIDE_MENU_CONTENT_META);
        } else if (_prefs.contains(SIDE_MENU_CONTENT_META)) {
            // Fallback to prefs if not parsed this session
            try {
                json = new JSONObject(_prefs.getString(SIDE_MENU_CONTENT_META, "{}"));
            } catch (JSONException e) {
            }
        }
        return json;
    }

    /**
     * Called on the UI thread after the fields have been updated from parsed content; empty here,
     * so a subclass overrides it to restyle its views.
     */
    protected void onParsed() {
    }

}
