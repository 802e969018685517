package com.ftdi.j2xx;

/**
 * Reads and programs the EEPROM of an FTDI device; each chip family lays out its own words.
 */
abstract class FT_EE_Ctrl
{
	private static final int SIO_READ_EEPROM  = 0x90;
	private static final int SIO_WRITE_EEPROM = 0x91;
	private static final int BLANK_WORD       = 0xFFFF;
	private static final int CHECKSUM_START   = 0xAAAA;

	static final int EEPROM_TYPE_64           = 0x46;
	private static final int EEPROM_TYPE_128  = 0x56;
	private static final int EEPROM_TYPE_256  = 0x66;

	private final FT_Device mDevice;

	int mEepromSize = 0;
	int mEepromType = 0;
	boolean mEepromBlank = false;

	/**
	 * @throws D2xxManager.D2xxException when the device is not open.
	 */
	FT_EE_Ctrl(FT_Device ftDevice) throws D2xxManager.D2xxException
	{
		if (ftDevice == null || !ftDevice.isOpen())
		{
			throw new D2xxManager.D2xxException("Device not open.");
		}
		mDevice = ftDevice;
	}

	abstract short programEeprom(FT_EEPROM ftEEProm);

	abstract FT_EEPROM readEeprom();

	abstract int getUserSize();

	abstract int writeUserData(byte[] data);

	abstract byte[] readUserData(int requestedLength);

	/**
	 * @return the word at the address, or -1 when it cannot be read.
	 */
	int readWord(short wordAddress)
	{
		byte[] buffer = new byte[2];

		if (mDevice.controlTransfer(FT_Device.REQUEST_TYPE_IN, SIO_READ_EEPROM, 0, wordAddress, buffer, 2) != 2)
		{
			return -1;
		}
		return (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);
	}

	/**
	 * Writes words 0 to ends - 1 and their checksum into word ends.
	 *
	 * @return true on success.
	 */
	boolean programEeprom(int[] data, int ends)
	{
		// From 0xAAAA, a first word 0x0000 gives 0xAAAA, rotated to 0x5555.
		int checksum = CHECKSUM_START;

		// Runs to ends inclusive, so data needs at least ends words. A failed write stops there,
		// leaving earlier words written.
		for (int wordAddress = 0; wordAddress <= ends; wordAddress++)
		{
			// Masked to 16 bits so a negative entry adds no high bits to the checksum.
			int word = (wordAddress < ends) ? (data[wordAddress] & 0xFFFF) : checksum;

			if (mDevice.controlTransfer(FT_Device.REQUEST_TYPE_OUT, SIO_WRITE_EEPROM, word, wordAddress, null, 0) < 0)
			{
				return false;
			}
			// xor the word in, then rotate left one bit within 16 bits
			checksum ^= word;
			checksum = ((checksum << 1) | (checksum >> 15)) & 0xFFFF;
		}
		return true;
	}

	/**
	 * Sets mEepromType and mEepromSize from the type in the low byte of the word at location; a
	 * blank EEPROM is taken as a 128-word one.
	 *
	 * @return the size in words.
	 */
	int getEepromSize(byte location)
	{
		int word = readWord(location);

		// A failed read gives -1, type 0xFF, and so a 128-word size too.
		mEepromBlank = (word == BLANK_WORD);
		mEepromType = mEepromBlank ? EEPROM_TYPE_128 : (word & 0xFF);
		switch (mEepromType)
		{
			case EEPROM_TYPE_64:
				mEepromSize = 64;
				break;
			case EEPROM_TYPE_256:
				mEepromSize = 256;
				break;
			default:
				mEepromSize = 128;
				break;
		}
		return mEepromSize;
	}

	/**
	 * @return word 4: bmAttributes in the low byte, MaxPower / 2 in the high byte.
	 */
	int setUSBConfig(FT_EEPROM ftEEProm)
	{
		// Bit 7 is always set, as USB requires of bmAttributes.
		int attributes = 0x80;

		if (ftEEProm.SelfPowered)
			attributes |= 0x40;
		if (ftEEProm.RemoteWakeup)
			attributes |= 0x20;
		// MaxPower 100, self-powered, gives 50 << 8 | 0xC0 = 0x32C0.
		return attributes | (((ftEEProm.MaxPower / 2) & 0xFF) << 8);
	}

	void getUSBConfig(FT_EEPROM ftEEProm, int dataValue)
	{
		ftEEProm.SelfPowered = (dataValue & 0x40) != 0;
		ftEEProm.RemoteWakeup = (dataValue & 0x20) != 0;
		ftEEProm.MaxPower = (short) (((dataValue >> 8) & 0xFF) * 2);
	}

	/**
	 * @return word 5: pull-down in suspend and serial number enable.
	 */
	int setDeviceControl(FT_EEPROM ftEEProm)
	{
		int control = 0;

		if (ftEEProm.PullDownEnable)
			control |= 0x04;
		if (ftEEProm.SerNumEnable)
			control |= 0x08;
		return control;
	}

	void getDeviceControl(FT_EEPROM ftEEProm, int dataValue)
	{
		ftEEProm.PullDownEnable = (dataValue & 0x04) != 0;
		ftEEProm.SerNumEnable = (dataValue & 0x08) != 0;
	}

	/**
	 * Writes a string descriptor at wordAddress and its pointer into pointerWord.
	 *
	 * @return the next free word.
	 */
	int setStringDescriptor(String s, int[] data, int wordAddress, int pointerWord, boolean startInNext64bytes)
	{
		// Length in bytes: the two-byte header plus two per character, so "CSF" gives 8.
		int length = 2 + 2 * s.length();

		// Low byte: byte address, plus 0x80 when asked; high byte: the length.
		data[pointerWord] = (wordAddress * 2) | (startInNext64bytes ? 0x80 : 0) | (length << 8);
		// Header word: length, then descriptor type 3 (string) in the high byte.
		data[wordAddress++] = length | (0x03 << 8);
		for (int i = 0; i < s.length(); i++)
		{
			data[wordAddress++] = s.charAt(i);
		}
		return wordAddress;
	}

	/**
	 * @return the string of the descriptor at wordAddress.
	 */
	String getStringDescriptor(int wordAddress, int[] data)
	{
		// Header 0x0308 gives 8 / 2 - 1 = 3 characters.
		int length = (data[wordAddress] & 0xFF) / 2 - 1;
		StringBuilder s = new StringBuilder();

		for (int i = 1; i <= length; i++)
		{
			s.append((char) data[wordAddress + i]);
		}
		return s.toString();
	}
}
