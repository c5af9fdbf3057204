/*
 * Builds a small mapping model by hand and prints the job script that TalendUtilCat.toJobScript
 * returns for it. main registers mapping M1 in one MMMappingUtil. addTable creates a system, an
 * environment and a table and hooks each into its parent map. addColumn attaches typed, nullable
 * columns. A single transformation links NAME to CLIENT_NAME, and four property maps travel with
 * the mapping.
 */
import com.ads.etl.talend.latest.TalendUtilCat;
import com.ads.mm.etl.xml.mapping.MMDBColumn;
import com.ads.mm.etl.xml.mapping.MMDBEnvironment;
import com.ads.mm.etl.xml.mapping.MMDBSystem;
import com.ads.mm.etl.xml.mapping.MMDBTable;
import com.ads.mm.etl.xml.mapping.MMMapping;
import com.ads.mm.etl.xml.mapping.MMMappingTransformation;
import com.ads.mm.etl.xml.mapping.MMMappingUtil;

import java.util.HashMap;

/**
 * Builds a mapping from one SqlServer source table of two columns to one target table, with one
 * business rule, and prints its job script.
 */
public class JobScriptExample {

	public static void main(String[] args) {
		MMMappingUtil util = new MMMappingUtil();
		// The constructor puts the mapping into util's mapping map under "M1".
		// MMDBColumn.getTransformation searches that map, so every model object here shares the
		// same util.
		MMMapping mapping = new MMMapping(util, "M1");

		// Each call makes a new system holding one environment and one table. Reusing a system
		// name would replace the earlier system in the map.
		MMDBTable customer = addTable(util, mapping.getSourceSystems(), "CRM", "DEV", "Customer");
		MMDBColumn id = addColumn(util, customer, "ID", "INT");
		MMDBColumn name = addColumn(util, customer, "NAME", "VARCHAR");
		MMDBTable client = addTable(util, mapping.getTargetSystems(), "DWH", "DEV", "Client");
		MMDBColumn clientName = addColumn(util, client, "CLIENT_NAME", "VARCHAR");

		MMMappingTransformation upper = new MMMappingTransformation();
		// Columns are matched by identity when a transformation is looked up, so the very objects
		// returned above are added, not fresh columns with the same names.
		upper.getInputColumns().add(name);
		upper.getOutputColumns().add(clientName);
		upper.setBussinessRule("UPPER(%1)");
		mapping.getTransformations().add(upper);

		// The keys join the DBMS type set in addTable and a column data type with an underscore:
		// "SqlServer" and "INT" give "SqlServer_INT".
		HashMap<String, String> dbToTalend = new HashMap<String, String>();
		dbToTalend.put("SqlServer_INT", "id_Integer");
		dbToTalend.put("SqlServer_VARCHAR", "id_String");
		HashMap<String, String> sourceTypes = new HashMap<String, String>();
		sourceTypes.put("SqlServer_INT", "INT");
		sourceTypes.put("SqlServer_VARCHAR", "VARCHAR");
		HashMap<String, String> components = new HashMap<String, String>();
		components.put("SqlServer", "tMSSqlInput,tMSSqlOutput,id_MSSQL");

		HashMap<String, HashMap<String, String>> propertyMap = new HashMap<String, HashMap<String, String>>();
		propertyMap.put("dbToTalendPropMap", dbToTalend);
		propertyMap.put("dbTypeToTalendSourceType", sourceTypes);
		propertyMap.put("componentPropMap", components);
		// Left empty here; the tests put a JOIN_CONDITION entry in this map when two sources are
		// joined.
		propertyMap.put("keyValueUtil", new HashMap<String, String>());

		System.out.println(TalendUtilCat.toJobScript(mapping, propertyMap));
	}

	private static MMDBTable addTable(MMMappingUtil util, HashMap<String, MMDBSystem> systems, String systemName, String environmentName, String tableName) {
		MMDBSystem system = new MMDBSystem(util, systemName);
		MMDBEnvironment environment = new MMDBEnvironment(util, environmentName);
		// Every table built here gets the same type, which is the prefix of the property keys in
		// main.
		environment.setDBMSType("SqlServer");
		environment.setHostAddress("localhost");
		environment.setHostPort("1433");
		environment.setDBMSName("sales");
		environment.setDbUserName("etl");
		MMDBTable table = new MMDBTable(util, tableName);
		table.setSchemaName("dbo");
		table.setParentEnvironment(environment);
		environment.getTableMap().put(tableName, table);
		system.getEnvironmentMap().put(environmentName, environment);
		systems.put(systemName, system);
		return table;
	}

	private static MMDBColumn addColumn(MMMappingUtil util, MMDBTable table, String columnName, String dataType) {
		MMDBColumn column = new MMDBColumn(util, columnName);
		column.setDataType(dataType);
		column.setNullableFlag("Y");
		column.setParentTable(table);
		// addColumn keys the column by its name at this moment, so the name must be set first;
		// renaming later does not move the key.
		table.getColumnMap().addColumn(column);
		return column;
	}
}
