/*
 * Displays one page laid out by a PageLayout, made of image buttons, optional text labels, an
 * optional scrollable page image and, on the info page, a version label and mute and hide-news
 * checkboxes. setPage must run first: it builds the PageAnimator list in step with the layout's
 * hotspots and creates the child views. onDraw then redraws every frame, placing each button
 * through its own matrix on top of the page transform, and onLayout positions the children.
 * onTouchEvent highlights buttons on press and, on release, runs the hit button's action through
 * the parent BookPager, asking first for website links. onTurnDone frees bitmaps and drops
 * references once the page is done.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The animation and state flags tested here (isSliding, isFlipping, isSlideOut, isFading, isIdle)
 * and the animation steps at the start of onDraw come from PageTurnLayout.
 */
public final class BookPageView extends PageTurnLayout
{
    /**
     * Set by setPage and read by onDraw, onLayout and onTouchEvent, so setPage must run before the
     * view is laid out, drawn or touched.
     */
    public PageLayout pageData;
    /**
     * Exists only when the page has an image; it holds the same buttons list, page data and paint
     * as this view, and onTurnDone clears those references.
     */
    PageOverlayView overlay;
    /**
     * Vertical distance between the current and the previous touch point during a single-pointer
     * drag, passed to pageImage.scrollBy.
     */
    float scrollDelta;
    
    /**
     * Y of the last ACTION_DOWN or ACTION_MOVE; because ACTION_DOWN sets it, the first move
     * measures its delta from the press point.
     */
    float lastTouchY;
    Bitmap scratchBitmap;
    /**
     * Null when source.imagePath is empty; scrollPageImage, drag scrolling, onDraw and onLayout
     * then skip it.
     */
    ScrollablePageView pageImage;
    /**
     * Three PageAnimators made in the constructor and released one by one in onTurnDone.
     */
    public PageAnimator[] navButtons; 
    private Rect[] tmpRects;
    private PointF[] tmpPoints;
    /**
     * Holds PageAnimator objects whose index i matches pageData.buttons.get(i); it is null after
     * onTurnDone.
     */
    List buttons;
    /**
     * Built in the constructor and drawn only on the info page, inside pageData.versionBox.
     */
    String versionLabel;
    CheckBox muteCheckBox;
    CheckBox hideNewsCheckBox;
    /**
     * The constructor fills these from ReaderState scaled by displayScale, but onLayout overwrites
     * the X and Y values with pageData.mutePos and hideNewsPos, so only the width offsets computed
     * here reach the layout.
     */
    int muteCheckX;
    int muteCheckY;
    int muteCheckWidthOffset;
    int hideNewsX;
    int hideNewsY;
    int hideNewsWidthOffset;
    /**
     * Written by the ACTION_UP loop and read by OpenWebsiteClickListener when the dialog's OPEN
     * button is pressed.
     */
    String linkUrl;
    PointF screenScale;
    boolean exitPending;
    
    public BookPageView(Context context)
    {
        super(context);
        
        buttons = new ArrayList();
        versionLabel = "0.0";
        screenScale = new PointF();
        exitPending = false;
        
        // This one Paint serves button bitmaps, labels, the version text and the overlay, so
        // typeface, colour and style set in one step carry over to the next.
        paint = new Paint();
        
        // Ratio of the screen to a 480 x 320 design size; a 960 x 640 screen gives (2, 2).
        screenScale.x = BookPager.screenWidth / 480.0f;
        screenScale.y = BookPager.screenHeight / 320.0f;
        
        ReaderState.isUsedAlerts = false;
        
        int i = 0;
        
        // The scratch Rects and PointFs are paired by index, and onTurnDone walks both arrays
        // with one counter, so they must stay the same length.
        tmpRects = new Rect[3];
        tmpPoints = new PointF[3];

        for (i = 0; i < tmpRects.length; i++)
        {
            tmpRects[i] = new Rect();
            tmpPoints[i] = new PointF();
        }
        
        navButtons = new PageAnimator[3];

        for (i = 0; i < 3; i++)
            navButtons[i] = new PageAnimator();

        // For the one app id named here, both checkboxes get fixed design-unit offsets (75 and 5
        // for mute, 115 and 5 for hide-news) before scaling; the width offsets are scaled the same
        // way in both branches.
        if (ReaderState.appId.equals("BookRudolph") == false)
        {
            // The int cast truncates: a design value of 101 with displayScale.x 1.5 gives 151.5,
            // stored as 151.
            muteCheckX = (int)((ReaderState.muteCheckX) * BookPager.displayScale.x);
            muteCheckY = (int)((ReaderState.muteCheckY) * BookPager.displayScale.y);
            
            muteCheckWidthOffset = (int)((ReaderState.muteCheckWidthOffset) * BookPager.displayScale.x);
            
            hideNewsX = (int)((ReaderState.hideNewsX) * BookPager.displayScale.x);
            hideNewsY = (int)((ReaderState.hideNewsY) * BookPager.displayScale.y);
            
            hideNewsWidthOffset = (int)((ReaderState.hideNewsWidthOffset) * BookPager.displayScale.x);
        }
        else
        {
            muteCheckX = (int)((ReaderState.muteCheckX + 75) * BookPager.displayScale.x);
            muteCheckY = (int)((ReaderState.muteCheckY + 5) * BookPager.displayScale.y);
            
            muteCheckWidthOffset = (int)((ReaderState.muteCheckWidthOffset) * BookPager.displayScale.x);
            
            hideNewsX = (int)((ReaderState.hideNewsX + 115) * BookPager.displayScale.x);
            hideNewsY = (int)((ReaderState.hideNewsY + 5)* BookPager.displayScale.y);
            
            hideNewsWidthOffset = (int)((ReaderState.hideNewsWidthOffset) * BookPager.displayScale.x);
        }
        
        try
        {
            // With versionName "1.2" and isBadgeVisible false the label becomes "v1.2-R" followed
            // by localeCode.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            
            versionLabel = "v";
            versionLabel = versionLabel.concat(pInfo.versionName);
            
            if (ReaderState.isBadgeVisible == true)
                versionLabel = versionLabel.concat("-P");
            else
                versionLabel = versionLabel.concat("-R");
            
            versionLabel = versionLabel.concat(ReaderState.localeCode);
        }
        catch(Exception e)
        {
            // Any exception in building the label, including a failed package lookup, leaves this
            // fixed text.
            versionLabel = "v 0.0";
        }
    }

