/*
 * Operation run against one consumer, given the shared polled resource.
 */
package ar.com.dorralix.resourcepoller;

public interface Action<T> {
	public boolean execute(ResourceConsumer<T> device,T resource);
}
