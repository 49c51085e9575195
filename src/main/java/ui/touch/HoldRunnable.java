/*
 * Background timer for a held press: it sleeps for the full delay, or for the owner's remaining
 * delay when restoring, then posts a HoldCallback through the owner's handler. An interrupt stores
 * the unused time and skips the callback.
 */
package ui.touch;

import android.view.View;

import dialogs.UiThreadRunner;

class HoldRunnable implements Runnable {
	final HoldTouchListener owner;
	final long delay;
	final boolean restore;
	final View view;
	
	HoldRunnable(HoldTouchListener owner, long delay, boolean restore, View view) {
		super();
		this.owner=owner;
		this.delay=delay;
		this.restore=restore;
		this.view=view;
	}

	@Override
	public void run() {
		HoldTouchListener.releasing=false;
		long t=System.currentTimeMillis();
		long mt=delay;
		try {
			if (restore) {
				mt=owner.remainingDelay;
				owner.remainingDelay=delay;
			}else{
				mt=delay;
				owner.remainingDelay=delay;
			}
			Thread.sleep(mt);
			owner.remainingDelay=delay;
		} catch (InterruptedException e) {
			// The stored time is clamped to 0 through delay; with delay 1000, an interrupt after
			// 300 ms leaves 700.
			owner.remainingDelay=mt-(System.currentTimeMillis()-t);
			if (owner.remainingDelay<0) {
				owner.remainingDelay=0;
			}else if (owner.remainingDelay>delay) {
				owner.remainingDelay=delay;
			}
			return;
		}
		new UiThreadRunner().runOnUi(new HoldCallback(this), null,
				owner.handler, view.getContext(), -1);
	}
}
