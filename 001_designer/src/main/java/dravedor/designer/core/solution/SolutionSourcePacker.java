/*
 * Finds the solution's directory through SolutionDefinitionManager and splits the top level of its
 * binary folder: entries whose names end in .jar are copied unchanged into targetPath, and every
 * other file or folder is zipped into one jar named after the solution.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Packs a source solution's binary/ into <targetPath>/<solution>.jar; jars already in binary/ are
 * copied beside it.
 */
public class SolutionSourcePacker {

    public void packSolutionSource(String solutionName, File targetPath) {
        File binaryDir = new File(ObjectContainer.getInstance(SolutionDefinitionManager.class)
                .getSolution(solutionName).getDir(), "binary");
        targetPath.mkdirs();
        try {
            File[] files = binaryDir.listFiles();
            List<File> classes = new ArrayList<File>();
            // listFiles returns null when binary/ is missing or is not a directory; that case
            // counts as empty, so nothing is copied and zipFiles gets an empty array.
            for (File file : files == null ? new File[0] : files) {
                if (file.getName().endsWith(".jar")) {
                    FileUtils.copyFileToDirectory(file, targetPath);
                } else {
                    classes.add(file);
                }
            }
            ZipUtil.zipFiles(new File(targetPath, solutionName + ".jar"), "", classes.toArray(new File[0]));
        } catch (IOException e) {
            throw new ERPException(String.format("打包方案%s的Java资源时出现错误：", solutionName), e);
        }
    }
}
