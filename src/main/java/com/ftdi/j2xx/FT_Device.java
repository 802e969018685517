package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

/**
 * One FTDI device opened through Android's USB host API: port settings, data transfer and the
 * EEPROM.
 */
public class FT_Device
{
	/**
	 * Standard vendor-request bmRequestType values: 0x40 to the device, 0xC0 from it.
	 */
	static final int REQUEST_TYPE_OUT         = 0x40;
	static final int REQUEST_TYPE_IN          = 0xC0;

	private static final int SIO_RESET        = 0x00;
	private static final int SIO_SET_FLOW     = 0x02;
	private static final int SIO_SET_BAUD     = 0x03;
	private static final int SIO_SET_DATA     = 0x04;

	private static final int USB_TIMEOUT      = 5000;
	// Every bulk IN packet starts with two modem status bytes.
	private static final int MODEM_STATUS_SIZE = 2;
	// The 3 MHz base clock in eighths, and the codes of those eighths in divisor bits 14-16.
	private static final int BAUD_BASE_EIGHTHS = 24000000;
	private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

	private final int mDeviceType;
	private UsbDeviceConnection mConnection;
	private UsbEndpoint mBulkIn = null;
	private UsbEndpoint mBulkOut = null;
	// Bytes received beyond what a read asked for, kept for the next read.
	private final ByteArrayOutputStream mReadBuffer = new ByteArrayOutputStream();

	/**
	 * Claims the interface, finds its bulk endpoints and resets the chip; the device stays closed
	 * when any step fails.
	 */
	FT_Device(UsbDeviceConnection connection, UsbInterface usbInterface, int deviceType)
	{
		mConnection = connection;
		mDeviceType = deviceType;
		// A null connection comes from a failed openDevice.
		if (mConnection == null || !mConnection.claimInterface(usbInterface, true))
		{
			close();
			return;
		}
		for (int i = 0; i < usbInterface.getEndpointCount(); i++)
		{
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
			{
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					mBulkIn = endpoint;
				else
					mBulkOut = endpoint;
			}
		}
		if (mBulkIn == null || mBulkOut == null
				|| controlTransfer(REQUEST_TYPE_OUT, SIO_RESET, 0, 0, null, 0) < 0)
		{
			close();
		}
	}

	public boolean isOpen()
	{
		return mConnection != null;
	}

	/**
	 * Sets the baud rate from a divisor of the 3 MHz base clock in eighths.
	 */
	public boolean setBaudRate(int baudRate)
	{
		// Rounded to the nearest eighth: 115200 gives 208, so value 0x001A; 9600 gives 2500, so
		// 0x138 with code 1 at bit 14, 0x4138. A baudRate of 0 throws.
		int divisor = (BAUD_BASE_EIGHTHS + baudRate / 2) / baudRate;
		int value = (divisor >> 3) | (FRACTION_CODES[divisor & 7] << 14);

		// Bit 16 of the value, set for codes 4 to 7, goes in the index.
		return controlTransfer(REQUEST_TYPE_OUT, SIO_SET_BAUD, value & 0xFFFF, value >> 16, null, 0) >= 0;
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity)
	{
		// Data bits in the low byte, parity from bit 8, stop bits from bit 11: 8N1 gives 8.
		int value = dataBits | (parity << 8) | (stopBits << 11);

		return controlTransfer(REQUEST_TYPE_OUT, SIO_SET_DATA, value, 0, null, 0) >= 0;
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff)
	{
		// & 0xFF keeps a negative xon from sign-extending over xoff's byte.
		int value = (xon & 0xFF) | ((xoff & 0xFF) << 8);

		return controlTransfer(REQUEST_TYPE_OUT, SIO_SET_FLOW, value, flowControl, null, 0) >= 0;
	}

	/**
	 * @return the number of bytes written, or -1 on failure.
	 */
	public int write(byte[] data, int length)
	{
		if (!isOpen())
		{
			return -1;
		}
		return mConnection.bulkTransfer(mBulkOut, data, length, USB_TIMEOUT);
	}

