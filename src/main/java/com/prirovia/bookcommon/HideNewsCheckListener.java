/*
 * Handles check changes on the hide-news box: relabels it, updates the shared flag, plays control
 * sound 1 unless audio is muted, and saves the setting.
 */
package com.prirovia.bookcommon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * Mirrors the hide-news checkbox into ReaderState.isNewsHidden, the inverse of checked, and stores
 * it as "Hide_news" in "BookData".
 */
final class HideNewsCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final BookPageView page;
    
    HideNewsCheckListener(BookPageView page)
    {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked == true)
            page.hideNewsCheckBox.setText("ON");
        else
            page.hideNewsCheckBox.setText("OFF"); 
        
        ReaderState.isNewsHidden = !isChecked;
        
        // The sound follows the mute state, not this box's state.
        if (ReaderState.isAudioMuted == false)
            BookPager.playControlSound(1);
        
        SharedPreferences prefs = page.getContext().getSharedPreferences("BookData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Hide_news", ReaderState.isNewsHidden);

        // commit writes the preference before returning, so it is stored when the handler ends.
        editor.commit(); 
    }       // end onCheckedChanged
}           // end HideNewsCheckListener
