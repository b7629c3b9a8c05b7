/*
 * Loads and unloads a named solution together with its plugins and optional extension, driving
 * definition managers, library loaders, the model manager, the frontend deployer and object
 * managers taken from ObjectContainer. Loading resolves definitions from files first, because
 * every later step looks the plugins and extension up again through those managers. It then loads
 * JARs, model entities and frontend content, registers and initializes objects, and publishes
 * SolutionLoadedEvent. Unloading runs roughly in reverse: destroy objects, unload entities and
 * drop class loaders, then remove definitions last for the same lookup reason. Each phase handles
 * the solution, then each plugin, then the extension when one is defined.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoader;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.Charsets;

public class SolutionLoaderImpl implements SolutionLoader {

	@Override
	public void loadSolution(String solutionName) {
		// A missing file stops the load here, before any definition is resolved, so nothing has to
		// be undone.
		File solutionFile = ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile(solutionName);
		if (solutionFile == null || !solutionFile.exists()) {
			throw new ERPException(String.format("方案%s文件不存在", solutionName));
		}
		//1.方案
		ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolution(solutionFile);
		//2.方案插件
		Collection<File> solutionPluginFiles = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginFiles(solutionName);
		// Every plugin file the locator returns is resolved; an empty collection means the
		// solution has no plugins.
		for (File solutionPluginFile : solutionPluginFiles) {
			ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
					.resolveSolutionPlugin(solutionPluginFile);
		}
		//3.方案扩展
		File solutionExtensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class)
				.getSolutionExtensionFile(solutionName);
		// The extension is optional: without a file no extension definition is resolved, and later
		// steps skip the extension.
		if (solutionExtensionFile != null && solutionExtensionFile.exists()) {
			ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
					.resolveSolutionExtension(solutionExtensionFile);
		}
		//4.加载方案JAR包
		loadLibrary(solutionName);
		//5.加载模型节点
		loadGOTModel(solutionName);
		//6.部署方案前端内容
		deployerSolutionFrontend(solutionName);
		//7.注册方案对象
		registerObjects(solutionName);
		//8.初始方案对象
		initialize(solutionName);
		//9.发布方案已加载事件
		ApplicationEventHelper.publishApplicationEvent(new SolutionLoadedEvent(solutionName));
	}

	/**
	 * Copies front-end content only for parts whose deployment mode is Package; any other mode
	 * leaves that part alone. Relies on the solution definition resolved in loadSolution, so
	 * getSolution must not return null here.
	 */
	private void deployerSolutionFrontend(String solutionName) {
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
			ObjectContainer.getInstance(FrontendDeployer.class).deployerSolution(solutionName);
		}
		ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName).stream()
				.filter(p -> p.getDeploymentMode() == SolutionPluginDeploymentMode.Package).forEach(p -> {
					ObjectContainer.getInstance(FrontendDeployer.class).deployerSolutionPlugin(solutionName,
							p.getName());
				});
		if (ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
				.solutionExtensionExists(solutionName)) {
			SolutionExtensionDefinition extensionDefinition = ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
			if (extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
				ObjectContainer.getInstance(FrontendDeployer.class).deployerSolutionExtension(solutionName);
			}
		}
	}

	/**
	 * Loads JARs for the solution, then for each plugin by plugin name, then for the extension,
	 * whose loader call is keyed by the solution name rather than an extension name.
	 */
	private void loadLibrary(String solutionName) {
		//方案
		ObjectContainer.getInstance(SolutionLibraryLoader.class).loadSolutionJARs(solutionName);

		//方案插件
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			ObjectContainer.getInstance(SolutionPluginLibraryLoader.class)
					.loadSolutionPluginJARs(solutionPluginDefinition.getName());
		}

		//方案扩展
		SolutionExtensionDefinition solutionExtension = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		if (solutionExtension != null) {
			ObjectContainer.getInstance(SolutionExtensionLibraryLoader.class).loadSolutionExtensionJARs(solutionName);
		}
	}

	/**
	 * 加载方案、方案插件、方案扩展的模型节点
	 */
	private void loadGOTModel(String solutionName) {
		// One map per EntityType from a key to an entity XML file. Each map is created up front so
		// that the putAll calls below never meet a missing map.
		Map<EntityType, Map<String, File>> entityFiles = new HashMap<EntityType, Map<String, File>>();
		EntityType.stream().forEach(e -> {
			entityFiles.put(e, new HashMap<String, File>());
		});
		//方案模型节点
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		// Layers merge in the order solution, plugins, extension, and putAll overwrites equal
		// keys. So a later layer replaces an earlier file: if the solution and the extension both
		// map key K for Form, only the extension's file is read.
		EntityType.stream().forEach(e -> {
			entityFiles.get(e).putAll(solutionDefinition.getEntityFiles(e));
		});
		//方案插件模型节点
		ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName).stream()
				.forEach(solutionPluginDefinition -> {
					EntityType.stream().forEach(e -> {
						entityFiles.get(e).putAll(solutionPluginDefinition.getEntityFiles(e));
					});
				});

		//方案扩展模型节点
		SolutionExtensionDefinition solutionExtension = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		if (solutionExtension != null) {
			EntityType.stream().forEach(e -> {
				entityFiles.get(e).putAll(solutionExtension.getEntityFiles(e));
			});
		}

		//加载模型节点
		List<String> entityXmls = new ArrayList<String>();
		// HashMap iteration has no defined order, so the list handed to loadEntitys is not ordered
		// by layer or type. The first unreadable file aborts the load with ERPException before
		// loadEntitys runs.
		entityFiles.entrySet().stream().map(ef -> ef.getValue().values()).forEach(entityXmlFiles -> {
			entityXmlFiles.forEach(entityFile -> {
				try {
					String entityXml = FileUtils.readFileToString(entityFile, Charsets.UTF_8);
					entityXmls.add(entityXml);
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("读取实体节点XML文件错误：%s", entityFile.getAbsoluteFile()), e);
				}
			});
		});
		ObjectContainer.getInstance(GOTManager.class).loadEntitys(entityXmls);
	}

	/**
	 * Registration runs solution, plugins, then extension; initialize below repeats the same
	 * order. Both run after loadLibrary within loadSolution.
	 */
	private void registerObjects(String solutionName) {
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		ObjectContainer.getInstance(SolutionManager.class).registerObjects(solutionDefinition.getSolutionName());
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			ObjectContainer.getInstance(SolutionPluginManager.class)
					.registerObjects(solutionPluginDefinition.getName());
		}
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		if (solutionExtensionDefinition != null) {
			ObjectContainer.getInstance(SolutionExtensionManager.class).registerObjects(solutionName);
		}
	}

	private void initialize(String solutionName) {
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		ObjectContainer.getInstance(SolutionManager.class).initialize(solutionDefinition.getSolutionName());
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			ObjectContainer.getInstance(SolutionPluginManager.class)
					.initialize(solutionPluginDefinition.getName());
		}
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		if (solutionExtensionDefinition != null) {
			ObjectContainer.getInstance(SolutionExtensionManager.class).initialize(solutionName);
		}
	}

	@Override
	public void unloadSolution(String solutionName) {
		// Definitions are removed last because destroy, unloadGOTModel and unloadLibrary all look
		// up plugins and the extension through the definition managers.
		try {
			//1.销毁对象
			destroy(solutionName);
			//2.卸载模型节点
			unloadGOTModel(solutionName);
			//3.卸载方案JAR包
			unloadLibrary(solutionName);
			//4.卸载定义
			ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).removeSolutionExtension(solutionName);
			ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).removeSolutionPlugins(solutionName);
			ObjectContainer.getInstance(SolutionDefinitionManager.class).removeSolution(solutionName);
		} finally {
			// Runs even when a step throws. That exception still propagates afterwards, so
			// SolutionUnLoadedEvent is published only when every step succeeded.
			System.gc();
			try {
				//等待2s
				TimeUnit.SECONDS.sleep(2L);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see it; unloading continues to
				// the event.
				Thread.currentThread().interrupt();
			}
		}
		//5.发布事件
		ApplicationEventHelper.publishApplicationEvent(new SolutionUnLoadedEvent(solutionName));
	}

	/**
	 * Destroys in the same order as registration: solution, each plugin, then the extension if one
	 * is defined.
	 */
	private void destroy(String solutionName) {
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		ObjectContainer.getInstance(SolutionManager.class).destroy(solutionDefinition.getSolutionName());
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			ObjectContainer.getInstance(SolutionPluginManager.class).destroy(solutionPluginDefinition.getName());
		}
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		if (solutionExtensionDefinition != null) {
			ObjectContainer.getInstance(SolutionExtensionManager.class).destroy(solutionName);
		}
	}

	/**
	 * 卸载方案、方案插件、方案扩展的模型节点
	 */
	private void unloadGOTModel(String solutionName) {
		// Collects, for each of the eight listed entity types, the ids owned by this solution, its
		// plugins or its extension, and unloads them all in one call.
		Map<EntityType, Set<String>> unloadEntitys = new HashMap<EntityType, Set<String>>();
		unloadEntitys.put(EntityType.Enum, getSolutionEntitys(solutionName, EntityType.Enum));
		unloadEntitys.put(EntityType.DataType, getSolutionEntitys(solutionName, EntityType.DataType));
		unloadEntitys.put(EntityType.Table, getSolutionEntitys(solutionName, EntityType.Table));
		unloadEntitys.put(EntityType.Form, getSolutionEntitys(solutionName, EntityType.Form));
		unloadEntitys.put(EntityType.MenuItem, getSolutionEntitys(solutionName, EntityType.MenuItem));
		unloadEntitys.put(EntityType.Menu, getSolutionEntitys(solutionName, EntityType.Menu));
		unloadEntitys.put(EntityType.Class, getSolutionEntitys(solutionName, EntityType.Class));
		unloadEntitys.put(EntityType.Report, getSolutionEntitys(solutionName, EntityType.Report));
		ObjectContainer.getInstance(GOTManager.class).unloadEntitys(unloadEntitys);
	}

	/**
	 * Ownership comes from the entity id, whose part before the last dot names the solution for
	 * layers app and ext, or the plugin for layer plg. For example, id "sales.Order" in layer app
	 * belongs to solution "sales". Entities of any other layer are never selected, and an id
	 * without a dot makes substring throw.
	 */
	private Set<String> getSolutionEntitys(String solutionName, EntityType entityType) {
		Set<String> entityIds = new HashSet<String>();
		Collection<GOT_Entity> entitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType);
		for (GOT_Entity entity : entitys) {
			String entityId = entity.getId();
			//方案
			if ("app".equals(entity.getCreatedLayer()) || "ext".equals(entity.getCreatedLayer())) {
				String entitySolutionName = entityId.substring(0, entityId.lastIndexOf("."));
				if (solutionName.equals(entitySolutionName)) {
					entityIds.add(entityId);
				}
			}
			//方案插件
			else if ("plg".equals(entity.getCreatedLayer())) {
				String entitySolutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
				// A plugin entity belongs to this solution when its plugin's definition names this
				// solution, so this lookup needs plugin definitions still registered.
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugin(entitySolutionPluginName);
				if (solutionPluginDefinition.getSolutionName().equals(solutionName)) {
					entityIds.add(entityId);
				}
			}
		}
		return entityIds;
	}

	/**
	 * 卸载方案JAR包
	 */
	private void unloadLibrary(String solutionName) {
		//1.方案 
		LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader("app");
		// Takes the solution's loader out of the app layer, then passes it to
		// ObjectContainer.clear and removeApplicationListeners. The same three steps repeat for
		// each plugin loader in layer plg and for the extension loader in layer ext.
		LayerAppClassLoader appClassLoader = solutionLayerClassLoader.removeAppClassLoader(solutionName);
		ObjectContainer.clear(appClassLoader);
		ObjectContainer.getInstance(ApplicationEventManager.class).removeApplicationListeners(appClassLoader);

		//2.方案插件
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
			LayerClassLoader solutionPluginLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader("plg");
			LayerAppClassLoader solutionPluginAppClassLoader = solutionPluginLayerClassLoader
					.removeAppClassLoader(solutionPluginDefinition.getName());
			ObjectContainer.clear(solutionPluginAppClassLoader);
			ObjectContainer.getInstance(ApplicationEventManager.class)
					.removeApplicationListeners(solutionPluginAppClassLoader);
		}

		//3.方案扩展
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		if (solutionExtensionDefinition != null) {
			LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer
					.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext");
			LayerAppClassLoader extensionAppClassLoader = solutionExtensionLayerClassLoader
					.removeAppClassLoader(solutionName);
			ObjectContainer.clear(extensionAppClassLoader);
			ObjectContainer.getInstance(ApplicationEventManager.class)
					.removeApplicationListeners(extensionAppClassLoader);
		}
		// If this thread's context loader is the removed solution loader, it is reset to the
		// current layer loader, so later class lookups on this thread do not go through the
		// removed loader.
		if (Thread.currentThread().getContextClassLoader() == appClassLoader) {
			LayerClassLoader currentLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
					.getCurrentLayerClassLoader();
			Thread.currentThread().setContextClassLoader(currentLayerClassLoader);
		}
	}

}
