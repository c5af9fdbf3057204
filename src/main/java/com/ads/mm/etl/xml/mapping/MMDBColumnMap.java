package com.ads.mm.etl.xml.mapping;

import java.util.LinkedHashMap;

/**
 * The columns of a table by name, in the order they were added.
 */
public class MMDBColumnMap extends LinkedHashMap<String, MMDBColumn> {

	private static final long serialVersionUID = 1L;

	/**
	 * Puts the column under its current name; its parent table is left as it is.
	 */
	public void addColumn(MMDBColumn column) {
		put(column.getColumnName(), column);
	}
}
