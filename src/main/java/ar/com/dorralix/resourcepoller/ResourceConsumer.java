/*
 * Polled participant: doPoll reports success, and getName labels it in logs.
 */
package ar.com.dorralix.resourcepoller;

public interface ResourceConsumer<T> {
	public boolean doPoll(T resource);
	public String getName();
}
