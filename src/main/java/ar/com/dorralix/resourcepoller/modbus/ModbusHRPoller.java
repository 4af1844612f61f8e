package ar.com.dorralix.resourcepoller.modbus;

import ar.com.dorralix.resourcepoller.ResourceConsumer;

import java.util.concurrent.ExecutorService;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterResponse;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls a contiguous block of holding registers from one slave and keeps the last complete image
 * with a version number. Each change is reported through the overridable hooks, which run on the
 * executor.
 */
public class ModbusHRPoller implements ResourceConsumer<ModbusTransaction> {

	private Logger logger = LoggerFactory.getLogger(ModbusHRPoller.class);

	private final ExecutorService executor;
	public static final int MEM_VERSION_INVALID = 0;
	private static final int MAX_RETRIES = 3;

	public static final int STATUS_INACCESIBLE = 0;
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_ACCESIBLE = 2;

	public static final String STATUS_NAMES[] = { "Inaccesible", "Error", "Accesible" };

	private int status = STATUS_INACCESIBLE;

	private final int uid;
	private final int baseAddress;
	private final int memorySize;
	private final int maxRequestSize;
	private final int requestQuantity;
	private final int maxRetries;

	private int[] memory;
	private int memVersion = MEM_VERSION_INVALID;

	public ModbusHRPoller(int uid, int baseAddress, int memorySize, int maxRequestSize, int maxRetries,
			ExecutorService executor) {

		if (baseAddress < 0 || baseAddress > 65535)
			throw new IllegalArgumentException("La direccion base no puede ser negativa ni mayor a 65535");

		// The last address, base + size - 1, must not pass 65535. For example, base 65500 with
		// size 36 is accepted.
		if (memorySize <= 0 || baseAddress + memorySize > 65536)
			throw new IllegalArgumentException("El tamaño de memoria no puede ser negativo ni superar a 65535");

		if (uid < 0 || uid > 255)
			throw new IllegalArgumentException("En numero de esclavo no puede ser negativo ni mayor a 255");

		if (maxRequestSize < 0 || maxRequestSize > 125)
			throw new IllegalArgumentException("El tamaño de peticion no puede ser negativo ni mayor a 125");

		if (executor == null)
			throw new NullPointerException("No se acepta un executor null");
		this.executor = executor;

		this.uid = uid;
		this.baseAddress = baseAddress;
		this.maxRequestSize = maxRequestSize;
		this.memorySize = memorySize;
		// A value of 0 selects the default of 3 retries.
		this.maxRetries = ((maxRetries == 0) ? MAX_RETRIES : maxRetries);

		this.memory = new int[memorySize];

		// For example, 300 registers with blocks of 125 give 3 requests of 125, 125 and 50
		// registers.
		this.requestQuantity = (int) Math.ceil((1.0 * memorySize) / maxRequestSize);
	}

	// Ejecutado por un thread, recibe como parametro una transaccion abierta y
	// dedicada a este consumidor

