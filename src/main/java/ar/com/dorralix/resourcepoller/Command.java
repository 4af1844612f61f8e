/*
 * Wraps one action on one consumer so another thread can queue it, cancel it before it starts, and
 * block until it finishes. Whichever of execute or cancel takes the lock first decides the
 * outcome.
 */
package ar.com.dorralix.resourcepoller;

public class Command<T> {
	private ResourceConsumer<T> consumer;
	private Action<T> action;
	private boolean finished;
	private boolean executing;
	private boolean result;
	private boolean canceled;
	
	public Command (ResourceConsumer<T> consumer, Action<T> action) {
		this.consumer = consumer;
		this.action = action;
		finished = false;
		canceled = false;
		result = false;
		executing = false;
	}
	
	/**
	 * Acts only if not yet finished, so after a cancel it returns false without running. finished
	 * is set in finally, which releases waitFinish even when the action throws.
	 */
	public boolean execute(T resource) {
		synchronized (this) {
			if (!finished)
				executing = true;
		}
		
		if (executing) {
			try {
				result = action.execute(consumer, resource);
			} finally {
				synchronized (this) {
					finished = true;
					notify();
				}
			}
		}

		return result;
	}
	
	public ResourceConsumer<T> getConsumer() {
		return consumer;
	}

	public void cancel() {
		synchronized (this) {
			if (!finished && !executing) {
				canceled = true;
				finished = true;
				notify();
			}
		}
	}
	
	/**
	 * Interrupts are swallowed and the wait resumes until finished is set.
	 */
	public void waitFinish() {
		synchronized (this) {
			while (!finished) {
				try {
					this.wait();
				} catch (InterruptedException e) { /* Do Nothing */}
			}
		}
	}
	
	public boolean getCancelled() {
		return canceled;
	}
	
	public boolean getResult() {
		return result;
	}
}
