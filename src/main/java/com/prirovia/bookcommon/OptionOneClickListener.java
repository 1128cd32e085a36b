/*
 * First alert button. It opens the link at index 1 when that entry is non-empty, starts a
 * forced-reload PageLoadThread with path "&a=" plus the alert id plus "&b=0", and then dismisses
 * the alert.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class OptionOneClickListener implements DialogInterface.OnClickListener
{
	final AlertManager owner;
	
	OptionOneClickListener(AlertManager manager)
	{
		owner = manager;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (!AlertManager.buttonLabelsAndLinks[1].equals(""))
			AlertManager.openLink(AlertManager.buttonLabelsAndLinks[1], AlertManager.alertId);

		PageLoadThread dlThread = new PageLoadThread(owner);
		dlThread.path  = "&a=";
		dlThread.path  = dlThread.path.concat(String.valueOf(AlertManager.alertId));
		dlThread.path  = dlThread.path.concat("&b=");
		dlThread.path  = dlThread.path.concat("0");
		dlThread.forceReload  = true;
		dlThread.start();		
	
		AlertManager.dismissAlert(owner);	
	}
}
