/*
 * Keeps one environment's connection settings and its tables by name, in insertion order. Every
 * string starts as "" rather than null, so an unset setting reads as empty. Adding a table through
 * getTableMap does not set that table's parent environment; the example and the fixture call
 * setParentEnvironment separately.
 */
package com.ads.mm.etl.xml.mapping;

import java.util.LinkedHashMap;

/**
 * An environment of a system: its database connection settings and its tables by name.
 */
public class MMDBEnvironment {

	private MMMappingUtil mappingUtil;
	private String environmentName = "";
	/**
	 * A put under an existing table name replaces the earlier table and keeps its original
	 * position.
	 */
	private LinkedHashMap<String, MMDBTable> tableMap = new LinkedHashMap<String, MMDBTable>();
	private String hostAddress = "";
	private String hostPort = "";
	private String dbmsType = "";
	private String dbmsName = "";
	private String dbUserName = "";

	public MMDBEnvironment(MMMappingUtil mappingUtil, String environmentName) {
		this.mappingUtil = mappingUtil;
		this.environmentName = environmentName;
	}

	public String getEnvironmentName() {
		return environmentName;
	}

	public LinkedHashMap<String, MMDBTable> getTableMap() {
		return tableMap;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public String getHostPort() {
		return hostPort;
	}

	public void setHostPort(String hostPort) {
		this.hostPort = hostPort;
	}

	public String getDBMSType() {
		return dbmsType;
	}

	public void setDBMSType(String dbmsType) {
		this.dbmsType = dbmsType;
	}

	public String getDBMSName() {
		return dbmsName;
	}

	public void setDBMSName(String dbmsName) {
		this.dbmsName = dbmsName;
	}

	public String getDbUserName() {
		return dbUserName;
	}

	public void setDbUserName(String dbUserName) {
		this.dbUserName = dbUserName;
	}
}
