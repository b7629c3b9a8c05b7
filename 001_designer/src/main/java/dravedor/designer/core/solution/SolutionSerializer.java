/*
 * Contract for packing a named source solution at a version into a target directory.
 */
package dravedor.designer.core.solution;

import java.io.File;

/**
 * 方案序列化：将源码方案打包为.app部署包
 */
public interface SolutionSerializer {

    void packSolution(String solutionName, String version, File targetPath);
}
