/*
 * Fourth alert button. It opens the link at index 7 of AlertManager.buttonLabelsAndLinks when that
 * entry is non-empty. It then starts a forced-reload PageLoadThread with path "&a=" plus the alert
 * id plus "&b=1", and leaves the alert open.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class OptionFourClickListener implements DialogInterface.OnClickListener
{
	final AlertManager owner;
	
	OptionFourClickListener(AlertManager manager)
	{
		owner = manager;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (!AlertManager.buttonLabelsAndLinks[7].equals(""))
			AlertManager.openLink(AlertManager.buttonLabelsAndLinks[7], AlertManager.alertId);

		PageLoadThread dlThread = new PageLoadThread(owner);
		dlThread.path  = "&a=";
		dlThread.path  = dlThread.path.concat(String.valueOf(AlertManager.alertId));
		dlThread.path  = dlThread.path.concat("&b=");
		dlThread.path  = dlThread.path.concat("1");
		dlThread.forceReload  = true;
		dlThread.start();		
	}
}
