package com.selberix.jdbc;

/**
 * Name and database type of a parameter or column.
 */
public class Descriptor {
	public String name;
	public int type;
}
