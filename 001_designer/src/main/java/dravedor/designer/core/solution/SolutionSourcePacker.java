package dravedor.designer.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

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
            File[] jars = binaryDir.listFiles(file -> file.getName().endsWith(".jar"));
            for (File jar : jars == null ? new File[0] : jars) {
                FileUtils.copyFileToDirectory(jar, targetPath);
            }
            File[] classes = binaryDir.listFiles(file -> !file.getName().endsWith(".jar"));
            ZipUtil.zipFiles(new File(targetPath, solutionName + ".jar"), "", classes == null ? new File[0] : classes);
        } catch (IOException e) {
            throw new ERPException(String.format("打包方案%s的Java资源时出现错误：", solutionName), e);
        }
    }
}
