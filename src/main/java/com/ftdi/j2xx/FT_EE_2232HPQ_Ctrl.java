/*
 * Translates between an FT_EEPROM_2232HPQ settings object and the word image in the EEPROM, which
 * has A and B channel settings, and manages a user data area after the string descriptors.
 * programEeprom packs the modes, driver choice, IDs, drive, slew and Schmitt settings into words 0
 * to 12, lays out the strings and writes the whole image through the inherited word writer.
 * readEeprom reads every word with readWord and decodes the same layout back. getUserSize derives
 * the free space from the last string pointer, and writeUserData and readUserData place bytes
 * there, two per word, low byte first. All rely on the inherited mEepromSize, mEepromType and
 * mEepromBlank, used after the constructor has called getEepromSize.
 */
package com.ftdi.j2xx;

/**
 * Stores/retrieves FTDI USB identifier information in the EEPROM.
 */
class FT_EE_2232HPQ_Ctrl extends FT_EE_Ctrl
{
	/**
	 * Channel A mode codes for bits 0 to 2 of word 0; programEeprom ORs one in and readEeprom
	 * masks with 0x07 to get it back.
	 */
	private static final int A_UART_RS232             = 0;
	private static final int A_245_FIFO               = 1;
	private static final int A_245_FIFO_TARGET        = 2;
	private static final int A_FAST_SERIAL            = 4;
	private static final int A_LOAD_VCP_DRIVER        = 8;

	private static final int INVERT_TXD               = 0x0100;
	private static final int INVERT_RXD               = 0x0200;
	private static final int INVERT_RTS               = 0x0400;
	private static final int INVERT_CTS               = 0x0800;
	private static final int INVERT_DTR               = 0x1000;
	private static final int INVERT_DSR               = 0x2000;
	private static final int INVERT_DCD               = 0x4000;
	private static final int INVERT_RI                = 0x8000;

	/**
	 * Equals 0x18, so it covers bits 3 and 4 of word 11.
	 */
	private static final int TPRDRV                   = 24;

	/**
	 * Word 6 gives each of AL, AH, BL and BH one nibble: two drive current bits, a slew bit and a
	 * Schmitt bit, at bit offsets 0, 4, 8 and 12.
	 */
	private static final int AL_DRIVE_CURRENT   			 = 0x0003;
	private static final int AL_FAST_SLEW          = 0x0004;
	private static final int AL_SCHMITT_INPUT      = 0x0008;
	private static final int AH_DRIVE_CURRENT   			 = 0x0030;
	private static final int AH_FAST_SLEW          = 0x0040;
	private static final int AH_SCHMITT_INPUT      = 0x0080;

	private static final int BL_DRIVE_CURRENT   			 = 0x0300;
	private static final int BL_FAST_SLEW          = 0x0400;
	private static final int BL_SCHMITT_INPUT      = 0x0800;
	private static final int BH_DRIVE_CURRENT   			 = 0x3000;
	private static final int BH_FAST_SLEW          = 0x4000;
	private static final int BH_SCHMITT_INPUT      = 0x8000;

	private static final byte EEPROM_SIZE_LOCATION 	 		 = 12;
	private static final String DEFAULT_PID 					 = "6042";


	/**
	 * Word 12 is also where programEeprom stores mEepromType. The constructor declares
	 * D2xxException, so a failure here reaches the caller.
	 */
	FT_EE_2232HPQ_Ctrl(FT_Device ftDevice) throws D2xxManager.D2xxException
	{
		super(ftDevice);
		// reads the EEPROM size
		getEepromSize(EEPROM_SIZE_LOCATION);
	}

