/*
 * Exercises ModbusHRPoller against a real jamod slave on loopback whose 16 registers hold 100 to
 * 115. The slave, one shared transaction and a single-thread executor are started once per class
 * on a free port. Before each test a fresh image replaces the coupler's, so writes from one test
 * do not leak into the next. Recorder puts every hook call on a blocking queue, and next() takes
 * from it with a 10-second timeout. Most tests call doPoll and writeRegister directly; one runs a
 * full poller thread.
 */
package ar.com.dorralix.resourcepoller.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ar.com.dorralix.resourcepoller.Command;
import ar.com.dorralix.resourcepoller.ResourceConsumer;
import ar.com.dorralix.resourcepoller.ResourceConsumerSetPoller;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleProcessImage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModbusHRPollerTest {

	/**
	 * The slave holds addresses 0 to 15 with values 100 to 115.
	 */
	private static final int REGISTERS = 16;

	private static ExecutorService executor;
	private static ModbusTCPListener slave;
	private static int port;
	private static ModbusTransaction transaction;

	private SimpleProcessImage image;

	// Hands what the hooks get to the test
	private static class Recorder extends ModbusHRPoller {
		// One a new image: { { oldversion, newversion }, oldimage, newimage }
		final BlockingQueue<int[][]> images = new LinkedBlockingQueue<>();
		final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
		final BlockingQueue<Object> errors = new LinkedBlockingQueue<>();

		Recorder(int baseAddress, int memorySize, int maxRequestSize) {
			// The queues let the test wait, with a timeout, for hook calls from whichever thread
			// makes them.
			super(ModbusHRPollerExample.UNIT_ID, baseAddress, memorySize, maxRequestSize, 1, executor);
		}

		@Override
		protected synchronized void newImage(int[] oldimage, int oldversion, int[] newimage, int newversion) {
			images.add(new int[][] { { oldversion, newversion }, oldimage, newimage });
		}

		@Override
		protected synchronized void changeStatus() {
			statuses.add(getStatus());
		}

		@Override
		protected synchronized void slaveError(ModbusResponse modbusResponse) {
			errors.add(modbusResponse);
		}

		@Override
		protected synchronized void streamError(ModbusTransaction transaction) {
			errors.add(transaction);
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed before returning, so the
		// slave can bind to it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static <E> E next(BlockingQueue<E> queue) throws InterruptedException {
		E element = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("timed out", element);
		return element;
	}

	@BeforeClass
	public static void startSlave() throws Exception {
		executor = Executors.newSingleThreadExecutor();
		port = freePort();
		slave = ModbusHRPollerExample.startSlave(ModbusHRPollerExample.processImage(REGISTERS), port);
		transaction = ModbusHRPollerExample.openTransaction(port);
	}

	@AfterClass
	public static void stopSlave() {
		slave.stop();
		executor.shutdown();
	}

	@Before
	public void freshImage() {
		image = ModbusHRPollerExample.processImage(REGISTERS);
		// The coupler is shared, so the running slave serves this new image from now on.
		ModbusCoupler.getReference().setProcessImage(image);
	}

	@Test
	public void readsHoldingRegistersInChunksIntoVersionedImages() throws Exception {
		// Base 2 with size 10 covers addresses 2 to 11, read as 4 + 4 + 2 registers, giving values
		// 102 to 111.
		Recorder poller = new Recorder(2, 10, 4);
		assertTrue(poller.doPoll(transaction));
		int[][] first = next(poller.images);
		assertArrayEquals(new int[] { 0, 1 }, first[0]);
		assertArrayEquals(new int[] { 102, 103, 104, 105, 106, 107, 108, 109, 110, 111 }, first[2]);
		assertEquals(ModbusHRPoller.STATUS_ACCESIBLE, (int) next(poller.statuses));

		assertTrue(poller.doPoll(transaction));
		int[][] second = next(poller.images);
		assertArrayEquals(new int[] { 1, 2 }, second[0]);
		// The second image's old array is the very array published as the first image's new one.
		assertSame(first[2], second[1]);
	}

	@Test
	public void writtenRegisterShowsInTheSlaveAndTheNextImage() throws Exception {
		Recorder poller = new Recorder(2, 10, 4);
		// Address 11 is the last one in the 2 to 11 window.
		assertTrue(poller.writeRegister(transaction, 11, 4242));
		assertEquals(4242, image.getRegister(11).getValue());

		assertTrue(poller.doPoll(transaction));
		// Index 9 is address 11 minus base 2.
		assertEquals(4242, next(poller.images)[2][9]);
	}

	@Test(timeout = 30000)
	public void pollerForcesAPollOnDemand() throws Exception {
		ResourceConsumerSetPoller<ModbusTransaction> poller = new ResourceConsumerSetPoller<>();
		poller.setResource(transaction);
		poller.setMaxIdleTime(60000);
		Thread pollerThread = new Thread(poller::start, "poller");
		pollerThread.start();
		Recorder device = new Recorder(0, 4, 4);
		poller.addConsumer(device);
		// Adding the consumer triggers the first poll, which publishes version 0 to 1.
		assertArrayEquals(new int[] { 0, 1 }, next(device.images)[0]);

		// The poller idles a minute between cycles: only the forced poll reads the next image
		Command<ModbusTransaction> command = poller.force(device, new ModbusPollHRAction());
		command.waitFinish();
		assertTrue(command.getResult());
		assertArrayEquals(new int[] { 1, 2 }, next(device.images)[0]);
		poller.stop();
		pollerThread.join(10000);
		assertFalse(pollerThread.isAlive());
	}

	@Test
	public void pollActionRefusesOtherConsumers() {
		ResourceConsumer<ModbusTransaction> other = new ResourceConsumer<ModbusTransaction>() {
			@Override
			public boolean doPoll(ModbusTransaction resource) {
				fail("polled");
				return true;
			}

			@Override
			public String getName() {
				return "other";
			}
		};
		// For a plain ResourceConsumer the action returns false without calling its doPoll.
		assertFalse(new ModbusPollHRAction().execute(other, transaction));
	}

	@Test
	public void readingPastTheSlaveRegistersIsASlaveError() throws Exception {
		// Base 14 with size 4 asks for addresses 14 to 17, but the slave only has 0 to 15, so it
		// answers with an illegal address exception.
		Recorder poller = new Recorder(REGISTERS - 2, 4, 4);
		assertFalse(poller.doPoll(transaction));
		assertEquals(ModbusHRPoller.STATUS_ERROR, poller.getStatus());
		ExceptionResponse response = (ExceptionResponse) next(poller.errors);
		assertEquals(Modbus.ILLEGAL_ADDRESS_EXCEPTION, response.getExceptionCode());
	}

	@Test
	public void unreachableSlaveIsAStreamError() throws Exception {
		Recorder poller = new Recorder(0, 4, 4);
		assertTrue(poller.doPoll(transaction));
		// Nothing listens on this fresh free port, so the request fails in the stream. The error
		// hook gets this transaction.
		ModbusTransaction nobody = ModbusHRPollerExample.openTransaction(freePort());
		assertFalse(poller.doPoll(nobody));
		assertEquals(ModbusHRPoller.STATUS_INACCESIBLE, poller.getStatus());
		assertSame(nobody, next(poller.errors));
	}

	@Test
	public void unexpectedFailureInARequestPublishesNoImage() throws Exception {
		// execute throws an unchecked exception rather than a Modbus one. doPoll returns false
		// instead of passing the exception on.
		ModbusTransaction broken = new ModbusTCPTransaction() {
			@Override
			public void execute() {
				throw new IllegalStateException("broken");
			}
		};
		Recorder poller = new Recorder(0, 4, 4);
		assertFalse(poller.doPoll(broken));
		assertTrue(poller.doPoll(transaction));
		// The first image queued comes from the good poll, which shows the broken poll published
		// nothing.
		assertArrayEquals(new int[] { 100, 101, 102, 103 }, next(poller.images)[2]);
	}

	@Test
	public void writeOutsideTheMemoryIsRefused() {
		Recorder poller = new Recorder(2, 10, 4);
		// 1 is below base 2 and 12 is past the last address 11. Both must throw
		// IllegalArgumentException.
		for (int address : new int[] { 1, 12 }) {
			try {
				poller.writeRegister(transaction, address, 1);
				fail("wrote " + address);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
