/*
 * Packs the fixture's Sales source solution into Sales.app and inspects the archive's front-end,
 * binary and model entries. It then loads that archive alone from a fresh root and checks it
 * matches the source: same entity ids, the new version, the lifecycle run and the front-end
 * restored. Packing is refused on a second run into the same target, for an unknown name, and for
 * a packaged solution.
 */
package dravedor.designer.core.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionFixture;
import dravedor.erp.framework.core.SolutionLoader;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SolutionSerializerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static SolutionSerializer serializer() {
		return ObjectContainer.getInstance(SolutionSerializer.class);
	}

	/**
	 * fail() throws an AssertionError, which the ERPException catch does not take, so a pack that
	 * succeeds fails the test.
	 */
	private static void assertRefused(String solutionName, File targetPath) {
		try {
			serializer().packSolution(solutionName, "2.0", targetPath);
			fail();
		} catch (ERPException e) {
			// refused
		}
	}

	/**
	 * Gathers every loaded entity id with the Sales. prefix over all entity types, so the set
	 * taken from the source can be compared with the set taken from the package.
	 */
	private static Set<String> salesEntityIds() {
		return EntityType.stream().flatMap(t -> ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(t).keySet().stream())
				.filter(id -> id.startsWith("Sales.")).collect(Collectors.toSet());
	}

	@Test
	public void packsSourceSolutionIntoLoadablePackage() throws Exception {
		File source = SolutionFixture.create(temp.newFolder("source"));
		// Although the plg and ext layer folders are gone, the solution.xml checked below still
		// names ent, ext, plg and app, in that order.
		FileUtils.deleteDirectory(new File(source, "layers/plg"));
		FileUtils.deleteDirectory(new File(source, "layers/ext"));
		FileUtils.write(new File(source, "Project/Client/DravedorERP/layers/app/Sales/index.html"), "front", StandardCharsets.UTF_8);
		File tmpDir = temp.newFolder("tmp");
		// A fresh temporary directory lets the check after packing show that no temporary file is
		// left behind.
		System.setProperty("java.io.tmpdir", tmpDir.getPath());
		System.setProperty("dravedor.dir", source.getPath());
		ObjectContainer.getInstance(SolutionLoader.class).loadSolution("Sales");
		Set<String> entityIds = salesEntityIds();
		File target = temp.newFolder("target");

		serializer().packSolution("Sales", "2.0", target);
		assertEquals(0, tmpDir.list().length);
		try (ZipFile app = new ZipFile(new File(target, "Sales.app"))) {
			assertNotNull(app.getEntry("frontend/"));
			assertEquals("front", IOUtils.toString(app.getInputStream(app.getEntry("frontend/index.html")), StandardCharsets.UTF_8));
			assertNotNull(zipEntry(app.getInputStream(app.getEntry("binary/Sales.jar")), "sales/SalesLifecycle.class"));
			String solutionXml = zipEntry(app.getInputStream(app.getEntry("model/Sales.got")), "solution.xml");
			assertTrue(solutionXml, solutionXml.contains("version=\"2.0\"") && solutionXml.contains("frameworkVersion=\"1.0.0\""));
			List<String> layers = Arrays.asList("ent", "ext", "plg", "app");
			// Splitting on the LayerDependency opening text and skipping the first piece leaves
			// one piece per dependency that starts with its name, e.g. ent" version=... gives ent.
			assertEquals(layers, Arrays.stream(solutionXml.split("<LayerDependency name=\"")).skip(1)
					.map(s -> s.substring(0, 3)).collect(Collectors.toList()));
		}
		// A second pack into the target that already holds Sales.app is refused, and so is a name
		// that was never loaded.
		assertRefused("Sales", target);
		assertRefused("Nope", temp.newFolder("other"));
		ObjectContainer.getInstance(SolutionLoader.class).unloadSolution("Sales");

		File packaged = temp.newFolder("packaged");
		// Only the package is placed, under layers/app of a new root, so whatever loads next comes
		// from it alone.
		FileUtils.copyFileToDirectory(new File(target, "Sales.app"), new File(packaged, "layers/app"));
		System.setProperty("dravedor.dir", packaged.getPath());
		ObjectContainer.getInstance(SolutionLoader.class).loadSolution("Sales");
		assertEquals(SolutionDeploymentMode.Package,
				ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("Sales").getDeploymentMode());
		assertEquals("2.0", ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("Sales").getSolutionVersion());
		assertEquals(entityIds, salesEntityIds());
		assertEquals("initialized", System.getProperty("Sales.lifecycle"));
		assertEquals("front", FileUtils.readFileToString(
				new File(packaged, "Project/Client/DravedorERP/layers/app/Sales/index.html"), StandardCharsets.UTF_8));
		assertRefused("Sales", temp.newFolder("again"));
	}

	/**
	 * Reads a zip stream entry by entry and returns the first entry with that name as UTF-8 text,
	 * or null once the entries run out; closing the ZipInputStream also closes the stream it
	 * wraps.
	 */
	private static String zipEntry(InputStream zip, String name) throws Exception {
		try (ZipInputStream in = new ZipInputStream(zip)) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (entry.getName().equals(name)) {
					return IOUtils.toString(in, StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}
}
