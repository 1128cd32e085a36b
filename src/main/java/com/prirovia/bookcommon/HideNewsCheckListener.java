package com.prirovia.bookcommon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * Mirrors the hide-news checkbox into BookGlobals.isSearching, the inverse of checked, and stores
 * it as "Hide_news" in "BookData".
 */
final class HideNewsCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final BookPageView page;
    
    HideNewsCheckListener(BookPageView _obj)
    {
        page = _obj;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked == true)
            page.hideNewsCheckBox.setText("ON");
        else
            page.hideNewsCheckBox.setText("OFF"); 
        
        BookGlobals.isSearching = !isChecked;
        
        if (BookGlobals.isBookOpen == false)
            BookPager.resetAudio(1);
        
        SharedPreferences version = page.getContext().getSharedPreferences("BookData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = version.edit();
        editor.putBoolean("Hide_news", BookGlobals.isSearching);

        editor.commit(); 
    }       // end onCheckedChanged
}           // end HideNewsCheckListener
