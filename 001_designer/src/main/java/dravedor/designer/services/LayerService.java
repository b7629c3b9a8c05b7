package dravedor.designer.services;

import java.util.List;

/**
 * Reads and changes the designer's editing scope (layer, solution, solution plugin, extension) and
 * lists the layers and solutions that can be edited. It also creates, recycles and packs layers.
 * The isPackSource flag on creation and packing chooses whether source is packed.
 */
public interface LayerService {

    /**
     * 获取当前层
     * @return
     */
    String getCurrentLayer();

    /**
     * 获取当前方案名称
     * @return
     */
    String getCurrentSolutionName();

    /**
     * 获取当前方案插件名称
     * @return
     */
    String getCurrentSolutionPluginName();

    /**
     * 获取当前用户id
     * @return
     */
    String getCuurentUserId();

    /**
     * 获取可操作层
     * @return
     */
    List<String> getLayers();

    /**
     * 新建层
     * @param newLayerName
     * @param isPackSource
     */
    void createLayer(String newLayerName, boolean isPackSource);

    /**
     * 回收层
     * @param layerName
     * @return
     */
    Object recycleLayer(String layerName);

    /**
     * 打包层
     * @param layerName
     * @param version
     * @param isPackSource
     */
    void packLayer(String layerName, String version, boolean isPackSource);

    /**
     * 获取可编辑的层
     * @return
     */
    List<String> getCanEditLayerList();

    /**
     * 获取可编辑的方案
     * @return
     */
    List<String> getCanEditSolutionList();

    /**
     * 获取源码方案列表
     * @return
     */
    List<String> getSolutionListForSourcePlugin();

    /**
     * 获取可编辑的方案插件列表
     * @param solutionName
     * @return
     */
    List<String> getCanEditSolutionPluginList(String solutionName);

    /**
     * 获取可编辑的扩展
     * @return
     */
    List<String> getCanEditExtensionList();

    /**
     * 切换当前作用域
     * @param activeLayerName
     * @param activeSolutionName
     * @param activeSolutionPluginName
     * @param curExtension
     */
    void switchEditScope(String activeLayerName, String activeSolutionName, String activeSolutionPluginName, String curExtension);
}