    /**
     * Clears the highlight of every page button; runs after a release that triggers no action and
     * from the website dialog's OPEN handler. The null check matters once onTurnDone has set
     * buttons to null.
     */
    final void resetButtons()
    {
        if (buttons != null)
        {
            for (int i = 0; i < buttons.size(); i++)
                ((PageAnimator)buttons.get(i)).setActive(false);
        }       // end if
    }       // end resetButtons

    /**
     * Does nothing for this view; its content is built in setPage.
     */
    @Override
    public final void setupPages()
    {
    }       // end setupPages
    
    /**
     * Appends one PageAnimator per entry of source.buttons, in the same order, so buttons.get(i)
     * always pairs with pageData.buttons.get(i) in onDraw and onTouchEvent. Call once per view:
     * buttons is appended to, not cleared.
     */
    public final void setPage(PageLayout source)
    {
        PageAnimator button;
        ButtonHotspot buttonHotspot;
   
        pageData = source;
        
        // onDraw uses bitmapWidth as the width of the centred clip while a slide-out runs, so it
        // takes the layout's pageCount here.
        bitmapWidth = source.pageCount;
        
        for (int i = 0; i < source.buttons.size(); i++)
        {
            button = new PageAnimator();
            buttons.add(button);
            buttonHotspot = (ButtonHotspot)source.buttons.get(i);
            button.hotspot = buttonHotspot;
            // Sets the button transform from the layout's design size, the hotspot's
            // style.topRight and its bounds.
            button.setTransform(pageData.designSize, buttonHotspot.style.topRight, buttonHotspot.bounds);
            // onTouchEvent hit-tests this rectangle, so the touch area follows the hotspot bounds,
            // not the scaled and rotated bitmap onDraw shows.
            button.bounds.set(buttonHotspot.bounds);
            
            // A null image skips the main bitmap, but highlightImage must be non-null because equals is
            // called on it; an empty highlightImage loads no second bitmap.
            if (ReaderState.isPaused == true)
            {
                if (buttonHotspot.image != null)
                    button.loadBitmap(getContext(), buttonHotspot.image, false);

                if (buttonHotspot.highlightImage.equals("") == false)
                    button.loadBitmap(getContext(), buttonHotspot.highlightImage, true);
            }
            else
            {
                // Outside the paused state images load from assets at the hotspot size; the last
                // argument is false for the main image and true for highlightImage.
                if (buttonHotspot.image != null)
                    button.loadFromAssets(getContext(), buttonHotspot.image, buttonHotspot.size.x, buttonHotspot.size.y, false);
    
                if (buttonHotspot.highlightImage.equals("") == false)
                    button.loadFromAssets(getContext(), buttonHotspot.highlightImage, buttonHotspot.size.x, buttonHotspot.size.y, true);
            }
            
            // onDraw and onTouchEvent compare this copy or hotspot.action against ButtonAction
            // values.
            button.buttonAction = buttonHotspot.action;
            
            // Labels longer than two characters are drawn as text over the button.
            if (buttonHotspot.label.length() > 2)
            {
                String directory = "fonts/";
                String extension = ".ttf";
                // Path of the bundled fallback font under fonts/; it is loaded only when no cached
                // FontEntry matches defaultFontName, and is then cached under that name so later
                // buttons reuse it.
                String filepath = "arialroundedmtbold";
                filepath = directory.concat(filepath).concat(extension);
                int j = 0;
                FontEntry font;
                Typeface typeFace;

                // Reuses the typeface of the FontEntry whose name equals defaultFontName; the loop
                // leaves j equal to the list size only when nothing matched, and then the bundled
                // font is loaded and an entry added.
                for (j = 0; j < ReaderState.fontCache.size(); j++)
                {
                    if (ReaderState.defaultFontName.equals(((FontEntry)ReaderState.fontCache.get(j)).name) == true)
                    {
                        paint.setTypeface(((FontEntry)ReaderState.fontCache.get(j)).typeface);
                        break;
                    }
                }

                if (j == ReaderState.fontCache.size())
                {
                    font = new FontEntry();
                    typeFace = Typeface.createFromAsset(ReaderState.appContext.getAssets(), filepath);
                    paint.setTypeface(typeFace);
                    font.name = ReaderState.defaultFontName;
                    font.typeface = typeFace;
                    ReaderState.fontCache.add(font);
                }
            
                // Target text width is the button width divided by 1.15. Example: size.x 115 gives
                // 100; a label measuring 50 at size 10 gives 100 / 50 * 10 = 20, so at size 20 it
                // measures about 100 px, since text width grows in proportion to text size.
                float pixelSize = buttonHotspot.size.x / 1.15f;

                paint.setAntiAlias(true);

                paint.setTextSize(10);
                Paint.FontMetrics metrics;
            
                // Scale the text so it fills the button width
                pixelSize = pixelSize / paint.measureText(buttonHotspot.label, 0, buttonHotspot.label.length());
                pixelSize *= 10;
                
                paint.setTextSize(pixelSize);
                metrics = paint.getFontMetrics();
                float textHeight = -metrics.ascent + metrics.descent;
                float textWidth = paint.measureText(buttonHotspot.label, 0, buttonHotspot.label.length());
                
                // onDraw draws the label with this textSize and textOrigin. The origin centres the text in
                // the button box starting at style.topRight; subtracting ascent, which is
                // negative, moves from the top of the text to its baseline.
                buttonHotspot.textSize = pixelSize;
                
                // Example: topRight (40, 100), size (115, 40), textWidth 100, ascent -15 and
                // descent 5 give textHeight 20 and an origin of (47.5, 125).
                buttonHotspot.textOrigin.x = buttonHotspot.style.topRight.x + (buttonHotspot.size.x - textWidth) / 2;
                buttonHotspot.textOrigin.y = buttonHotspot.style.topRight.y + (buttonHotspot.size.y - textHeight) / 2 - metrics.ascent;
            }
                
        }       // end building button list

        // A non-empty imagePath names a page image. It is loaded once only to read its width, then
        // reloaded scaled to the width of source.bounds. Example: bounds 960 wide and a 480 px
        // bitmap give imageScale 2.0.
        if (source.imagePath.equals("") == false)
        {
            RelativeLayout.LayoutParams params;

            pageImage = new ScrollablePageView(ReaderState.appContext);
            BitmapLoader loader = new BitmapLoader();
            pageImage.setBitmap(loader.loadWithOptions(ReaderState.appContext, source.imagePath, false, false));
                
            float imageScale = (source.bounds.right - source.bounds.left) / pageImage.bitmap.getWidth();
                
            // Caps the scaled height at 2024 px: a 1500 px bitmap at 2.0 would be 3000, so
            // imageScale becomes 2.0 * 2024 / 3000 ≈ 1.35.
            if (pageImage.bitmap.getHeight() * imageScale > 2024.0f)
            {
                imageScale *= 2024.0f / (pageImage.bitmap.getHeight() * imageScale);
            }
                
            // The unscaled bitmap served only to read its size; it is recycled before the scaled
            // reload so the two are not held together.
            pageImage.bitmap.recycle();
            pageImage.bitmap = null;
            
            pageImage.setBitmap(loader.loadResized(ReaderState.appContext, source.imagePath, imageScale, imageScale)); 
                
            pageImage.scrollFlag = (int)source.bounds.top;
            pageImage.offsetY = 0;

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Added with wrap-content params, but onLayout places it at pageData.bounds.
            addView(pageImage, params);

            // Added after the image, so the page's first button (its return) stays on top of it.
            overlay = new PageOverlayView(getContext());
            // The overlay gets the same list and Paint objects, so button highlights set here are
            // visible to it.
            overlay.buttons = buttons;
            overlay.pageData = source;
            overlay.paint = paint;
            overlay.viewWidth = pageWidth;
            overlay.viewHeight = pageHeight;
            // Added without params; onLayout stretches it over the whole page.
            addView(overlay);
        }
            
        // Only the info page gets the mute checkbox, and the hide-news checkbox only when
        // source.hasHideNewsBox is set.
        if (pageType == PageType.PAGETYPE_INFO)
        {
            RelativeLayout.LayoutParams params;
            
            muteCheckBox = new CheckBox(getContext());
            params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            muteCheckBox.setText("ON");
            // Text size is ReaderState.fontSizeSmall scaled by the horizontal display scale.
            muteCheckBox.setTextSize(ReaderState.fontSizeSmall * BookPager.displayScale.x);
            muteCheckBox.setShadowLayer(3, 2, 2, Color.BLACK);
            addView(muteCheckBox, params);
            // Checked is the inverse of isAudioMuted, with the label "ON" when checked;
            // MuteCheckListener keeps this mapping. The listener is attached after setChecked, so
            // the initial state neither fires it nor writes preferences.
            muteCheckBox.setChecked(!ReaderState.isAudioMuted);
            
            if (ReaderState.isAudioMuted == false)
                muteCheckBox.setText("ON");
            else
                muteCheckBox.setText("OFF");
            muteCheckBox.setOnCheckedChangeListener(new MuteCheckListener(this));
            muteCheckBox.setTextColor(Color.BLACK);
            
            if (source.hasHideNewsBox == true)
            {
                hideNewsCheckBox = new CheckBox(getContext());
                hideNewsCheckBox.setText("ON");
                hideNewsCheckBox.setTextSize(ReaderState.fontSizeSmall * BookPager.displayScale.x);
                hideNewsCheckBox.setShadowLayer(3, 2, 2, Color.BLACK);
                // Shares the mute box's LayoutParams object; onLayout positions both boxes
                // directly, so neither depends on it.
                addView(hideNewsCheckBox, params);
                // Same mapping as the mute box, driven by isNewsHidden; the listener is attached
                // afterwards for the same reason.
                hideNewsCheckBox.setChecked(!ReaderState.isNewsHidden);

                if (ReaderState.isNewsHidden == false)
                    hideNewsCheckBox.setText("ON");
                else
                    hideNewsCheckBox.setText("OFF");
                hideNewsCheckBox.setOnCheckedChangeListener(new HideNewsCheckListener(this));
                hideNewsCheckBox.setTextColor(Color.BLACK);
            }       // end if
        }
        
        // Touches and goToIntro are accepted only from here on, until goToIntro sets isIdle again.
        isIdle = false;
    }       // end setPage
    
