// Stand-in for the iSchool DSA framework (not to be had): converters.
package ischool.dsa.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Converter {
	public static Integer toInteger(String value) {
		return Integer.valueOf(value.trim());
	}

	public static Date toDate(java.sql.Date value) {
		return value == null ? null : new Date(value.getTime());
	}

	public static String toDateString(Date value, String pattern, String valueWhenNull) {
		return value == null ? valueWhenNull : new SimpleDateFormat(pattern).format(value);
	}
}
