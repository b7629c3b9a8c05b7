/*
 * Lays out test installations on disk. create copies the fixture tree and merges extra source
 * folders into Sales. It then compiles Sales, its SalesPlus plugin and its extension in that
 * order, each against the binaries built before it. pack turns a compiled component into a package
 * zip that holds a nested model zip, the binaries and a one-line frontend page. Compilation uses
 * the JDK's system compiler, which is absent on a plain JRE.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * Writes the test dravedor.dir: solutions Sales (plugin SalesPlus, extension) and Purchase. Each
 * src/ is compiled into binary/ at test time, so those classes reach the tests only through the
 * layer class loaders; a *Lifecycle class is listed as a Lifecycle service.
 */
public final class SolutionFixture {

	private SolutionFixture() {
	}

	/**
	 * @param salesSources resource folders whose sources join the Sales solution
	 */
	public static File create(File dravedorDir, String... salesSources) throws IOException, URISyntaxException {
		FileUtils.copyDirectory(resource("fixture"), dravedorDir);
		File sales = new File(dravedorDir, "layers/app/Sales");
		for (String salesSource : salesSources) {
			// When several folders hold the same relative path, the later copy overwrites the
			// earlier file.
			FileUtils.copyDirectory(resource(salesSource), new File(sales, "src"));
		}
		File salesPlus = new File(dravedorDir, "layers/plg/Sales/SalesPlus");
		// The order matters: SalesPlus compiles against the Sales binaries, and the extension
		// against both, so each must be built first.
		compile(sales, "");
		compile(salesPlus, File.pathSeparator + new File(sales, "binary"));
		compile(new File(dravedorDir, "layers/ext/Sales"),
				File.pathSeparator + new File(sales, "binary") + File.pathSeparator + new File(salesPlus, "binary"));
		return dravedorDir;
	}

	/**
	 * Packs a source directory as a package: model/<name>.got, binary/ and frontend/.
	 */
	public static void pack(File sourceDir, File packageFile) throws IOException {
		File staging = Files.createTempDirectory("fixture").toFile();
		File modelDir = new File(staging, "model");
		modelDir.mkdirs();
		// The extension is cut at the last dot, so Sales.app gives Sales, SalesPlus.plg gives
		// SalesPlus, and the model zip is named Sales.got or SalesPlus.got.
		String name = packageFile.getName().substring(0, packageFile.getName().lastIndexOf('.'));
		// With an empty prefix the model files sit at the root of the .got zip.
		ZipUtil.zipFiles(new File(modelDir, name + ".got"), "", new File(sourceDir, "model").listFiles());
		FileUtils.copyDirectory(new File(sourceDir, "binary"), new File(staging, "binary"));
		// The page text is the package name, which SolutionLoaderTest reads back after deployment.
		FileUtils.write(new File(staging, "frontend/index.html"), name, StandardCharsets.UTF_8);
		packageFile.getParentFile().mkdirs();
		// The top entries of the package are model/, binary/ and frontend/.
		ZipUtil.zipFiles(packageFile, "", staging.listFiles());
		FileUtils.deleteDirectory(staging);
	}

	private static File resource(String name) throws URISyntaxException {
		// new File(URI) accepts only file: URIs, so the test resources must be folders on disk,
		// not entries in a jar.
		return new File(SolutionFixture.class.getResource("/" + name).toURI());
	}

	private static void compile(File componentDir, String classPath) throws IOException {
		File srcDir = new File(componentDir, "src");
		File binaryDir = new File(componentDir, "binary");
		List<String> args = new ArrayList<String>();
		List<String> services = new ArrayList<String>();
		args.add("-d");
		args.add(binaryDir.getPath());
		args.add("-cp");
		// The extra class path is appended to the test's own class path, which is why callers
		// start it with a path separator; Sales passes an empty string.
		args.add(System.getProperty("java.class.path") + classPath);
		for (File source : FileUtils.listFiles(srcDir, new String[] { "java" }, true)) {
			args.add(source.getPath());
			// The class name comes from the path relative to src; for example,
			// sales/SalesLifecycle.java gives sales.SalesLifecycle.
			String className = srcDir.toURI().relativize(source.toURI()).getPath().replace(".java", "").replace('/', '.');
			// Only names that end in Lifecycle become service entries, so WebLifecycle from the
			// web folder is registered too.
			if (className.endsWith("Lifecycle")) {
				services.add(className);
			}
		}
		binaryDir.mkdirs();
		// run returns 0 on success; with null streams the compiler uses System.in, System.out and
		// System.err.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		// This is the ServiceLoader file for Lifecycle, written even when no class qualifies, so
		// every binary folder has one.
		FileUtils.writeLines(new File(binaryDir, "META-INF/services/" + Lifecycle.class.getName()), services);
		// The sources are deleted only after a compile that passed the assertion above.
		FileUtils.deleteDirectory(srcDir);
	}
}
