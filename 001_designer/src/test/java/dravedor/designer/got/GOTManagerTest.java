/*
 * Loads Sales and Purchase from a temporary fixture once for the class, with an in-memory H2
 * database whose schema matches, and drives the designer's GOTManager through several cases. These
 * cover its lifecycle, failure on a duplicate name, reference and database errors, locking during
 * batch edits, copy-on-read queries, edits and the reference index. Each test initializes the
 * model itself and the @After hook destroys it, because a second initialize is refused.
 */
package dravedor.designer.got;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionFixture;
import dravedor.erp.framework.core.SolutionLoader;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The designer's model over the fixture's Sales (with SalesPlus and its extension) and Purchase,
 * checked against an H2 database that holds every table and column.
 */
public class GOTManagerTest {

	/**
	 * A class rule, because the fixture and the loaded solutions are shared by every test.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive until the JVM exits rather than until
	 * its last connection closes, so the tables stay for every connection opened on this URL.
	 */
	private static final String DB_URL = "jdbc:h2:mem:designer;DB_CLOSE_DELAY=-1";
	private static Connection connection;

	/**
	 * Each property breaks a reference in its own way: an entity that does not exist, a value
	 * unlike the target's name, an item the data type lacks, an inner id that does not exist, and
	 * a value unlike the inner node's name. The Item property is a valid control and must not be
	 * reported.
	 */
	private static final String BROKEN = "<Form id=\"Sales.Form_Broken\" name=\"Broken\" createdLayer=\"app\"><Properties>"
			+ "<Property refentityid=\"Sales.Table_Nope\"><Name>Missing</Name><Value>Nope</Value></Property>"
			+ "<Property refentityid=\"Sales.Table_Customer\"><Name>WrongName</Name><Value>Client</Value></Property>"
			+ "<Property refentityid=\"Sales.DataType_Money\"><Name>WrongItem</Name><Value>Money.Rate</Value></Property>"
			+ "<Property refentityid=\"Sales.DataType_Money\"><Name>Item</Name><Value>Money.Currency</Value></Property>"
			+ "<Property refentityid=\"Sales.Table_Customer\" refinnerid=\"Nope\"><Name>MissingInner</Name><Value>Nope</Value></Property>"
			+ "<Property refentityid=\"Sales.Table_Customer\" refinnerid=\"Customer_Name\"><Name>WrongInner</Name><Value>Phone</Value></Property>"
			+ "</Properties></Form>";

	/**
	 * FORM references Sales.Table_Customer once, so adding it raises that entity's reference count
	 * by one.
	 */
	private static final String FORM = "<Form id=\"Sales.Form_Customer\" name=\"CustomerForm\" createdLayer=\"app\"><Properties>"
			+ "<Property refentityid=\"Sales.Table_Customer\"><Name>Source</Name><Value>Customer</Value></Property>"
			+ "</Properties></Form>";

	@BeforeClass
	public static void setUp() throws Exception {
		// Both properties are set before any solution loads, so loading uses the fixture and this
		// database.
		System.setProperty("dravedor.dir", SolutionFixture.create(temp.getRoot()).getPath());
		System.setProperty("dravedor.db.url", DB_URL);
		connection = DriverManager.getConnection(DB_URL);
		try (Statement statement = connection.createStatement()) {
			statement.execute("create table Customer (Name varchar(20), Phone varchar(20))");
			statement.execute("create table Invoice (CustomerName varchar(20))");
			statement.execute("create table Bonus (Points int)");
			statement.execute("create table Supplier (Name varchar(20))");
		}
		ObjectContainer.getInstance(SolutionLoader.class).loadSolution("Sales");
		ObjectContainer.getInstance(SolutionLoader.class).loadSolution("Purchase");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		connection.close();
	}

	@After
	public void destroy() {
		manager().destroy();
	}

	private static GOTManager manager() {
		return ObjectContainer.getInstance(GOTManager.class);
	}

	/**
	 * This is the framework's runtime GOTManager, not the designer's one with the same simple
	 * name; initializeWith loads extra entities into it.
	 */
	private static dravedor.erp.gotmodel.gotnode.GOTManager runtime() {
		return ObjectContainer.getInstance(dravedor.erp.gotmodel.gotnode.GOTManager.class);
	}

