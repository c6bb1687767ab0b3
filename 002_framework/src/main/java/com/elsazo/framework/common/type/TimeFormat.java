package com.elsazo.framework.common.type;

import com.elsazo.framework.common.tools.StringTools;
import com.elsazo.framework.common.validate.Validation;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

/**
 * Each pattern's length equals the length of the text it produces, which toDate relies on; e.g.
 * yyyy-MM-dd is 10 characters.
 */
public enum TimeFormat {
	MONTH("yyyy-MM"), 
	DATE("yyyy-MM-dd"), 
	TIME("HH:mm:ss"),
	DATETIME("yyyy-MM-dd HH:mm:ss"),
	DATE_NOTLINE("yyyyMMdd"), 
	DATETIME_NOTLINE("yyyyMMddHHmmss");

	String pattern;
	TimeFormat(String pattern) {
		this.pattern = pattern;
	}
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Reads text in this pattern; a field the pattern lacks defaults to 1970-01-01, so MONTH is
	 * its first day and TIME falls on that date.
	 */
	private DateTimeFormatter parser() {
		return new DateTimeFormatterBuilder().appendPattern(pattern)
				.parseDefaulting(ChronoField.YEAR_OF_ERA, 1970)
				.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1)
				.parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();
	}

	public static String toStr(LocalDateTime time, TimeFormat format) {
		return time.format(DateTimeFormatter.ofPattern(format.pattern));
	}
	
	public static String toStr(LocalDate time, TimeFormat format) {
		// The date is formatted as midnight, so a pattern with time fields prints 00:00:00.
		return toStr(time.atTime(0, 0),format);
	}
	
	public static LocalDateTime toTime(String time, TimeFormat format) {
		// Only the datetime patterns and TIME carry a time of day; any other pattern is read as a
		// date and set to midnight.
		if (format==TimeFormat.DATETIME||format==TimeFormat.DATETIME_NOTLINE||format==TimeFormat.TIME) {
			return LocalDateTime.parse(time, format.parser());
		}else {
			return LocalDate.parse(time, format.parser()).atTime(0, 0);
		}
	}
	
	public static LocalDate toDate(String time, TimeFormat format) {
		if (StringTools.isNotBlank(time)&&time.length()!=format.pattern.length()) {			
			throw Validation.error("时间格式不正确,预期:"+format.pattern+",实际:"+time);
		}
		
		if (format==TimeFormat.DATETIME||format==TimeFormat.DATETIME_NOTLINE) {
			return LocalDate.parse(time, format.parser());
		}else {
			return LocalDate.parse(time, format.parser());
		}
	}
}
