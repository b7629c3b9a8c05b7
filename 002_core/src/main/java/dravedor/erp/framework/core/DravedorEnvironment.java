package dravedor.erp.framework.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The solutions directory: the system property dravedor.dir, else the working directory.
 */
public class DravedorEnvironment {

	public File getDravedorDir() {
		return new File(System.getProperty("dravedor.dir", System.getProperty("user.dir"))).getAbsoluteFile();
	}

	/**
	 * layers/<path> when it is a source directory, else its package layers/<path><packageExtension>.
	 */
	public File getLayerComponentFile(String path, String packageExtension) {
		File dir = new File(getDravedorDir(), "layers/" + path);
		return dir.isDirectory() ? dir : new File(dir.getPath() + packageExtension);
	}

	/**
	 * The source directories and packages in layers/<path>; a package beside a source directory of
	 * the same name is left out.
	 */
	public List<File> listLayerComponentFiles(String path, String packageExtension) {
		List<File> files = new ArrayList<File>();
		File[] children = new File(getDravedorDir(), "layers/" + path).listFiles();
		if (children != null) {
			for (File child : children) {
				String name = child.getName();
				if (child.isDirectory() || name.endsWith(packageExtension) && !new File(child.getParentFile(),
						name.substring(0, name.length() - packageExtension.length())).isDirectory()) {
					files.add(child);
				}
			}
		}
		return files;
	}
}
