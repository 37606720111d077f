/*
 * Holds retry state for a runnable task: an attempt counter checked against a limit, a fixed or
 * attempt-scaled delay, a callback, a tag, and paused and done flags.
 */
package com.zalvavex.android.chcontrol.upnp;

public abstract class RetryTask implements Runnable, PlayerControl.Task {
	public Long tag = null;
	public boolean paused = false;
	public boolean done = false;
	public int attempts = 0;
	public int maxAttempts = 1;
	public int delay = 0;
	public boolean scaleDelay = false;
	public Runnable callback = null;

	public RetryTask() {
	}
	
	public RetryTask reset() {
		attempts = 0;		
		return this;
	}

	/**
	 * With scaleDelay, the delay grows with each attempt: a delay of 500 gives 500 after one
	 * attempt and 1000 after two.
	 */
	public int computeDelay() {
		return scaleDelay ? delay * attempts : delay;
	}

	public Runnable getCallback() {
		return callback;
	}
	
	public Long getTag() {
		return tag;
	}

	/**
	 * Counts one attempt; a negative argument falls back to maxAttempts. With a limit of 3, the
	 * calls return this, this, then null.
	 */
	public RetryTask attempt(int maxAttempts_) {
		int maxAttempts__ = maxAttempts_ < 0 ? maxAttempts : maxAttempts_;
		if(++ attempts >= maxAttempts__)
			return null;		
		return this;
	}
	
	public boolean isPaused() {
		return paused;
	}

	public boolean isDone() {
		return done;
	}

	public RetryTask setPaused(boolean paused) {
		this.paused = paused;
		return this;
	}

	public RetryTask setTag(Long tag) {
		this.tag = tag;
		return this;
	}
	
	public RetryTask configure(int maxAttempts, boolean scaleDelay, int delay, Runnable callback) {
		this.maxAttempts = maxAttempts;
		this.delay = delay;
		this.scaleDelay = scaleDelay;
		this.callback = callback;
		return this;
	}

	@Override
	public void run() {
		this.done = true;
	}
}
