package dravedor.erp.framework.util;

/**
 * 文件工具，即commons-io的FileUtils
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
