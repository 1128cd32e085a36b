package com.prirovia.bookcommon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * Keeps the mute checkbox, ReaderState.isBookOpen and the "Audio_mute" entry in "BookData" in
 * step: checked means isBookOpen is false and the label reads "ON".
 */
final class MuteCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final BookPageView page;
    
    MuteCheckListener(BookPageView page)
    {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked == true)
        {
            page.muteCheckBox.setText("ON");
            ReaderState.isBookOpen = false;

            SoundManager.playScript(ReaderState.audioPath);
        }
        else
        {
            BookPager.resetAudio(1);
            page.muteCheckBox.setText("OFF"); 
            SoundTrack.stopAll();
        }
        
        // Set after both branches, so the flag always ends up as the inverse of isChecked; commit
        // writes it synchronously.
        ReaderState.isBookOpen = !isChecked;
        
        if (ReaderState.isBookOpen == false)
            BookPager.resetAudio(1);
        
        SharedPreferences prefs = page.getContext().getSharedPreferences("BookData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Audio_mute", ReaderState.isBookOpen);

        editor.commit(); 
    }       // end onCheckedChanged
}           // end MuteCheckListener