    /**
     * Passes one up or down scroll step to the page image; on pages without one nothing happens.
     */
    public final void scrollPageImage(boolean up)
    {
        if (pageImage != null)
            pageImage.scrollPage(up);
    }       // end scrollPageImage
    
    /**
     * Restarts the audio script at ReaderState.infoSound.
     */
    @Override
    public final void resetState()
    {
        SoundManager.playScript(ReaderState.infoSound);
    }
    
    /**
     * Acts only when no slide, flip, slide-out or fade is running and the page is not
     * idle; setting isIdle then makes repeat calls and all touches ignored.
     */
    public final void goToIntro()
    {
        if ((isSliding == false) && (isIdle == false) && (isFlipping == false)
            && (isSlideOut == false) && (isFading == false))
        {
            isIdle = true;
            
            BookPager.playControlSound(2);
            ((BookPager)getParent()).showPage(PageType.PAGETYPE_INTRO, TransitionType.TRANSITION_ALPHA);
        }
    }       // end goToIntro
    
    /**
     * Acts like the return button: ignored while a slide, flip, slide-out or fade runs, then shows
     * the previous page with an alpha transition on the info page and a translation elsewhere.
     * Unlike goToIntro it neither checks nor sets isIdle.
     */
    final void goBack()
    {
        if ((isSliding == false) && (isFlipping == false)
            && (isSlideOut == false) && (isFading == false))
        {
            BookPager.playControlSound(2);
            
            if (pageType == PageType.PAGETYPE_INFO)
                ((BookPager)getParent()).showPage(PageType.PAGETYPE_PREVIOUS, TransitionType.TRANSITION_ALPHA);
            else
                ((BookPager)getParent()).showPage(PageType.PAGETYPE_PREVIOUS, TransitionType.TRANSITION_TRANSLATION);
        }
    }       // end goBack
    
