/*
 * Animates a ZoomAnimation's zoomFactor from 1 up to the target scales, holds it, and brings it
 * back to 1, re-reading its timing and scales from ReaderState statics on each tick. Before
 * scheduling, the caller sets target, phaseStart, phaseDuration and phase. phaseStart serves both
 * the grow and hold stages and is reset only when shrinking begins, so the hold ends phaseDuration
 * after growth started. When the hold ends, phase is copied into textColor.
 */
package com.prirovia.bookcommon;

import android.graphics.Paint;

import java.util.TimerTask;

/**
 * Timer task with three stages: grow over wordZoomInMs, hold until phaseDuration, shrink over
 * wordZoomOutMs. It cancels itself when done or when the target is cleared.
 */
public final class ZoomInTask extends TimerTask {
	
	ZoomAnimation target;
  	long tickPeriod;
  	int phase;
  	long phaseDuration;
  	long phaseStart;
  	long elapsed = 0;
  	int stage = 0;
  	float targetScaleX = 1.0f;
  	float targetScaleY = 1.0f;
  	boolean isStopped = false;
  	final ZoomAnimation owner;
  	
  	public ZoomInTask(ZoomAnimation animation) {
  		  		
  		this.owner = animation;
	}
  	
  	@Override
  	public final void run() {
  		
  		// Timing is wall-clock, so a tick skipped while locked still counts, and a stage may jump
  		// ahead after unlocking.
  		if (ReaderState.isLocked)
  			return;
  		
  		if (target == null || this.isStopped) {
  			
  			target = null;
  			this.cancel();
  			
  			return;
  		}
  		
        if (target.isImage && ReaderState.isSplashShown) {
          	
          	targetScaleX = ReaderState.hoverScale;		
          	targetScaleY = ReaderState.pressScale;
          }
          else 
          {
          	targetScaleX = ReaderState.wordZoomX;			
          	targetScaleY = ReaderState.wordZoomY;
          }
  		
  		// Stages: grow, hold for phaseDuration, shrink back
  		switch (this.stage) {
  		
  		case 0:

    		elapsed = System.currentTimeMillis() - this.phaseStart;
  			
  			float fraction = elapsed / (float) ReaderState.wordZoomInMs;
  			
  			// The tick where fraction passes 1 switches stage without writing, so zoomFactor keeps
  			// its last value below the target until the shrink.
  			if (fraction > 1) {
  				
  				stage = 1;
  				break;
  			}
  			
  			// With wordZoomX 1.5 and fraction 0.5, x = 1 + 0.5 × 0.5 = 1.25.
  			target.zoomFactor.x = 1 + ((targetScaleX - 1) * (fraction));
  			target.zoomFactor.y = 1 + ((targetScaleY - 1) * (fraction));  			
  			
  			break;
  			
  		case 1:
  			
  			elapsed = System.currentTimeMillis() - this.phaseStart;
  			
  			fraction = elapsed / (float) this.phaseDuration;
  			
  			if (fraction >= 1) {
  			
  				stage = 2;
  				target.textColor = phase;
  				target.style = Paint.Style.FILL;
  				target.isZooming = false;
  				phaseStart = System.currentTimeMillis();
  			}	
  			
  			break;
  			
  		case 2:
  			
  			elapsed = System.currentTimeMillis() - this.phaseStart;
  			
  			fraction = elapsed / (float) ReaderState.wordZoomOutMs;
  			
  			if (fraction > 1)
  				fraction = 1;
  			
  			// With a target of 1.5 and fraction 0.25, x = 1 + 0.5 × 0.75 = 1.375. Clamping makes
  			// the last tick land exactly on 1, so the equality check below ends the task.
  			target.zoomFactor.x = 1 + ((targetScaleX - 1) * (1 - fraction));
  			target.zoomFactor.y = 1 + ((targetScaleY - 1) * (1 - fraction));
  			
  			if (fraction == 1) {
  				
  				target = null;
  				this.cancel();
  			}
  			
  			break;

  		default:
  			
  			break;
  		}
  	}
}
