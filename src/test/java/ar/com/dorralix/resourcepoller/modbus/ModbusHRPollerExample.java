/*
 * Wires a jamod Modbus TCP slave to a ResourceConsumerSetPoller whose single resource is one
 * ModbusTransaction on loopback. A ModbusHRPoller consumer prints each new image and status
 * change. The program waits for the first image, forces a register write followed by a poll, and
 * then shuts everything down. processImage, startSlave and openTransaction are also used by
 * ModbusHRPollerTest.
 */
package ar.com.dorralix.resourcepoller.modbus;

import ar.com.dorralix.resourcepoller.Action;
import ar.com.dorralix.resourcepoller.Command;
import ar.com.dorralix.resourcepoller.MultipleAction;
import ar.com.dorralix.resourcepoller.ResourceConsumerSetPoller;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

// Example: jamod's own Modbus TCP slave on the loopback address stands in for the field device.
public class ModbusHRPollerExample {

	/**
	 * The unit ID the slave answers to and that pollers address.
	 */
	public static final int UNIT_ID = 1;

	// Holding registers 0..count-1 holding 100, 101, ...
	public static SimpleProcessImage processImage(int count) {
		SimpleProcessImage image = new SimpleProcessImage();
		for (int i = 0; i < count; i++) {
			image.addRegister(new SimpleRegister(100 + i));
		}
		return image;
	}

	// Starts the slave on the loopback address and returns once it accepts connections
	public static ModbusTCPListener startSlave(SimpleProcessImage image, int port) throws Exception {
		// ModbusCoupler is a single shared instance, so the listener serves whatever image it
		// holds at that time. The tests rely on this when they swap images.
		ModbusCoupler.getReference().setProcessImage(image);
		ModbusCoupler.getReference().setMaster(false);
		ModbusCoupler.getReference().setUnitID(UNIT_ID);
		ModbusTCPListener listener = new ModbusTCPListener(3, InetAddress.getLoopbackAddress());
		listener.setPort(port);
		listener.start();
		// listener.start() can return before the port accepts connections, so a probe socket
		// retries every 20 ms. The try-with-resources closes the probe at once. After 10 seconds
		// the last IOException is thrown.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return listener;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	public static ModbusTransaction openTransaction(int port) {
		TCPMasterConnection connection = new TCPMasterConnection(InetAddress.getLoopbackAddress());
		connection.setPort(port);
		return new ModbusTCPTransaction(connection);
	}

	public static void main(String[] args) throws Exception {
		// Uses the first argument as the port, otherwise 5502.
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 5502;
		ModbusTCPListener slave = startSlave(processImage(10), port);
		ExecutorService executor = Executors.newSingleThreadExecutor();

		ResourceConsumerSetPoller<ModbusTransaction> poller = new ResourceConsumerSetPoller<>();
		poller.setResource(openTransaction(port));
		poller.setMaxIdleTime(500);
		Thread pollerThread = new Thread(poller::start, "poller");
		pollerThread.start();

		// 10 registers read 4 at a time: three requests a poll
		CountDownLatch firstImage = new CountDownLatch(1);
		ModbusHRPoller device = new ModbusHRPoller(UNIT_ID, 0, 10, 4, 0, executor) {
			@Override
			protected synchronized void newImage(int[] oldimage, int oldversion, int[] newimage, int newversion) {
				System.out.println("image " + oldversion + " -> " + newversion + ": " + Arrays.toString(newimage));
				firstImage.countDown();
			}

			@Override
			protected synchronized void changeStatus() {
				System.out.println("status: " + STATUS_NAMES[getStatus()]);
			}
		};
		poller.addConsumer(device);
		// The await result is ignored, so after 10 seconds the program goes on even if no image
		// has arrived.
		firstImage.await(10, TimeUnit.SECONDS);

		// MultipleAction runs the write first and then the poll. A refused write stops the
		// sequence, so the poll runs only after a successful write.
		Action<ModbusTransaction> write = (consumer, transaction) -> device.writeRegister(transaction, 3, 4242);
		@SuppressWarnings("unchecked")
		Action<ModbusTransaction>[] actions = new Action[] { write, new ModbusPollHRAction() };
		Command<ModbusTransaction> command = poller.force(device, new MultipleAction<>(actions));
		command.waitFinish();
		System.out.println("write register 3 = 4242 and poll: " + command.getResult());

		// The poller is stopped and joined before the slave stops, so no cycle is left running
		// against it.
		poller.stop();
		pollerThread.join();
		slave.stop();
		executor.shutdown();
		executor.awaitTermination(10, TimeUnit.SECONDS);
		// jamod's slave leaves non-daemon pool threads behind
		System.exit(0);
	}
}
