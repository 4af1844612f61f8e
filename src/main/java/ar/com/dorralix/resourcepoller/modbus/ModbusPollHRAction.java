/*
 * Dispatches a poll to a ModbusHRPoller consumer, handing it the transaction it reads its
 * registers through.
 */
package ar.com.dorralix.resourcepoller.modbus;

import ar.com.dorralix.resourcepoller.Action;
import ar.com.dorralix.resourcepoller.ResourceConsumer;

import net.wimpi.modbus.io.ModbusTransaction;

public class ModbusPollHRAction implements Action<ModbusTransaction> {

	@Override
	public boolean execute(ResourceConsumer<ModbusTransaction> consumer, ModbusTransaction resource) {
		if (consumer instanceof ModbusHRPoller) {
			ModbusHRPoller poller = (ModbusHRPoller) consumer;
			return poller.doPoll(resource);
		}
		// Any other consumer type is skipped and reported as a failed poll.
		return false;
	}

}
