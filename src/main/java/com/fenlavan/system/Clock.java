package com.fenlavan.system;

//---------------
// Clock
//---------------

/**
*	This class abstracts the hardware clock of the system.
*<P>
	Java-DS5000-Ext-Clock
*/
public class Clock
{
	/** Year (since 2000) of this clock */
	protected int year;

	/** Month of this clock */
	protected int month;

	/** Day of week of this clock */
	protected int day;

	/** Date (day of month) of this clock */
        protected int date;

	/** Hour of this clock */
	protected int hour;

	/** Minute of this clock */
	protected int minute;

	/** Second of Minutes of this clock */
	protected int second;

	/** Hundredth of Second of this clock */
	protected int hundredth;

	/** PM of this clock */
	protected boolean pm;

	/** is12Hour of this clock.  Formats the RTC for either 12 hour or 24 hour mode */
	protected boolean is12Hour;

	/** Sum of days before each month in the year */
	private int[] sumOfDays = { 0, 31, 59, 90, 120, 151, 181,
									212, 243, 273, 304, 334, 365 };

	/** storage for the actual hardware registers */
	private byte[] rtcRegisters = new byte[8];


	//-----------------------------------------------------------------
	/**
	* Constructor.
	* <p>
	*/
	public Clock()
	{
		// set up the clock
		getRTC();
	}


	//-----------------------------------------------------------------
	/** Convert bcd to an int
	 * <p>
	 * @param bcdVal the byte value to convert to an int value from bcd
	 * <p>
	 * @return int value of bcd from byte value
	 */
	public static int bcdToInt(int bcdVal)
	{
		// Masks to 0..255 so a sign-extended register byte such as (byte)0x95, which is -107,
		// converts as 0x95 and gives 95.
		bcdVal &= 0xff;
		// Low nibble is the ones digit and high nibble the tens, so 0x59 gives 9 + 10*5 = 59.
		// Nibbles above 9 are not rejected: 0x1F gives 25. getRTC range-checks the results
		// afterwards.
		return (bcdVal & 0x0f) + 10 * (( bcdVal & 0xf0) >>> 4);
	}


	//-----------------------------------------------------------------
	/**
    * Returns the day of the week [1 .. 7], given
    * the month [1 .. 12], date [1..31] and 4 digit year.
    * <p>
	* @param month the month
	* <p>
	* @param date the day of the month
	* <p>
	* @param year the 4 digit year
	* <p>
	* @return int day of week
	*/
	public static int calculateDayOfWeek(int month, int date, int year)
	{
		// Accumulates the day count before reducing modulo 7. The month term takes 3 bits per
		// month, with shift 0 for January and 33 for December.
		// 3 bit month offsets packed into one long, January in the lowest bits
		int tmp = (year % 100) / 4 + date + (int)
			((0xD0E62A121L >> ((month - 1) * 3)) & 7);

		boolean isLeapYear = false;

		// Gregorian rule: a year divisible by 4 is a leap year, except a century year, which must
		// also be divisible by 400.
		if(year % 4 == 0)
		{
			if(year % 100 == 0)
			{
				if(year % 400 == 0)
				{
					isLeapYear = true;
				}
			}
			else
			{
				isLeapYear = true;
			}
		}

		if(isLeapYear)
		{
			if(month < 3)
			{
				// January and February of a leap year take one day less.
				--tmp;
			}
		}
		if(year >= 2000)
		{
			// Years from 2000 on add 6 to shift into the 2000s century.
			tmp += 6;
		}

		// Adds the two-digit year itself. The (year % 100) / 4 term added earlier counts its leap
		// years.
		tmp += year % 100;
		// The remainder 0..6 maps to a day of week in 1..7.
		return (tmp % 7) + 1;
	}


	//-----------------------------------------------------------------
	/**
	 * Get the 12 Hour or 24 Hour Format.
    * <p>
	* @return boolean true = 12 Hour format; false = 24 Hour format.
	*/
	public boolean get12Hour()
	{
		return is12Hour;
	}

	//-----------------------------------------------------------------
	/**
	 * Get the date for this clock
	 * <p>
	 * @return int the date for this clock
	 */
	public int getDate()
	{
		return date;
	}

	//-----------------------------------------------------------------
	/**
	 * Get the day for this clock
	 * <p>
	 * @return int the day for this clock
	 */
	public int getDay()
	{
		return day;
	}

	//-----------------------------------------------------------------
	/**
	 * Get the clock hour
	 * <p>
	 * @return int the hour of this clock
	 */
	public int getHour()
	{
		// In 12-hour mode this is 1..12, and getPm tells AM from PM. In 24-hour mode it is 0..23.
		return hour;
	}

