/*
 * Names a system and keeps its environments by name in insertion order. The returned map is live,
 * and putting a second environment under the same name replaces the first.
 */
package com.ads.mm.etl.xml.mapping;

import java.util.LinkedHashMap;

/**
 * A source or target system and its environments by name.
 */
public class MMDBSystem {

	private MMMappingUtil mappingUtil;
	private String systemName = "";
	private LinkedHashMap<String, MMDBEnvironment> environmentMap = new LinkedHashMap<String, MMDBEnvironment>();

	public MMDBSystem(MMMappingUtil mappingUtil, String systemName) {
		this.mappingUtil = mappingUtil;
		this.systemName = systemName;
	}

	public String getSystemName() {
		return systemName;
	}

	public LinkedHashMap<String, MMDBEnvironment> getEnvironmentMap() {
		return environmentMap;
	}
}
