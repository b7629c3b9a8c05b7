/*
 * Runs SolutionLoader against three fixture setups. The first is a source layout with Sales, its
 * plugin and extension, and Purchase. The second is the same Sales packed as .app, .plg and .ext
 * packages, and the third uses an unknown name. Every check reads state through ObjectContainer:
 * definition managers, model documents through GOTLocator, layer class loaders, lifecycle system
 * properties, and events caught by a listener added in setUp. Unloading Sales must undo what
 * loading did while Purchase stays loaded.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SolutionLoaderTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Each entry is the event's simple class name and its source, for example
	 * SolutionLoadedEvent:Sales.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		// A listener is added for each test and not removed here; each test's list records only
		// the events published after its own setUp.
		ObjectContainer.getInstance(ApplicationEventManager.class)
				.addApplicationListener(e -> events.add(e.getClass().getSimpleName() + ":" + e.getSource()));
	}

	private static SolutionLoader loader() {
		return ObjectContainer.getInstance(SolutionLoader.class);
	}

	private static Map<String, String> documents(EntityType entityType) {
		return ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(entityType);
	}

	@Test
	public void loadsAndUnloadsSourceSolution() throws Exception {
		File dir = SolutionFixture.create(temp.getRoot());
		// The frontend file is written before loading, so the check below can show that loading a
		// source solution leaves it as it was.
		File frontend = new File(dir, "Project/Client/DravedorERP/layers/app/Sales/index.html");
		FileUtils.write(frontend, "source", StandardCharsets.UTF_8);
		// This must be set before the first load, which resolves the layers from this folder.
		System.setProperty("dravedor.dir", dir.getPath());
		// Purchase is loaded first, so the unload below can show that another solution's entities
		// stay.
		loader().loadSolution("Purchase");
		loader().loadSolution("Sales");

		assertEquals(SolutionDeploymentMode.Source,
				ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("Sales").getDeploymentMode());
		assertEquals("Sales", ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
				.getSolutionPlugin("SalesPlus").getSolutionName());
		assertTrue(ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists("Sales"));
		// the plugin's and the extension's files replace the solution's under the same id
		assertTrue(documents(EntityType.Table).get("Sales.Table_Customer").contains("Customer_Phone"));
		assertTrue(documents(EntityType.Enum).get("Sales.Enum_Status").contains("Closed"));
		// The plugin adds a table under its own namespace, next to the solution's tables.
		assertTrue(documents(EntityType.Table).containsKey("SalesPlus.Table_Bonus"));
		assertTrue(documents(EntityType.DataType).containsKey("Sales.DataType_Money"));
		assertEquals("initialized", System.getProperty("Sales.lifecycle"));
		// The plugin's lifecycle records that sales.SalesLifecycle had already run when it was
		// initialized.
		assertEquals("initialized after sales.SalesLifecycle", System.getProperty("SalesPlus.lifecycle"));
		assertEquals("initialized", System.getProperty("Sales.ext.lifecycle"));
		// This property is written by a listener the solution registers itself, so solution code
		// receives its own loaded event.
		assertEquals("SolutionLoadedEvent:Sales", System.getProperty("Sales.event"));
		assertTrue(events.contains("SolutionLoadedEvent:Sales"));
		// Loading a source solution must not overwrite a frontend file that already exists.
		assertEquals("source", FileUtils.readFileToString(frontend, StandardCharsets.UTF_8));

		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		LayerAppClassLoader appClassLoader = classLoaderManager.getLayerClassLoader("app").getAppClassLoader("Sales");
		// Loading through the current layer loader must resolve the class to the Sales app loader,
		// not to the test's class path, where the class does not exist.
		Class<?> lifecycleClass = classLoaderManager.getCurrentLayerClassLoader().loadClass("sales.SalesLifecycle");
		assertEquals(appClassLoader, lifecycleClass.getClassLoader());
		// This instance is kept to show below that unloading drops it from ObjectContainer.
		Object lifecycle = ObjectContainer.getInstance(lifecycleClass);

		loader().unloadSolution("Sales");
		assertEquals("destroyed", System.getProperty("Sales.lifecycle"));
		assertEquals("destroyed", System.getProperty("SalesPlus.lifecycle"));
		assertEquals("destroyed", System.getProperty("Sales.ext.lifecycle"));
		// Only Purchase.Table_Supplier may remain; the key set is the failure message if other
		// tables stay.
		assertEquals(documents(EntityType.Table).keySet().toString(), 1, documents(EntityType.Table).size());
		assertTrue(documents(EntityType.Table).containsKey("Purchase.Table_Supplier"));
		// Enum_Status came only from Sales, so no Enum entity remains after the unload.
		assertTrue(documents(EntityType.Enum).isEmpty());
		// The app, plg and ext layers each drop their loader for the unloaded components.
		assertNull(classLoaderManager.getLayerClassLoader("app").getAppClassLoader("Sales"));
		assertNull(classLoaderManager.getLayerClassLoader("plg").getAppClassLoader("SalesPlus"));
		assertNull(classLoaderManager.getLayerClassLoader("ext").getAppClassLoader("Sales"));
		// A new instance must be built, which shows that the old one is no longer held.
		assertNotSame(lifecycle, ObjectContainer.getInstance(lifecycleClass));
		// the solution's listener is gone before the unloaded event
		assertEquals("SolutionLoadedEvent:Sales", System.getProperty("Sales.event"));
		assertTrue(events.contains("SolutionUnLoadedEvent:Sales"));
		assertFalse(ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists("Sales"));
		assertNull(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin("SalesPlus"));
		assertFalse(ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists("Sales"));
	}

	@Test
	public void loadsPackages() throws Exception {
		// The packages are built from a compiled source layout in another folder, so the packages
		// folder holds only the three package files.
		File source = SolutionFixture.create(temp.newFolder("source"));
		File dir = temp.newFolder("packages");
		SolutionFixture.pack(new File(source, "layers/app/Sales"), new File(dir, "layers/app/Sales.app"));
		SolutionFixture.pack(new File(source, "layers/plg/Sales/SalesPlus"), new File(dir, "layers/plg/Sales/SalesPlus.plg"));
		SolutionFixture.pack(new File(source, "layers/ext/Sales"), new File(dir, "layers/ext/Sales.ext"));
		// The system property now points at the package-only folder, so the load below can only
		// find packages.
		System.setProperty("dravedor.dir", dir.getPath());
		loader().loadSolution("Sales");

		assertEquals(SolutionDeploymentMode.Package,
				ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("Sales").getDeploymentMode());
		assertEquals(SolutionPluginDeploymentMode.Package, ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin("SalesPlus").getDeploymentMode());
		assertEquals(SolutionExtensionDeploymentMode.Package, ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension("Sales").getDeploymentMode());
		assertTrue(documents(EntityType.Table).get("Sales.Table_Customer").contains("Customer_Phone"));
		assertEquals("initialized after sales.SalesLifecycle", System.getProperty("SalesPlus.lifecycle"));
		// Each package's frontend/index.html is deployed below this folder by layer and name; its
		// text is the package name written by pack, so the extension page reads Sales.
		File frontend = new File(dir, "Project/Client/DravedorERP/layers");
		assertEquals("Sales", FileUtils.readFileToString(new File(frontend, "app/Sales/index.html"), StandardCharsets.UTF_8));
		assertEquals("SalesPlus", FileUtils.readFileToString(new File(frontend, "plg/Sales/SalesPlus/index.html"), StandardCharsets.UTF_8));
		assertEquals("Sales", FileUtils.readFileToString(new File(frontend, "ext/Sales/index.html"), StandardCharsets.UTF_8));
		// Unloads Sales, so it does not stay loaded after this test.
		loader().unloadSolution("Sales");
	}

	@Test
	public void refusesUnknownSolution() throws Exception {
		System.setProperty("dravedor.dir", SolutionFixture.create(temp.getRoot()).getPath());
		try {
			loader().loadSolution("Nope");
			fail();
		} catch (ERPException e) {
			// The exact loader message for a missing solution file, with the requested name in it.
			assertEquals("方案Nope文件不存在", e.getMessage());
		}
	}
}