    @Override
    public final void onTurnDone()
    {
        // The superclass releases its own resources before this view drops its references.
        super.releaseResources();
        
        pageBitmap = null;
        
        // The overlay's references to the shared buttons list, page data and paint are cut before
        // the field itself is cleared.
        if (overlay != null)
        {
            overlay.buttons = null;
            overlay.pageData = null;
            overlay.paint = null;
        }
        
        overlay = null;
        
        // The image view leaves the view hierarchy as well as this field.
        if (pageImage != null)
        {
            removeView(pageImage);
            pageImage = null;
        }
        
        if (scratchBitmap != null)
        {
            scratchBitmap.recycle();
            scratchBitmap = null;
        }
        
        for (int i = 0; i < tmpRects.length; i++)
        {
            tmpRects[i] = null;
            tmpPoints[i] = null;
        }
        
        tmpRects = null;
        tmpPoints = null;
        
        // Each button releases its bitmaps and its list slot is nulled before the list is cleared
        // and dropped.
        for (int i = 0; i < buttons.size(); i++)
        {
            PageAnimator button = (PageAnimator)buttons.get(i);
            button.release();
            buttons.set(i, null);
        }
            
        buttons.clear();
        buttons = null;
        
        for (int i = 0; i < 3; i++)
        {
            navButtons[i].release();
            navButtons[i] = null;
        }
        
        navButtons = null;
        
        // After this call buttons, navButtons and the scratch arrays are null, so the view cannot
        // be set up, drawn or touched again.
        muteCheckBox = null;
        
        linkedView = null;
        cachedBitmap = null;
        appContext = null;
        pageData = null;
    }       // end onTurnDone

