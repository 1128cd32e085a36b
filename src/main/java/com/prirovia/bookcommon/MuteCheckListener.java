package com.prirovia.bookcommon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * Keeps the mute checkbox, ReaderState.isAudioMuted and the "Audio_mute" entry in "BookData" in
 * step: checked means isAudioMuted is false and the label reads "ON".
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
            ReaderState.isAudioMuted = false;

            SoundManager.playScript(ReaderState.infoSound);
        }
        else
        {
            BookPager.playControlSound(1);
            page.muteCheckBox.setText("OFF"); 
            SoundTrack.stopAll();
        }
        
        // Set after both branches, so the flag always ends up as the inverse of isChecked; commit
        // writes it synchronously.
        ReaderState.isAudioMuted = !isChecked;
        
        if (ReaderState.isAudioMuted == false)
            BookPager.playControlSound(1);
        
        SharedPreferences prefs = page.getContext().getSharedPreferences("BookData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Audio_mute", ReaderState.isAudioMuted);

        editor.commit(); 
    }       // end onCheckedChanged
}           // end MuteCheckListener
