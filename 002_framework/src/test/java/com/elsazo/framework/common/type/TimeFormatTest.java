/*
 * Round-trips dates and times through TimeFormat's patterns with toStr, toTime and toDate,
 * including patterns that hold only part of a date-time, and checks the error that toDate raises
 * for badly shaped text.
 */
package com.elsazo.framework.common.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elsazo.framework.common.validate.ValidationException;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class TimeFormatTest {

    @Test
    void formatsAndParses() {
        LocalDateTime time = LocalDateTime.of(2024, 2, 3, 4, 5, 6);
        assertEquals("2024-02-03 04:05:06", TimeFormat.toStr(time, TimeFormat.DATETIME));
        assertEquals("20240203040506", TimeFormat.toStr(time, TimeFormat.DATETIME_NOTLINE));
        // A LocalDate formatted with the date-time pattern is printed at midnight.
        assertEquals("2024-02-03 00:00:00", TimeFormat.toStr(time.toLocalDate(), TimeFormat.DATETIME));
        assertEquals(time, TimeFormat.toTime("2024-02-03 04:05:06", TimeFormat.DATETIME));
        // A date-only pattern parsed with toTime gives that day at 00:00.
        assertEquals(LocalDateTime.of(2024, 2, 3, 0, 0), TimeFormat.toTime("20240203", TimeFormat.DATE_NOTLINE));
        assertEquals(LocalDate.of(2024, 2, 3), TimeFormat.toDate("2024-02-03", TimeFormat.DATE));
        // toDate accepts a full date-time pattern and drops the time of day.
        assertEquals(LocalDate.of(2024, 2, 3), TimeFormat.toDate("2024-02-03 04:05:06", TimeFormat.DATETIME));
        // a month is its first day, and a time of day falls on 1970-01-01
        assertEquals(LocalDateTime.of(2024, 2, 1, 0, 0), TimeFormat.toTime("2024-02", TimeFormat.MONTH));
        assertEquals(LocalDateTime.of(1970, 1, 1, 4, 5, 6), TimeFormat.toTime("04:05:06", TimeFormat.TIME));
        assertEquals(LocalDate.of(2024, 2, 1), TimeFormat.toDate("2024-02", TimeFormat.MONTH));
        assertEquals(LocalDate.of(1970, 1, 1), TimeFormat.toDate("04:05:06", TimeFormat.TIME));
    }

    @Test
    void toDateRejectsTextOfTheWrongLength() {
        // "2024-2-3" has 8 characters where yyyy-MM-dd needs 10, so toDate rejects it with a
        // ValidationException.
        ValidationException e = assertThrows(ValidationException.class, () -> TimeFormat.toDate("2024-2-3", TimeFormat.DATE));
        // The message names the expected pattern, then the actual text.
        assertEquals("时间格式不正确,预期:yyyy-MM-dd,实际:2024-2-3", e.getMessage());
    }
}