	//-----------------------------------------------------------------
	/**
	 * Get the clock hundredths
	 * <p>
	 * @return int the 100th of a second for this clock
	 */
	public int getHundredth()
	{
		return hundredth;
	}

	//-----------------------------------------------------------------
	/**
	 * Get the clock minute
	 * <p>
	 * @return int the minute for this clock
	 */
	public int getMinute()
	{
		return minute;
	}

	//-----------------------------------------------------------------
	/**
	 * Get the clock month
	 * <p>
	 * @return int the month for this clock
	 */
	public int getMonth()
	{
		return month;
	}

	//-----------------------------------------------------------------
	/**
	 * Get the clock pm
	 * <p>
	 * @return true if the clock hour is in the afternoon
	 *
	 */
	public boolean getPm()
	{
		return pm;
	}

	//----------------------------------------------------------------------
	/**
	* Read the Clock
	*/
	public synchronized void getRTC()
	{
		// get the values from the hardware
		getRTCNative(rtcRegisters);

		// NOTE: value is stored backwards, index 0 is the hundredth value
		year = bcdToInt(rtcRegisters[7]);		// the year value
		// Registers are stored in reverse order, with hundredths at index 0. The year is not
		// range-checked; it holds two BCD digits counted from 2000.
		month = bcdToInt(rtcRegisters[6]);		// the month value
		date = bcdToInt(rtcRegisters[5]);		// the date value
		// Only the low 3 bits are kept, so the control bit 0x10 that setRTC writes never reaches
		// day.
		day = bcdToInt(rtcRegisters[4] & 0x07);		// the day value
		// Out-of-range hardware values are clamped to the lowest valid value rather than reported.
		if(month < 1 || month > 12)
		{
			//invalid value
			month = 1;
		}
		if(date < 1 || date > 31)
		{
			date = 1;
		}

		if(day < 1 || day > 7)
		{
			day = 1;
		}
		// hour value
		hour = rtcRegisters[3] & 0xff;			// the hour value
		// Bit 7 set means the RTC is in 12-hour format.
		if(hour > 127)							// if 12 hour mode
		{
			// In 12-hour format, bit 5 is the PM flag. For example, 0xA7 has bits 7 and 5 set,
			// which decodes as 7 PM.
			pm = (hour & 0x20) == 0x20;			// 1 for PM, 0 for AM
			// Keeps 5 bits, so 0xA7 becomes 0x07, which gives hour 7.
			hour &= 0x1F;						// remove the control bits
			hour = bcdToInt(hour);
			if(hour < 1 || hour > 12)
			{
				hour = 1;
			}
			is12Hour = true;
		}
		else									// if 24 hour mode
		{
			// 24-hour format keeps 6 bits, so 0x23 gives hour 23.
			hour &= 0x3F;						// remove the control bits
			hour = bcdToInt(hour);
			if(hour < 0 || hour > 23)
			{
				hour = 0;
			}
			// pm is derived from the hour so getPm agrees with the hour in both formats.
			pm = (hour >= 12);
			is12Hour = false;
		}

		// rest of the values
		minute = bcdToInt(rtcRegisters[2]);		// the minute value
		second = bcdToInt(rtcRegisters[1]);		// the second value
		hundredth = bcdToInt(rtcRegisters[0]);	// the hundredth value
		if(minute < 0 || minute > 59)
		{
			minute = 0;
		}
		if(second < 0 || second > 59)
		{
			second = 0;
		}
		if(hundredth < 0 || hundredth > 99)
		{
			hundredth = 0;
		}
	}


	//-----------------------------------------------------------------
	/*
   * Read the hardware RTC, store values in rtcRegisters byte[]
   * <p>
   * [0] hundredth
   * [1] seconds
   * [2] minutes
   * [3] hours
   * [4] day
   * [5] date
   * [6] month
   * [7] year
   */
	private static native int getRTCNative(byte[] rtcRegistersout);


	//-----------------------------------------------------------------
	/**
	 * Get the clock second
	 * <p>
	 * @return int the second for this clock
	 */
	public int getSecond()
	{
		return second;
	}


