/*
 * Chains actions on the same consumer and resource, running them in order and stopping at the
 * first that returns false; with no actions it returns true.
 */
package ar.com.dorralix.resourcepoller;

public class MultipleAction<T> implements Action<T> {
	private Action<T>[] actions;
	
	public MultipleAction(Action<T>[] actions) {
		if (actions == null) {
			throw new NullPointerException("Argument can't be null");
		}
		this.actions = actions;
	}
	
	public MultipleAction() {
		this.actions = new Action[0];
	}
	
	@Override
	public boolean execute(ResourceConsumer<T> consumer, T resourse) {
		for (int i = 0; i < actions.length; i++) {
			if (!actions[i].execute(consumer, resourse)) {
				return false;
			}
		}
		return true;
	}
}
