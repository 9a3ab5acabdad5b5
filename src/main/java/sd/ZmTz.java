package sd;

import java.util.GregorianCalendar;
import java.util.TimeZone;

final class ZmTz {
    /** True when the default time zone's offset at noon of the given date differs
     * from its raw offset. */
    static boolean phoneDst(int y, int mo, int d, int dow) {
        try {
            TimeZone tz = TimeZone.getDefault();
            if (tz == null || !tz.useDaylightTime()) return false;
            // 43200000 ms is noon in local standard time. mo uses Calendar numbering (January = 0)
            // and dow uses SUNDAY = 1.
            return tz.getOffset(GregorianCalendar.AD, y, mo, d, dow, 43200000) !=
                    tz.getRawOffset();
        } catch (Exception ex) {
            // Any exception, such as bad date arguments, reads as no DST.
            return false;
        }
    }

    private ZmTz() {}
}
