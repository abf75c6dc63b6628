/*
 * Sets the default zone to New York and the locale to US, then checks that CalendarHelper's API
 * formats stay in UTC and round-trip while the pretty forms use the local zone, so 14:00Z prints
 * as 9:00 AM. The @After puts back the zone and locale saved when the test object was made, since
 * both are JVM-wide defaults that would otherwise leak into later tests.
 */
package com.norlalor.mobilelibrary.util;

import static org.junit.Assert.assertEquals;

import com.calveria.testing.AppTest;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/** Dates in the API's form and the pretty forms, on a device whose zone is not UTC. */
public class CalendarHelperTest extends AppTest {

    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void apiDatesAreWrittenInUtcAndReadBack() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.US);
        Date date = new Date(1425391200000L); // 2015-03-03T14:00:00Z, 9 am in New York

        assertEquals("2015-03-03T14:00:00Z", CalendarHelper.formatAPIDateTime(date));
        assertEquals(date, CalendarHelper.parseAPIDateTime(CalendarHelper.formatAPIDateTime(date)));
        // A date-only string comes back unchanged despite the five-hour offset.
        assertEquals("2015-03-03", CalendarHelper.formatAPIDate(CalendarHelper.parseDate("2015-03-03")));
        assertEquals("Mar 03, 2015", CalendarHelper.pretty("2015-03-03"));
        assertEquals("Week of Mar 3rd, 2015", CalendarHelper.prettyWeekOf(date, app));
        assertEquals("Mar 03, 2015 at 9:00 AM", CalendarHelper.prettyDateTimeFormat("2015-03-03T14:00:00Z", app));
    }
}
