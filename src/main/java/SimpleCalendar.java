/*
 * Represents a calendar date as a year, a 0-based month and a day, without any time of day, and
 * does the date arithmetic itself instead of through java.util.Calendar. Every mutator routes
 * through set(int,int), which rolls days and months that are out of range into neighbouring months
 * and years. The day-of-year and day-of-week calculations read fixed month tables. Comparisons and
 * the packed yyyymmdd form derive from the three fields. A single shared instance for the current
 * date is created at class load and handed out by getToday.
 */
import java.util.Calendar;
import java.util.Date;

public class SimpleCalendar {
    /**
     * Field identifiers accepted by get, add, set and getActualMaximum. DAY and WEEK_OF_YEAR are
     * aliases, so a switch case can only use one name of each pair.
     */
    public static final int DAY_OF_MONTH = 1;
    public static final int DAY = DAY_OF_MONTH;
    public static final int MONTH = 2;
    public static final int YEAR = 3;
    public static final int DAY_OF_YEAR = 4;
    public static final int WEEK = 5;
    public static final int WEEK_OF_YEAR = WEEK;
    public static final int DAY_OF_WEEK = 6;
    public static final int NTH_WEEKDAY = 7;

    /**
     * Month is 0-based like java.util.Calendar, with 0 for January. Day is 1-based.
     */
    int y;
    int m;
    int d;

