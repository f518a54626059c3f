package com.zalrafen.phone.ride.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UIUtilsTest {

    @Test
    public void formatStringToDateParsesEitherFormAndGivesNullOnFailure() throws Exception {
        // The stamp as CBEntity writes it (local clock, literal Z) reads back to the same time.
        SimpleDateFormat writer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Both sides read the stamp in the default zone and take the Z as a literal character, so
        // the instants match.
        Date written = writer.parse("2021-03-04T05:06:07.089Z");
        assertEquals(written, UIUtils.formatStringToDate("2021-03-04T05:06:07.089Z", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

        // MediaData's two file name forms: the second pattern is tried when the first fails.
        String[] mediaPatterns = {"yyyy-MM-dd'T'HH-mm-ss", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        // The expected instant is built in local time; both file name forms must give this same
        // instant.
        Date expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2020-01-02 03:04:05");
        assertEquals(expected, UIUtils.formatStringToDate("2020-01-02T03-04-05", mediaPatterns));
        assertEquals(expected, UIUtils.formatStringToDate("2020-01-02T03:04:05Z", mediaPatterns));

        // CBRouteEntity stores 0 and MediaData falls back to the file time on null.
        assertNull(UIUtils.formatStringToDate("not a date", "yyyy-MM-dd'T'HH:mm:ss"));
        // A text that matches neither pattern gives null, not an exception.
        assertNull(UIUtils.formatStringToDate("2020/01/02", mediaPatterns));
        // A null text gives null as well.
        assertNull(UIUtils.formatStringToDate(null, "yyyy-MM-dd'T'HH:mm:ss"));
    }

    @Test
    public void isNumbersEqualComparesByValueAcrossTypes() {
        assertTrue(UIUtils.isNumbersEqual(5, 5.0));
        assertTrue(UIUtils.isNumbersEqual(7L, 7));
        // A Float stored in a document comes back as a Double.
        assertTrue(UIUtils.isNumbersEqual(0.1f, 0.1));
        assertFalse(UIUtils.isNumbersEqual(0.1, 0.2));
        assertFalse(UIUtils.isNumbersEqual(5, 5.5));
        // Timestamps one millisecond apart differ, though a float cannot tell them apart.
        assertFalse(UIUtils.isNumbersEqual(1614834367089L, 1614834367090L));
    }
}