    @Override
    protected final void onDraw(Canvas canvas)
    {
        // Nothing is drawn and no further frame is requested while ReaderState.isReady is true.
        if (ReaderState.isReady == false)
        {
            int i = 0;
            long delta;
            Matrix pageTransform = new Matrix();
            PageAnimator button;
            ButtonHotspot hotspot;

            // computeDelta gives the time step shared by the flip, slide and fade steps; the page
            // matrix is applied first so pageTransform captures it.
            delta = computeDelta();
            
            applyPageMatrix(canvas);
            drawFlip(canvas, delta);
            drawSlideAnimation(canvas, delta);
            advanceFade(delta);
            
            // The fade's alphaFactor drives every button draw: 0.5 gives alpha 127.
            paint.setAlpha((int)(alphaFactor * 255.0f));
            // Saved so each button, the labels and the page image can be drawn under the same page
            // transform.
            pageTransform.set(canvas.getMatrix());
            
            for (i = 0; i < buttons.size(); i++)
            {
                button = (PageAnimator)buttons.get(i);
                hotspot = (ButtonHotspot)pageData.buttons.get(i);

                if (button.getCurrentBitmap() != null)
                {
                    // With localeCode "08" website buttons are not drawn, and onTouchEvent shows
                    // no website dialog for that code either.
                    if (ReaderState.localeCode.equals("08") == true)
                    {
                        if ((button.buttonAction == ButtonAction.BUTTONACTION_WEBSITE)
                            || (button.buttonAction == ButtonAction.BUTTONACTION_WEBSITE))
                            continue;
                    }
                    
                    Quad style = hotspot.style;
                    // The matrix carries the position, so the button is drawn at the origin
                    PointF pos = new PointF();
                    Matrix buttonMatrix = new Matrix();
                    // The style Quad holds the button position in topRight, its scale in
                    // bottomRight and its rotation in degrees in the field named scale.
                    float angle = style.scale;
                    float buttonScaleX = style.bottomRight.x;
                    float buttonScaleY = style.bottomRight.y;
                    float left = style.topRight.x;
                    float top = style.topRight.y;

                    if (button.getCurrentBitmap() != null)
                    {
                        // Buttons lying wholly off the page are skipped. Example: left -200, scale
                        // 1 and a 150 px bitmap end at -50, below 0, so the button is not drawn.
                        // The test uses the style scale before scaleFactor is applied.
                        if (((left > pageWidth) || (top > pageHeight)) ||
                            (buttonScaleX * button.getCurrentBitmap().getWidth() + left < 0.0f) ||
                            (buttonScaleY * button.getCurrentBitmap().getHeight() + top < 0.0f))
                            continue;
                        
                        buttonScaleX *= button.scaleFactor.x;
                        buttonScaleY *= button.scaleFactor.y;
                        
                        // Scaling about the page centre and then adding left + (sx - 1) *
                        // pageWidth / 2 cancels the pivot shift, so a point x ends at sx * x +
                        // left: scale about the origin, then move to (left, top).
                        buttonMatrix.preScale(buttonScaleX, buttonScaleY, pageWidth / 2, pageHeight / 2);
                        buttonMatrix.postTranslate((left + (buttonScaleX - 1) * pageWidth / 2.0f), (top + (buttonScaleY - 1) * pageHeight / 2.0f));

                        float[] values = new float[9];
                        buttonMatrix.getValues(values);
                        // Rotation pivots on the centre of the scaled bitmap: translation 100,
                        // scale 2 and a 50 px bitmap give pivotX 150.
                        float pivotX = (values[Matrix.MTRANS_X] + (button.getCurrentBitmap().getWidth() * buttonScaleX) / 2.0f);
                        float pivotY = (values[Matrix.MTRANS_Y] + (button.getCurrentBitmap().getHeight() * buttonScaleY) / 2.0f);
                        buttonMatrix.postRotate(angle, pivotX, pivotY);
                    }

                    // The result is pageTransform times buttonMatrix: the button transform applies
                    // first, then the page transform. The button is therefore drawn at pos, which
                    // stays (0, 0).
                    Matrix newTransform = new Matrix();
                    newTransform.preConcat(buttonMatrix);
                    newTransform.setConcat(pageTransform, newTransform);

                    canvas.setMatrix(newTransform);
                    button.drawOn(canvas, pos.x, pos.y, paint);
                }      // end if
            }      // end for
            
            canvas.setMatrix(tempMatrix);
            // Concatenating pageTransform with an identity matrix yields pageTransform, so the
            // labels and version text below are drawn under the page transform only.
            Matrix localMatrix = new Matrix();
            localMatrix.setConcat(pageTransform, localMatrix);
            canvas.setMatrix(localMatrix);
            
            // Render the version label on the info page
            if (pageType == PageType.PAGETYPE_INFO)
            {
                FontEntry font;
                Paint.FontMetrics fm;
                
                // Needs at least one FontEntry in fontCache. Color.parseColor throws
                // IllegalArgumentException if pageData.versionColor is not a colour string.
                font = (FontEntry)ReaderState.fontCache.get(0);
                paint.setTypeface(font.typeface);
                // Text size and stroke width follow the page's horizontal scale, so the label
                // keeps its proportions on every screen size.
                paint.setTextSize(ReaderState.textSizeSp * pageData.scale.x);
                paint.setColor(Color.parseColor(pageData.versionColor));
                paint.setStrokeWidth(0.35f * pageData.scale.x);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                fm = paint.getFontMetrics();
                
                // baseY centres this height in versionBox and then subtracts ascent to reach the
                // baseline: box top 10, bottom 50, textHeight 20 and ascent -15 give baseY 35.
                float textHeight = (-fm.ascent - fm.top) / 2 + fm.descent + fm.leading;
                float baseY = pageData.versionBox.top + (pageData.versionBox.bottom - pageData.versionBox.top - textHeight) / 2 - fm.ascent;

                // "left" and "right" pin the label to that edge of versionBox; any other value
                // centres it, so a box from 100 to 300 with 80 px text gives baseX 160.
                if (pageData.versionAlign.equals("left"))
                    canvas.drawText(versionLabel, pageData.versionBox.left, baseY, paint);
                else
                    if (pageData.versionAlign.equals("right"))
                    {
                        float textWidth = paint.measureText(versionLabel, 0, versionLabel.length());
                        float baseX = pageData.versionBox.right - textWidth;
                        canvas.drawText(versionLabel, baseX, baseY, paint);
                    }
                    else
                    {   
                        float textWidth = paint.measureText(versionLabel, 0, versionLabel.length());
                        float baseX = pageData.versionBox.left + (pageData.versionBox.right - pageData.versionBox.left - textWidth) / 2;
                        canvas.drawText(versionLabel, baseX, baseY, paint);
                    }
            }       // end if   
            
            // Labels are drawn after all bitmaps so text sits over the buttons; they use the
            // current paint, which on the info page still carries the version text's colour and
            // fill-and-stroke style.
            if (ReaderState.localeCode.equals("08") == false)
            {
                for (i = 0; i < buttons.size(); i++)
                {
                    button = (PageAnimator)buttons.get(i);
                    hotspot = (ButtonHotspot)pageData.buttons.get(i);
            
                    if (button.getCurrentBitmap() != null)
                    {
                        if (hotspot.label.length() > 2)
                        {
                            paint.setTextSize(hotspot.textSize);
                            canvas.drawText(hotspot.label, hotspot.textOrigin.x, hotspot.textOrigin.y, paint);
                        }   
                    }       // end if for label text
                }      // end for
            }   
            
            if (pageImage != null)
            {
                // The image view gets the same page transform as the buttons and redraws with it.
                pageImage.setMatrix(pageTransform);
                pageImage.invalidate();
            }   
            
            drawRepeatedBackground(canvas);
            canvas.setMatrix(tempMatrix);
            
            // If we are in slide mode, clip the viewport to fit the bitmap
            if (isSlideOut == true)
            {
                // Centres a clip of bitmapWidth pixels: pageWidth 480 and bitmapWidth 400 give
                // offset 40 and a clip from 40 to 440.
                int offset = (int)(((float)pageWidth - bitmapWidth) / 2);
                canvas.clipRect(new Rect(offset, 0, offset + bitmapWidth, pageHeight),
                                Region.Op.REPLACE);
            }
            
            canvas.setMatrix(pageTransform);
            
            // The pending error is shown only while this view is attached to a BookPager that has
            // an active page.
            if (getParent() != null)
            {
                if (((BookPager)getParent()).activePage != null)
                    ((BookPager)getParent()).showPendingError();
            }

            // Requests the next frame, so drawing continues every frame until ReaderState.isReady
            // becomes true.
            invalidate();
        }
    }      // end onDraw
    
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The box's left edge sits at mutePos.x and it is centred vertically on mutePos.y, widened
        // by the width offset. Example: mutePos (50, 100), measured 80 x 40, offset 10 give the
        // rectangle (50, 80, 140, 120).
        if (muteCheckBox != null)
        {
            int childWidth = muteCheckBox.getMeasuredWidth();
            int childHeight = muteCheckBox.getMeasuredHeight();

            muteCheckX = (int)pageData.mutePos.x;
            muteCheckY = (int)pageData.mutePos.y;

            muteCheckBox.layout(muteCheckX,
            muteCheckY - childHeight / 2, 
            childWidth + muteCheckX + muteCheckWidthOffset,
            childHeight / 2 + muteCheckY);
        }
        
