/*
 * Subclasses implement run(); the volatile flag lets a cancel() from one thread be seen by run()
 * on another.
 */
package com.renravo.Tools;

/**
 * A delayed step that can be cancelled before it runs; run() checks isCancelled() itself.
 */
public abstract class BlinkTask implements Runnable {

	private volatile boolean cancelled = false;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
