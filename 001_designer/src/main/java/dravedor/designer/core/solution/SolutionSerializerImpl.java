/*
 * Packs a source-deployed solution into one zip archive named after the solution with an ".app"
 * suffix. packSolution checks the solution, builds a uniquely named temp directory, and fills it
 * in a fixed order: "model" (a ".got" zip of the model directory, after a new solution definition
 * is handed to SolutionDefiner), "binary" (via SolutionSourcePacker) and "frontend" (copied client
 * files). packSolutionPackage then zips the temp directory's contents into targetPath. The temp
 * directory is removed in every case, whether packing succeeds or throws.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SolutionSerializerImpl implements SolutionSerializer {

    /**
     * 日志对象
     */
    private static Logger log = Logger.getLogger(SolutionSerializerImpl.class);

    @Override
    public void packSolution(String solutionName, String version, File targetPath) {
        log.info(String.format("开始将方案%s序列化为私有协议的二进制包", solutionName));

        log.info("检查方案的合法性及一致性");
        SolutionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        if (!definitionManager.solutionExists(solutionName)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("打包错误：方案%s不存在", solutionName));
        }
        SolutionDefinition solutionDefinition = definitionManager.getSolution(solutionName);
        // Only Source deployment mode can be packed; any other mode fails here before any
        // directory is created.
        if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("打包错误：方案%s不是源码方式部署", solutionName));
        }

        //源码模式方案的元素打包
        File tmpDir = new File(FileUtils.getTempDirectory(), "SolutionPack" + UUID.randomUUID().toString());
        tmpDir.mkdirs();
        try {
            //打包GOT资源
            packGOTResource(solutionName, version, new File(tmpDir, "model"));
            //打包Java资源
            packJavaResource(solutionName, new File(tmpDir, "binary"));
            //打包前端资源
            packFrontendResource(solutionName, new File(tmpDir, "frontend"));

            //打包成整体部署包
            packSolutionPackage(solutionName, tmpDir, targetPath);
        } finally {
            // A failed cleanup is only logged, so it never hides an exception already thrown by
            // the packing steps.
            try {
                FileUtils.deleteDirectory(tmpDir);
            } catch (IOException e) {
                log.warn(String.format("删除方案打包中间过程资源目录异常：%s", tmpDir.getAbsolutePath()), e);
            }
        }
    }

    private void packGOTResource(String solutionName, String version, File targetPath) {
        log.info(String.format("开始打包%s方案的GOT资源", solutionName));
        SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
        File solutionModelPath = solutionLocator.getSolutionModelDir(solutionName);
        if (!solutionModelPath.exists() || !solutionModelPath.isDirectory()) {
            throw new ERPException(ERPExceptionType.WARN, String.format("指定位置不存在方案的模型及资源文件：%s", solutionModelPath.getAbsolutePath()));
        }

        //重新设置版本信息
        //获取需要的方案信息及依赖层信息
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        // A fresh definition carries the caller's version and the current framework version in
        // place of the stored ones; id, name and description are copied across.
        SolutionDefinition definition = new SolutionDefinition();
        definition.setSolutionId(solutionDefinition.getSolutionId());
        definition.setSolutionName(solutionDefinition.getSolutionName());
        definition.setSolutionVersion(version);
        definition.setSolutionDescription(solutionDefinition.getSolutionDescription());
        definition.setFrameworkVersion(FrameworkVersion.getInstance().getVersion());

        //依赖层信息
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // The dependency chain is walked from the "ent" layer downward through getLowerLayer,
        // adding each layer before checking its lower link. For example, ent pointing to X, and X
        // pointing to the end marker, records two dependencies: ent, then X.
        LayerDefination layerDefination = layerDefinationManager.getLayer("ent");
        while (true) {
            SolutionLayerDependency solutionLayerDependency = new SolutionLayerDependency();
            solutionLayerDependency.setLayerName(layerDefination.getLayerName());
            solutionLayerDependency.setLayerVersion(layerDefination.getLayerVersion());
            definition.getLayerDependencies().add(solutionLayerDependency);

            // A null lower layer ends the walk just as the marker string does.
            if ("Dravedor_ERP_No_More_Layer".equals(layerDefination.getLowerLayer()) || layerDefination.getLowerLayer() == null) {
                break;
            } else {
                layerDefination = layerDefinationManager.getLayer(layerDefination.getLowerLayer());
            }
        }
        ObjectContainer.getInstance(SolutionDefiner.class).defineSolution(solutionDefinition.getSolutionModelDir(), definition);

        // targetPath here is the temp "model" folder, so the ".got" file lands inside it; mkdirs
        // on the parent creates that folder.
        File gotPack = new File(targetPath, String.format("%s%s", solutionName, ".got"));
        gotPack.getParentFile().mkdirs();
        try {
            // The empty prefix puts the model directory's entries at the root of the ".got"
            // archive, not under a folder.
            ZipUtil.zipFiles(gotPack, "", solutionModelPath.listFiles());
            log.info(String.format("成功打包方案的GOT资源，got包位于：%s", gotPack.getAbsoluteFile()));
        } catch (IOException e) {
            throw new ERPException("将方案导出为GOT包时出现错误！", e);
        }
    }

    private void packJavaResource(String solutionName, File targetPath) {
        log.info(String.format("开始打包%s方案的Java资源", solutionName));
        SolutionSourcePacker solutionSourcePacker = ObjectContainer.getInstance(SolutionSourcePacker.class);
        solutionSourcePacker.packSolutionSource(solutionName, targetPath);
        log.info(String.format("成功打包方案的Java资源，jar包位于：%s", targetPath.getAbsoluteFile()));
    }

    private void packFrontendResource(String solutionName, File targetPath) {
        // The folder is created even when no client files exist, so "frontend" may be empty.
        if (!targetPath.exists()) {
            targetPath.mkdirs();
        }

        try {
            // For example, <dravedorDir>/Project/Client/DravedorERP/layers/app/sales.
            File frontendDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "app", solutionName));
            if (frontendDir.exists() && frontendDir.isDirectory()) {
                FileUtils.copyDirectory(frontendDir, targetPath, true);
            }
        } catch (IOException e) {
            throw new ERPException(String.format("打包方案%s的前端资源包时出现错误：", solutionName), e);
        }
    }

    private void packSolutionPackage(String solutionName, File tmpDir, File targetPath) {
        try {
            log.info(String.format("开始打包%s方案的sln包资源", solutionName));
            File solutionPack = new File(targetPath, solutionName + ".app");

            // An existing package is refused rather than overwritten. This ERPException is not an
            // IOException, so the catch below lets it pass unchanged, and packSolution still
            // deletes the temp directory.
            if (solutionPack.exists()) {
                //方案包已存在时返回错误信息
                throw new ERPException(String.format("方案包文件已存在：%s", solutionPack.getAbsolutePath()));
            }

            if (!solutionPack.getParentFile().exists()) {
                solutionPack.getParentFile().mkdirs();
            }

            // Zipping tmpDir's children with an empty prefix puts the model, binary and frontend
            // folders at the root of the ".app" archive.
            ZipUtil.zipFiles(solutionPack, "", tmpDir.listFiles());
            log.info(String.format("成功打包方案的sln包资源，sln包位于：%s", solutionPack.getAbsoluteFile()));
        } catch (IOException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("打包方案%s的整体部署包时出现错误：", solutionName), e);
        }
    }

}