	//----------------------------------------------------------------------
	/**
	* Read the Clock and create a correct Tick Count
	*/
	public synchronized long getTickCount()
	{
		// Rereads the hardware first, so the count reflects the RTC now and not values set through
		// the setters.
		getRTC();

		// one day less unless the leap day of this year has already passed
		long leapDay = -1;
		// The year field holds an offset from 2000.
		int adjustedYear = year + 2000;
		// leapDay also absorbs the 1-based date. It is -1 normally, and 0 once March is reached in
		// a leap year.
		if ((month > 2) && (((adjustedYear % 4 == 0) && (adjustedYear % 100 != 0)) || (adjustedYear % 400 == 0)))
			leapDay = 0;

		// PM hours 1..11 become 13..23. 12 PM stays 12 and 12 AM becomes 0.
		int adjustedHour = hour;
		if (is12Hour)
		{
			if (pm)
			{
				if (hour != 12)
				{
					adjustedHour += 12;
				}
			}
			else if (hour == 12)
			{
				adjustedHour = 0;
			}
		}

		// The divide-by-4 leap count is exact for 2000..2099. For example, 2000-03-01 gives 365*30
		// + (31>>2) + 59 + 1 + 0 = 11017 days.
		long totalDays = 365L * (adjustedYear - 1970L) + ((adjustedYear - 1969L) >> 2)
			+ sumOfDays[month - 1] + date + leapDay;

		// Hundredths become 10 ms steps. The long factors keep the products from overflowing int.
		return totalDays * 86400000L +
			adjustedHour * 3600000L +
			minute * 60000L +
			second * 1000L +
			hundredth * 10L;
	}


	//-----------------------------------------------------------------
	/**
	 * Get the clock year
	 * <p>
	 * @return int the year for this clock
	 */
	public int getYear()
	{
		return year;
	}


	//-----------------------------------------------------------------
	/**
	 * Convert an int to a bcd value
	 * <p>
	 * @param intVal the integer value to convert to a bcd value
	 * <p>
	 * @return byte value of bcd from integer value, 0 if above 99
	 */
	public static byte intToBCD(int intVal)
	{
		// Values above 99 give 0 rather than a wrapped BCD byte.
		if(intVal > 99)
			return 0;

		// For example, 59 gives 9 + (5 << 4) = 0x59.
		return (byte)(((intVal & 0xff) % 10) + (((intVal & 0xff) / 10) << 4));
	}


	//-----------------------------------------------------------------
	/**
	 * Set the 12 Hour or 24 Hour Format
	 * <p>
	 * @param is12Hour true = 12 Hour format; false = 24 Hour format
	 */
	public synchronized void set12Hour(boolean is12Hour)
	{
		// Reaches the hardware only through setRTC. A getRTC or getTickCount before then
		// overwrites it with the hardware mode.
		this.is12Hour = is12Hour;
	}


	//-----------------------------------------------------------------
	/**
	 * Set the date for this clock
	 * <p>
	 * @param date the date to set
	 */
	public synchronized void setDate(int date)
	{
		// No range check here, as with the other setters. setRTC clamps out-of-range values when
		// writing.
		this.date = date;
	}


	//-----------------------------------------------------------------
	/**
	 * Set the day for this clock
	 * <p>
	 * @param day the day to set
	 */
	public synchronized void setDay(int day)
	{
		this.day = day;
	}


	//-----------------------------------------------------------------
	/**
	 * Set the clock hour
	 * <p>
	 * @param hour hour to set
	 */
	public synchronized void setHour(int hour)
	{
		this.hour = hour;
	}


	//-----------------------------------------------------------------
	/**
	 * Set the clock hundredths
	 * <p>
	 * @param hundredth the 100th of a second to set for this clock
	 */
	public synchronized void setHundredth(int hundredth)
	{
		this.hundredth = hundredth;
	}


	//-----------------------------------------------------------------
	/**
	 * Set the clock minute
	 * <p>
	 * @param minute the minute to set for this clock
	 */
	public synchronized void setMinute(int minute)
	{
		this.minute = minute;
	}


	//-----------------------------------------------------------------
	/**
	 * Set the clock month
	 * <p>
	 * @param month month to set for the clock
	 */
	public synchronized void setMonth(int month)
	{
		this.month = month;
	}


	//-----------------------------------------------------------------
	/**
	 * Set the clock pm; ignored in 24Hour mode
	 * <p>
	 * @param pm the pm flag to set to for this clock
	 */
	public synchronized void setPm(boolean pm)
	{
		// Used only by setRTC in 12-hour mode. getRTC overwrites it.
		this.pm = pm;
	}


