package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * What the definitions of a solution, plugin and extension share: the directory holding model/,
 * binary/ and frontend/, which is the source directory itself or a package extracted into
 * deploy/.
 */
public abstract class LayerComponentDefinition {

	private File dir;
	private boolean packaged;

	/**
	 * Resolves a source directory or package and reads its model/<definitionFile>.
	 */
	protected Element resolve(File file, String definitionFile) {
		packaged = file.isFile();
		dir = file;
		try {
			if (packaged) {
				File dravedorDir = ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir();
				String path = dravedorDir.toURI().relativize(file.getAbsoluteFile().toURI()).getPath();
				dir = new File(dravedorDir, "deploy/" + FilenameUtils.removeExtension(path));
				FileUtils.deleteDirectory(dir);
				ZipUtil.unzip(file, dir);
				File modelDir = new File(dir, "model");
				ZipUtil.unzip(new File(modelDir, FilenameUtils.getBaseName(file.getName()) + ".got"), modelDir);
			}
			return new SAXReader().read(new File(dir, "model/" + definitionFile)).getRootElement();
		} catch (IOException | DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析定义文件错误：%s", file), e);
		}
	}

	public File getDir() {
		return dir;
	}

	protected boolean isPackage() {
		return packaged;
	}

	/**
	 * model/<entityType>/*.xml, keyed by file name without .xml, which is the entity id.
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		Map<String, File> entityFiles = new HashMap<String, File>();
		File[] files = new File(dir, "model/" + entityType.name()).listFiles((d, name) -> name.endsWith(".xml"));
		if (files != null) {
			for (File file : files) {
				entityFiles.put(FilenameUtils.getBaseName(file.getName()), file);
			}
		}
		return entityFiles;
	}
}
