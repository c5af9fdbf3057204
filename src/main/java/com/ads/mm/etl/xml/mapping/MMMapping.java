package com.ads.mm.etl.xml.mapping;

import java.util.LinkedHashMap;

/**
 * One mapping: its source and target systems by name, and the transformations between their
 * columns. It registers itself in its MMMappingUtil under its mapping id.
 */
public class MMMapping {

	private MMMappingUtil mappingUtil;
	private String mappingId = "";
	private LinkedHashMap<String, MMDBSystem> sourceSystems = new LinkedHashMap<String, MMDBSystem>();
	private LinkedHashMap<String, MMDBSystem> targetSystems = new LinkedHashMap<String, MMDBSystem>();
	private MMMappingTransformationMap transformations = new MMMappingTransformationMap();

	public MMMapping(MMMappingUtil mappingUtil, String mappingId) {
		this.mappingUtil = mappingUtil;
		this.mappingId = mappingId;
		mappingUtil.getMappingMap().put(mappingId, this);
	}

	public MMMappingUtil getMappingUtil() {
		return mappingUtil;
	}

	public String getMappindId() {
		return mappingId;
	}

	public LinkedHashMap<String, MMDBSystem> getSourceSystems() {
		return sourceSystems;
	}

	public LinkedHashMap<String, MMDBSystem> getTargetSystems() {
		return targetSystems;
	}

	public MMMappingTransformationMap getTransformations() {
		return transformations;
	}
}
