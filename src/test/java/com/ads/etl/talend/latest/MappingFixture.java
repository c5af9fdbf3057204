/*
 * Builds a model and its property maps for the tests, in the same way as JobScriptExample but able
 * to reuse systems and environments. Each instance has its own MMMappingUtil and mapping M1, so
 * tests share no state. source and target go through table, which creates the named system and
 * environment only when they are absent; this lets several tables share SRC/DEV or TGT/DEV.
 * transform and lookup append transformations in call order. script wraps the four maps under the
 * keys that toJobScript reads.
 */
package com.ads.etl.talend.latest;

import com.ads.mm.etl.xml.mapping.MMDBColumn;
import com.ads.mm.etl.xml.mapping.MMDBEnvironment;
import com.ads.mm.etl.xml.mapping.MMDBSystem;
import com.ads.mm.etl.xml.mapping.MMDBTable;
import com.ads.mm.etl.xml.mapping.MMMapping;
import com.ads.mm.etl.xml.mapping.MMMappingTransformation;
import com.ads.mm.etl.xml.mapping.MMMappingUtil;

import java.util.HashMap;

/**
 * Builds mappings for the tests as a caller would: systems, environments, tables and columns in
 * the model, and the four property maps that toJobScript reads.
 */
class MappingFixture {

	/**
	 * The fields are package-visible so tests can reach util, mapping and keyValues directly.
	 */
	final MMMappingUtil util = new MMMappingUtil();
	final MMMapping mapping = new MMMapping(util, "M1");
	final HashMap<String, String> dbToTalend = new HashMap<String, String>();
	final HashMap<String, String> sourceTypes = new HashMap<String, String>();
	final HashMap<String, String> components = new HashMap<String, String>();
	final HashMap<String, String> keyValues = new HashMap<String, String>();

	MappingFixture() {
		dbToTalend.put("SqlServer_INT", "id_Integer");
		dbToTalend.put("SqlServer_VARCHAR", "id_String");
		dbToTalend.put("SqlServer_DATETIME", "id_Date");
		sourceTypes.put("SqlServer_INT", "INT");
		sourceTypes.put("SqlServer_VARCHAR", "VARCHAR");
		sourceTypes.put("SqlServer_DATETIME", "DATETIME");
		components.put("SqlServer", "tMSSqlInput,tMSSqlOutput,id_MSSQL");
		// The CSV value lists two components, while the SqlServer value lists three.
		components.put("CSV", "tFileInputDelimited,tFileOutputDelimited");
	}

	/** Adds a table with columns "NAME" (VARCHAR) or "NAME:TYPE" under system "SRC", environment "DEV". */
	MMDBTable source(String dbmsType, String tableName, String... columns) {
		return table(mapping.getSourceSystems(), "SRC", "DEV", dbmsType, tableName, columns);
	}

	MMDBTable target(String dbmsType, String tableName, String... columns) {
		return table(mapping.getTargetSystems(), "TGT", "DEV", dbmsType, tableName, columns);
	}

	MMDBTable table(HashMap<String, MMDBSystem> systems, String systemName, String environmentName, String dbmsType, String tableName, String... columns) {
		// An existing system is reused, so tables added later land beside the earlier ones.
		if (!systems.containsKey(systemName)) {
			systems.put(systemName, new MMDBSystem(util, systemName));
		}
		HashMap<String, MMDBEnvironment> environments = systems.get(systemName).getEnvironmentMap();
		// The DBMS type and host are set only when the environment is new. A later table in the
		// same environment keeps the first dbmsType, whatever it passes.
		if (!environments.containsKey(environmentName)) {
			MMDBEnvironment environment = new MMDBEnvironment(util, environmentName);
			environment.setDBMSType(dbmsType);
			environment.setHostAddress("localhost");
			environments.put(environmentName, environment);
		}
		MMDBEnvironment environment = environments.get(environmentName);
		MMDBTable table = new MMDBTable(util, tableName);
		table.setSchemaName("dbo");
		table.setParentEnvironment(environment);
		environment.getTableMap().put(tableName, table);
		for (String column : columns) {
			// "CUST_ID:INT" splits into CUST_ID and INT; "NAME" gives one part, so the type falls
			// back to VARCHAR. Any further colon-separated parts are ignored.
			String[] nameAndType = column.split(":");
			MMDBColumn mmdbColumn = new MMDBColumn(util, nameAndType[0]);
			mmdbColumn.setDataType(nameAndType.length > 1 ? nameAndType[1] : "VARCHAR");
			mmdbColumn.setNullableFlag("Y");
			mmdbColumn.setParentTable(table);
			// A repeated column name replaces the earlier column in the table's map.
			table.getColumnMap().addColumn(mmdbColumn);
		}
		return table;
	}

	/** Adds a transformation from the input columns to the output column. */
	MMMappingTransformation transform(String rule, MMDBColumn output, MMDBColumn... inputs) {
		MMMappingTransformation transformation = new MMMappingTransformation();
		transformation.setBussinessRule(rule);
		transformation.getOutputColumns().add(output);
		for (MMDBColumn input : inputs) {
			transformation.getInputColumns().add(input);
		}
		mapping.getTransformations().add(transformation);
		return transformation;
	}

	/** Adds a lookup transformation in the form the generators' comments use. */
	MMMappingTransformation lookup(MMDBColumn input, MMDBColumn output, String condition) {
		// The argument order differs from transform: the single input comes after the output
		// there.
		MMMappingTransformation transformation = transform("", output, input);
		transformation.setLookupUsed(true);
		transformation.setLookupOn("ID");
		transformation.setLookupColumn("NAME");
		transformation.setTransLookupCondition(condition);
		// The flag goes on the table of the input column, the source side of the lookup.
		input.getParentTable().setLookupUsed(true);
		return transformation;
	}

	static MMDBColumn column(MMDBTable table, String columnName) {
		// Returns null for an unknown column name, and transform would then add that null to its
		// lists.
		return table.getColumnMap().get(columnName);
	}

	String script() {
		HashMap<String, HashMap<String, String>> properties = new HashMap<String, HashMap<String, String>>();
		properties.put("dbToTalendPropMap", dbToTalend);
		properties.put("dbTypeToTalendSourceType", sourceTypes);
		properties.put("componentPropMap", components);
		// keyValues is passed as the same map object, so entries added before this call, such as
		// JOIN_CONDITION, reach toJobScript.
		properties.put("keyValueUtil", keyValues);
		return TalendUtilCat.toJobScript(mapping, properties);
	}
}