	@Override
	public boolean doPoll(ModbusTransaction transaction) {

		transaction.setRetries(maxRetries);

		// A fresh array is built on each poll, so an image already handed to newImage is never
		// overwritten. If any block fails, the method returns early, and memory and memVersion
		// keep their previous values.
		int newMemory[] = new int[memorySize];

		for (int r = 0; r < requestQuantity; r++) {
			// This is an absolute register address. Only the last block can be shorter than
			// maxRequestSize.
			int offset = r * maxRequestSize + baseAddress; // Direccion del
															// primer registro
			int req_size = Math.min(maxRequestSize, (baseAddress + memorySize - offset)); // Cantidad
																							// de
																							// registros

			try {
				ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(offset, req_size);
				request.setUnitID(uid);

				transaction.setRequest(request);

				// Inicia la transaccion
				transaction.execute();

				ModbusResponse response = transaction.getResponse();
				if (!(response instanceof ReadMultipleRegistersResponse))
					throw new ModbusHRPollerException("se espera ReadMultipleRegistersResponse");

				Register regs[] = ((ReadMultipleRegistersResponse) response).getRegisters();

				// A short reply would leave part of the block holding zeros, so the whole poll is
				// rejected instead.
				if (regs.length != req_size)
					throw new ModbusHRPollerException("se espera " + req_size + " registros. Recibidos = " + regs.length
							+ ". WordCount=" + ((ReadMultipleRegistersResponse) response).getWordCount());

				for (int j = 0; j < req_size; j++)
					newMemory[offset - baseAddress + j] = regs[j].getValue();

			} catch (ModbusSlaveException | ModbusHRPollerException me) {
				// Si devolvio una exceccion, significa que hay comunicacion con
				// el esclavo
				// lo que no esta funcionando correctamente es la comunicacion
				// desde ahi
				// al dispositivo de campo
				logger.debug("Exception Esclavo: {}", me.getMessage());

				// Notifica el error de esclavo
				synchronized (this) {
					// The response is read here, before the executor runs, because the transaction
					// is reused by later requests.
					ModbusResponse resp = transaction.getResponse();
					executor.execute(() -> slaveError(resp));
					setStatus(STATUS_ERROR);
				}
				// Termina con error de Esclavo
				return false;

			} catch (ModbusException me) {
				// Notifica el error de stream
				// Hay problema real con la comunicacion
				synchronized (this) {
					executor.execute(() -> streamError(transaction));
					setStatus(STATUS_INACCESIBLE);
				}
				// Termina con errores de transmision
				return false;

			} catch (Exception e) {
				// Other exceptions change neither the status nor the image, and no hook is
				// notified.
				logger.debug("Exception Desconocida: {}", e);
				return false;
			}

		}

		// Llego aca, entonces todo funciono bien, notifica la nueva imagen

		synchronized (this) {
			setStatus(STATUS_ACCESIBLE);

			int oldVersion = memVersion;
			// Wrapping to 1 keeps the version from becoming 0, which is MEM_VERSION_INVALID, or
			// negative.
			int newVersion = (oldVersion == Integer.MAX_VALUE) ? 1 : oldVersion + 1;

			int[] oldMemory = memory;

			// The old values are captured before the fields are replaced. The hook is
			// synchronized, so it can only run after this block releases the lock.
			executor.execute(() -> newImage(oldMemory, oldVersion, newMemory, newVersion));

			memVersion = newVersion;
			memory = newMemory;

		}

		return true;

	}

	/**
	 * The address is absolute, not an offset from baseAddress. The cached image is not updated
	 * here; the value appears after the next successful poll. A successful write does not change
	 * the status.
	 */
	public boolean writeRegister(ModbusTransaction transaction, int address, int value) {

		if ((address < baseAddress) || (address >= (baseAddress + memorySize)))
			throw new IllegalArgumentException(
					"Se quiere escribir en " + address + ". Memoria esclavo [" + baseAddress + ":" + memorySize + "]");

		Register reg = new SimpleRegister(value);

		ModbusRequest req = new WriteSingleRegisterRequest(address, reg);

		req.setUnitID(uid);

		ModbusResponse res;

		try {
			transaction.setRequest(req);
			transaction.execute();
			res = transaction.getResponse();

			if (!(res instanceof WriteSingleRegisterResponse))
				throw new ModbusHRPollerException("se espera WriteSingleRegisterResponse");

		} catch (ModbusSlaveException | ModbusHRPollerException me) {
			// Si devolvio una exceccion, significa que hay comunicacion con el
			// esclavo
			// lo que no esta funcionando correctamente es la comunicacion desde
			// ahi
			// al dispositivo de campo
			logger.debug("Exception Esclavo: {}", me.getMessage());

			// Notifica el error de esclavo
			synchronized (this) {
				ModbusResponse resp = transaction.getResponse();
				executor.execute(() -> slaveError(resp));
				setStatus(STATUS_ERROR);
			}
			// Termina con error de Esclavo
			return false;

		} catch (ModbusException me) {
			// Notifica el error de stream
			// Hay problema real con la comunicacion
			synchronized (this) {
				executor.execute(() -> streamError(transaction));
				setStatus(STATUS_INACCESIBLE);
			}
			// Termina con errores de transmision
			return false;
		}

		return true;

	}

	// Este evento se genera cuando hay un error en la comunicacion
	// Se ejecuta dentro de un synchronized
	protected synchronized void streamError(ModbusTransaction transaction) {

	}

	// Se ejecuta dentro de un synchronized
	protected synchronized void newImage(int[] oldimage, int oldversion, int[] newimage, int newversion) {

	}

	// Se ejecuta dentro de un synchronized
	protected synchronized void slaveError(ModbusResponse modbusResponse) {

	}

	// Se ejecuta dentro de un synchronized
	protected synchronized void changeStatus() {

	}

	@Override
	public String getName() {
		return "ModbusHRPoller";
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		synchronized (this) {
			// changeStatus is queued only on an actual change and runs later, so by then getStatus
			// may already return a newer value.
			if (this.status != status) {
				executor.execute(() -> changeStatus());
			}
			this.status = status;
		}
	}

}