	/**
	 * Writes D2XX driver configuration to FTDI EEPROM.
	 *
	 * @param ftEEProm
	 *            D2xx EEPROM settings.
	 */
	@Override
	short programEeprom(FT_EEPROM ftEEProm)
	{
		// Returns 1 for the wrong EEPROM class, a failed write or a caught exception, 2 when
		// VendorId or ProductId is zero, and 0 otherwise.
		int[] EepromData = new int[mEepromSize];

		// Compares exact classes, so a subclass of FT_EEPROM_2232HPQ is also rejected with 1.
		if (ftEEProm.getClass() != FT_EEPROM_2232HPQ.class)
			return 1;
		else
		{
			FT_EEPROM_2232HPQ ft_EEPROM_2232HPQ = (FT_EEPROM_2232HPQ) ftEEProm;

			try
			{
				// With A_UART set no mode bits are written, leaving code 0, which readEeprom
				// decodes as UART. Otherwise FIFO wins over FIFO target, and any other case
				// becomes fast serial without A_FastSerial being tested.
				if (ft_EEPROM_2232HPQ.A_UART == false)
				{
					if (ft_EEPROM_2232HPQ.A_FIFO == true)
						EepromData[0] |= A_245_FIFO;
					else if (ft_EEPROM_2232HPQ.A_FIFOTarget == true)
						EepromData[0] |= A_245_FIFO_TARGET;
					else
						EepromData[0] |= A_FAST_SERIAL;
				}

				if (ft_EEPROM_2232HPQ.A_LoadVCP == true)
					EepromData[0] |= A_LOAD_VCP_DRIVER;

				// Same codes as channel A shifted up by 8 (1, 2 and 4 become 0x0100, 0x0200 and
				// 0x0400), matching readEeprom's (word & 0x0700) >> 8.
				if (ft_EEPROM_2232HPQ.B_UART == false)
				{
					if (ft_EEPROM_2232HPQ.B_FIFO == true)
						EepromData[0] |= 0x0100;
					else if (ft_EEPROM_2232HPQ.B_FIFOTarget == true)
						EepromData[0] |= 0x0200;
					else
						EepromData[0] |= 0x0400;
				}

				if (ft_EEPROM_2232HPQ.B_LoadVCP == true)
					EepromData[0] |= 0x0800;

				// Pull down section
				if (ft_EEPROM_2232HPQ.PowerSaveEnable == true)
					EepromData[0] |= 0x8000;

				// Words 1 and 2 are checked for zero only after the whole image is built, just
				// before writing.
				EepromData[1] = ft_EEPROM_2232HPQ.VendorId;

				EepromData[2] = ft_EEPROM_2232HPQ.ProductId;

				EepromData[3] = 0x0700;

				// USB configuration
				EepromData[4] = setUSBConfig(ftEEProm);

				// device control
				EepromData[5] = setDeviceControl(ftEEProm);
				EepromData[6] = 0;

				short drive = ft_EEPROM_2232HPQ.AL_DriveCurrent;

				// A drive current of -1 is written as 0, for AL, AH, BL and BH alike.
				if (drive == -1) drive = 0;

				// The drive value is ORed in unmasked, so only 0 to 3 stay inside bits 0 and 1.
				EepromData[6] |= drive;

				// AL_SlowSlew sets the bit held in AL_FAST_SLEW (bit 2); readEeprom maps the same
				// bit back to AL_SlowSlew, so the setting round-trips.
				if (ft_EEPROM_2232HPQ.AL_SlowSlew == true)
					EepromData[6] |= AL_FAST_SLEW;
				if (ft_EEPROM_2232HPQ.AL_SchmittInput == true)
					EepromData[6] |= AL_SCHMITT_INPUT;

				drive = ft_EEPROM_2232HPQ.AH_DriveCurrent;
				if (drive == -1) drive = 0;

				// Shifted by 4 into bits 4 and 5; BL and BH follow with shifts of 8 and 12.
				EepromData[6] |= (short) (drive << 4);

				if (ft_EEPROM_2232HPQ.AH_SlowSlew == true)
					EepromData[6] |= AH_FAST_SLEW;
				if (ft_EEPROM_2232HPQ.AH_SchmittInput == true)
					EepromData[6] |= AH_SCHMITT_INPUT;

				drive = ft_EEPROM_2232HPQ.BL_DriveCurrent;
				if (drive == -1) drive = 0;

				EepromData[6] |= (short) (drive << 8);

				if (ft_EEPROM_2232HPQ.BL_SlowSlew == true)
					EepromData[6] |= BL_FAST_SLEW;
				if (ft_EEPROM_2232HPQ.BL_SchmittInput == true)
					EepromData[6] |= BL_SCHMITT_INPUT;

				drive = ft_EEPROM_2232HPQ.BH_DriveCurrent;
				if (drive == -1) drive = 0;

				EepromData[6] |= (short) (drive << 12);

				if (ft_EEPROM_2232HPQ.BH_SlowSlew == true)
					EepromData[6] |= BH_FAST_SLEW;
				if (ft_EEPROM_2232HPQ.BH_SchmittInput == true)
					EepromData[6] |= BH_SCHMITT_INPUT;

				// string descriptor placement depends on the EEPROM type
				boolean startInNext64bytes;
				int NextFreeSpace;

				// The 64-word type starts the strings at word 13 and the other types at word 77.
				if (mEepromType == EEPROM_TYPE_64)
				{
					startInNext64bytes = true;
					NextFreeSpace = 13;
				} else
				{
					startInNext64bytes = false;
					NextFreeSpace = 77;
				}

				// Each call returns the next free word for the following string; the 7, 8 and 9
				// match the words readEeprom takes the Manufacturer, Product and SerialNumber
				// pointers from.
				NextFreeSpace = setStringDescriptor(ft_EEPROM_2232HPQ.Manufacturer,
						EepromData, NextFreeSpace, 7, startInNext64bytes);
				NextFreeSpace = setStringDescriptor(ft_EEPROM_2232HPQ.Product,
						EepromData, NextFreeSpace, 8, startInNext64bytes);

				//check to see if serial number enabled
				if (ft_EEPROM_2232HPQ.SerNumEnable == true)
				{
					// When disabled, word 9 is given no pointer here.
					NextFreeSpace = setStringDescriptor(ft_EEPROM_2232HPQ.SerialNumber,
							EepromData, NextFreeSpace, 9, startInNext64bytes);
				}

				// Maps 0 to 3 onto 0, 8, 16 and 24 within bits 3 and 4; readEeprom's (word & 24)
				// >> 3 turns 16 back into 2. Any other value writes 0.
				switch (ft_EEPROM_2232HPQ.TPRDRV)
				{
					case 0:
						EepromData[11] = 0;
						break;
					case 1:
						EepromData[11] = TPRDRV / 3;
						break;
					case 2:
						EepromData[11] = (TPRDRV / 3) * 2;
						break;
					case 3:
						EepromData[11] = TPRDRV;
						break;
					default:
						EepromData[11] = 0;
						break;
				}

				//eeprom type
				EepromData[12] = mEepromType;

				// checks minimum write requirements
				if ((EepromData[1] == 0) || (EepromData[2] == 0))
				{
					// Nothing has been written to the chip at this point, so the EEPROM keeps its
					// old contents.
					return 2;
				}

				// reprograms the EEPROM
				if (!programEeprom(EepromData, mEepromSize - 1))
				{
					return 1;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Returns a default object when mEepromBlank is set, null when any read or decode throws,
	 * otherwise fields decoded from all mEepromSize words.
	 */
	@Override
	FT_EEPROM readEeprom()
	{
		FT_EEPROM_2232HPQ ft_EEPROM_2232HPQ = new FT_EEPROM_2232HPQ();
		int[] EepromData = new int[mEepromSize];
		short iDriveCurrent;

		// No word is read from the chip in this case.
		if (mEepromBlank) //blank EEPROM
		{
			return ft_EEPROM_2232HPQ;
		}

		try
		{
			// The whole image is read first, so the decoding below works on one snapshot.
			for (short wordAddress = 0; wordAddress < mEepromSize; wordAddress++)
			{
				EepromData[wordAddress] = readWord(wordAddress);
			}

			//A control
			switch (EepromData[0] & 0x07)
			{
				// Codes 3, 5, 6 and 7 match no case and fall to UART, as does 0.
				case A_UART_RS232:
					ft_EEPROM_2232HPQ.A_UART = true;
					break;
				case A_245_FIFO:
					ft_EEPROM_2232HPQ.A_FIFO = true;
					break;
				case A_245_FIFO_TARGET:
					ft_EEPROM_2232HPQ.A_FIFOTarget = true;
					break;
				case A_FAST_SERIAL:
					ft_EEPROM_2232HPQ.A_FastSerial = true;
					break;
				default:
					ft_EEPROM_2232HPQ.A_UART = true;
					break;
			}

			// Bit 3 selects VCP; A_LoadVCP and A_LoadD2XX are always set to opposite values.
			if (((EepromData[0] & A_LOAD_VCP_DRIVER) >> 3) == 1)
			{
				ft_EEPROM_2232HPQ.A_LoadVCP = true;
				ft_EEPROM_2232HPQ.A_LoadD2XX = false;
			} else
			{
				ft_EEPROM_2232HPQ.A_LoadVCP = false;
				ft_EEPROM_2232HPQ.A_LoadD2XX = true;
			}

			//B control
			switch ((EepromData[0] & 0x0700) >> 8)
			{
				// Bits 8 to 10 use the same codes as channel A, with the same UART fallback.
				case 0:
					ft_EEPROM_2232HPQ.B_UART = true;
					break;
				case 1:
					ft_EEPROM_2232HPQ.B_FIFO = true;
					break;
				case 2:
					ft_EEPROM_2232HPQ.B_FIFOTarget = true;
					break;
				case 4:
					ft_EEPROM_2232HPQ.B_FastSerial = true;
					break;
				default:
					ft_EEPROM_2232HPQ.B_UART = true;
					break;
			}

			if (((EepromData[0] & 0x0800) >> 11) == 1)
			{
				ft_EEPROM_2232HPQ.B_LoadVCP = true;
				ft_EEPROM_2232HPQ.B_LoadD2XX = false;
			} else
			{
				ft_EEPROM_2232HPQ.B_LoadVCP = false;
				ft_EEPROM_2232HPQ.B_LoadD2XX = true;
			}

			// power save pull down is on
			if (((EepromData[0] & 0x8000) >> 15) == 1)
			{
				ft_EEPROM_2232HPQ.PowerSaveEnable = true;
			} else
			{
				ft_EEPROM_2232HPQ.PowerSaveEnable = false;
			}

			// The cast keeps the low 16 bits, so a word of 0x8001 becomes -32767.
			ft_EEPROM_2232HPQ.VendorId = (short) EepromData[1];
			ft_EEPROM_2232HPQ.ProductId = (short) EepromData[2];

			// SerNumEnable is tested only further down, after words 4 and 5 have been decoded into
			// the object.
			getUSBConfig(ft_EEPROM_2232HPQ, EepromData[4]);
			getDeviceControl(ft_EEPROM_2232HPQ, EepromData[5]);
			// drive current, slew and schmitt settings
			iDriveCurrent = (short) (EepromData[6] & AL_DRIVE_CURRENT);

			// The two-bit mask leaves 0 to 3, so every value meets a case.
			switch (iDriveCurrent)
			{
				case 0:
					ft_EEPROM_2232HPQ.AL_DriveCurrent = 0;
					break;
				case 1:
					ft_EEPROM_2232HPQ.AL_DriveCurrent = 1;
					break;
				case 2:
					ft_EEPROM_2232HPQ.AL_DriveCurrent = 2;
					break;
				case 3:
					ft_EEPROM_2232HPQ.AL_DriveCurrent = 3;
					break;
				default:
					break;
			}

			// Bit 2 is read into AL_SlowSlew, mirroring programEeprom.
			iDriveCurrent = (short) (EepromData[6] & AL_FAST_SLEW);

			if (iDriveCurrent == AL_FAST_SLEW)
				ft_EEPROM_2232HPQ.AL_SlowSlew = true;
			else
				ft_EEPROM_2232HPQ.AL_SlowSlew = false;

			iDriveCurrent = (short) (EepromData[6] & AL_SCHMITT_INPUT);

			if (iDriveCurrent == AL_SCHMITT_INPUT)
				ft_EEPROM_2232HPQ.AL_SchmittInput = true;
			else
				ft_EEPROM_2232HPQ.AL_SchmittInput = false;

			// Bits 4 and 5 are shifted down by 4 to give 0 to 3; BL and BH below use shifts of 8
			// and 12.
			iDriveCurrent = (short) ((EepromData[6] & AH_DRIVE_CURRENT) >> 4);

			switch (iDriveCurrent)
			{
				case 0:
					ft_EEPROM_2232HPQ.AH_DriveCurrent = 0;
					break;
				case 1:
					ft_EEPROM_2232HPQ.AH_DriveCurrent = 1;
					break;
				case 2:
					ft_EEPROM_2232HPQ.AH_DriveCurrent = 2;
					break;
				case 3:
					ft_EEPROM_2232HPQ.AH_DriveCurrent = 3;
					break;
				default:
					break;
			}

			iDriveCurrent = (short) (EepromData[6] & AH_FAST_SLEW);

			if (iDriveCurrent == AH_FAST_SLEW)
				ft_EEPROM_2232HPQ.AH_SlowSlew = true;
			else
				ft_EEPROM_2232HPQ.AH_SlowSlew = false;

			iDriveCurrent = (short) (EepromData[6] & AH_SCHMITT_INPUT);

			if (iDriveCurrent == AH_SCHMITT_INPUT)
				ft_EEPROM_2232HPQ.AH_SchmittInput = true;
			else
				ft_EEPROM_2232HPQ.AH_SchmittInput = false;

			iDriveCurrent = (short) ((EepromData[6] & BL_DRIVE_CURRENT) >> 8);

			switch (iDriveCurrent)
			{
				case 0:
					ft_EEPROM_2232HPQ.BL_DriveCurrent = 0;
					break;
				case 1:
					ft_EEPROM_2232HPQ.BL_DriveCurrent = 1;
					break;
				case 2:
					ft_EEPROM_2232HPQ.BL_DriveCurrent = 2;
					break;
				case 3:
					ft_EEPROM_2232HPQ.BL_DriveCurrent = 3;
					break;
				default:
					break;
			}

			iDriveCurrent = (short) (EepromData[6] & BL_FAST_SLEW);

			if (iDriveCurrent == BL_FAST_SLEW)
				ft_EEPROM_2232HPQ.BL_SlowSlew = true;
			else
				ft_EEPROM_2232HPQ.BL_SlowSlew = false;

			iDriveCurrent = (short) (EepromData[6] & BL_SCHMITT_INPUT);

			if (iDriveCurrent == BL_SCHMITT_INPUT)
				ft_EEPROM_2232HPQ.BL_SchmittInput = true;
			else
				ft_EEPROM_2232HPQ.BL_SchmittInput = false;

			iDriveCurrent = (short) ((EepromData[6] & BH_DRIVE_CURRENT) >> 12);

			switch (iDriveCurrent)
			{
				case 0:
					ft_EEPROM_2232HPQ.BH_DriveCurrent = 0;
					break;
				case 1:
					ft_EEPROM_2232HPQ.BH_DriveCurrent = 1;
					break;
				case 2:
					ft_EEPROM_2232HPQ.BH_DriveCurrent = 2;
					break;
				case 3:
					ft_EEPROM_2232HPQ.BH_DriveCurrent = 3;
					break;
				default:
					break;
			}

			iDriveCurrent = (short) (EepromData[6] & BH_FAST_SLEW);

			if (iDriveCurrent == BH_FAST_SLEW)
				ft_EEPROM_2232HPQ.BH_SlowSlew = true;
			else
				ft_EEPROM_2232HPQ.BH_SlowSlew = false;

			iDriveCurrent = (short) (EepromData[6] & BH_SCHMITT_INPUT);

			// The cast is needed: (short)(word & 0x8000) is -32768, which would never equal the
			// int 0x8000 without it.
			if (iDriveCurrent == (short) BH_SCHMITT_INPUT)
				ft_EEPROM_2232HPQ.BH_SchmittInput = true;
			else
				ft_EEPROM_2232HPQ.BH_SchmittInput = false;

			// Masking with 24 and shifting by 3 leaves 0 to 3, the codes programEeprom writes as
			// 0, 8, 16 or 24.
			iDriveCurrent = (short) ((EepromData[11] & TPRDRV) >> 3);

			if (iDriveCurrent < 4)
				ft_EEPROM_2232HPQ.TPRDRV = iDriveCurrent;
			else
				ft_EEPROM_2232HPQ.TPRDRV = 0;

			// device manufacturer string descriptor location (value stored in EEPROM)
			int descriptorPointer = EepromData[7] & 0x00FF;

			// For this type a low byte of 0x9A loses bit 7 to give 26 bytes, so the string starts
			// at word 13, the start programEeprom uses for this type.
			if (mEepromType == EEPROM_TYPE_64)
			{
				descriptorPointer -= 0x0080; //removes bit 7
				ft_EEPROM_2232HPQ.Manufacturer = getStringDescriptor(descriptorPointer / 2, EepromData);
				descriptorPointer = (EepromData[8] & 0x00FF) - 0x0080;
				ft_EEPROM_2232HPQ.Product = getStringDescriptor(descriptorPointer / 2, EepromData);
				descriptorPointer = (EepromData[9] & 0x00FF) - 0x0080;

				// word 9 holds no pointer when the serial number is disabled
				if (ft_EEPROM_2232HPQ.SerNumEnable)
					ft_EEPROM_2232HPQ.SerialNumber = getStringDescriptor(descriptorPointer / 2, EepromData);
			} else
			{
				// No bit is removed here, so a low byte of 0x9A gives 154 / 2 = word 77.
				ft_EEPROM_2232HPQ.Manufacturer = getStringDescriptor(descriptorPointer / 2, EepromData);
				descriptorPointer = (EepromData[8] & 0x00FF);
				ft_EEPROM_2232HPQ.Product = getStringDescriptor(descriptorPointer / 2, EepromData);
				descriptorPointer = (EepromData[9] & 0x00FF);
				if (ft_EEPROM_2232HPQ.SerNumEnable)
					ft_EEPROM_2232HPQ.SerialNumber = getStringDescriptor(descriptorPointer / 2, EepromData);
			}
		} catch (Exception e)
		{
			// Any exception yields null rather than a partly filled object.
			ft_EEPROM_2232HPQ = null;
		}
		return ft_EEPROM_2232HPQ;
	}

	/**
	 * Reads words 9, 8 and the EEPROM type directly, so each call goes to the chip.
	 */
	@Override
	int getUserSize()
	{
		// Retrieves the pointer of the last string descriptor, the serial number's
		int lastStringPointer = readWord((short) 9);
		// With the serial number disabled word 9 is 0, and the product string ends the strings.
		if (lastStringPointer == 0) lastStringPointer = readWord((short) 8);
		// For the 64-word type the pointer carries bit 7, which is removed as readEeprom does.
		if (mEepromType == EEPROM_TYPE_64) lastStringPointer &= ~0x0080;
		// The low and high bytes of the pointer give two byte counts, halved to words, plus one.
		// For example 0x1A0C gives 6 + 13 + 1 = 20 words, so on a 128-word EEPROM the user size
		// is 2*(128-2-20) = 212 bytes.
		int reservedSize = (lastStringPointer & 0x00FF) / 2 + ((lastStringPointer & 0xFF00) >> 8) / 2 + 1;
		// The two words left out are why writeUserData and readUserData start at mEepromSize -
		// getUserSize() / 2 - 2, which works out to reservedSize.
		return 2 * (mEepromSize - 2 - reservedSize);
	}

	@Override
	int writeUserData(final byte[] data)
	{
		// Too much data returns 0 before anything is read or written.
		if (data.length > getUserSize())
		{
			return 0;
		}
		int[] eepromData = new int[mEepromSize];

		// reads the current EEPROM contents
		for (short wordAddress = 0; wordAddress < mEepromSize; wordAddress++)
		{
			// The full image is read back so every word outside the user area is rewritten
			// unchanged.
			eepromData[wordAddress] = readWord(wordAddress);
		}

		// writes new user data bytes
		int nOffset = mEepromSize - getUserSize() / 2 - 2;

		// With 128 words and 20 reserved, getUserSize is 212 and nOffset is 128 - 106 - 2 = 20, so
		// user data fills words 20 to 125.
		for (int nIndex = 0; nIndex < data.length; nIndex += 2)
		{
			int nByte = 0;
			int nWord = 0;

			// Bytes pair up low first: {0x41, 0x42, 0x43} gives 0x4241 and then 0x0043, the odd
			// last byte taking a zero high byte.
			if ((nIndex + 1) < data.length)
				nByte = (data[nIndex + 1] & 0x00FF);
			nWord |= nByte << 8;

			nByte = (data[nIndex] & 0x00FF);
			nWord |= nByte;

			eepromData[nOffset++] = nWord;
		}

		// checks minimum write requirements
		if ((eepromData[1] == 0) || (eepromData[2] == 0))
		{
			// Words 1 and 2 come from the chip as read, so a chip without vendor or product ID
			// also refuses user data.
			return 0;
		}

		// reprograms the EEPROM
		if (!programEeprom(eepromData, mEepromSize - 1))
		{
			return 0;
		}

		// On success the count returned is the number of bytes given.
		return data.length;
	}

	@Override
	byte[] readUserData(int requestedLength)
	{
		// memory allocation
		byte[] buffer = new byte[requestedLength];

		// A length of 0 or more than getUserSize() gives null; a negative length already throws
		// when the buffer is allocated above.
		if ((requestedLength == 0) || (requestedLength > getUserSize()))
		{
			buffer = null;
		} else
		{
			// reads the required EEPROM bytes
			int eeOffset = mEepromSize - getUserSize() / 2 - 2;

			for (int wIndex = 0; wIndex < requestedLength; wIndex += 2)
			{

				// Each word is read straight from the chip, one per pair of bytes, from the same
				// start word writeUserData uses.
				int eeData = readWord((short) eeOffset++);

				// Unpacks low byte first, as writeUserData packs the words.
				if ((wIndex + 1) < requestedLength) buffer[wIndex + 1] = (byte) ((eeData & 0xFF00) >> 8);

				buffer[wIndex] = (byte) (eeData & 0x00FF);
			}
		}
		return buffer;
	}
}