	/**
	 * Reads until length bytes have come or the timeout has run out.
	 *
	 * @return the number of bytes read, or -1 on a failed transfer.
	 */
	public int read(byte[] data, int length, long timeoutMs)
	{
		if (!isOpen())
		{
			return -1;
		}
		// One max packet per transfer, so only its first two bytes are modem status.
		byte[] packet = new byte[mBulkIn.getMaxPacketSize()];
		long deadline = System.currentTimeMillis() + timeoutMs;

		// Bytes left from an earlier read count, so a read may finish without any transfer.
		while (mReadBuffer.size() < length)
		{
			long remaining = deadline - System.currentTimeMillis();
			// A timeout of 0 or less reads nothing new and returns only buffered bytes.
			if (remaining <= 0)
			{
				break;
			}
			int received = mConnection.bulkTransfer(mBulkIn, packet, packet.length, (int) remaining);
			if (received < 0)
			{
				return -1;
			}
			// A status-only packet adds nothing; the loop keeps polling until the deadline.
			if (received > MODEM_STATUS_SIZE)
			{
				mReadBuffer.write(packet, MODEM_STATUS_SIZE, received - MODEM_STATUS_SIZE);
			}
		}

		byte[] buffered = mReadBuffer.toByteArray();
		// With 5 bytes buffered and length 3, 3 are copied and the other 2 move to the front of
		// the buffer.
		int count = Math.min(length, buffered.length);
		System.arraycopy(buffered, 0, data, 0, count);
		mReadBuffer.reset();
		mReadBuffer.write(buffered, count, buffered.length - count);
		return count;
	}

	/**
	 * Releases the device; a second call does nothing.
	 */
	public void close()
	{
		if (mConnection != null)
		{
			mConnection.close();
			mConnection = null;
		}
		mReadBuffer.reset();
	}

	/**
	 * @return the EEPROM settings, or null when they cannot be read.
	 */
	public FT_EEPROM eepromRead()
	{
		FT_EE_Ctrl eeCtrl = getEepromCtrl();
		return (eeCtrl == null) ? null : eeCtrl.readEeprom();
	}

	/**
	 * @return 0 on success, 1 for the wrong class or a failed write, 2 for a zero VendorId or
	 *         ProductId.
	 */
	public short eepromWrite(FT_EEPROM eeprom)
	{
		FT_EE_Ctrl eeCtrl = getEepromCtrl();
		return (eeCtrl == null) ? 1 : eeCtrl.programEeprom(eeprom);
	}

	public int eepromGetUserAreaSize()
	{
		FT_EE_Ctrl eeCtrl = getEepromCtrl();
		return (eeCtrl == null) ? 0 : eeCtrl.getUserSize();
	}

	/**
	 * @return the number of bytes written, 0 when the data is too large or the write fails.
	 */
	public int eepromWriteUserArea(byte[] data)
	{
		FT_EE_Ctrl eeCtrl = getEepromCtrl();
		return (eeCtrl == null) ? 0 : eeCtrl.writeUserData(data);
	}

	/**
	 * @return the bytes read, or null for a length of 0 or one larger than the user area.
	 */
	public byte[] eepromReadUserArea(int length)
	{
		FT_EE_Ctrl eeCtrl = getEepromCtrl();
		return (eeCtrl == null) ? null : eeCtrl.readUserData(length);
	}

	/**
	 * Sends a control request to the chip.
	 *
	 * @return the number of bytes transferred, or a negative value on failure.
	 */
	int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length)
	{
		if (!isOpen())
		{
			return -1;
		}
		return mConnection.controlTransfer(requestType, request, value, index, buffer, length, USB_TIMEOUT);
	}

	/**
	 * A new controller each time, so that it sizes the EEPROM as it is now.
	 *
	 * @return the EEPROM controller of this device type, or null when there is none.
	 */
	private FT_EE_Ctrl getEepromCtrl()
	{
		// Only an FT2232H has an EEPROM controller here; for other types the EEPROM calls give
		// null, 1 or 0.
		if (mDeviceType != D2xxManager.FT_DEVICE_2232H)
		{
			return null;
		}
		try
		{
			return new FT_EE_2232HPQ_Ctrl(this);
		}
		catch (D2xxManager.D2xxException ex)
		{
			Log.e("FT_Device", "Failed to reach the EEPROM: " + ex.getMessage());
			return null;
		}
	}
}
