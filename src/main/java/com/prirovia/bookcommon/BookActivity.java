/*
 * Fills the static fields of ReaderState and BookPager, reads the book and shows it in a single
 * BookPager. The order in onCreate matters. Screen metrics are set before BookLoader.read scales
 * coordinates with them, and the typeface is loaded after parsing has set the default font name.
 * The AlertManager starts only once the pager is the content view. The lifecycle callbacks pause
 * sound and save the tally, and key presses are routed by the type of the pager's active page.
 */
package com.prirovia.bookcommon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;

/**
 * The book: sets the shared state the page views read, reads the book and shows it in a
 * BookPager, starting at the title screen.
 */
public final class BookActivity extends Activity {
    BookPager pager;
    /** Set once the app has been left: coming back starts the shown page's music again. */
    private boolean left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ReaderState.appContext = this;
        ReaderState.mainActivity = this;
        ReaderState.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        ReaderState.packageName = getPackageName();
        ReaderState.appId = getPackageName();
        try {
            // Falls back to "0", so the alert feed URL still gets a version value.
            ReaderState.buildVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            ReaderState.buildVersion = "0";
        }
        SharedPreferences prefs = getSharedPreferences("BookData", MODE_PRIVATE);
        ReaderState.isAudioMuted = prefs.getBoolean("Audio_mute", false);
        ReaderState.isNewsHidden = prefs.getBoolean("Hide_news", false);
        Configuration config = getResources().getConfiguration();
        // True with a D-pad or any hardware keyboard, and onKeyDown handles arrow, centre and
        // Enter keys only in that case.
        ReaderState.hasKeyNavigation = config.navigation == Configuration.NAVIGATION_DPAD
                || config.keyboard != Configuration.KEYBOARD_NOKEYS;
        setScreen(getResources().getDisplayMetrics());
        BookLoader book;
        try {
            // Any read or parse failure, including unknown enum names or bad colours, ends
            // start-up with an IllegalStateException.
            book = BookLoader.read(this);
        } catch (Exception e) {
            throw new IllegalStateException("The book can't be read", e);
        }
        // Must come after read, because parse is what sets ReaderState.defaultFontName.
        BookPager.loadTypeface(ReaderState.defaultFontName);
        pager = new BookPager(this, book);
        setContentView(pager);
        BookPager.alertManager = new AlertManager();
        BookPager.alertManager.start();
    }

    /** The page fills the screen; the metrics the views read follow from its size. */
    private void setScreen(DisplayMetrics metrics) {
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        BookPager.screenWidth = BookPager.pageWidth = ReaderState.screenWidth = width;
        BookPager.screenHeight = BookPager.pageHeight = ReaderState.screenHeight = height;
        BookPager.pageOffsetX = ReaderState.leftMargin = ReaderState.rightMargin = 0;
        // Scale from the 480x320 design size. An 800x480 screen gives (1.667, 1.5), and the return
        // button's corner becomes 48 * 1.5 = 72 pixels.
        BookPager.displayScale.set(width / 480.0f, height / 320.0f);
        ReaderState.pageWidth = ReaderState.displayWidth = ReaderState.viewWidth = width;
        ReaderState.displayHeight = ReaderState.viewHeight = height;
        // Both side bitmaps are one shared strip, one pixel wide and as tall as the screen; the
        // margins are all 0 because the page fills the screen.
        ReaderState.leftBitmap = ReaderState.rightBitmap = Bitmap.createBitmap(1, height, Bitmap.Config.RGB_565);
        BookPager.pageTurnBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.page_turn);
        int corner = (int) (48 * BookPager.displayScale.y);
        BookPager.returnBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), DrawableIds.btn_return), corner, corner, true);
        BookPager.returnPressedBitmap = Bitmap.createBitmap(corner, corner, Bitmap.Config.ARGB_8888);
        Paint pressed = new Paint();
        // The filter multiplies each colour channel by gray's 0x88 out of 255, about 53 percent,
        // so the pressed return button is drawn darker.
        pressed.setColorFilter(new LightingColorFilter(Color.GRAY, 0));
        new Canvas(BookPager.returnPressedBitmap).drawBitmap(BookPager.returnBitmap, 0, 0, pressed);
        BookPager.returnBounds.set(0, 0, corner, corner);
    }

    @Override
    protected void onPause() {
        super.onPause();
        left = true;
        SoundManager.playScript("");
        SoundManager.getInstance().setPaused(true);
        if (BookPager.tally != null) {
            BookPager.tally.save();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoundManager.getInstance().setPaused(false);
        // The first onResume, straight after onCreate, skips the reset.
        if (left) {
            pager.activePage.resetState();
        }
    }

    /**
     * The D-pad moves over the title's buttons, turns and reads a story page and scrolls an info
     * page's image; Back steps back from the page shown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PageTurnLayout page = pager.activePage;
        // Back is always consumed. The title closes the activity, a BookPageView steps back inside
        // itself, a WebPageView closes, and any other page returns to the title.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (page instanceof ButtonOverlayView) {
                finish();
            } else if (page instanceof BookPageView) {
                ((BookPageView) page).goBack();
            } else if (page instanceof WebPageView) {
                ((WebPageView) page).closePage();
            } else {
                pager.returnToTitle(true, false, false, false);
            }
            return true;
        }
        // Up and Left pass true to moveFocus, Down and Right pass false; the title is redrawn so
        // the moved focus shows.
        if (page instanceof ButtonOverlayView && ReaderState.hasKeyNavigation) {
            ButtonOverlayView title = (ButtonOverlayView) page;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    title.moveFocus(true);
                    title.invalidate();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    title.moveFocus(false);
                    title.invalidate();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    title.activateFocusedButton();
                    return true;
                default:
                    // Other keys fall through to the later checks and finally to the default
                    // handling.
                    break;
            }
        }
        if (page instanceof StoryPageView && ReaderState.hasKeyNavigation) {
            StoryPageView story = (StoryPageView) page;
            switch (keyCode) {
                // Right passes true to flipPage and Left passes false; centre and Enter start
                // reading aloud.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    story.flipPage(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    story.flipPage(false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    story.startReadAloud();
                    return true;
                default:
                    break;
            }
        }
        if (page instanceof BookPageView && ReaderState.hasKeyNavigation) {
            BookPageView info = (BookPageView) page;
            switch (keyCode) {
                // On an info page, Up and Down scroll its image.
                case KeyEvent.KEYCODE_DPAD_UP:
                    info.scrollPageImage(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    info.scrollPageImage(false);
                    return true;
                default:
                    break;
            }
        }
        // Unhandled keys go to the default handling, and so does every key except Back when there
        // is no hardware navigation.
        return super.onKeyDown(keyCode, event);
    }
}
