/*
 * Flags a malformed Modbus reply, which the poller handles as a slave error.
 */
package ar.com.dorralix.resourcepoller.modbus;

import net.wimpi.modbus.ModbusException;

public class ModbusHRPollerException extends ModbusException {

	public ModbusHRPollerException(String message) {
		super(message);
	}

}
