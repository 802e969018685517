import android.content.Context;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Wraps a single FTDI D2XX device and exposes open, close and a blocking write-then-read command
 * exchange.
 */
public class Device
{
	private final boolean _isDebugLoggingEnabled = false;
	private FT_Device _device = null;
	private Context _context;
	private D2xxManager _ftdiDeviceManager;
	
	/**
	 * Constructor.
	 * 
	 * @param	context global context.
	 */
	public Device(Context context)
	{
		_context = context;
		
		try
		{
			// If this fails the manager stays null, and open() then returns -1.
			_ftdiDeviceManager = D2xxManager.getInstance(context);
		}
		catch (D2xxManager.D2xxException ex)
		{
			Log.d("Device.Device()", "Failed to get D2XX instance. Trace follows.");
			ex.printStackTrace();
		}
	}

	/**
	 * Finds and opens the first FTDI device whose serial number has the expected prefix.
	 * @return 0 on success, -1 on failure.
	 */
	public int open()
	{
		if (_ftdiDeviceManager == null)
		{
			return -1;
		}
		// Rebuilds the device list on every call, so devices plugged in after construction are
		// still found.
		int deviceCount = _ftdiDeviceManager.createDeviceInfoList(_context);
		if (deviceCount < 1)
		{
			return -1;
		}

		for (int i = 0; i < deviceCount; ++i)
		{
			D2xxManager.FtDeviceInfoListNode deviceInfo = _ftdiDeviceManager.getDeviceInfoListDetail(i);

			if (deviceInfo == null)
			{
				Log.e("Device.open()", "Failed to retrieve device " + i + " information, aborting.");
				return  -1;
			}

			// Only devices of this type whose serial starts with "CSFRT-" are candidates; the
			// first match wins and later ones are never tried.
			if (deviceInfo.type == D2xxManager.FT_DEVICE_X_SERIES)
			{
				if (deviceInfo.serialNumber.startsWith("CSFRT-"))
				{
					// On success _device stays set, so callers must call close() once they are
					// done.
					_device = _ftdiDeviceManager.openByIndex(_context, i);
					if (_device != null && _device.isOpen())
					{
						// Port is configured as 115200 baud, 8N1, no flow control. Any step that
						// fails closes the device so it is not left half-configured.
						if (!_device.setBaudRate(115200))
						{
							Log.e("Device.open()", "Failed to set device " + i + " baud rate, aborting.");
							close();
							return -1;
						}
						if (!_device.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8,
																						D2xxManager.FT_STOP_BITS_1,
																						D2xxManager.FT_PARITY_NONE))
						{
							Log.e("Device.open()", "Failed to set device " + i + " data characteristics, aborting.");
							close();
							return -1;
						}
						if (!_device.setFlowControl(D2xxManager.FT_FLOW_NONE,
																				(byte) 0, (byte) 0))
						{
							Log.e("Device.open()", "Failed to set device " + i + " flow control, aborting.");
							close();
							return -1;
						}
						return 0;
					}
					else
					{
						// A failed open ends the whole search instead of going on to the next
						// matching device.
						Log.e("Device.open()", "Failed to open device " + i + ", aborting.");
						return -1;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Closes FTDI device.
	 */
	public void close()
	{
		if (_device != null)
		{
			_device.close();
			// Clearing the field makes a repeated close() do nothing.
			_device = null;
		}
	}

	/**
	 * Sends command.
	 * @param command bytes to send
	 * @param answer buffer filled with the answer
	 * @param timeout read timeout
	 * @return 0 on success, -1 on failure, -2 if the answer was incomplete.
	 */
	public int sendCommand(byte[] command, byte[] answer, int timeout)
	{
		try
		{
			// Throws a NullPointerException if open() has not succeeded; the catch below turns
			// that into -1.
			if (_device.write(command, command.length) != command.length)
			{
				Log.d("Device.sendCommand()", "Failed to send command.");
				return -1;
			}
			// The answer buffer length sets how many bytes are expected; a short read within the
			// timeout counts as incomplete (-2), not as failure.
			int readBytes = _device.read(answer, answer.length, timeout);

			if (readBytes < 0)
			{
				return -1;
			}
			else if (readBytes != answer.length)
			{
				Log.d("Device.sendCommand()", "Failed to receive all answer bytes in time.");
				return -2;
			}
			else
			{
				return 0;
			}
		}
		catch (Exception e)
		{
			Log.e("Device.sendCommand()", "Exception caught : " + e.getMessage() + ". Aborting command.");
			return -1;
		}
	}
}
