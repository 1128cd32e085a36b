/*
 * Parses the bundled JSON book into title, story, song-layer and info-page objects in a single
 * pass, called once from BookActivity.onCreate. read loads the asset, and parse first works out
 * the scale from book units to screen pixels. It then walks the sub-books, layers, title and info
 * pages, handing each JSON node to a builder method that applies the scale. Shared settings such
 * as the default font, sounds and per-sub-book sound prefixes are written straight into
 * ReaderState along the way. A missing required key, an unknown enum name or a bad colour throws
 * out of read.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Reads the book (assets/book.json) into the content objects the page views take. Story page
 * coordinates are authored at the book's page size and scaled here to the screen, so the screen
 * metrics must be set first.
 */
final class BookLoader {
    static final String BOOK_FILE = "book.json";

    /** The title screen's data, as ButtonOverlayView.start takes it. */
    CurveKeyframe title;
    /** Story pages (PageInfo) of each sub-book, in ReaderState.selectedIndex order. */
    final List<List<PageInfo>> subbooks = new ArrayList<>();
    /** Story pages of each song layer (Sing to me / Sing along). */
    final List<List<PageInfo>> layers = new ArrayList<>();
    /** The info-type pages. */
    final EnumMap<PageType, PageLayout> layouts = new EnumMap<>(PageType.class);
    /** Image of the apps page's return button. */
    String appsButton;

    /**
     * Screen pixels per book unit on each axis; it is set at the start of parse and used by every
     * builder.
     */
    private PointF scale;

    static BookLoader read(Context context) throws IOException, JSONException {
        InputStream in = context.getAssets().open(BOOK_FILE);
        // The buffer is sized by available(), a single read fills it, and the string is decoded
        // only up to the number of bytes that read returned.
        byte[] data = new byte[in.available()];
        int length = in.read(data);
        in.close();
        BookLoader book = new BookLoader();
        book.parse(new JSONObject(new String(data, 0, length, "UTF-8")));
        return book;
    }

    private void parse(JSONObject json) throws JSONException {
        PointF pageSize = point(json.getJSONArray("pageSize"));
        // For example, a 1024x768 book on an 800x480 screen gives scale (0.78125, 0.625); this
        // must be set before any builder runs.
        scale = new PointF(BookPager.screenWidth / pageSize.x, BookPager.screenHeight / pageSize.y);
        ReaderState.defaultFontName = json.getString("font");
        ReaderState.titleSound = json.getString("titleSound");
        ReaderState.infoSound = json.getString("infoSound");
        ReaderState.imagePattern = json.getString("imagePattern");
        ReaderState.wordTaps = json.optBoolean("wordTaps");
        // Cleared first, so index i of soundPrefixes lines up with index i of subbooks.
        ReaderState.soundPrefixes.clear();
        JSONArray subs = json.getJSONArray("subbooks");
        for (int i = 0; i < subs.length(); i++) {
            JSONObject sub = subs.getJSONObject(i);
            ReaderState.soundPrefixes.add(sub.getString("soundPrefix"));
            subbooks.add(pages(sub.getJSONArray("pages")));
        }
        // Song layers are optional; without them the list stays empty.
        JSONArray songs = json.optJSONArray("layers");
        for (int i = 0; songs != null && i < songs.length(); i++) {
            layers.add(pages(songs.getJSONArray(i)));
        }
        title = title(json.getJSONObject("title"), pageSize);
        JSONObject info = json.getJSONObject("infoPages");
        for (PageType type : new PageType[] {PageType.PAGETYPE_INFO, PageType.PAGETYPE_OM, PageType.PAGETYPE_COPYRIGHT,
                PageType.PAGETYPE_INFO_EXTRA, PageType.PAGETYPE_INFO_EXTRA2}) {
            // The JSON key is the enum name without its prefix, so PAGETYPE_INFO_EXTRA reads
            // infoPages.INFO_EXTRA, and all five keys must exist.
            layouts.put(type, layout(info.getJSONObject(type.name().substring("PAGETYPE_".length()))));
        }
        appsButton = json.getString("appsButton");
    }

