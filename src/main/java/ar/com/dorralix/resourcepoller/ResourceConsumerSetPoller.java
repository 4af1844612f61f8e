/*
 * Runs a polling loop on the thread that calls start() over a set of consumers sharing one
 * resource, until stop() is called. The loop keeps its own connected, unaccessible and to-poll
 * queues. addConsumer, removeConsumer and force change the shared devices list and pending queues
 * under the devices lock, and the loop applies those changes at the top of each iteration. Each
 * iteration runs one forced command, else polls one connected consumer of the current cycle, else
 * retries one unaccessible consumer. After a full cycle over the connected consumers it idles for
 * up to maxIdleTime, sleeping on devices until add, remove, force or stop wakes it.
 */
package ar.com.dorralix.resourcepoller;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceConsumerSetPoller<T> {

	private static final Logger logger = LoggerFactory.getLogger(ResourceConsumerSetPoller.class);
	
	/**
	 * Passed to wait in stop(); zero means stop() waits with no timeout until start() notifies
	 * after the loop has exited.
	 */
	public static long MAX_STOP_WAIT_TIME = 0;
	
	private int cyclesExecuted = 0;
	private int polledExecuted = 0;
	
	private boolean running = false;
	private boolean sleeping = false;
	private boolean stopped=false;
	private long maxIdleTime = 0;
	private T resource;
	
	/**
	 * Also the monitor the loop sleeps on; each waker clears sleeping before notify, so one sleep
	 * gets one notify.
	 */
	private List<ResourceConsumer<T>> devices = new LinkedList<ResourceConsumer<T>>();
	private Queue<ResourceConsumer<T>> devicesToAdd = new LinkedList<ResourceConsumer<T>>();
	private Queue<ResourceConsumer<T>> devicesToDelete = new LinkedList<ResourceConsumer<T>>();
	/**
	 * Guarded by the devices lock; the loop takes at most one command per iteration.
	 */
	private Queue<Command<T>> forceCommand = new LinkedList<Command<T>>();
	
	/**
	 * The loop checks stopped only at the top of an iteration, so a poll already in progress
	 * finishes first. wait releases this lock, which lets start() enter its final block and
	 * notify.
	 */
	public void stop() {
		logger.debug("Entering stop()");
		synchronized (this) {
			if (running && !stopped) {
				logger.debug("Stopping poller");
				
				stopped = true;
		
				synchronized (devices) {
					if (sleeping) {
						logger.debug("Waking up poller");
						sleeping = false;
						devices.notify();
					}
				}

				try {		
					this.wait(MAX_STOP_WAIT_TIME);
					logger.debug("stop() woke up from this.wait()");
				} catch (InterruptedException e) {
					logger.error("stop wait interrupted", e);
				}
			}
		}
	}
	
	/**
	 * Blocks the caller for the whole run; a concurrent second call returns at once. Flags are
	 * reset afterwards, so start can be called again.
	 */
	public void start() {
		synchronized (this) {
			if (running) {
				return;
			}
			running = true;
			stopped = false;
		}

		logger.debug("Initiating polling");

		executePolling();

		logger.debug("Exiting polling");
		
		synchronized(this) {
			if (stopped) {
				logger.debug("Notify stop() call");
				notify();
			}
			
			running = false;
			stopped=false;
		}
	}
	
	public Command<T> forcePoll(ResourceConsumer<T> device) {
		return force(device, ResourceConsumerSetPoller::doForcePoll);
	}

	/**
	 * Returns null unless the poller is running and the device is registered. Forced commands take
	 * priority over regular polls, and the caller can waitFinish on the result and read getResult.
	 */
	public Command<T> force(ResourceConsumer<T> device, Action<T> action) {
		logger.debug("Calling force(res,action)");
		synchronized(this) {
			if (running) {
				synchronized (devices) {
					if (!devices.contains(device)) {
						return null;
					}

					logger.debug("Adding force command");

					Command<T> cmd = new Command<T>(device, action);
					forceCommand.add(cmd);
					
					if (sleeping) {
						logger.debug("Waking up poller because force command add command");
						sleeping = false;
						devices.notify();
					}
					
					return cmd;
				}				
			} 
		}
		return null;
	}
	
	public boolean addConsumer(ResourceConsumer<T> dev) {
		synchronized (devices) {
			if (!devices.contains(dev)) {
				logger.debug("adding consumer {}.", dev.getName());
				devices.add(dev);
				// The loop will put it among the unaccessible consumers and queue a forced poll
				// for it.
				devicesToAdd.add(dev);
				devicesToDelete.remove(dev); // en caso de que se lo esta borrando
				if (sleeping) {
					logger.debug("Waking up poller because add consumer");
					sleeping = false;
					devices.notify();
				}
				return true;
			}
			
			logger.debug("adding consumer. Consumer already exist {}.", dev.getName());
			return false;
		} 
	}

	public boolean removeConsumer(ResourceConsumer<T> dev) {
		synchronized (devices) {
			if (devices.contains(dev)) {
				logger.debug("removing consumer {}.", dev.getName());
				devices.remove(dev);
				devicesToAdd.remove(dev); //en caso de estarlo agregando 
				// The loop will drop it from its local queues and cancel its pending forced
				// commands.
				devicesToDelete.add(dev);
				if (sleeping) {
					logger.debug("Waking up poller because remove consumer");
					sleeping = false;
					devices.notify();
				}
				return true;
			} 
			return false;
		}
	}
	
	/**
	 * The local queues are touched only by this thread. Every registered device starts as
	 * unaccessible, and the pending queues are cleared because the snapshot already reflects them.
	 */
	private void executePolling() {
		try {
			// Starting in the connected phase with nothing to poll, the first iteration closes an
			// empty cycle: cyclesExecuted becomes 1 and idle time starts.
			boolean pollingConnected = true;
			long lastPollingConnectd = 0;
			Command<T> forceCmd = null;
	
			Queue<ResourceConsumer<T>> connectedConsumers = new LinkedList<ResourceConsumer<T>>();
			Queue<ResourceConsumer<T>> unaccesibleConsumers = new LinkedList<ResourceConsumer<T>>();
			Queue<ResourceConsumer<T>> connectedToPoll = new LinkedList<ResourceConsumer<T>>();
	
			synchronized (devices) {				
				unaccesibleConsumers.addAll(devices);
				devicesToAdd.clear();
				devicesToDelete.clear();
			}
	
			while (!stopped) {
				
				if (logger.isDebugEnabled()) {
					logger.debug("Main loop iteration. Polling Connected:{}", pollingConnected);
					logger.debug("Quantity devices: {}", devices.size());
					logger.debug("Quantity connected: {}", connectedConsumers.size());
					logger.debug("Quantity connected to poll: {}", connectedToPoll.size());
					logger.debug("Quantity unaccesible: {}", unaccesibleConsumers.size());
					logger.debug("Quantity force: {}", forceCommand.size());
				}
				
				synchronized (devices) {
					
					while (!devicesToDelete.isEmpty()) {
						ResourceConsumer<T> rem = devicesToDelete.poll();
						connectedConsumers.remove(rem);
						unaccesibleConsumers.remove(rem);
						// Cancelling before removal releases waiters with getCancelled true; a
						// command already executing is not affected.
						forceCommand.stream().filter(cmd -> cmd.getConsumer().equals(rem)).forEach(Command::cancel);
						forceCommand.removeIf(cmd -> cmd.getConsumer().equals(rem));
						connectedToPoll.remove(rem);
						logger.debug("Removing {}", rem.getName());
					}
					
					while (!devicesToAdd.isEmpty()) {
						ResourceConsumer<T> add = devicesToAdd.poll();
						unaccesibleConsumers.add(add);
						// A new consumer is tried at once through a forced poll, ahead of the
						// regular retry order.
						forceCommand.add(new Command<T>(add, ResourceConsumerSetPoller::doForcePoll));
						logger.debug("Adding {}", add.getName());
					}

					// Check if it should sleep
					if (!stopped && unaccesibleConsumers.isEmpty() && 
					    forceCommand.isEmpty() &&
					    (!pollingConnected || connectedConsumers.isEmpty()))  {
						
						// Sleeps only when nothing needs retrying or forcing and the loop is idle
						// or has no connected consumers. With no connected consumers it sleeps
						// until notified; otherwise for the rest of the idle time. Example:
						// maxIdleTime 1000 with the last cycle ending 300 ms ago gives wait(700),
						// and zero or less skips the wait. wait releases the devices lock so
						// callers can register changes.
						sleeping = true;
						
						try {
							if (connectedConsumers.isEmpty()) {
								logger.debug("Going to sleep. Nothing to do");
								devices.wait();
								logger.debug("Woke up. Consumer added");
							} else {
								long idleTime = maxIdleTime;
								idleTime -= (System.currentTimeMillis() - lastPollingConnectd);
								
								if (idleTime > 0) {
									logger.debug("Going to sleep. Idle time {}", idleTime);
									devices.wait(idleTime);
									logger.debug("Woke up");
								}
							} 
						} catch (InterruptedException e) {
							logger.error("Poll sleep interrupted", e);
						}
						sleeping = false;
					}
					
					// take forceCommand from the queue
					forceCmd = forceCommand.poll();
				}
	
				// check if it it's time to start polling again
				if (!pollingConnected && !connectedConsumers.isEmpty()) {
					// While idle with unaccessible consumers, the loop does not sleep and keeps
					// retrying them one per iteration until this check starts a new cycle.
					if (System.currentTimeMillis() - lastPollingConnectd > maxIdleTime) {
						logger.debug("End of idle time. Begin to poll connected ones");
						pollingConnected = true;
						connectedToPoll.clear();
						connectedToPoll.addAll(connectedConsumers);
					}
				}
	
				// The contains checks keep a consumer in exactly one of the two queues, whatever
				// its state before the command.
				if (forceCmd != null) {
					if (forceCmd.execute(resource)) {
						logger.debug("Forced command on {}. Return success.", forceCmd.getConsumer().getName());
						if (!connectedConsumers.contains(forceCmd.getConsumer())) {
							connectedConsumers.add(forceCmd.getConsumer());
						}
						if (unaccesibleConsumers.contains(forceCmd.getConsumer())) {
							unaccesibleConsumers.remove(forceCmd.getConsumer());
						}
					} else {
						logger.debug("Forced command on {}. Return fail.", forceCmd.getConsumer().getName());
						
						if (connectedConsumers.contains(forceCmd.getConsumer())) {
							connectedConsumers.remove(forceCmd.getConsumer());
						}
						if (!unaccesibleConsumers.contains(forceCmd.getConsumer())) {
							unaccesibleConsumers.add(forceCmd.getConsumer());
						}
					}
				} else {
					if (pollingConnected) {
						if (connectedToPoll.isEmpty()) {
							logger.debug("Finished poll connected. Begin idle time.");
							pollingConnected = false;
							cyclesExecuted++;
							lastPollingConnectd = System.currentTimeMillis();
						} else {
							ResourceConsumer<T> device = connectedToPoll.poll();
							logger.debug("Polling connected {}.", device.getName());
							// Once demoted, it is retried with the unaccessible consumers instead
							// of in this cycle.
							if (!device.doPoll(resource)) {
								connectedConsumers.remove(device);
								unaccesibleConsumers.add(device);
								logger.debug("Polling {} return fail. Removed from connected list.", device.getName());
							}
							polledExecuted++;
						}
					} else if (!unaccesibleConsumers.isEmpty()){
						// A failed retry goes to the tail, so unaccessible consumers are retried
						// in turn.
						ResourceConsumer<T> device = unaccesibleConsumers.poll();
						logger.debug("Polling unaccessible {}.", device.getName());
						if (device.doPoll(resource)) {
							connectedConsumers.add(device);
							logger.debug("Polling {} return succes. Added to connected list.", device.getName());
						} else {
							unaccesibleConsumers.add(device);
						}
						polledExecuted++;
					}
				}
			}
		}
		catch (RuntimeException e) {
			logger.error("Runtime exception", e);
		}
	}

	public boolean isRunning() {
		return running;
	}

	public long getMaxIdleTime() {
		return maxIdleTime;
	}

	/**
	 * Ignored while running, because the loop reads the value without locking.
	 */
	public void setMaxIdleTime(long maxIdleTime) {
		synchronized(this) {
			if (running) {
				return;
			} 
			this.maxIdleTime = maxIdleTime;
		}
	}

	public T getResource() {
		return resource;
	}

	public void setResource(T resource) {
		synchronized (this) {
			if (running) {
				return;
			}
			this.resource = resource;
		}
	}
	
	/**
	 * Adapts doPoll to Action for forced polls.
	 */
	private static <T> boolean doForcePoll(ResourceConsumer<T> device,T resource) {
		return device.doPoll(resource);
	}

	/**
	 * Counts connected-phase cycles that ended; it is written only by the loop thread.
	 */
	public int getCyclesExecuted() {
		return cyclesExecuted;
	}

	public void resetCyclesExecuted() {
		this.cyclesExecuted=0;
	}
	
	/**
	 * Counts regular polls of connected and unaccessible consumers, not forced ones.
	 */
	public int getPolledExecuted() {
		return polledExecuted;
	}

	public void resetPolledExecuted() {
		this.polledExecuted=0;
	}
	
	@Deprecated
	public boolean isSleeping() {
		return sleeping;
	}

	@Deprecated
	public boolean isStopped() {
		return stopped;
	}
}