	/**
	 * Reference errors sit in getErrors under the key "ref", and database differences under "db".
	 */
	@SuppressWarnings("unchecked")
	private static List<RefErrorItemVO> refErrors() {
		return (List<RefErrorItemVO>) manager().getErrors().get("ref");
	}

	/**
	 * A Runnable that returns without throwing ERPException reaches fail(), whose AssertionError
	 * this catch does not take.
	 */
	private static void assertRefused(Runnable edit) {
		try {
			edit.run();
			fail();
		} catch (ERPException e) {
			// refused
		}
	}

	@Test
	public void initializesOnceAndAgainAfterDestroy() {
		manager().initialize();
		assertFalse(manager().hasSafeMode());
		assertTrue(refErrors().isEmpty());
		assertTrue(((List<?>) manager().getErrors().get("db")).isEmpty());
		// Six entities across the three loaded solutions, four of them tables.
		assertEquals(new HashSet<String>(Arrays.asList("Sales.Table_Customer", "Sales.Table_Invoice", "SalesPlus.Table_Bonus",
				"Purchase.Table_Supplier", "Sales.DataType_Money", "Sales.Enum_Status")), manager().getEntitys().keySet());
		assertRefused(manager()::initialize);

		// After destroy, queries are refused until initialize builds the model again.
		manager().destroy();
		assertRefused(manager()::getEntitys);
		manager().initialize();
		assertEquals(6, manager().getEntitys().size());
	}

	/** Initializes the model with one more entity in the loaded solutions. */
	private static void initializeWith(String xml, EntityType type, String id) {
		runtime().loadEntitys(Collections.singletonList(xml));
		try {
			// The finally unloads the extra entity even when initialize throws, so it never
			// reaches other tests.
			manager().initialize();
		} finally {
			runtime().unloadEntitys(Collections.singletonMap(type, Collections.singleton(id)));
		}
	}

	@Test
	public void aFailedInitializeReportsItsCauseAndLeavesTheModelStopped() {
		// Sales.Table_Twin reuses the table name Customer under a new id; initialize must fail,
		// and its cause must name the duplicate.
		Runnable twin = () -> initializeWith("<Table id=\"Sales.Table_Twin\" name=\"Customer\" createdLayer=\"app\"/>",
				EntityType.Table, "Sales.Table_Twin");
		try {
			twin.run();
			fail();
		} catch (ERPException e) {
			assertEquals("GOT模型初始化错误", e.getMessage());
			assertTrue(e.getCause().getMessage().contains("Customer"));
		}
		// The failed initialize leaves the model stopped: queries are refused, and a new
		// initialize succeeds.
		assertRefused(manager()::hasSafeMode);
		manager().initialize();
		assertFalse(manager().hasSafeMode());
		// no load task of a failed initialize outlives it and adds to the next model
		for (int round = 0; round < 100; round++) {
			manager().destroy();
			assertRefused(twin);
			manager().initialize();
		}
	}

	@Test
	public void referenceErrorsGiveSafeMode() {
		initializeWith(BROKEN, EntityType.Form, "Sales.Form_Broken");
		assertTrue(manager().hasSafeMode());
		// Keys are the entity id, a dot and the property name, e.g. Sales.Form_Broken.Missing; the
		// Item property is absent from the expected set.
		Set<String> properties = refErrors().stream().map(error -> error.entityId + "." + error.propertyName)
				.collect(Collectors.toSet());
		assertEquals(new HashSet<String>(Arrays.asList("Sales.Form_Broken.Missing", "Sales.Form_Broken.WrongName",
				"Sales.Form_Broken.WrongItem", "Sales.Form_Broken.MissingInner", "Sales.Form_Broken.WrongInner")), properties);
		// The database errors stay empty, so the reference errors alone turned safe mode on.
		assertTrue(((List<?>) manager().getErrors().get("db")).isEmpty());
	}

	@Test
	public void aMissingInnerNodeIsPrintedAsNull() {
		initializeWith(BROKEN, EntityType.Form, "Sales.Form_Broken");
		Element missing = (Element) manager().printRefEntitys().selectSingleNode("//refInner[@innerId='Nope']");
		// The refInner for id Nope is printed with element id null, while still listing the
		// MissingInner property that points at it.
		assertEquals("null", missing.valueOf("./element/@id"));
		assertEquals("MissingInner", missing.valueOf("./refElement/property/@propertyName"));
	}