        if (hideNewsCheckBox != null)
        {
            int childWidth = hideNewsCheckBox.getMeasuredWidth();
            int childHeight = hideNewsCheckBox.getMeasuredHeight();

            hideNewsX = (int)pageData.hideNewsPos.x;
            hideNewsY = (int)pageData.hideNewsPos.y;

            hideNewsCheckBox.layout(hideNewsX,
            hideNewsY - childHeight / 2, 
            childWidth + hideNewsX + hideNewsWidthOffset,
            childHeight / 2 + hideNewsY);
        }
        
        // The image view fills pageData.bounds, cast to whole pixels.
        if (pageImage != null)
        {
            pageImage.layout((int)pageData.bounds.left, (int)pageData.bounds.top,
                             (int)pageData.bounds.right, (int)pageData.bounds.bottom);
        }
        
        if (overlay != null)
        {
            overlay.layout(0, 0, pageWidth, pageHeight);
        }       
    }       // end onLayout
    
    @Override
    public final boolean onTouchEvent(MotionEvent ev)
    {
        // While the page is idle or any animation runs, every event is swallowed without effect.
        if ((isIdle == false) && (isSliding == false) && (isFlipping == false)
            && (isSlideOut == false) && (isFading == false))
        {
            float x;
            float y;
            int action = ev.getAction();
            int pointerIndex = 0;
            
            // Only single-pointer moves scroll the image; moves with more pointers fall to the
            // DOWN and UP tests below and match neither.
            if ((action == MotionEvent.ACTION_MOVE) && (ev.getPointerCount() == 1))
            {
                y = ev.getY(pointerIndex);
                scrollDelta = y - lastTouchY;
                lastTouchY = y;
                
                if (pageImage != null)
                    pageImage.scrollBy(scrollDelta);
            }
            else
            {
                if (action == MotionEvent.ACTION_DOWN)
                {
                    // x is shifted by leftMargin before hit testing, here and on ACTION_UP. The tests
                    // use strict inequalities, so a touch exactly on a button edge misses.
                    x = ev.getX(pointerIndex) - ReaderState.leftMargin;
                    y = ev.getY(pointerIndex);
                    isTouchDown = true;
                    lastTouchY = ev.getY(pointerIndex);
                    
                    // The loop does not stop at a hit, so every button under the press is
                    // highlighted.
                    for (int i = 0; i < buttons.size(); i++)
                    {
                        Rect bounds = ((PageAnimator)buttons.get(i)).bounds;
                        
                        if ((x > bounds.left) && (x < bounds.right) &&
                            (y > bounds.top) && (y < bounds.bottom))
                        {
                            ButtonHotspot hotspot = (ButtonHotspot)pageData.buttons.get(i);
                            
                            if (hotspot.action != ButtonAction.BUTTONACTION_NONE)
                            {
                                // While ReaderState.isAnimating is set, a press on a website
                                // button neither highlights it nor sets exitPending.
                                if ((ReaderState.isAnimating == true)
                                   && (hotspot.action == ButtonAction.BUTTONACTION_WEBSITE))
                                    continue;

                                ((PageAnimator)buttons.get(i)).setActive(true);
                            }
                            
                            if ((pageType == PageType.PAGETYPE_COPYRIGHT) || (pageType == PageType.PAGETYPE_OM ) ||
                                (pageType == PageType.PAGETYPE_INFO_EXTRA) || (pageType == PageType.PAGETYPE_INFO_EXTRA2))
                            {
                                if ((hotspot.action == ButtonAction.BUTTONACTION_WEBSITE) ||
                                    (hotspot.action == ButtonAction.BUTTONACTION_RETURN))
                                    exitPending = true;
                            }
                        }           // end if
                    }      // end for
                }       // end if Action Down
                
                // Only a release that follows an accepted press counts; clearing isTouchDown makes
                // a second UP do nothing.
                if ((action == MotionEvent.ACTION_UP) && (isTouchDown == true))
                {
                    isTouchDown = false;
                    
                    // On the four restricted page types a release acts only after exitPending was
                    // set by the press; elsewhere every release is tested against the buttons.
                    if (((pageType != PageType.PAGETYPE_COPYRIGHT) && (pageType != PageType.PAGETYPE_OM)
                        && (pageType != PageType.PAGETYPE_INFO_EXTRA) && (pageType != PageType.PAGETYPE_INFO_EXTRA2)) || (exitPending == true))
                    {
                        exitPending = false;
                        x = ev.getX(pointerIndex) - ReaderState.leftMargin;
                        y = ev.getY(pointerIndex);
                        PageAnimator button;
                        ButtonHotspot hotspot;
                        
                        // The first hit button with a handled action ends the loop with a return;
                        // hits with other actions fall through to the next button.
                        for (int i = 0; i < buttons.size(); i++)
                        {
                            button = (PageAnimator)buttons.get(i);
                            hotspot = (ButtonHotspot)pageData.buttons.get(i);
                            // Set for every button visited; when a website button is hit the loop
                            // returns at once, so linkUrl holds that button's url for
                            // OpenWebsiteClickListener.
                            linkUrl = hotspot.url;
                            
                            Rect bounds =button.bounds;
                            
                            if ((x > bounds.left) && (x < bounds.right) &&
                                (y > bounds.top) && (y < bounds.bottom))
                            {
                                switch(hotspot.action)
                                {
                                    case BUTTONACTION_RETURN:
                                    {
                                        // Same navigation as goBack: alpha transition from the
                                        // info page, translation from the others.
                                        BookPager.playControlSound(2);
                                        
                                        if (pageType == PageType.PAGETYPE_INFO)
                                            ((BookPager)getParent()).showPage(PageType.PAGETYPE_PREVIOUS, TransitionType.TRANSITION_ALPHA);
                                        else
                                            ((BookPager)getParent()).showPage(PageType.PAGETYPE_PREVIOUS, TransitionType.TRANSITION_TRANSLATION);
                                        
                                        if (hotspot.action != ButtonAction.BUTTONACTION_NONE)
                                            button.setActive(true);
                                        
                                        return true;
                                    }       // end BUTTONACTION_RETURN case
                                    
                                    case BUTTONACTION_OM:
                                    {
                                        BookPager.playControlSound(2);
                                        ((BookPager)getParent()).showPage(PageType.PAGETYPE_OM, TransitionType.TRANSITION_TRANSLATION);
                                        if (hotspot.action != ButtonAction.BUTTONACTION_NONE)
                                            button.setActive(true);
                                        return true;
                                    }       // end BUTTONACTION_OM case
                                    
                                    case BUTTONACTION_COPYRIGHT:
                                    {
                                        BookPager.playControlSound(2);
                                        ((BookPager)getParent()).showPage(PageType.PAGETYPE_COPYRIGHT, TransitionType.TRANSITION_TRANSLATION);
                                        if (hotspot.action != ButtonAction.BUTTONACTION_NONE)
                                            button.setActive(true);
                                        return true;
                                    }       // end BUTTONACTION_COPYRIGHT case
                                    
                                    case BUTTONACTION_INFOEXTRA:
                                    {
                                        BookPager.playControlSound(2);
                                        ((BookPager)getParent()).showPage(PageType.PAGETYPE_INFO_EXTRA, TransitionType.TRANSITION_TRANSLATION);
                                        if (hotspot.action != ButtonAction.BUTTONACTION_NONE)
                                            button.setActive(true);
                                        return true;
                                    }       // end BUTTONACTION_INFOEXTRA case
                                    
                                    case BUTTONACTION_INFOEXTRA2:
                                    {
                                        BookPager.playControlSound(2);
                                        ((BookPager)getParent()).showPage(PageType.PAGETYPE_INFO_EXTRA2, TransitionType.TRANSITION_TRANSLATION);
                                        if (hotspot.action != ButtonAction.BUTTONACTION_NONE)
                                            button.setActive(true);
                                        return true;
                                    }       // end BUTTONACTION_INFOEXTRA2 case
                                    
                                    case BUTTONACTION_WEBSITE:
                                    {
                                        // Shows the confirm dialog only when nothing is animating
                                        // and localeCode is not "08"; linkUrl already holds this
                                        // hotspot's url.
                                        if ((ReaderState.isAnimating == false) && (ReaderState.localeCode.equals("08") == false)) 
                                        {
                                            // Ask before leaving the app for the website
                                            BookPager.dialog = new AlertDialog.Builder(getContext()).create(); 
                                            BookPager.dialog.setTitle("Open Website?");
                                            BookPager.dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OPEN", new OpenWebsiteClickListener(this));
                                            BookPager.dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new ConfirmDialogClick(this));
                                            BookPager.dialog.setIcon(0);
                                            BookPager.dialog.show();
                                            // Button text sizes are set after show, when the
                                            // dialog has built the buttons that getButton returns.
                                            BookPager.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                                            BookPager.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
                                            
                                            if (hotspot.action != ButtonAction.BUTTONACTION_NONE)
                                                button.setActive(true);
                                        }       // end if
                                        
                                        // Returns true whether or not the dialog opened, so
                                        // resetButtons below is not reached;
                                        // OpenWebsiteClickListener clears the highlights on OPEN.
                                        return true;
                                    }       // end BUTTONACTION_WEBSITE case

                                    default:
                                        break;
                                }       // end switch
                            }           // end if
                        }      // end for
                        
                        // Reached when no hit button had a handled action; clears every highlight
                        // set on the press.
                        resetButtons();
                    }       // end if
                }       // end if Action Up
            }       // end if  Move

        }       // end if
        
        // Returns true for every event, so this view consumes all touches, including those it
        // ignores.
        return true;
    }       // end onTouchEvent

}           // end BookPageView
