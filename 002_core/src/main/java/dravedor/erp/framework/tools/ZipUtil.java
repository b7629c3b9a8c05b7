/*
 * Writes and reads zip archives with java.util.zip. zipFiles walks the files depth-first and adds
 * an empty entry ending in a slash before each folder's contents. unzip recreates every entry
 * below a target folder.
 */
package dravedor.erp.framework.tools;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 压缩、解压zip文件
 */
public final class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * Zips the files, directories recursively, each under prefix + its name.
	 */
	public static void zipFiles(File zipFile, String prefix, File[] files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addFiles(out, prefix, files);
		}
	}

	private static void addFiles(ZipOutputStream out, String prefix, File[] files) throws IOException {
		for (File file : files) {
			// Example: with prefix model/, the file Customer.xml becomes entry model/Customer.xml;
			// a folder Sub becomes entry model/Sub/, and its contents are added with that as their
			// prefix.
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addFiles(out, name + "/", file.listFiles());
			} else {
				out.putNextEntry(new ZipEntry(name));
				FileUtils.copyFile(file, out);
				out.closeEntry();
			}
		}
	}

	public static void unzip(File zipFile, File targetDir) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File file = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					// A directory entry only creates folders; copyInputStreamToFile creates the
					// missing parent folders of each file entry itself.
					file.mkdirs();
				} else {
					try (InputStream in = zip.getInputStream(entry)) {
						FileUtils.copyInputStreamToFile(in, file);
					}
				}
			}
		}
	}
}