	@Test
	public void aQueryDuringABatchEditWaitsAndPasses() throws Exception {
		manager().initialize();
		// The query is wrapped in a FutureTask so its result can be read after the batch returns.
		FutureTask<Boolean> query = new FutureTask<>(manager()::hasSafeMode);
		Thread querying = new Thread(query);
		// The list's forEach starts the query thread and holds off the batch until that thread is
		// WAITING. This relies on addEntitys iterating with forEach and on the query parking on a
		// lock; a thread stuck on a synchronized monitor shows BLOCKED, and the loop would then
		// spin without end.
		manager().addEntitys(new ArrayList<String>(Collections.singleton(FORM)) {
			@Override
			public void forEach(Consumer<? super String> action) {
				querying.start();
				while (querying.getState() != Thread.State.WAITING)
					Thread.yield();
				super.forEach(action);
			}
		});
		// The query returns false: it ran after the batch, and FORM adds no reference error.
		assertFalse(query.get());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void databaseDifferencesGiveSafeMode() throws Exception {
		try (Statement statement = connection.createStatement()) {
			// Dropping Customer.Phone and the Bonus table must give database errors for exactly
			// those two tables, and no reference errors.
			statement.execute("alter table Customer drop column Phone");
			statement.execute("drop table Bonus");
		}
		try {
			manager().initialize();
			assertTrue(manager().hasSafeMode());
			assertTrue(refErrors().isEmpty());
			List<Map<String, String>> db = (List<Map<String, String>>) manager().getErrors().get("db");
			assertEquals(new HashSet<String>(Arrays.asList("Sales.Table_Customer", "SalesPlus.Table_Bonus")),
					db.stream().map(d -> d.get("tableId")).collect(Collectors.toSet()));
		} finally {
			// The finally restores the schema, recreating Bonus as before, for the tests that
			// follow.
			try (Statement statement = connection.createStatement()) {
				statement.execute("alter table Customer add column Phone varchar(20)");
				statement.execute("create table Bonus (Points int)");
			}
		}
	}

	@Test
	public void queriesReturnCopiesOfTheModel() {
		manager().initialize();
		assertEquals("Customer", manager().getEntityNode("Sales.Table_Customer").getName());
		assertEquals("Sales.Table_Invoice", manager().getEntityByName(EntityType.Table, "Invoice").attributeValue("id"));
		assertEquals("Sales.DataType_Money", manager().getEntityNodeByName(EntityType.DataType, "Money").getId());
		// Four tables: Customer, Invoice, Bonus and Supplier.
		assertEquals(4, manager().getEntitys(EntityType.Table).size());
		assertNull(manager().getEntity("Sales.Table_Nope"));

		Element customer = manager().getEntity("Sales.Table_Customer");
		assertEquals(2, customer.selectNodes("./TableFields/TableField").size());
		// Renaming the returned element changes neither later getEntity nor getEntityNode results,
		// so both hand out copies.
		customer.addAttribute("name", "Changed");
		assertEquals("Customer", manager().getEntity("Sales.Table_Customer").attributeValue("name"));
		assertEquals("Customer", manager().getEntityNode("Sales.Table_Customer").getName());
	}

	@Test
	public void editsKeepLookupsAndReferences() {
		manager().initialize();
		manager().addEntity(FORM);
		assertEquals("Sales.Form_Customer", manager().getEntityByName(EntityType.Form, "CustomerForm").attributeValue("id"));
		assertNotNull(manager().getEntity("Sales.Form_Customer"));
		manager().addEntity("<Table id=\"Sales.Table_Extra\" name=\"Extra\" createdLayer=\"app\"/>");
		// Sales.Table_Extra raises the table count from four to five.
		assertEquals(5, manager().getEntitys(EntityType.Table).size());
		// Customer is referenced from Invoice and Bonus, plus the new form: three.
		assertEquals(3, manager().getRefEntity("Sales.Table_Customer").getRefEntityPropertys().size());
		// A second add of the same id is refused, as is a new id that reuses the name
		// CustomerForm.
		assertRefused(() -> manager().addEntity(FORM));
		assertRefused(() -> manager().addEntity(FORM.replace("Form_Customer", "Form_Other")));

		// The new version renames the form to ClientForm and points its reference at Invoice
		// instead of Customer.
		String renamed = FORM.replace("CustomerForm", "ClientForm").replace("Sales.Table_Customer", "Sales.Table_Invoice")
				.replace(">Customer<", ">Invoice<");
		manager().updateEntity(renamed, FORM);
		assertNull(manager().getEntityByName(EntityType.Form, "CustomerForm"));
		assertNull(manager().getEntityNodeByName(EntityType.Form, "CustomerForm"));
		assertEquals("ClientForm", manager().getEntityNodeByName(EntityType.Form, "ClientForm").getName());
		// The update moves the form's reference: Customer drops back to two, and Invoice gains
		// one.
		assertEquals(2, manager().getRefEntity("Sales.Table_Customer").getRefEntityPropertys().size());
		assertTrue(manager().ifRefExists("Sales.Table_Invoice"));
		// An update whose new id differs from the original is refused, and so is one whose
		// original id is not in the model.
		assertRefused(() -> manager().updateEntity(renamed.replace("Form_Customer", "Form_Other"), FORM));
		assertRefused(() -> manager().updateEntity(renamed.replace("Form_Customer", "Form_Other"),
				FORM.replace("Form_Customer", "Form_Other")));

		manager().removeEntity("Sales.Form_Customer");
		assertNull(manager().getEntity("Sales.Form_Customer"));
		assertNull(manager().getEntityByName(EntityType.Form, "ClientForm"));
		// Removing the form also drops its reference, leaving Invoice reported as unreferenced.
		assertFalse(manager().ifRefExists("Sales.Table_Invoice"));

		manager().addEntitys(Arrays.asList(FORM, FORM.replace("Form_Customer", "Form_Second").replace("CustomerForm", "Second")));
		assertEquals(2, manager().getEntitys(EntityType.Form).size());
		// Each form adds one reference to Customer, so two plus two gives four; removing both
		// returns it to two.
		assertEquals(4, manager().getRefEntity("Sales.Table_Customer").getRefEntityPropertys().size());
		manager().removeEntitys(new HashSet<String>(Arrays.asList("Sales.Form_Customer", "Sales.Form_Second")));
		assertTrue(manager().getEntitys(EntityType.Form).isEmpty());
		assertEquals(2, manager().getRefEntity("Sales.Table_Customer").getRefEntityPropertys().size());
		assertFalse(manager().hasSafeMode());
	}

	@Test
	public void referencesAreIndexedAndPrinted() {
		manager().initialize();
		assertTrue(manager().ifRefExists("Sales.Table_Customer"));
		// Supplier exists, but nothing points at it.
		assertFalse(manager().ifRefExists("Purchase.Table_Supplier"));
		RefEntity customer = manager().getRefEntity("Sales.Table_Customer");
		assertEquals("Customer_Name", customer.getRefInner("Customer_Name").getElement().attributeValue("id"));
		assertEquals(2, manager().getRefEntities().size());

		Element printed = (Element) manager().printRefEntitys()
				.selectSingleNode("//refEntity[@entityId='Sales.Table_Customer']");
		assertEquals(new HashSet<String>(Arrays.asList("Sales.Table_Invoice", "SalesPlus.Table_Bonus")),
				printed.selectNodes("./refElement/property/@entityId").stream().map(a -> ((org.dom4j.Attribute) a).getValue())
						.collect(Collectors.toSet()));
		// The property referencing Customer_Name records its own inner id, Invoice_CustomerName.
		assertEquals("Invoice_CustomerName", ((org.dom4j.Attribute) printed
				.selectSingleNode("./refInners/refInner[@innerId='Customer_Name']/refElement/property/@innerId")).getValue());

		// an inner node that no longer stands in the entity loses its references
		Element edited = manager().getEntity("Sales.Table_Customer");
		// The TableField removed here is the Customer_Name node; the edit is made on a copy, so
		// only removeNotExistInner carries it into the index.
		edited.element("TableFields").remove(edited.element("TableFields").element("TableField"));
		manager().removeNotExistInner(edited);
		assertNull(customer.getRefInner("Customer_Name"));
	}
}