    //----------------------------------------------------------------------
    /**
     * Write the Clock value.
     */
    public synchronized void setRTC()
    {
        // Clamps into the fields themselves, so after setRTC the getters return exactly what was
        // sent to hardware.
        if(month < 1 || month > 12)
        {
            month = 1;
        }
        if(date < 1 || date > 31)
        {
            date = 1;
        }
        if(day < 1 || day > 7)
        {
            day = 1;
        }
        if(minute < 0 || minute > 59)
        {
            minute = 0;
        }
        if(second < 0 || second > 59)
        {
            second = 0;
        }
        if(hundredth < 0 || hundredth > 99)
        {
            hundredth = 0;
        }
		// The valid hour range depends on the format: 1..12 in 12-hour mode and 0..23 in 24-hour
		// mode.
		if(is12Hour)
		{
			if(hour < 1 || hour > 12)
			{
				hour = 1;
			}
		}
		else if(hour < 0 || hour > 23)
		{
			hour = 0;
		}

        // set the values in the byte array to transmit
        // to hardware
        rtcRegisters[7] = intToBCD(year % 100);
        // Index order mirrors getRTC, so a write followed by a read returns the same fields.
        rtcRegisters[6] = intToBCD(month);
        rtcRegisters[5] = intToBCD(date);
        // set control bit[4] of the day register
        rtcRegisters[4] = (byte)((intToBCD(day) | 0x10) & 0x1f);
        rtcRegisters[3] = intToBCD(hour);
        if(is12Hour)
        {
            // ensure 12 hour format: Bit[7] = 1, PM in Bit[5]
            rtcRegisters[3] &= 0x1f;
            // Together with the line above this is the inverse of getRTC's decoding. For example,
            // hour 7 with pm set gives 0x07 | 0xA0 = 0xA7.
            rtcRegisters[3] |= (byte)(0x80 | (pm ? 0x20 : 0));
        }
        rtcRegisters[2] = intToBCD(minute);
        rtcRegisters[1] = intToBCD(second);
        rtcRegisters[0] = intToBCD(hundredth);

        // now set the values in the hardware
        setRTCNative(rtcRegisters);
    }
 

	//-----------------------------------------------------------------
	/*
   * Write the rtcRegisters byte[] to the hardware RTC
   */
	private static native int setRTCNative(byte[] rtcRegistersin);


	//-----------------------------------------------------------------
	/**
	 * Set the clock second
	 * <p>
	 * @param second the second to set
	 */
	public synchronized void setSecond(int second)
	{
		this.second = second;
	}


	//-----------------------------------------------------------------
	/**
	 * Set the tick count of the clock
	 * <p>
	 * @param millis milliseconds since 1970 from which to set the clock
	 */
	public synchronized void setTickCount(long millis)
	{
		long monthStart;
		// Becomes 1 for days after Feb 29 in a leap year, shifting month starts by one day.
		long adjust = 0;

		// get the number of days since 1970
		long daysSince1970 = millis / 86400000L;

		// quarter days since 1968, so that four years are 1461 days
		long n = (daysSince1970 + 731L) << 2;
		// n counts quarter days since 1968-01-01, which is 731 days before 1970, so four years are
		// exactly 1461. For example, 11017 days gives n = 46992 and 32 years.
		year = (int)(n / 1461L);

		// find day of year
		n = (n - 1461 * year) >> 2;

		// years after 1968
		year += 1968;

		month = 1;

		// Stops at the first month whose start is at or beyond n. The month is then usually one
		// too high, and is corrected below.
		while(n > sumOfDays[month - 1])
		{
			++month;
		}
		// Day index 59 is Feb 29 in a leap year, so only indexes above 58 need a leap adjustment.
		if(n > 58)
		{
			if(((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0))
			{
				if(n == 59)
				{
					// For example, n = 59 in a leap year stops the loop at month 3, which steps
					// back to February, date 59 - 31 + 1 = 29.
					--month;
				}
				else
				{
					adjust = 1;
				}
			}
		}
		monthStart = sumOfDays[month - 1] + adjust;
		// For example, n = 60 in 2000 stops at month 4. Start 91 exceeds 60, so the month becomes
		// 3 with start 60, giving date 1.
		if(n < monthStart)
		{
			--month;
			monthStart = sumOfDays[month - 1] + adjust;
		}

		// n is 0-based within the year, and the date is 1-based.
		date = (int)(n - monthStart + 1L);

		// milliseconds into the day
		long time = millis - daysSince1970 * 86400000L;

		// save off hour
		hour = (int)(time / 3600000L);
		// hour times 3600000L is computed as a long.
		time -= (hour * 3600000L);

		// save off minute
		minute = (int)(time / 60000L);
		time -= (minute * 60000L);

		// save off second
		second = (int)(time / 1000L);
                time -= (second * 1000L);

		// save off hundredth
		hundredth = (int)(time / 10L);

		// Forces 24-hour mode because hour was computed as 0..23.
		is12Hour = false;
		// The day of week needs the 4-digit year, so it must come before the year is reduced to
		// two digits below.
		day = calculateDayOfWeek(month, date, year);
		year %= 100;
		// Writes the hardware immediately. setRTC also clamps any out-of-range field.
		setRTC();
	}


	//-----------------------------------------------------------------
	/**
	 * Set the clock year
	 * <p>
	 * @param year the year to set for this clock
	 */
	public synchronized void setYear(int year)
	{
		this.year = year;
	}

}
