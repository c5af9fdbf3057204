/*
 * Checks the script that MappingFixture builds from a mapping against the rules for the four
 * scenarios, column types, components, expressions, identity insert and property-map clearing.
 * Each test fills a fresh fixture with source and target tables and transformations, calls
 * script() once, and checks for exact substrings. The union-all flag on the first source table and
 * the multicast flag on the target choose the scenario, so tests set these flags before building
 * the script. Afterwards the fixture's maps are checked to see which ones the call emptied.
 */
package com.ads.etl.talend.latest;

import static com.ads.etl.talend.latest.MappingFixture.column;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ads.mm.etl.xml.mapping.MMDBTable;

import org.junit.Test;

/**
 * The rules that every job rests on: the choice of scenario, type conversion, file components,
 * expressions, and the property maps emptied after a call.
 */
public class ScenarioRulesTest {

	/** One source table Orders and one target table Sales, flagged as given. */
	private static String script(MappingFixture f, boolean unionAll, boolean multiCast) {
		// The union-all flag goes on the source table and the multicast flag on the target table;
		// one transformation with an empty rule maps ORDER_ID to ORDER_ID.
		MMDBTable orders = f.source("SqlServer", "Orders", "ORDER_ID:INT");
		orders.setUnionAllRequired(unionAll);
		MMDBTable sales = f.target("SqlServer", "Sales", "ORDER_ID:INT");
		sales.setMultiCastRequired(multiCast);
		f.transform("", column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));
		return f.script();
	}

	@Test
	public void firstTablesFlagsChooseTheScenario() {
		// Single-source scripts type the source from the environment, multiple-source scripts
		// from the component; multicast scripts name one tMap output per target table.
		String ssst = script(new MappingFixture(), false, false);
		// With both flags off (SSST) the type comes out as SQLSERVER, and the tMap output name has
		// no table suffix.
		assertTrue(ssst.contains("TYPE : \"SQLSERVER\""));
		assertTrue(ssst.contains("NAME: \"SQLServer_output\""));
		String msst = script(new MappingFixture(), true, false);
		assertTrue(msst.contains("TYPE : \"MSSQL\""));
		assertTrue(msst.contains("NAME: \"SQLServer_output\""));
		// Multiple-source scripts have no output named row0.
		assertFalse(msst.contains("NAME: \"row0\""));
		String ssmt = script(new MappingFixture(), false, true);
		assertTrue(ssmt.contains("TYPE : \"MSSQL\""));
		// In SSMT the output name carries the target table and its environment, here Sales and
		// DEV.
		assertTrue(ssmt.contains("NAME: \"SQLServer_output_Sales_DEV\""));
		String msmt = script(new MappingFixture(), true, true);
		assertTrue(msmt.contains("NAME: \"SQLServer_output_Sales\""));
		// In MSMT the source is read through a select statement over the bracketed table name.
		assertTrue(msmt.contains("\"select ORDER_ID from \n[Orders]"));
		assertTrue(msmt.contains("ORIGINALDBCOLUMNNAME: \"ORDER_ID\",\n"));
		assertFalse(msmt.contains("NAME: \"row0\""));

		// Only the first source table decides.
		MappingFixture f = new MappingFixture();
		MMDBTable orders = f.source("SqlServer", "Orders", "ORDER_ID:INT");
		// Only Returns, the second source table, has union-all set, so the SSST type SQLSERVER
		// must still appear.
		f.source("SqlServer", "Returns", "ORDER_ID:INT").setUnionAllRequired(true);
		MMDBTable sales = f.target("SqlServer", "Sales", "ORDER_ID:INT");
		f.transform("", column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));
		assertTrue(f.script().contains("TYPE : \"SQLSERVER\""));
	}

	@Test
	public void typesComeFromThePropertyMapsWithFallbacks() {
		MappingFixture f = new MappingFixture();
		MMDBTable orders = f.source("SqlServer", "Orders", "ORDER_ID:INT", "CREATED:DATETIME", "NOTE:XML");
		MMDBTable sales = f.target("SqlServer", "Sales", "ORDER_ID:INT");
		f.transform("", column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));

		String script = f.script();

		// INT becomes id_Integer and keeps SOURCETYPE INT; the default, length and precision stay
		// empty.
		assertTrue(script.contains("NAME: \"ORDER_ID\",\nTYPE: \"id_Integer\",  \nKEY: false,  \nNULLABLE: true,\nDEFAULTVALUE: ,\nLENGTH: ,\nCOMMENT: \"\",\nORIGINALDBCOLUMNNAME: \"ORDER_ID\",\nPATTERN: \"\",\nPRECISION: ,\nSOURCETYPE: \"INT\"\n"));
		assertTrue(script.contains("NAME: \"CREATED\",\nTYPE: \"id_Date\",  \n"));
		// DATETIME becomes id_Date, and its date pattern is written inside doubled quotes.
		assertTrue(script.contains("ORIGINALDBCOLUMNNAME: \"CREATED\",\nPATTERN: \"\"dd-MM-yyyy\"\",\n"));
		assertTrue(script.contains("NAME: \"NOTE\",\nTYPE: \"id_String\",  \n"));
		// XML has no entry, so it falls back to id_String with SOURCETYPE VARCHAR.
		assertTrue(script.contains("ORIGINALDBCOLUMNNAME: \"NOTE\",\nPATTERN: \"\",\nPRECISION: ,\nSOURCETYPE: \"VARCHAR\"\n"));
	}

	@Test
	public void componentsComeFromTheComponentMap() {
		MappingFixture f = new MappingFixture();
		// The entry lists the input component, the output component and the mapping id, in that
		// order and separated by commas.
		f.components.put("Oracle", "tOracleInput,tOracleOutput,id_Oracle");
		MMDBTable orders = f.source("Oracle", "Orders", "ORDER_ID");
		MMDBTable sales = f.target("CSV", "Sales", "ORDER_ID");
		f.transform("", column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));
		// Adds a third table, Archive in environment PROD, to the target systems so that an Oracle
		// output is also checked.
		f.table(f.mapping.getTargetSystems(), "TGT", "PROD", "Oracle", "Archive", "ORDER_ID");

		String script = f.script();

		// The component name is the table name in lower case, an underscore and the environment.
		assertTrue(script.contains("TYPE: \"tOracleInput\",  \nNAME:\"orders_DEV\""));
		assertTrue(script.contains("MAPPING : \"id_Oracle\",  \n"));
		// A CSV target becomes a delimited file output that writes to the default output path.
		assertTrue(script.contains("TYPE: \"tFileOutputDelimited\",\nNAME: \"sales_DEV\""));
		assertTrue(script.contains("FILENAME :  \"\" C:\\MappingManager\\DefaultOutPut.csv\"\",\n"));
		assertTrue(script.contains("TYPE: \"tOracleOutput\",\nNAME: \"archive_PROD\""));
		assertTrue(script.contains("MAPPING : \"id_Oracle\",\n"));

		// A file source has no connection settings and a mapping id from the default.
		f = new MappingFixture();
		orders = f.source("CSV", "Orders", "ORDER_ID");
		sales = f.target("SqlServer", "Sales", "ORDER_ID");
		f.transform("", column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));
		script = f.script();
		assertTrue(script.contains("TYPE: \"tFileInputDelimited\",  \nNAME:\"orders_DEV\""));
		// A CSV source reads from the default input path.
		assertTrue(script.contains("FILENAME : \"C:\\MappingManager\\DefaultInput.csv\",  \n"));
		assertTrue(script.contains("TYPE: \"tMSSqlOutput\",\nNAME: \"sales_DEV\""));

		// A target type without an entry gets the default output component, with one source or more.
		for (int unionAll = 0; unionAll < 2; unionAll++) {
			f = new MappingFixture();
			orders = f.source("SqlServer", "Orders", "ORDER_ID");
			orders.setUnionAllRequired(unionAll == 1);
			sales = f.target("Sybase", "Sales", "ORDER_ID");
			f.transform("", column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));
			script = f.script();
			assertTrue(script.contains("TYPE: \"tMSSqlOutput\",\nNAME: \"sales_DEV\""));
			assertTrue(script.contains("TYPE : \"MSSQL\",\n"));
		}
	}

	/** Scenario 0 to 3 is SSST, MSST, SSMT or MSMT. */
	@Test
	public void expressionsKeepTheInputOrderAndOnlyTheirOwnTerms() {
		// scenario % 2 sets union-all and scenario > 1 sets multicast, so 0 to 3 give SSST, MSST,
		// SSMT and MSMT.
		for (int scenario = 0; scenario < 4; scenario++) {
			MappingFixture f = new MappingFixture();
			MMDBTable person = f.source("SqlServer", "Person", "FIRST", "LAST");
			person.setUnionAllRequired(scenario % 2 == 1);
			MMDBTable client = f.target("SqlServer", "Client", "NOTE", "FULL_NAME", "CODE");
			client.setMultiCastRequired(scenario > 1);
			// A null rule counts as none.
			f.transform(null, column(client, "NOTE"), column(person, "FIRST"));
			// %1 is replaced by the source terms joined with +, each prefixed with row1, which
			// gives CONCAT(row1.FIRST+row1.LAST).
			f.transform("CONCAT(%1)", column(client, "FULL_NAME"), column(person, "FIRST"), column(person, "LAST"));
			// A second transformation into FULL_NAME adds nothing to the next output column.
			f.transform("", column(client, "FULL_NAME"), column(person, "LAST"));
			f.transform("", column(client, "CODE"), column(person, "LAST"));

			String script = f.script();

			assertTrue(script.contains("EXPRESSION: \"(row1.FIRST) \""));
			assertTrue(script.contains("EXPRESSION: \"CONCAT(row1.FIRST+row1.LAST) \""));
			// CODE gets only row1.LAST, from its own transformation, even though the second
			// FULL_NAME transformation comes just before it.
			assertTrue(script.contains("EXPRESSION: \"(row1.LAST) \""));
		}
	}

	@Test
	public void identityInsertIsOnForAMappedIdentityColumn() {
		// Runs 0 to 3 cover the four scenarios; run 4 is single-source single-target and leaves ID
		// unmapped.
		for (int scenario = 0; scenario < 5; scenario++) {
			MappingFixture f = new MappingFixture();
			MMDBTable person = f.source("SqlServer", "Person", "FIRST");
			person.setUnionAllRequired(scenario % 2 == 1);
			MMDBTable client = f.target("SqlServer", "Client", "ID:INT", "NAME");
			client.setMultiCastRequired(scenario == 2 || scenario == 3);
			// The flag Y marks ID as an identity column.
			column(client, "ID").setIdentityFlag("Y");
			// In the last run no transformation writes the identity column, which leaves it off.
			f.transform("", column(client, scenario < 4 ? "ID" : "NAME"), column(person, "FIRST"));

			// The boolean is concatenated as true or false, so runs 0 to 3 expect true and run 4
			// expects false.
			assertTrue(f.script().contains("IDENTITY_INSERT : \"" + (scenario < 4) + "\",\n"));
		}
	}

	@Test
	public void propertyMapsAreEmptiedByACall() {
		MappingFixture f = new MappingFixture();
		f.keyValues.put("OWNER", "etl");
		script(f, false, false);
		// After a single-source call the three type and component maps are empty, but keyValues
		// keeps its entry.
		assertTrue(f.dbToTalend.isEmpty() && f.sourceTypes.isEmpty() && f.components.isEmpty());
		assertFalse(f.keyValues.isEmpty());

		f = new MappingFixture();
		f.keyValues.put("OWNER", "etl");
		script(f, true, false);
		// After a multiple-source call keyValues is emptied too.
		assertTrue(f.dbToTalend.isEmpty() && f.sourceTypes.isEmpty() && f.components.isEmpty() && f.keyValues.isEmpty());
	}
}
