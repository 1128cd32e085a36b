/*
 * Grows a ZoomAnimation's zoomFactor toward ReaderState.hoverScale and pressScale over tapDelay,
 * then shrinks it back to 1 over swipeDuration. It then clears isZooming, decrements activeCount
 * and cancels itself. Time is counted by adding frameDelta each tick rather than reading the
 * clock, so durations are measured in ticks times frameDelta.
 */
package com.prirovia.bookcommon;

import java.util.TimerTask;

public final class ZoomOutTask extends TimerTask {
	
	ZoomAnimation target;
  	long frameDelta;
  	int phaseIndex;
  	int timeOffset;
  	long elapsed = 0;
  	int stage = 0;
  	boolean isStopped = false;
  	final ZoomAnimation owner;
  	
  	public ZoomOutTask(ZoomAnimation animation) {
  		  		
  		this.owner = animation;
	}
  	
  	@Override
  	public final void run() {
  		
  		if (target == null || this.isStopped) {
  		
  			target = null;
  			this.cancel();
  			
  			return;
  		}

  		float fraction;
  		
  		switch (this.stage) {
  		
  		case 0:
  			
  			fraction = elapsed / (float) ReaderState.tapDelay;
  			
  			// elapsed resets to 0 and the increment at the end of run then adds frameDelta, so the
  			// shrink stage's first tick already counts one frameDelta.
  			if (fraction > 1) {
  				
  				elapsed = 0;
  				stage = 1;
  				fraction = 1;
  			}
  			
  			target.zoomFactor.x = 1 + ((ReaderState.hoverScale - 1) * (fraction));
  			target.zoomFactor.y = 1 + ((ReaderState.pressScale - 1) * (fraction));

  			break;
  			
  		case 1:
  			
  			fraction = elapsed / (float) ReaderState.swipeDuration;
  			
  			if (fraction > 1)
  				fraction = 1;
  			
  			target.zoomFactor.x = 1 + ((ReaderState.hoverScale - 1) * (1 - fraction));
  			target.zoomFactor.y = 1 + ((ReaderState.pressScale - 1) * (1 - fraction));
  			
  			if (fraction == 1) {
  				
  				target.isZooming = false;
  				target.activeCount--;
  				target = null;
  				this.cancel();
  			}
  			
  			break;

  		default:
  			
  			break;

  		}
  		
  		elapsed += frameDelta;
  	}
}