    /**
     * Days in each month, indexed by the 0-based month, for common and leap years.
     */
    private static final int[] DPM = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    private static final int[] DPM_LEAP = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Days elapsed before the first of each month; for example, March in a leap year starts after
     * 60 days.
     */
    private static final int[] DOY = {  0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
    private static final int[] DOY_LEAP =  {  0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };
    public static final int SUNDAY = 0;
    public static final int MONDAY = 1;
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 3;
    public static final int THURSDAY = 4;
    public static final int FRIDAY = 5;
    public static final int SATURDAY = 6;

    private static long lastDateCheckStamp = -1;
    /**
     * Shared instance returned by getToday; any caller that mutates it changes it for all other
     * callers.
     */
    private static SimpleCalendar today = new SimpleCalendar();
    static {
        lastDateCheckStamp = System.currentTimeMillis();
    }


    public SimpleCalendar() {
        // Calendar.MONTH is already 0-based, so it can be stored without conversion.
        Calendar c = Calendar.getInstance();
        set( c.get(Calendar.YEAR), c.get( Calendar.MONTH ), c.get( Calendar.DAY_OF_MONTH ) );
    }

    public SimpleCalendar( SimpleCalendar sc )
    {
        set( sc.y, sc.m, sc.d );
    }
    /**
     * The day may be out of range, because set rolls it into the following or preceding months.
     */
    public SimpleCalendar( SimpleCalendar sc, int d )
    {
        set( sc.y, sc.m, d );
    }

    public SimpleCalendar( SimpleCalendar sc, int m, int d )
    {
        set( sc.y, m, d );
    }

    /**
     * The timestamp is read in the default time zone, so the date it yields depends on that zone.
     */
    public SimpleCalendar( long ts )
    {
        super();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis( ts );
        set( c.get(Calendar.YEAR), c.get( Calendar.MONTH ), c.get( Calendar.DAY_OF_MONTH ) );
    }

    public SimpleCalendar( int y )
    {
        set( y );
    }

    public SimpleCalendar( int y, int m, int d )
    {
        set( y, m, d );
    }

    public SimpleCalendar( Calendar cal )
    {
        set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    public Object clone()
    {
        return new SimpleCalendar(y, m, d);
    }
    
    public int get(int field)
    {
        switch(field) 
        {
            case YEAR:
                return y;
            case MONTH:
                return m;
            case DAY_OF_MONTH:
                return d;
            case DAY_OF_YEAR:
                return getDayOfYear();
            case DAY_OF_WEEK:
                return getDayOfWeek();
        }
        throw new IllegalArgumentException("Illegal field value "+field);
    }


    public int getDay()
    {
        return d;
    }
    
    public int getMonth()
    {
        return m;
    }
    
    public int getYear()
    {
        return y;
    }

    public int getYM()
    {
        return y * 100 + m;
    }

    public int getDate()
    {
        // Packs the date as yyyymmdd with a 1-based month, so 2024-02-05 gives 20240205.
        return y * 10000 + ( m + 1 ) * 100 + d;
    }

    public static int getYear( int ymd )
    {
        return ymd/10000;
    }

    public static int getMonth( int ymd )
    {
        // Returns the 0-based month from a yyyymmdd value: 20240205 gives 1.
        return ymd/100%100-1;
    }

    public static int getDay( int ymd )
    {
        return ymd%100;
    }

    public static int getYM( int ymd )
    {
        // Yields yyyy*100 plus the 0-based month, the same form as getYM(): 20240115 gives 202400.
        return ymd/100 - 1;
    }

    public static int YM2date( int ym )
    {
        return ym * 100 + 1;
    }

    public int get()
    {
        return y * 10000 + ( m + 1 ) * 100 + d;
    }

    public int getYMD()
    {
        return y * 10000 + ( m + 1 ) * 100 + d;
    }

    public int getDayOfYear()
    {
        // The day of the month plus the days before this month, so March 1 2024 gives 1 + 60 = 61.
        return d + ( ((y % 4 == 0 && y % 100 != 0 ) || (y%400)==0 ) ? DOY_LEAP[m] : DOY[m] );
    }
    
    
    /**
     * Returns sc2 minus sc1 in days, so the result is negative when sc1 is later. It adds the days
     * left in the first year, the days into the last year and each whole year in between.
     */
    public static int getDiff( SimpleCalendar sc1, SimpleCalendar sc2 )
    {
        // The later date is swapped into sc2 so the counting below always runs forward; the sign
        // restores the direction.
        if( sc1.after( sc2 ) )
        {
            int sign = -1;
            SimpleCalendar sct = sc1;
            sc1 = sc2;
            sc2 = sct;
            
            if( sc1.getYear() == sc2.getYear() )
            {
                return sign * ( sc2.getDayOfYear() - sc1.getDayOfYear() );
            }
            
            int diff = 0;

            // Example from 2023-12-31 to 2024-01-02: 365 - 365 = 0, plus 2, with no years in
            // between, gives 2.
            diff+= sc1.getMaximumDayOfYear() - sc1.getDayOfYear();
            diff+= sc2.getDayOfYear();

            int beginYear = sc1.getYear();
            int endYear = sc2.getYear();
            
            for( int i=beginYear+1; i < endYear; i++ )
            {
                diff += ( isLeapYear(i) ? 366 : 365 );
            }
            
            return sign * diff;
        }
        else
        {
            int sign = 1;
            if( sc1.getYear() == sc2.getYear() )
            {
                return sign * ( sc2.getDayOfYear() - sc1.getDayOfYear() );
            }
                
            int diff = 0;

            diff += sc1.getMaximumDayOfYear() - sc1.getDayOfYear();
            diff += sc2.getDayOfYear();

            int beginYear = sc1.getYear();
            int endYear = sc2.getYear();
            
            for( int i=beginYear+1; i < endYear; i++ )
            {
                diff += ( isLeapYear(i) ? 366 : 365 );
            }
            
            return sign * diff;
        }
    }
    
    
    public Date getTime()
    {
        Calendar c = Calendar.getInstance();
        // Sets the time to 12:00:00.000 in the default time zone, placing the Date in the middle
        // of that local day.
        c.set( y, m, d, 12, 0, 0 );
        c.set( Calendar.MILLISECOND, 0 );
        return c.getTime();
    }
    
    // 0 = Sunday ... 6 = Saturday
    public int getDayOfWeek()
    {
        int dy = y - 1;
        int doy = getDayOfYear();
        
        // Counts days since a fixed epoch as 365 per prior year plus the Gregorian leap days.
        // Example for 2024-01-01: dy = 2023 + 505 - 20 + 5 = 2513, and adding day 1 gives 2514,
        // where 2514 % 7 = 1, which is Monday.
        dy = dy + (dy/4) - (dy/100) + (dy/400);
        dy += doy;
        return dy%7;
    }

    public int getWeekOfMonth()
    {
        // 0-based week within the month: days 1 to 7 give 0 and days 8 to 14 give 1.
        return ( d - 1 )/ 7;
    }
    
    public boolean isWeekend()
    {
        int dayOfWeek = getDayOfWeek();
        return ( dayOfWeek == SATURDAY || dayOfWeek == SUNDAY );
    }
    
    public int getMaximumDayOfMonth()
    {
        return ( ((y % 4 == 0 && y % 100 != 0 ) || (y%400)==0 ) ? DPM_LEAP[m] : DPM[m] );
    }

    public int getMaximumDayOfYear()
    {
        return ( ((y % 4 == 0 && y % 100 != 0 ) || (y%400)==0 ) ? 366 : 365 );
    }

    public int getActualMaximum(int field)
    {
        switch(field)
        {
            case YEAR:
                // Fixed upper bound rather than a value derived from the date.
                return 2400;
            case MONTH:
                return 11;
            case DAY_OF_MONTH:
                return getMaximumDayOfMonth();
            case DAY_OF_YEAR:
                return getMaximumDayOfYear();
            case DAY_OF_WEEK:
                return 6;
        }
        throw new IllegalArgumentException("Illegal field value "+field);
    }
    
    
    
    public static boolean isLeapYear( int year )
    {
        return ( ((year % 4) == 0) && ( (year % 100) != 0 ) ) || ((year % 400) == 0 );
    }    
    
    /**
     * Clamps the day to the length of the current month, for example Feb 29 becomes Feb 28 after a
     * year change.
     */
    private void adjustDay()
    {        
        int dpmY = ( ((y % 4 == 0 && y % 100 != 0 ) || (y%400)==0 ) ? DPM_LEAP[m] : DPM[m] );
        if( d > dpmY )
        {
            d = dpmY;
        }
    }
    
    private void adjustMonth()
    {        
        if( m < 0 )
        {
            // Normalises a negative month by borrowing years. For m = -1: (0/12) - 1 = -1 year,
            // and -1 % 12 + 12 = 11, giving December. For m = -13 it moves back 2 years to
            // December.
            y += ( (m+1) / 12 ) - 1;
            m %= 12;
            if( m < 0 )
            {
                m += 12;
            }
        }
        else if( m > 11 )
        {
            y+= m / 12;
            m = m % 12;
        }
        
        // After a month change the day is clamped, not rolled, so Jan 31 plus one month gives Feb
        // 28 or 29.
        int dpmY = ( ((y % 4 == 0 && y % 100 != 0 ) || (y%400)==0 ) ? DPM_LEAP[m] : DPM[m] );
        if( d > dpmY )
        {
            d = dpmY;
        }
    }

    public SimpleCalendar nextDay()
    {
        // Every month has at least 28 days, so below 28 the day can be incremented without a
        // rollover check.
        if( d < 28 )
        {
            d++;
        }
        else
        {
            add( DAY_OF_MONTH, 1 );
        }
        return this;
    }

    public SimpleCalendar addDays( int i )
    {
        add( DAY_OF_MONTH, i );
        return this;
    }

    public SimpleCalendar addMonths( int i )
    {
        add( MONTH, i );
        return this;
    }

    public SimpleCalendar prevDay()
    {
        if( d > 1 )
        {
            d--;
        }
        else
        {
            add(DAY_OF_MONTH,-1);
        }
        return this;
    }

    public SimpleCalendar nextMonth()
    {
        return add( MONTH, 1 );
    }
    
    public SimpleCalendar prevMonth()
    {
        return add( MONTH, -1 );
    }
    
    public SimpleCalendar add( int field, int amount )
    {
        switch( field )
        {
            case YEAR:        
                set( YEAR, y + amount );
                break;
            case MONTH:        
                set( MONTH, m + amount );
                break;
            case DAY_OF_MONTH: 
                set( DAY_OF_MONTH, d + amount );
                break;
            case NTH_WEEKDAY:
                set( NTH_WEEKDAY, m + amount );
                break;
            case WEEK_OF_YEAR:
                // A week is handled as 7 days added to the day of the month, which then rolls
                // across months and years.
                amount *= 7;
                set( DAY_OF_MONTH, d + amount );
                break;
            default:
                throw new IllegalArgumentException("Invalid field value "+field);
        }
        return this;
    }

    public SimpleCalendar set( int y, int m, int d )
    {
        this.y = y;
        // When the month is out of range, set(MONTH) normalises the year and month and clamps the
        // old day, and then the new day is rolled from there.
        if( m < 0 || m > 11 )
        {
            set( MONTH, m );
            set( DAY_OF_MONTH, d );
        }
        else
        {
            this.m = m;
            // Days 1 to 28 are valid in every month. Any other day goes through the rollover, so
            // Apr 31 becomes May 1 rather than being clamped.
            if( (d < 1) || (d > 28) )
            {
                set( DAY_OF_MONTH, d );
            }
            else
                this.d = d;
        }
        return this;
    }

    // ymd is encoded as yyyymmdd with a 1-based month
    public SimpleCalendar set( int ymd )
    {
        // Unlike getMonth(int), this passes the month as 0-based after subtracting 1.
        return set( ymd / 10000, ymd/100%100-1, ymd%100 );
    }

    public SimpleCalendar set( SimpleCalendar sc )
    {
        return set( sc.getDate() );
    }
    
    public SimpleCalendar setDayOne()
    {
        d=1;
        return this;
    }

    public SimpleCalendar setDayLast()
    {
        d = getMaximumDayOfMonth();
        return this;
    }
    
    public SimpleCalendar set(int field, int value)
    {
        switch( field )
        {
            case YEAR:        
                y = value;
                adjustDay();
                break;
            case MONTH:        
                m = value;
                adjustMonth();
                break;
                
            case NTH_WEEKDAY:
                // move to the given month, keeping the same weekday and week of month
                int currentWeekDay = getDayOfWeek();
                int weekOfMonth = getWeekOfMonth();
                d = 1;
                m = value;
                adjustMonth();
                int nextWeekDay = getDayOfWeek();
                // Finds the first day in the new month with the same weekday as before. Example:
                // from Monday 2024-01-15 (week 2) to February, Feb 1 is Thursday (4) > 1, so d = 8
                // - 4 + 1 = 5, and adding 14 gives Feb 19, a Monday.
                if( nextWeekDay <= currentWeekDay )
                {
                    d = 1 + currentWeekDay - nextWeekDay;
                }
                else
                {
                    d = 8 - nextWeekDay + currentWeekDay;
                }
                d += weekOfMonth * 7;
                // A fifth-week day that runs past the month end is clamped to the last day, which
                // may then fall on a different weekday.
                adjustDay();
                break;
            case DAY_OF_MONTH:
                d = value;
                if (d < 1)
                {
                    // Borrows whole months backwards until the day is positive. For example, day 0
                    // in March 2024 becomes Feb 29.
                    do
                    {
                        m = m==0? 11 : m-1;
                        if( 11 == m )
                        {
                            y--;
                        }
                        d+= ( ((y % 4 == 0 && y % 100 != 0 ) || (y%400)==0 ) ? DPM_LEAP[m] : DPM[m] );
                    } while (d < 1);
                }
                else if( d > 28 )
                {
                    int dpm = 0;
                    // Subtracts each month's length and advances the month until the day fits; for
                    // example, day 31 in April leaves 1 in May. The year is incremented when the
                    // month wraps from December to January.
                    while( d > (dpm=( ((y % 4 == 0 && y % 100 != 0 ) || (y%400)==0 ) ? DPM_LEAP[m] : DPM[m] )) )
                    {
                        d -= dpm;
                        m = m==11? 0 : m+1;
                        if( 0 == m )
                        {
                            y++;
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid field value "+field);
        }
        return this;
    }    

    public boolean equals( SimpleCalendar sc2 )
    {
        return y==sc2.y && m == sc2.m && d == sc2.d;
    }
    
    public boolean eq( SimpleCalendar sc2 )
    {
        return equals( sc2 );
    }    
    
    public static final SimpleCalendar getToday()
    {
        // Rebuilds today's date only when more than 60 seconds have passed since
        // lastDateCheckStamp; otherwise it returns the stored value.
        if( lastDateCheckStamp+60*1000 < System.currentTimeMillis())
        {
            today.set( new SimpleCalendar() );
        }
        return today;
    }
        
    public boolean before( SimpleCalendar sc2 )
    {
        // Packs the date with the 0-based month. This preserves ordering because month*100 + day
        // stays below 10000.
        return y*10000+m*100+d < sc2.y*10000+sc2.m*100+sc2.d;
    }

    public boolean lt( SimpleCalendar sc2 )
    {
        return before( sc2 );
    }

    public boolean after( SimpleCalendar sc2 )
    {
        return y*10000+m*100+d > sc2.y*10000+sc2.m*100+sc2.d;
    }

    public boolean gt( SimpleCalendar sc2 )
    {
        return after( sc2 );
    }
    
    public boolean le( SimpleCalendar sc2 )
    {
        return equals( sc2 ) || before( sc2 );
    }

    public boolean ge( SimpleCalendar sc2 )
    {
        return equals( sc2 ) || after( sc2 );
    }
    
    public boolean ne( SimpleCalendar sc2 )
    {
        return !equals( sc2 );
    }
    
    
    public boolean inRange( SimpleCalendar from, SimpleCalendar to )
    {
        int ymd = y*10000+m*100+d;
        int fymd = from.y*10000+from.m*100+from.d;
        int tymd = to.y*10000+to.m*100+to.d;
        return fymd <= ymd && ymd <= tymd;
    }

    public boolean inRange( SimpleCalendar from, int toadd )
    {
        // The end day is from's day + toadd - 1, which set rolls over, so the range covers toadd
        // days starting at from. For example, 7 days from Jan 28 ends on Feb 3.
        return inRange( from, new SimpleCalendar( from, from.getDay()+toadd-1 ) );
    }

    public String toString()
    {
        return y+"-"+( m+1 )+"-"+d;
    }
    
    public static int getMonthsDiff( SimpleCalendar first, SimpleCalendar second )
    {
        // Counts months since year 0; the +1 on both sides cancels out. For example, Nov 2023 to
        // Feb 2024 gives 3.
        return ( second.getYear() * 12 + second.getMonth() + 1)
            - ( first.getYear() * 12 + first.getMonth() + 1);
    }
}
