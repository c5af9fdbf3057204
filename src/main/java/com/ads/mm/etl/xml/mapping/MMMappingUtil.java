package com.ads.mm.etl.xml.mapping;

import java.util.HashMap;

/**
 * The shared context of one mapping model: it keeps the mappings created with it by mapping id,
 * so that a column can find its transformation.
 */
public class MMMappingUtil {

	private HashMap<String, MMMapping> mappingMap = new HashMap<String, MMMapping>();

	public HashMap<String, MMMapping> getMappingMap() {
		return mappingMap;
	}
}
