/*
 * Starts the full program through BookRun and compares what it loaded with an org.json parse of
 * the assets' book.json. The comparison covers sub-books, sound prefixes, pages, each pane's
 * narration, first text run and first timing list, the tap regions, the tally items and the title
 * buttons. It then checks that every images/ name in the file, plus the hint images named in code,
 * exists under src/main/assets/images. Finally it checks that each of those files decodes to the
 * same pixels through BitmapLoader and PageAnimator.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The started program has read the sample book into the objects the views take, and its art decodes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class BookContentTest {
    @Test
    public void theBookIsReadAsTheFileSaysAndItsImagesDecode() throws Exception {
        // The book is taken from the running activity's pager, so this checks what the program
        // itself loaded during its launch.
        BookRun run = BookRun.start();
        Context context = run.activity;
        BookLoader book = run.activity.pager.book;
        String file;
        // The same asset is read raw, both for the expected values and, later, for the image-name
        // scan.
        try (InputStream in = context.getAssets().open("book.json")) {
            file = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject json = new JSONObject(file);
        JSONArray subbooks = json.getJSONArray("subbooks");
        assertEquals(subbooks.length(), book.subbooks.size());
        for (int s = 0; s < subbooks.length(); s++) {
            // Sound prefixes are kept in ReaderState in sub-book order, one per entry of subbooks.
            assertEquals(subbooks.getJSONObject(s).getString("soundPrefix"), ReaderState.soundPrefixes.get(s));
            JSONArray pages = subbooks.getJSONObject(s).getJSONArray("pages");
            assertEquals(pages.length(), book.subbooks.get(s).size());
            for (int p = 0; p < pages.length(); p++) {
                JSONObject page = pages.getJSONObject(p);
                PageInfo info = book.subbooks.get(s).get(p);
                assertEquals(page.getString("image"), info.pageName);
                // Page indices start at 1: the JSON's first page (p = 0) must have index 1.
                assertEquals(p + 1, info.index);
                JSONArray panes = page.getJSONArray("panes");
                assertEquals(panes.length(), info.panes.size());
                for (int i = 0; i < panes.length(); i++) {
                    JSONObject text = panes.getJSONObject(i).getJSONObject("text");
                    BookPage pane = (BookPage) info.panes.get(i);
                    assertEquals(text.getString("narration"), pane.text.narration);
                    assertEquals(text.getJSONArray("runs").getJSONObject(0).getString("text"),
                            ((TextRun) pane.text.runs.get(0)).text);
                    // Only the first timing list and the first run are compared; the JSON double
                    // narrowed to float must equal the stored Float exactly, with zero tolerance.
                    JSONArray times = text.getJSONArray("timings").getJSONArray(0);
                    List<?> spans = (List<?>) pane.text.timings.get(0);
                    assertEquals(times.length(), spans.size());
                    for (int t = 0; t < times.length(); t++) {
                        assertEquals((float) times.getDouble(t), (Float) spans.get(t), 0f);
                    }
                }
                // optJSONArray gives null for a page without regions; that page must have an empty
                // region list, and the loop below then never runs, so regions is not read as null.
                JSONArray regions = page.optJSONArray("regions");
                assertEquals(regions == null ? 0 : regions.length(), info.regions.size());
                for (int r = 0; r < info.regions.size(); r++) {
                    PageElement region = (PageElement) info.regions.get(r);
                    assertEquals(regions.getJSONObject(r).getString("sound"), region.audioPath);
                    assertEquals(regions.getJSONObject(r).getString("word"), region.word);
                    // The null default means a region without a tally must have a null tallyKey.
                    assertEquals(regions.getJSONObject(r).optString("tally", null), region.tallyKey);
                    // Only the rect's first value, the left edge, is compared.
                    assertEquals(regions.getJSONObject(r).getJSONArray("rect").getInt(0), region.bounds.left);
                }
            }
        }
        // The first sub-book's tally regions: star1 on page 2, star2 on page 3, in the book's order.
        List<?> found = BookPager.tally.foundItems;
        assertEquals(2, found.size());
        assertEquals("star1", ((FoundItem) found.get(0)).key);
        assertEquals(2, ((FoundItem) found.get(0)).group);
        assertEquals("star2", ((FoundItem) found.get(1)).key);
        assertEquals(3, ((FoundItem) found.get(1)).group);
        assertEquals(json.getJSONObject("title").getJSONArray("buttons").length(), book.title.buttons.size());

        // Every image the book and the hint code name is there, and every image there decodes.
        List<String> images = Arrays.asList(new File("src/main/assets/images").list());
        // The hint names are appended to the book text with an images/ prefix so the one pattern
        // finds them too; [\w.]+ stops at the first character that is neither a word character nor
        // a dot, e.g. the closing quote in "images/p1.png" gives p1.png.
        Matcher named = Pattern.compile("images/([\\w.]+)").matcher(file + " images/" + String.join(
                " images/", "hint_hand2x.png", "swipe_hint.png", "swipeanywhere_ipad.png", "taphinttouchimage.png",
                "tap_hint.png", "tap_ipad.png", "tapwords_ipad.png"));
        while (named.find()) {
            // The image name is the assertion message, so a failure says which one is missing.
            assertTrue(named.group(1), images.contains(named.group(1)));
        }
        for (String name : images) {
            Bitmap bitmap = new BitmapLoader().loadWithOptions(context, "images/" + name, false, false);
            assertNotNull(name, bitmap);
            PageAnimator button = new PageAnimator();
            // PageAnimator gets the decoded bitmap's own size, so sameAs compares pixel for pixel
            // with no scaling between the two loaders.
            button.loadFromAssets(context, "images/" + name, bitmap.getWidth(), bitmap.getHeight(), false);
            assertTrue(name, button.normalBitmap.sameAs(bitmap));
        }
    }
}
