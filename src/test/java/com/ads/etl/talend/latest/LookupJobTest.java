package com.ads.etl.talend.latest;

import static com.ads.etl.talend.latest.JobScriptTest.between;
import static com.ads.etl.talend.latest.MappingFixture.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ads.mm.etl.xml.mapping.MMDBTable;

import org.junit.Test;

/**
 * One test for each lookup job, with and without a business rule: Orders.CUST_ID looks up NAME
 * in Customer for the target column CUST_NAME.
 */
public class LookupJobTest {

	private static final String QUALIFIED = "SELECT ID, NAME FROM dbo.Customer WHERE dbo.Customer.ID = dbo.Orders.CUST_ID";

	private static String script(boolean unionAll, boolean multiCast, String rule, String condition) {
		MappingFixture f = new MappingFixture();
		MMDBTable orders = f.source("SqlServer", "Orders", "ORDER_ID:INT", "CUST_ID:INT", "AMOUNT");
		orders.setUnionAllRequired(unionAll);
		MMDBTable sales = f.target("SqlServer", "Sales", "ORDER_ID:INT", "CUST_NAME");
		sales.setMultiCastRequired(multiCast);
		f.transform(rule, column(sales, "ORDER_ID"), column(orders, "ORDER_ID"));
		f.lookup(column(orders, "CUST_ID"), column(sales, "CUST_NAME"), condition);
		return f.script();
	}

	/** The single source is row1, so the lookup component is row2. */
	private static void assertOneLookupNamedByItsConnections(String script) {
		assertEquals(2, script.split("NAME:\"customer_TEST\"", -1).length);
		assertTrue(between(script, "NAME: \"row2\",\nLINESTYLE: 8,", "TARGET").contains("SOURCE: \"customer_TEST\",\n"));
		assertTrue(script.contains("addInputTable {\n         NAME: \"row2\","));
		assertTrue(script.contains("EXPRESSION: \"(row2.NAME) \""));
	}

	@Test
	public void singleSourceToSingleTargetWithLookup() {
		assertOneLookupNamedByItsConnections(script(false, false, "", QUALIFIED));
		assertOneLookupNamedByItsConnections(script(false, false, "UPPER(%1)", QUALIFIED));
	}

	@Test
	public void multipleSourcesToSingleTargetWithLookup() {
		assertOneLookupNamedByItsConnections(script(true, false, "", QUALIFIED));
		assertOneLookupNamedByItsConnections(script(true, false, "UPPER(%1)", QUALIFIED));
	}

	@Test
	public void singleSourceToMultipleTargetsWithLookup() {
		assertOneLookupNamedByItsConnections(script(false, true, "", QUALIFIED));
		assertOneLookupNamedByItsConnections(script(false, true, "UPPER(%1)", QUALIFIED));
	}

	@Test
	public void multipleSourcesToMultipleTargetsWithLookup() {
		assertOneLookupNamedByItsConnections(script(true, true, "", QUALIFIED));
		assertOneLookupNamedByItsConnections(script(true, true, "UPPER(%1)", QUALIFIED));
		assertOneLookupNamedByItsConnections(script(true, true, "", "SELECT ID, NAME FROM Customer WHERE Customer.ID = Orders.CUST_ID"));
	}

	@Test
	public void eachLookupInputTableHoldsItsOwnColumn() {
		for (int scenario = 0; scenario < 4; scenario++) {
			MappingFixture f = new MappingFixture();
			MMDBTable orders = f.source("SqlServer", "Orders", "CUST_ID:INT", "PROD_ID:INT");
			orders.setUnionAllRequired(scenario % 2 == 1);
			MMDBTable sales = f.target("SqlServer", "Sales", "CUST_NAME", "PROD_NAME");
			sales.setMultiCastRequired(scenario > 1);
			f.lookup(column(orders, "CUST_ID"), column(sales, "CUST_NAME"), QUALIFIED);
			f.lookup(column(orders, "PROD_ID"), column(sales, "PROD_NAME"), "SELECT ID, NAME FROM dbo.Product WHERE dbo.Product.ID = dbo.Orders.PROD_ID");

			String product = between(f.script(), "addInputTable {\n         NAME: \"row3\"", "addVarTable");

			assertTrue(product.contains("EXPRESSION: \"(row1.PROD_ID)\""));
			assertFalse(product.contains("CUST_ID"));
		}
	}
}
