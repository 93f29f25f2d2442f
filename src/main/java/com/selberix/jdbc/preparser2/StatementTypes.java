package com.selberix.jdbc.preparser2;

/**
 * Types the pre-parser hands to the driver.
 */
public class StatementTypes {

	/**
	 * A parameter marker or a literal lifted out of the SQL text: its kind ('c' for a regular
	 * parameter) and its value (null for a ? marker).
	 */
	public static class Parameter {
		public final char type;
		public final Object value;

		public Parameter(char type, Object value) {
			this.type = type;
			this.value = value;
		}
	}
}