    private CurveKeyframe title(JSONObject json, PointF pageSize) throws JSONException {
        CurveKeyframe data = new CurveKeyframe();
        data.designSize.set(pageSize);
        JSONArray buttons = json.getJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject b = buttons.getJSONObject(i);
            AnimationState state = new AnimationState();
            state.image = b.optString("image", "images/");
            state.highlightImage = b.optString("highlight", "");
            // An unknown action name makes valueOf throw IllegalArgumentException, which aborts
            // the whole read.
            state.action = ButtonAction.valueOf("BUTTONACTION_" + b.getString("action"));
            state.sound = b.optString("sound", null);
            // Bounds stay in book units, while size and positions are scaled. With bounds
            // [100,50,228,114] and scale (0.78125, 0.625), the size is 100x40 and the target point
            // is (78.125, 31.25).
            state.bounds = rect(b.getJSONArray("bounds"), null);
            state.size = new Point((int) (state.bounds.width() * scale.x), (int) (state.bounds.height() * scale.y));
            state.subbook = b.optInt("subbook", -1);
            state.layer = b.optInt("layer", 0);
            state.hasSnow = b.optBoolean("snow");
            PointF to = new PointF(state.bounds.left * scale.x, state.bounds.top * scale.y);
            // topLeft takes the scaled "from" point and topRight the target; with no "from", the
            // two are equal.
            state.motion.topLeft.set(scaled(b.optJSONArray("from"), to));
            state.motion.topRight.set(to);
            // bottomLeft holds the starting scale from "scaleFrom" (1,1 when absent), and
            // bottomRight holds the final 1,1.
            state.motion.bottomLeft.set(point(b.optJSONArray("scaleFrom"), new PointF(1, 1)));
            state.motion.bottomRight.set(1, 1);
            // The easing name must match the enum exactly; when absent it is NONE.
            state.easing = Easing.valueOf(b.optString("easing", "NONE"));
            state.startTime = (float) b.optDouble("start", 0);
            state.duration = (float) b.optDouble("duration", 0);
            state.startAlpha = b.optInt("alphaFrom", 255);
            // swing and pulse are two-number arrays: angle then period for swing, and scale then
            // period for pulse.
            if (b.has("swing")) {
                JSONArray swing = b.getJSONArray("swing");
                state.swingAngle = (float) swing.getDouble(0);
                state.swingPeriod = (float) swing.getDouble(1);
            }
            if (b.has("pulse")) {
                JSONArray pulse = b.getJSONArray("pulse");
                state.pulses = true;
                state.pulseScale = (float) pulse.getDouble(0);
                state.pulsePeriod = (float) pulse.getDouble(1);
            }
            data.buttons.add(state);
        }
        // Title snow keeps only its config here; unlike story pages, no snowflakes are created for
        // it.
        if (json.has("snow")) {
            data.hasSnow = true;
            data.snow = snow(json.getJSONObject("snow"));
        }
        return data;
    }

    /**
     * Builds one PageInfo per page in JSON order, each carrying the screen scale, its panes and
     * its tap regions.
     */
    private List<PageInfo> pages(JSONArray json) throws JSONException {
        List<PageInfo> list = new ArrayList<>();
        for (int p = 0; p < json.length(); p++) {
            JSONObject page = json.getJSONObject(p);
            PageInfo info = new PageInfo();
            info.pageName = page.getString("image");
            // Page indices are 1-based, and the hint fields store this number.
            info.index = p + 1;
            info.scale.set(scale);
            // A malformed colour string makes Color.parseColor throw, which aborts the read.
            info.bgColor = Color.parseColor(page.optString("background", "#000000"));
            if (page.has("snow")) {
                info.hasSnow = true;
                // Each page with snow gets its own snowflake set from BookPager.
                info.snow = BookPager.createSnowflakes();
                info.snowConfig = snow(page.getJSONObject("snow"));
            }
            JSONArray panes = page.getJSONArray("panes");
            for (int i = 0; i < panes.length(); i++) {
                info.addPane(pane(panes.getJSONObject(i), info, i));
            }
            JSONArray regions = page.optJSONArray("regions");
            for (int i = 0; regions != null && i < regions.length(); i++) {
                info.regions.add(region(regions.getJSONObject(i), i));
            }
            list.add(info);
        }
        return list;
    }

    /**
     * Builds one pane: camera, text runs and timings, hints, overlays and optional snow, with
     * coordinates scaled to the screen except for hint points.
     */
    private BookPage pane(JSONObject json, PageInfo info, int index) throws JSONException {
        BookPage pane = new BookPage();
        pane.index = index;
        pane.pageInfo = info;
        pane.duration = (float) json.optDouble("delay", 0);
        pane.script = json.optString("script", "");
        JSONObject camera = json.optJSONObject("camera");
        // Without a camera, both end scales are 1,1 and the positions keep their defaults.
        pane.camera.bottomLeft.set(1, 1);
        pane.camera.bottomRight.set(1, 1);
        if (camera != null) {
            // bottomLeft and bottomRight carry the start and end scale, topLeft and topRight the
            // scaled start and end points, and the camera's delay and duration go into weightX and
            // weightY.
            pane.camera.bottomLeft.set(point(camera.getJSONArray("scaleFrom")));
            pane.camera.bottomRight.set(point(camera.getJSONArray("scaleTo")));
            pane.camera.topLeft.set(scaled(camera.getJSONArray("from")));
            pane.camera.topRight.set(scaled(camera.getJSONArray("to")));
            pane.camera.weightX = (float) camera.optDouble("delay", 0);
            pane.camera.weightY = (float) camera.optDouble("duration", 0);
        }
        TextBlock text = pane.text;
        JSONObject block = json.getJSONObject("text");
        text.narration = block.getString("narration");
        text.font.name = block.optString("font", ReaderState.defaultFontName);
        // Text sizes scale by the vertical factor only: a 40-unit run at scale y 0.625 is drawn at
        // 25 pixels.
        text.size = (float) block.optDouble("tileSize", 0) * scale.y;
        JSONArray runs = block.getJSONArray("runs");
        for (int i = 0; i < runs.length(); i++) {
            JSONObject r = runs.getJSONObject(i);
            text.addRun();
            // addRun appends a run, so the last element is the one just created.
            TextRun run = (TextRun) text.runs.get(text.runs.size() - 1);
            run.text = r.getString("text");
            run.font.name = r.optString("font", ReaderState.defaultFontName);
            run.size = (float) r.getDouble("size") * scale.y;
            run.color = r.optString("color", "#000000");
            run.highlightColor = r.optString("highlight", "#ff0000");
            run.outlineColor = r.optString("outline", null);
            run.outlineWidth = (float) r.optDouble("outlineWidth", 0);
            run.alignment = r.optString("align", "left");
            run.textScaleX = 1.0f;
            JSONArray box = r.getJSONArray("box");
            // The four box numbers are scaled as x, y, x, y.
            run.bounds = new float[] {(float) box.getDouble(0) * scale.x, (float) box.getDouble(1) * scale.y,
                    (float) box.getDouble(2) * scale.x, (float) box.getDouble(3) * scale.y};
        }
        JSONArray timings = block.getJSONArray("timings");
        // One list of floats per timing group, in JSON order.
        for (int g = 0; g < timings.length(); g++) {
            JSONArray group = timings.getJSONArray(g);
            List<Float> times = new ArrayList<>();
            for (int i = 0; i < group.length(); i++) {
                times.add(Float.valueOf((float) group.getDouble(i)));
            }
            text.timings.add(times);
        }
        JSONArray groups = block.optJSONArray("wordGroups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            text.addWordGroup(groups.getString(i));
        }
        JSONObject hints = json.optJSONObject("hints");
        // -1 marks a hint as absent; a present hint stores this page's 1-based index and the
        // pane's index.
        pane.swipeHintPage = pane.tapHintPage = pane.wordHintPage = -1;
        if (hints != null) {
            JSONObject swipe = hints.optJSONObject("swipe");
            if (swipe != null) {
                pane.swipeHintPage = info.index;
                pane.swipeHintPane = index;
                // Hint points are read as whole numbers and, unlike the other coordinates here,
                // are not scaled.
                pane.swipeHintPoint.set(pointOf(swipe.getJSONArray("point")));
                pane.swipeHintScale = (float) swipe.optDouble("scale", 0.5);
                // A missing delay becomes -1 and a missing scale becomes 0.5.
                pane.swipeHintDelay = (float) swipe.optDouble("delay", -1);
            }
            JSONObject tap = hints.optJSONObject("tap");
            if (tap != null) {
                pane.tapHintPage = info.index;
                pane.tapHintPane = index;
                pane.tapHintPoint.set(pointOf(tap.getJSONArray("point")));
                pane.tapHintScale = (float) tap.optDouble("scale", 0.5);
                pane.tapHintDelay = (float) tap.optDouble("delay", -1);
            }
            JSONObject word = hints.optJSONObject("word");
            if (word != null) {
                pane.wordHintPage = info.index;
                pane.wordHintPane = index;
                pane.wordHintPoint.set(pointOf(word.getJSONArray("point")));
                pane.wordHintScale = (float) word.optDouble("scale", 0.5);
                pane.wordHintDelay = (float) word.optDouble("delay", -1);
            }
        }
        JSONArray overlays = json.optJSONArray("overlays");
        for (int i = 0; overlays != null && i < overlays.length(); i++) {
            JSONObject o = overlays.getJSONObject(i);
            PaneOverlay element = pane.addOverlay();
            element.image = o.getString("image");
            Rect box = rect(o.getJSONArray("rect"), scale);
            // The rect's left and top go into topLeft, and its right and bottom into topRight.
            element.shape.topLeft.set(box.left, box.top);
            element.shape.topRight.set(box.right, box.bottom);
            element.fixed = o.optBoolean("fixed");
            // Effect names get the EFFECT_ prefix; when absent the effect is EFFECT_NONE.
            element.effect = EffectType.valueOf("EFFECT_" + o.optString("effect", "NONE"));
            element.minAlpha = o.optInt("minAlpha", 0);
            element.maxAlpha = o.optInt("maxAlpha", 255);
            element.pulsePeriod = (float) o.optDouble("period", 1);
            element.label = o.optString("label", null);
            element.target = o.optString("target", null);
            if (element.label != null || element.target != null) {
                element.updateBounds();
            }
        }
        if (json.has("snow")) {
            pane.snowEnabled = true;
            pane.snowField = BookPager.createSnowflakes();
            pane.snowConfig = snow(json.getJSONObject("snow"));
            // snowBitmaps stays null when createSnowflakes returned null.
            pane.snowBitmaps = pane.snowField == null ? null : pane.snowField.bitmaps;
        }
        return pane;
    }

    private PageElement region(JSONObject json, int index) throws JSONException {
        PageElement region = new PageElement();
        region.bounds = rect(json.getJSONArray("rect"), scale);
        region.ownerPane = json.optInt("pane", 0);
        region.panes = new ArrayList();
        JSONArray panes = json.optJSONArray("panes");
        // Without "panes" the list holds a single -1; with it, one entry per number in JSON order.
        for (int i = 0; i < (panes == null ? 1 : panes.length()); i++) {
            region.panes.add(Integer.valueOf(panes == null ? -1 : panes.getInt(i)));
        }
        // groupFirst is the region's position in the page's regions array.
        region.groupFirst = index;
        region.audioPath = json.optString("sound", "");
        region.word = json.getString("word");
        region.highlight = json.optString("highlight", "");
        // The default size is 30 units, scaled by y: 18.75 pixels at scale y 0.625.
        region.textSize = (float) json.optDouble("size", 30) * scale.y;
        region.fillColor = Color.parseColor(json.optString("fill", "#ffcc00"));
        region.strokeColor = Color.parseColor(json.optString("stroke", "#000000"));
        region.occurrence = json.optInt("occurrence", 1);
        region.tallyKey = json.optString("tally", null);
        // isTally only mirrors whether a tally key was given.
        region.isTally = region.tallyKey != null;
        return region;
    }

    private PageLayout layout(JSONObject json) throws JSONException {
        PageLayout layout = new PageLayout();
        // Info pages default to the 480x320 design size, and without imageBox the image covers the
        // whole screen.
        layout.designSize.set(json.has("designSize") ? point(json.getJSONArray("designSize")) : new PointF(480, 320));
        layout.imagePath = json.optString("image", "");
        JSONArray box = json.optJSONArray("imageBox");
        layout.bounds.set(box == null ? new Rect(0, 0, BookPager.screenWidth, BookPager.screenHeight) : rect(box, scale));
        layout.hasHideNewsBox = json.optBoolean("hideNewsBox");
        // Missing positions fall back to the origin.
        layout.mutePos.set(scaled(json.optJSONArray("mutePos"), new PointF()));
        layout.hideNewsPos.set(scaled(json.optJSONArray("hideNewsPos"), new PointF()));
        layout.scale.set(scale);
        layout.versionColor = json.optString("versionColor", "#000000");
        // A missing versionBox gives an empty Rect through rect(null).
        layout.versionBox = rect(json.optJSONArray("versionBox"), scale);
        layout.versionAlign = json.optString("versionAlign", "right");
        JSONArray buttons = json.getJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject b = buttons.getJSONObject(i);
            ButtonHotspot button = new ButtonHotspot();
            button.image = b.optString("image", null);
            button.highlightImage = b.optString("highlight", "");
            button.action = ButtonAction.valueOf("BUTTONACTION_" + b.getString("action"));
            // As on the title, bounds stay unscaled, while size and the style's topRight position
            // are scaled.
            button.bounds = rect(b.getJSONArray("bounds"), null);
            button.size = new Point((int) (button.bounds.width() * scale.x), (int) (button.bounds.height() * scale.y));
            button.style.topRight.set(button.bounds.left * scale.x, button.bounds.top * scale.y);
            button.style.bottomRight.set(1, 1);
            button.label = b.optString("label", "");
            button.url = b.optString("url", "");
            layout.buttons.add(button);
        }
        return layout;
    }

    private SnowConfig snow(JSONObject json) throws JSONException {
        SnowConfig config = new SnowConfig();
        // Without a rect, the snow covers the whole screen.
        config.bounds = json.has("rect") ? rect(json.getJSONArray("rect"), scale)
                : new Rect(0, 0, BookPager.screenWidth, BookPager.screenHeight);
        config.count = (float) json.getDouble("count");
        // Speeds scale by y; angle defaults to 180 and spread to 0.
        config.minSpeed = (float) json.getDouble("minSpeed") * scale.y;
        config.maxSpeed = (float) json.getDouble("maxSpeed") * scale.y;
        config.angle = (float) json.optDouble("angle", 180);
        config.angleSpread = (float) json.optDouble("spread", 0);
        config.spinEnabled = json.optBoolean("spin");
        return config;
    }

    private static PointF point(JSONArray a) throws JSONException {
        return new PointF((float) a.getDouble(0), (float) a.getDouble(1));
    }

    /**
     * Like the two-argument scaled, this returns the given fallback when the array is absent.
     */
    private static PointF point(JSONArray a, PointF absent) throws JSONException {
        return a == null ? absent : point(a);
    }

    private static Point pointOf(JSONArray a) throws JSONException {
        return new Point(a.getInt(0), a.getInt(1));
    }

    private PointF scaled(JSONArray a) throws JSONException {
        return new PointF((float) a.getDouble(0) * scale.x, (float) a.getDouble(1) * scale.y);
    }

    private PointF scaled(JSONArray a, PointF absent) throws JSONException {
        return a == null ? absent : scaled(a);
    }

    private static RectF rectF(JSONArray a) throws JSONException {
        return new RectF((float) a.getDouble(0), (float) a.getDouble(1), (float) a.getDouble(2), (float) a.getDouble(3));
    }

    /** A rect given as left, top, right, bottom; scaled to the screen when a scale is given. */
    private static Rect rect(JSONArray a, PointF by) throws JSONException {
        // A null array gives an empty Rect.
        if (a == null) {
            return new Rect();
        }
        RectF r = rectF(a);
        if (by != null) {
            r.set(r.left * by.x, r.top * by.y, r.right * by.x, r.bottom * by.y);
        }
        // Casting truncates toward zero: [10.6, 20, 110, 70] at scale (0.5, 0.5) becomes (5, 10,
        // 55, 35).
        return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
    }
}
