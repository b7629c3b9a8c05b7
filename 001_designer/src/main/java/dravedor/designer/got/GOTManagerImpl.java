/*
 * Keeps the GOT model in memory. Entity XML documents are gathered per entity type from the
 * locator and merged with solution plugin increments, then parsed into EntityNode objects indexed
 * by id and by name. Every Property carrying a refentityid is tracked in RefEntity and RefInner
 * records keyed by the referenced id. The state field gates use: initialize and the batch add and
 * remove methods pass through Initializing, and readers block in checkReady on readyLatch until
 * postInitializing has verified every recorded reference and settled on Ready or Fragile. A
 * background check compares the model with the database, and parsed dom4j Elements are kept in a
 * global cache whose policy depends on free heap against total XML size.
 */
package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class GOTManagerImpl implements GOTManager {

	//GOT状态
	private enum State {
		Initializing, //初始化
		Ready, //得到正确初始化，可以完全使用
		Fragile, //初始化有少量错误，可以部分使用
		Stopped, //停止服务，不能使用
		;
	}
	
	private static Logger log = Logger.getLogger(GOTManager.class);

	//缓存控制
	private boolean cache = false;
	/**
	 * Expire value passed to CacheHelper on every put; initCachePolicy replaces it with -1, 300,
	 * 120 or 0, and the cache flag decides whether puts happen at all.
	 */
	private int cacheExpire = 30;
	/**
	 * Static, so one lock guards creation of the per-type cache map across all instances.
	 */
	private static final Object cacheLock = new Object();
	
	/**
	 * Fresh random namespace per class load; all global cache keys used here, both entity ids and
	 * EntityType values, live under it.
	 */
	private static final String CACHE_SPACE = UUID.randomUUID().toString();
	
	/**
	 * Starts Stopped so that initialize is the only way in; initialize throws in any other state.
	 */
	private State state = State.Stopped;
	
	//解析后的entity xml
	private Map<EntityType, Map<String, EntityNode>> entitysMap = new ConcurrentHashMap<>();
	//Name--->Id映射表
	private Map<EntityType, Map<String, String>> entityNameIdMapping = new ConcurrentHashMap<>();

	//引用关系列表
	private Map<String, RefEntity> refEntities = new ConcurrentHashMap<>();

	//引用错误列表
	private List<RefErrorItemVO> refErrorNodes = new ArrayList<RefErrorItemVO>();

	/**
	 * One-count latch replaced by each prepareInitializing call; checkReady waits on it while the
	 * state is Initializing. It is released either by postInitializing or, after a failed
	 * initialize, by the finally block.
	 */
	private CountDownLatch readyLatch;
	
	/**
	 * Result of the background GOT-versus-database comparison, one map per difference with
	 * tableId, tableName and description keys; postInitializing and getErrors block on it.
	 */
	private CompletableFuture<List<Map<String, String>>> modelDBConsistency;
	
	
	/**
	 * Synchronized full load: resets every index with one empty inner map per EntityType, loads
	 * the documents, sizes the cache, adds all entities, starts the database check and settles the
	 * state in finally. Any failure tears the partial model down with destroy and rethrows it
	 * wrapped in ERPException.
	 */
	@Override
	public synchronized void initialize() {
		
		// Initializing, Ready and Fragile all refuse, so a running model must be destroyed before
		// it can be loaded again.
		if(state != State.Stopped)
			throw new ERPException("GOT状态异常无法初始化：" + state);
		
		// Must run before any addEntity so that addEntity fills the per-type cache maps and
		// recordError logs instead of throwing.
		prepareInitializing();
		
		//GOT xml内容容器
		entitysMap = new ConcurrentHashMap<>();
		// Pre-creating a map per type lets addEntity and the lookups call get(type) without null
		// checks; concurrent maps are needed because the types load on parallel threads.
		EntityType.stream().forEach(item -> entitysMap.put(item, new ConcurrentHashMap<>()));

		entityNameIdMapping = new ConcurrentHashMap<>();
		EntityType.stream().forEach(item -> entityNameIdMapping.put(item, new ConcurrentHashMap<>()));

		refEntities = new ConcurrentHashMap<>();
		// Synchronized because recordError and postInitializing add to it from parallel streams.
		refErrorNodes = Collections.synchronizedList(new ArrayList<>());

		try{
			//加载GOT文档
			Map<EntityType, Map<String, String>> entityTypeDocumentMap = prepareEntityDocuments();

			//根据实体文档内容总量配置缓存策略
			AtomicLong xmlByteCount = new AtomicLong();
			// The size estimate counts two bytes per char; for example 5,000,000 chars of XML give
			// 10,000,000 bytes, which initCachePolicy compares against free heap.
			entityTypeDocumentMap.entrySet().parallelStream().forEach(entry -> {
				entry.getValue().entrySet().parallelStream().forEach(
						documentEntry -> xmlByteCount.addAndGet(documentEntry.getValue().length() * 2));
			});
			initCachePolicy(xmlByteCount.get());

			//装载GOT数据仓库
			long startTimeMillis = System.currentTimeMillis();
			
			//各实体类型并行处理
			// A failure is kept until every type is done, so no task still adds after destroy below.
			List<RuntimeException> loadErrors = Collections.synchronizedList(new ArrayList<>());
			// Types load in parallel, but the documents of one type go one after another, so the
			// duplicate id and name checks in addEntity see every earlier document of that type.
			entityTypeDocumentMap.entrySet().parallelStream()
				.forEach(entry -> {
					try {
						entry.getValue().values().forEach(entityDocument -> addEntity(entityDocument));
					} catch (RuntimeException e) {
						loadErrors.add(e);
					}
				});
			// Only the first collected error is rethrown; the catch below turns it into destroy
			// plus an ERPException.
			if(!loadErrors.isEmpty())	throw loadErrors.get(0);
			
			log.info(String.format("parse entitys finish %s ms", (System.currentTimeMillis() - startTimeMillis)));
			
			//配置GOT-->DB结构校验任务
			modelDBConsistency = asyncValidateGOTDBConsistency();
			
		} catch (Exception e){
			// Both methods lock this object, so the reentrant call works here; destroy clears the
			// indexes and sets Stopped, which the finally block then reads.
			destroy();
			throw new ERPException("GOT模型初始化错误", e);
		} finally {
			// A failed load is already Stopped; then only the waiting callers are released.
			if(state == State.Stopped)	readyLatch.countDown();
			else	postInitializing();
		}
	}

	/**
	 * Enters Initializing with a fresh latch; from now on, callers of checkReady block until that
	 * latch is released.
	 */
	private void prepareInitializing(){
		
		state = State.Initializing;
		readyLatch = new CountDownLatch(1);
	}
	
	/**
	 * Second pass over every RefEntity once all entities are in: references to a missing entity or
	 * inner node, and Value texts that do not match the target name, become RefErrorItemVO
	 * entries. Ready is chosen only when refErrorNodes is empty and the database check found no
	 * difference, otherwise Fragile. refErrorNodes is replaced only in initialize, so errors from
	 * an earlier run still count in later batches.
	 */
	private void postInitializing(){
		//影响GOT容器服务状态
		
		//校验EntityNode与RefEntity引用一致性
		refEntities.values().parallelStream().forEach(refEntity -> {
			// The target entity was never loaded, so each direct property and each inner-node
			// property pointing at it is reported.
			if(refEntity.getEntityNode() == null){
				refEntity.getRefEntityPropertys().forEach(property -> {
					// Two levels up from a Property is taken as the element that owns it, and its
					// id and name go into the message.
					Element entityElement = property.getParent().getParent();
					String errorMsg = String.format("节点关联错误：%s【%s %s】实体【%s】属性关联节点不存在", 
							entityElement.getName(), entityElement.attributeValue("id"), entityElement.attributeValue("name"), property.elementText("Name"));

					refErrorNodes.add(new RefErrorItemVO(property, errorMsg));
					});
				
				// Inner references cannot resolve either when their entity is missing; the message
				// names only the entity when the property sits on it directly, otherwise also the
				// inner node holding it.
				refEntity.getRefInners().entrySet().forEach(entry-> {
					entry.getValue().getRefInnerPropertys().forEach(property -> {
						Element element = property.getParent().getParent();
						Element entityElement = GOTDom4jUtils.getEntityElement(element);
						String errorMsg;
						// Identity comparison with the result of getEntityElement separates a
						// property on the entity itself from one on an inner node.
						if(entityElement == element){
							errorMsg = String.format("节点关联错误：%s【%s %s】实体节点【%s】属性关联节点不存在", 
									GOTDom4jUtils.getEntityType(entityElement.attributeValue("id")),
									entityElement.attributeValue("id"), entityElement.attributeValue("name"), property.elementText("Name"));
						} else {
							errorMsg = String.format("节点关联错误：%s【%s %s】实体%s【%s %s】内部节点【%s】属性关联节点不存在", 
								entityElement.getName(), entityElement.attributeValue("id"), entityElement.attributeValue("name"),
								element.getName(), element.attributeValue("id"), element.attributeValue("name"),
								property.elementText("Name"));
						}
						
						refErrorNodes.add(new RefErrorItemVO(property, errorMsg));
						});
				});
			} else {
				EntityNode entityNode = refEntity.getEntityNode(); //节点
				//节点属性
				refEntity.getRefEntityPropertys().forEach(refEntityProperty -> {
					Element propertyEntity = GOTDom4jUtils.getEntityElement(refEntityProperty); //属性节点所属实体
					String propertyValue = refEntityProperty.elementText("Value"); //节点属性量
					//属性值与实体名不一致
					if(!entityNode.getName().equals(propertyValue)){
						// Worked case: for a component DataType named Money and the Value
						// Money.Currency, the text before the last dot equals Money. The value is
						// then accepted only if Money has a DataTypeArrayItem named Currency,
						// since the compare string is built as Money.Currency.
						if(entityNode.getEntityType()==EntityType.DataType
								&& DravedorDataType.TypeComponent.getValue().equals(entityNode.getAttributeValue("type"))
								&& propertyValue.contains(".") 
								&& propertyValue.substring(0, propertyValue.lastIndexOf(".")).equals(entityNode.getName()) ) {
							//ref entity数据项维度
							boolean match = entityNode.selectNodes("./DataTypeArray/DataTypeArrayItem").stream()
									.anyMatch(arrayItemNode -> String.format("%s.%s", entityNode.getName(),arrayItemNode.getName()).equals(propertyValue));
							
							if(!match){
								//属性对应数据项不存在
								String errorMsg = String.format("节点关联错误：%s【%s  %s】实体节点【%s】属性关联维度项【%s】不存在",
										propertyEntity.getName(), propertyEntity.attributeValue("id"), propertyEntity.attributeValue("name"), 
										refEntityProperty.elementText("Name"),
										propertyValue.substring(propertyValue.lastIndexOf(".") + 1));

								refErrorNodes.add(new RefErrorItemVO(refEntityProperty, errorMsg));
							}
							
						} else {

							String errorMsg = String.format("节点关联错误：%s【%s  %s】实体节点【%s】属性值不匹配【%s  %s】", 
									propertyEntity.getName(), propertyEntity.attributeValue("id"), propertyEntity.attributeValue("name"), 
									refEntityProperty.elementText("Name"), entityNode.getName(), propertyValue);

							refErrorNodes.add(new RefErrorItemVO(refEntityProperty, errorMsg));
						}
					}
				});

				// The same checks for references into inner nodes of an existing entity: a missing
				// inner element is reported, otherwise the Value is compared with the inner node
				// name.
				refEntity.getRefInners().entrySet().forEach(entry -> {
					RefInner refInner = entry.getValue();
					if(refInner.getElement() == null){
						refInner.getRefInnerPropertys().forEach(property -> {
							Element element = property.getParent().getParent();
							Element entityElement = GOTDom4jUtils.getEntityElement(element);
							String errorMsg;
							if(entityElement == element){
								errorMsg = String.format("节点关联错误：%s【%s %s】实体节点【%s】属性关联节点不存在", 
										GOTDom4jUtils.getEntityType(entityElement.attributeValue("id")),
										entityElement.attributeValue("id"), entityElement.attributeValue("name"), property.elementText("Name"));
							} else {
								errorMsg = String.format("节点关联错误：%s【%s %s】实体%s【%s %s】内部节点【%s】属性关联节点不存在", 
									entityElement.getName(), entityElement.attributeValue("id"), entityElement.attributeValue("name"),
									element.getName(), element.attributeValue("id"), element.attributeValue("name"),
									property.elementText("Name"));
							}
							
							refErrorNodes.add(new RefErrorItemVO(property, errorMsg));
						});
					} else {
						GOTNode innerNode = refInner.getRefInnerNode();
						refInner.getRefInnerPropertys().forEach(property -> {
							String propertyValue = property.elementText("Value");
							if(!innerNode.getName().equals(propertyValue)){
								
								Element element = property.getParent().getParent();
								Element entityElement = GOTDom4jUtils.getEntityElement(element);
								// For a component TableField, the prefix is compared with the
								// field name while the item is looked up in the DataType named by
								// the field's Extends property; for a field Amount extending
								// Money, Amount.Currency passes when Money has a Currency item.
								if("TableField".equals(innerNode.getNodeType())
										&& DravedorDataType.TypeComponent.getValue().equals(innerNode.getAttributeValue("type"))
										&& propertyValue.contains(".") 
										&& propertyValue.substring(0, propertyValue.lastIndexOf(".")).equals(innerNode.getName())){
									String extendsEntityId = innerNode.getProperty("Extends").getRefEntityId();
									EntityNode extendsEntity = getEntityNode(extendsEntityId);
									
									// When Extends resolves to no component DataType, the dotted
									// value is reported as a missing item without any lookup.
									if(extendsEntity != null && EntityType.DataType == extendsEntity.getEntityType()
											&& DravedorDataType.TypeComponent.getValue().equals(extendsEntity.getAttributeValue("type"))) {
									
										//验证Extends数据类型中DataTypeArray/DataTypeArrayItem
										boolean match = extendsEntity.selectNodes("./DataTypeArray/DataTypeArrayItem").stream()
												.anyMatch(arrayItemNode -> String.format("%s.%s", innerNode.getName(),arrayItemNode.getName()).equals(propertyValue));
										if(!match){
											//属性对应数据项不存在
											String errorMsg = String.format("节点关联错误：%s【%s  %s】实体节点【%s】属性关联维度项【%s】不存在",
													entityElement.getName(), entityElement.attributeValue("id"), entityElement.attributeValue("name"), 
													property.elementText("Name"), entityNode.getName(), propertyValue,
													propertyValue.substring(propertyValue.lastIndexOf(".") + 1));

											refErrorNodes.add(new RefErrorItemVO(property, errorMsg));
										}
										
									} else {
										//属性对应数据项不存在
										String errorMsg = String.format("节点关联错误：%s【%s  %s】实体节点【%s】属性关联维度项【%s】不存在",
												entityElement.getName(), entityElement.attributeValue("id"), entityElement.attributeValue("name"), 
												property.elementText("Name"), entityNode.getName(), propertyValue,
												propertyValue.substring(propertyValue.lastIndexOf(".") + 1));

										refErrorNodes.add(new RefErrorItemVO(property, errorMsg));
									}
									
								} else {

									String errorMsg = String.format("节点关联错误：%s【%s %s】实体%s【%s %s】内部节点【%s】属性值不匹配【%s  %s】",
											entityElement.getName(), entityElement.attributeValue("id"), entityElement.attributeValue("name"), 
											element.getName(), element.attributeValue("id"), element.attributeValue("name"), 
											property.elementText("Name"), innerNode.getName(), propertyValue);
								
									refErrorNodes.add(new RefErrorItemVO(property, errorMsg));
								}
							}
						});
					}
				});
			}
		});
		
		// refErrorNodes also holds errors that recordError collected during loading, so those
		// alone are enough to prevent Ready.
		if(refErrorNodes.isEmpty()){
			state = State.Ready;
		} else {
			state = State.Fragile;
		}
		
		//等待got、db结构一致性校验结果
		try {
			// Blocks until the background comparison ends; any structure difference downgrades the
			// state to Fragile even when all references were clean.
			if(!modelDBConsistency.get().isEmpty()){
				state = State.Fragile;
			}
		} catch (InterruptedException | ExecutionException e) {
			throw new ERPException("执行GOT<---->DB结构一致性校验错误", e);
		}
		
		// Released last so that threads waiting in checkReady wake to the final Ready or Fragile
		// state.
		readyLatch.countDown();
	}
	
	/**
	 * Builds, for each EntityType in EntityType.stream order, the id-to-XML map to load: the
	 * locator's documents, with each solution's namespaced documents passed through that
	 * solution's plugin increments.
	 */
	private Map<EntityType, Map<String, String>> prepareEntityDocuments(){
		
		Map<EntityType, Map<String, String>> entityTypeDocumentMap = new LinkedHashMap<>();
		
		EntityType.stream().forEach(entityType -> {
			GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);
			
			// A concurrent map because the per-solution lambdas below run in parallel and both
			// remove and add entries on it.
			Map<String, String> documentMap = new ConcurrentHashMap<>();
			documentMap.putAll(gotLocator.getEntityDocumentMap(entityType));
		
			//处理可拆分EntityType节点定义
			List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolutions();
			
			solutionDefinitions.parallelStream().forEach(solutionDefinition -> {
				String solutionName = solutionDefinition.getSolutionName();
				
				Map<String, String> solutionDocumentMap = new HashMap<>();
				// Documents whose namespaced id belongs to this solution are moved out, so
				// mergeSolutionPluginIncrement works on that solution's documents only; the merged
				// result is put back in their place.
				documentMap.keySet().stream().forEach(entityId -> {
					if(GOTDom4jUtils.isNamespaceId(entityId) 
							&& GOTDom4jUtils.getNamespaceById(entityId).equals(solutionName))
						solutionDocumentMap.put(entityId, documentMap.remove(entityId));
				});
				
				//根据SolutionPlugin 增量规则处理doc entitys集合
				List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugins(solutionName);
				
				// Every plugin of the solution is applied to the same map, in the order the
				// manager returns them.
				for(SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions)
					solutionDefinition.mergeSolutionPluginIncrement(solutionDocumentMap, solutionPluginDefinition);
				
				//回填合并后的解决方案文档集合
				documentMap.putAll(solutionDocumentMap);
			});
			
			entityTypeDocumentMap.put(entityType, documentMap);
		});
		
		return entityTypeDocumentMap;
	}
	
	/**
	 * Runs on CompletableFuture's default async pool; the monitor callbacks append one map per
	 * reported difference, and onException only logs.
	 */
	private CompletableFuture<List<Map<String, String>>> asyncValidateGOTDBConsistency(){
		return CompletableFuture.supplyAsync(() -> {
			//校验got、db结构一致性
			List<Map<String, String>> structureDifferences = new ArrayList<>();
			MergeDatabaseFactory.getInstance().validateGotDatabase(
					ObjectContainer.getInstance(Datadictionary.class), 
					ObjectContainer.getInstance(Database.class), 
					new ProgressMonitorAdapter() {
					
					@Override
					public void onWorked(String tableId, String tableName, String message) {
						Map<String, String> structureDifference = new HashMap<>();
						structureDifference.put("tableId", tableId);
						structureDifference.put("tableName", tableName);
						structureDifference.put("description", message);
						
						structureDifferences.add(structureDifference);
					}
					
					@Override
					public void onException(Throwable e) {
						log.error("校验got、database结构一致性错误", e);
					}

					@Override
					public void onComplete() {
						if(structureDifferences.size() > 0)	log.warn("XML与数据库不一致");
					}
				});
			return structureDifferences;
		});
	}
	
	/**
	 * Picks caching from free heap, maximum minus used, against the estimated XML size: at least
	 * 50 times keeps entries with expire -1, at least 30 times with 300, at least 15 times with
	 * 120, and below that caching is off. With 10 MB of XML, 600 MB free takes the first branch,
	 * 400 MB the second, 200 MB the third and 100 MB the last.
	 */
	private void initCachePolicy(long xmlByteCounts) {
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heapMemory = memoryMXBean.getHeapMemoryUsage();
		long availableMemory = heapMemory.getMax() - heapMemory.getUsed();

		if(availableMemory>=(xmlByteCounts*50)) {
			//可用内存不少于实体内容50倍时常驻缓存
			cache = true;
			cacheExpire = -1;
			log.debug(String.format("GOTMode内存缓存模式，availableMemory：%s KB，EntitySize：%s KB", availableMemory/1024, xmlByteCounts/1024));
		} else if(availableMemory>=(xmlByteCounts*30)) {
			cache = true;
			cacheExpire = 300;
			log.debug(String.format("GOTMode定期缓存，有效期%s s，availableMemory：%s KB，EntitySize：%s KB", cacheExpire, availableMemory/1024, xmlByteCounts/1024));
		} else if(availableMemory>=(xmlByteCounts*15)) {
			cache = true;
			cacheExpire = 120;
			log.debug(String.format("GOTMode定期缓存，有效期%s s，availableMemory：%s KB，EntitySize：%s KB", cacheExpire, availableMemory/1024, xmlByteCounts/1024));
		} else {
			cache = false;
			cacheExpire = 0;
			log.debug(String.format("GOTMode不采用缓存，availableMemory：%s KB，EntitySize：%s KB", availableMemory/1024, xmlByteCounts/1024));
		}
		
	}
	
	/**
	 * Teardown that returns at once when already Stopped; otherwise it empties the indexes,
	 * cancels an unfinished database check, drops the reference graph and the cache namespace,
	 * then sets Stopped. Exceptions from cancel and from cache removal are swallowed so that the
	 * state still reaches Stopped.
	 */
	@Override
	public synchronized void destroy() {
		
		if(state == State.Stopped)	return;

		// The outer maps are cleared, not refilled, so a lookup after destroy finds no per-type
		// map until initialize rebuilds them.
		entitysMap.clear();
		entityNameIdMapping.clear();
		if(modelDBConsistency != null){
			try{
				if(!modelDBConsistency.isDone())	modelDBConsistency.cancel(true);
			} catch (Exception e){};
			modelDBConsistency = null;
		}
		refEntities = null;
		
		try{
			CacheHelper.removeGlobalCache(CACHE_SPACE, null);
		}catch(Exception e){};
		
		state = State.Stopped;
	}
	
	/**
	 * Waits through checkReady, so it throws unless the model reaches Ready or Fragile, and it
	 * answers true only for Fragile.
	 */
	@Override
	public boolean hasSafeMode() {
		checkReady();
		if(state == State.Fragile)  return true;
		return false;
	}

	/**
	 * Returns the live reference error list under ref and, after waiting for the background check,
	 * its difference list under db; it does not go through checkReady.
	 */
	@Override
	public Map<String, Object> getErrors() {
		Map<String, Object> errorMap = new HashMap<String, Object>();
		errorMap.put("ref", refErrorNodes);
		//等待got、db结构一致性校验结果
		try {
			errorMap.put("db", modelDBConsistency.get());
			return errorMap;
		} catch (InterruptedException | ExecutionException e) {
			throw new ERPException("执行GOT<---->DB结构一致性校验错误", e);
		}
	}
	
	/**
	 * The entity type is derived from the id by LayeredGOTEntityManager and only that type's map
	 * is searched; an id whose type is unknown gives null.
	 */
	@Override
	public EntityNode getEntityNode(String entityId) {

		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityType(entityId);
		
		if(entityType != null)
			return entitysMap.get(entityType).get(entityId);

		return null;
	}
	
	/**
	 * Tries the cache first, which returns a copy; on a miss, the stored EntityNode is serialized
	 * and reparsed into a new Element, which is cached before it is returned. Gives null when the
	 * id is unknown or its XML is blank.
	 */
	@Override
	public Element getEntity(String entityId){
		//先从当前节点缓存集合获取
		Element element = getEntityCache(entityId);
		
		if(element != null)	return element;	
		
		//解析原始xml
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityType(entityId);

		if(entityType != null && entitysMap.get(entityType).containsKey(entityId)){
			String xml = entitysMap.get(entityType).get(entityId).asXML();
			if(StringUtils.isNotBlank(xml)){
				element = Dom4jUtils.parserElement(xml);
				putEntityCache(element);
				return element;
			}
		}
		
		return null;
	}
	
	/**
	 * Resolves the name to an id through the per-type mapping, then looks the id up again by its
	 * own type through getEntityNode.
	 */
	@Override
	public EntityNode getEntityNodeByName(EntityType entityType, String entityName){
		String entityId = entityNameIdMapping.get(entityType).get(entityName);
		return getEntityNode(entityId);
	}
	
	/**
	 * Same cache-then-parse path as getEntity, but the type comes from the argument and the id
	 * from the name mapping; an unmapped name gives a null id, for which getEntityCache returns
	 * null and the blank check then stops.
	 */
	@Override
	public Element getEntityByName(EntityType entityType, String entityName){
		String entityId = entityNameIdMapping.get(entityType).get(entityName);
		
		//先从当前节点缓存集合获取
		Element element = getEntityCache(entityId);
		
		if(element != null)	return element;	
		
		//解析原始xml
		if(StringUtils.isNotBlank(entityId) && entitysMap.get(entityType).containsKey(entityId)){
			String xml = getEntityNode(entityId).asXML();
			if(StringUtils.isNotBlank(xml)){
				element = Dom4jUtils.parserElement(xml);
				putEntityCache(element);
				return element;
			}
		}

		return null;
	}
	
	/**
	 * Returns the whole per-type cache map as a read-only view when it exists; otherwise it
	 * resolves each stored id through getEntity and hands the node XML of ids where getEntity
	 * returns null to ParserEntityElementTask. Unlike the no-argument overload, it does not call
	 * checkReady.
	 */
	@Override
	public Map<String, Element> getEntitys(EntityType entityType){
		//先从缓存集合获取
		Map<String, Element> entitysCacheMap = getEntitysCache(entityType);
		
		if(entitysCacheMap != null)	return entitysCacheMap;	
		
		//解析原始xml
		Map<String, Element> entitys = new HashMap<>();
		List<String> xmls = new ArrayList<>();
		for(Iterator<Map.Entry<String, EntityNode>> iterator = entitysMap.get(entityType).entrySet().iterator(); iterator.hasNext();){
			Map.Entry<String, EntityNode> entry = iterator.next();
			Element element = this.getEntity(entry.getKey());
			if(element != null){
				entitys.put(entry.getKey(), element);
			} else {
				xmls.add(entry.getValue().asXML());
			}
		}
		
		//实体元素解析并发分解优化
		entitys.putAll(ExecutorServiceUtils.invoke(new ParserEntityElementTask(xmls)));
		
		return entitys;
	}

	/**
	 * Merges the maps of every type; a key present in two types keeps the element of the type
	 * streamed later.
	 */
	@Override
	public Map<String, Element> getEntitys(){
		checkReady();
		Map<String, Element> entitys = new HashMap<>();
		
		EntityType.stream().forEach(entityType -> {
			entitys.putAll(this.getEntitys(entityType));
		});
		
		return entitys;
	}
	
	/**
	 * Batch add with the same state cycle as initialize. Switching to Initializing turns Fragile's
	 * skip of reference tracking off and makes recordError log rather than throw. postInitializing
	 * re-validates all references even when an addEntity throws and the rest of the batch is
	 * skipped.
	 */
	@Override
	public synchronized void addEntitys(Collection<String> xmls)
	{
		checkReady();
		
		//设置GOT状态
		prepareInitializing();
		
		try{
			xmls.forEach(xml -> addEntity(xml));
		} finally {
			postInitializing();
		}
	}
	
	/**
	 * Parses the XML and refuses a second entity with the same id or the same name in its type; it
	 * then registers the entity in both indexes, records its outgoing references and caches it.
	 * During Initializing the element goes into the per-type cache map; afterwards it goes to the
	 * per-id entry, which also updates the per-type map if one exists.
	 */
	@Override
	public EntityNode addEntity(String xml){
		
		EntityNode entityNode = EntityNode.parse(xml);
		//节点存在性校验
		EntityType entityType = entityNode.getEntityType();
		if(entitysMap.get(entityType).containsKey(entityNode.getId())){
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("%s存在相同Id【%s】实体节点", entityNode.getNodeType(), entityNode.getId()));
		}
		
		if(entityNameIdMapping.get(entityType).containsKey(entityNode.getName())){
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("%s存在相同name【%s】实体节点", entityNode.getNodeType(), entityNode.getName()));
		}
		
		entitysMap.get(entityType).put(entityNode.getId(), entityNode);
		entityNameIdMapping.get(entityType).put(entityNode.getName(), entityNode.getId());
		
		Element entityElement = entityNode.toElement();
		this.addEntity(entityElement);
		
		if(state == State.Initializing) //容器装载等契机，初始化时加载到全量集合一次
			putEntitysCache(entityElement); //putEntitysCache方法内部判断是否启动缓存机制
		else //已经初始化完成，局部操作，确保节点缓存集合一致性
			putEntityCache(entityElement);
		
		return entityNode;
	}
	
	/**
	 * Both XMLs must carry the same id and the entity must already exist. The node and its name
	 * mapping are replaced, the references of the original are withdrawn and those of the current
	 * XML added, and the per-id cache gets the new element.
	 */
	@Override
	public EntityNode updateEntity(String currentEntityXml, String originalEntityXml){
		
		EntityNode currentEntityNode = EntityNode.parse(currentEntityXml);
		EntityNode originalEntityNode = EntityNode.parse(originalEntityXml);
		
		if(!currentEntityNode.getId().equals(originalEntityNode.getId())){
			throw new ERPException(String.format("当前节点【%s】与原始节点【%s】不一致，无法更新", 
					currentEntityNode.getId(), originalEntityNode.getId()));
		}
		
		//节点存在性校验
		EntityType entityType = currentEntityNode.getEntityType();
		if(!entitysMap.get(entityType).containsKey(currentEntityNode.getId())){
			throw new ERPException(String.format("GOT模型中不存在节点【%s】,无法更新", 
					currentEntityNode.getId()));
		}
		
		entitysMap.get(entityType).put(currentEntityNode.getId(), currentEntityNode);
		
		// The old name is removed before the new one is put, so a rename frees the previous name;
		// with an unchanged name this only rewrites the same entry.
		entityNameIdMapping.get(entityType).remove(originalEntityNode.getName());
		entityNameIdMapping.get(entityType).put(currentEntityNode.getName(), currentEntityNode.getId());
		
		this.updateEntity(currentEntityNode.toElement(), originalEntityNode.toElement());
		
		//更新缓存
		putEntityCache(currentEntityNode.toElement());
		
		return currentEntityNode;
	}
	
	/**
	 * Batch removal with the same Initializing-then-postInitializing cycle as addEntitys, so
	 * references left pointing at removed entities are reported once the batch ends.
	 */
	@Override
	public synchronized void removeEntitys(Set<String> entityIds)
	{
		checkReady();
		
		//设置GOT状态
		prepareInitializing();
		
		try{
			entityIds.forEach(entityId -> removeEntity(entityId));
		} finally {
			postInitializing();
		}
		
	}
	
	/**
	 * The element is fetched through getEntity, so its name attribute drives the removal from the
	 * name index; an id that getEntity cannot resolve leaves everything untouched.
	 */
	@Override
	public void removeEntity(String entityId)
	{
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityType(entityId);

		Element entityElement = getEntity(entityId);
		
		if(entityElement != null){
			entitysMap.get(entityType).remove(entityId);
			entityNameIdMapping.get(entityType).remove(entityElement.attributeValue("name"));
			
			this.removeEntity(entityElement);
			
			//清除缓存
			removeEntityCache(entityId);
		}
		
	}
	
	/**
	 * Passes at once in Ready or Fragile; in Initializing it waits for the latch and passes if the
	 * load ended in Ready or Fragile. Stopped, a failed load or an interrupt raises ERPException.
	 */
	private void checkReady(){
		if( !(state == State.Ready || state == State.Fragile)){
			if(state == State.Initializing){
				try {
					//等待初始化结束
					readyLatch.await();
				} catch (InterruptedException e) {
					throw new ERPException("GOT模型不可用", e);
				}
				if(state == State.Ready || state == State.Fragile)	return;
			}
			throw new ERPException("GOT模型状态错误：" + state);
		}
	}
	
	@Override
	public RefEntity getRefEntity(String entityId) {
		// Keyed by the referenced entity id; the record holds the properties that point at that
		// entity.
		return refEntities.get(entityId);
	}

	@Override
	public Collection<RefEntity> getRefEntities() {
		// A read-only view over the live map values, so it reflects later additions and removals.
		return Collections.unmodifiableCollection(refEntities.values());
	}

	/**
	 * True only when some property points at the entity directly; references that target only its
	 * inner nodes are not counted.
	 */
	@Override
	public boolean ifRefExists(String entityId) {
		RefEntity refEntity = getRefEntity(entityId);
		if(refEntity != null && refEntity.getRefEntityPropertys().size() > 0)	return true;

		return false;
	}
	/**
	 * Prunes the RefInner records of the given entity. An inner id is dropped when its RefInner is
	 * absent, has no element, or matches no descendant of entity by id; inside each present
	 * RefInner, properties whose node two levels up has no parent are removed. Removals wait until
	 * each walk ends, so no map is changed while it is iterated.
	 */
	@Override
	public void removeNotExistInner(Element entity){

		if(state == State.Fragile)	return; //容错模式 

		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entity.attributeValue("id"));
		if(refEntity == null || refEntity.getRefInners().size() <= 0) return;

		//1、若innerNode不存在,删除RefInner
		ArrayList<String> list = new ArrayList<String>();
		for (Iterator<String> it = refEntity.getRefInners().keySet().iterator(); it.hasNext();)
		{
			String innerId = it.next();
			RefInner refInner = refEntity.getRefInner(innerId);
			// continue skips the property cleanup for this id, which is already queued for
			// removal.
			if(refInner == null){
				list.add(innerId);
				continue;
			}
			if(refInner.getElement() == null){
				list.add(innerId);
			} else {
				String xpath = String.format(".//*[@id='%s']", innerId);
				Node node = entity.selectSingleNode(xpath);

				if(node == null)	list.add(innerId);
			}
			//2、清理无效数据项
			List<Element> refElements = refInner.getRefInnerPropertys();
			if(refElements != null)	{
				ArrayList<Element> pList = new ArrayList<Element>();
				for (Iterator<Element> it2 = refElements.iterator(); it2.hasNext();)
				{
					Element property = it2.next();
					// A null parent marks a property whose owning node is no longer attached to a
					// tree.
					if(property.getParent().getParent().getParent() == null)
						pList.add(property);
				}
				for (Iterator<Element> it2 = pList.iterator(); it2.hasNext();)
					refInner.removeRefElement(it2.next());
			}
		}
		for (Iterator<String> it = list.iterator(); it.hasNext();)
			refEntity.removeRefInner(it.next());
		return;
	}
	
	/**
	 * Files every Property with a refentityid anywhere under the entity into refEntities; this is
	 * skipped entirely in Fragile.
	 */
	private void addEntity(Element entity){

		if(state == State.Fragile)	return; //容错模式

		String xpath = ".//Property[@refentityid]";
		List<Element> list = entity.selectNodes(xpath);
		for(Element property : list)	addRef(property, false, refEntities);
	}

	/**
	 * Refreshes the stored ids on the entity's own RefEntity and its RefInners from their
	 * elements, then moves references: all of the original's are removed before the current ones
	 * are added, so properties kept between versions end up registered once.
	 */
	private void updateEntity(Element entity, Element orig){

		if(state == State.Fragile)		return;

		RefEntity refEntity = getRefEntity(entity.attributeValue("id"));
		if(refEntity != null){
			refEntity.setEntityId(entity.attributeValue("id"));
			if(refEntity.getRefInners().size() > 0){
				for (Iterator<Map.Entry<String, RefInner>> it = refEntity.getRefInners().entrySet().iterator(); it.hasNext();){
					Map.Entry<String, RefInner> entry = it.next();
					RefInner refInner = entry.getValue();
					Element innerElement = refInner.getElement();
					if(innerElement != null)	refInner.setRefInnerId(innerElement.attributeValue("id"));
				}
			}
		}
		
		String xpath = ".//Property[@refentityid]";
		List<Element> list = orig.selectNodes(xpath);
		for(Element property : list)	removeRef(property);
		
		addEntity(entity);
	}

	/**
	 * Withdraws the references this entity makes, then drops the RefEntity keyed by its own id,
	 * which held the references made to it.
	 */
	private void removeEntity(Element entity){

		if(state == State.Fragile)	return; //容错模式

		String xpath = ".//Property[@refentityid]";
		List<Element> list = entity.selectNodes(xpath);
		for(Element property : list)	removeRef(property);

		refEntities.remove(entity.attributeValue("id"));
	}
	
	/**
	 * Finds or creates the RefEntity for refentityid, then files the property under a RefInner
	 * when it has a refinnerid, otherwise directly on the RefEntity. A property already filed is
	 * reported through recordError instead of being added twice.
	 */
	private void addRef(Element property, boolean isInit, Map<String, RefEntity> refEntities){
		
		Attribute attribute = property.attribute("refentityid");
		// Outside Initializing, recordError throws and so stops the method here.
		if (attribute == null){
			String errorInfo = new StringBuilder("addRef error property miss refentityid").append(property.asXML()).toString();
			recordError(isInit, property, errorInfo);
		}
		
		String refentityid = property.attributeValue("refentityid");
		RefEntity refEntity = refEntities.get(refentityid);
		// Double-checked creation under the map's monitor, so threads loading different types in
		// parallel share one RefEntity per id and no property lands on a discarded copy.
		if(refEntity == null){
			synchronized (refEntities) {
				refEntity = refEntities.get(refentityid);
				if(refEntity == null){
					refEntity = new RefEntity(refentityid);
					refEntities.put(refentityid, refEntity);
				}
			}
		}
		
		// Only in Ready is the target checked at once; during Initializing a target may still load
		// later, and postInitializing checks every target.
		if(state == State.Ready && refEntity.getEntityNode() == null){
			Element node = property.getParent().getParent();
			String errorInfo = String.format("addRef error: %s,%s,%s", node.getName(), node.attributeValue("name"), refentityid);
			recordError(isInit, property, errorInfo);
			return; //异常容错
		}
		
		if(property.attribute("refinnerid") != null){
			//若refinnerid存在
			String refinnerId = property.attributeValue("refinnerid");
			RefInner refInner = refEntity.getRefInner(refinnerId);
			// The same double-checked creation, locked on the RefEntity, gives one RefInner per
			// inner id.
			if(refInner == null){
				synchronized (refEntity) {
					refInner = refEntity.getRefInner(refinnerId);
					if(refInner == null){
						refInner = new RefInner(refEntity, refinnerId);
						if(state == State.Ready && refInner.getRefInnerNode() == null){
							String errorInfo = String.format("addRef Inner error: %s,%s,%s,%s", property.getParent().getParent().getName(), 
									property.getParent().getParent().attributeValue("name"), refentityid, refinnerId);
							recordError(isInit, property, errorInfo);
						}
						refEntity.putRefInner(refinnerId, refInner);
					}
				}
			}
			if(refInner.containsRefElement(property)){
				String errorInfo = String.format("addRef Inner error property duplicate：%s", 
						GOTHelper.getPropertyPath(property));
				recordError(isInit, property, errorInfo);
			} else {
				refInner.addRefElement(property);
			}
		} else {
			if(refEntity.containsRefElement(property)){
				Element entityElement = GOTHelper.getEntityElement(property);
				String errorInfo = String.format("addRef error property duplicate: %s  %s  %s ", 
						entityElement.getName(), entityElement.attributeValue("id"), GOTHelper.getPropertyPath(property));
				recordError(isInit, property, errorInfo);
			}
			else
				refEntity.addRefElement(property);
		}
	}

	/**
	 * Reverse of addRef. An unknown refentityid is tolerated with a warning, silent while
	 * Initializing; an absent RefInner or an unlisted inner property is ignored; an unlisted
	 * direct property logs a warning with a stack trace. A property without refentityid throws in
	 * every state.
	 */
	private void removeRef(Element property){
		
		Attribute attribute = property.attribute("refentityid");
		if (attribute == null){
			throw new RuntimeException(new StringBuilder("addRef error property miss refentityid").append(property.asXML()).toString());
		}
		String refentityid = property.attributeValue("refentityid");
        RefEntity refEntity = refEntities.get(refentityid);
		if(refEntity == null){
			//运行错误容错
			if(state != State.Initializing){
				log.warn(new StringBuilder("removeRef error: ").append(property.getParent().getParent().getName()).append(",")
						.append(property.getParent().getParent().attributeValue("name")).append(",")
						.append(refentityid).toString());
			}
			return;
		}
		
		if(property.attribute("refinnerid") != null){
			
			String refinnerid = property.attributeValue("refinnerid");
			RefInner refInner = refEntity.getRefInner(refinnerid);
			if(refInner != null){
				if(!refInner.containsRefElement(property)) return;
				
				refInner.removeRefElement(property);
			}
		} else {
			if(!refEntity.containsRefElement(property)){
				//运行错误容错
				log.warn(new StringBuilder("removeRef error property not in list: ").append(property.getParent().getParent().getName()).append(",")
						.append(property.getParent().getParent().attributeValue("name")).append(",")
						.append(refentityid).toString(), new Exception());
				return;
			}
			
			refEntity.removeRefElement(property);
		}
	}
	

	/**
	 * Errors are collected for postInitializing's state choice only while Initializing; in any
	 * other state the error aborts the caller with a RuntimeException.
	 */
	private void recordError(boolean isInit, Element property, String errorInfo) {

		if(state == State.Initializing){
			log.error(errorInfo);
			refErrorNodes.add(new RefErrorItemVO(property, errorInfo));
		} else {
			throw new RuntimeException(errorInfo);
		}
	}

	/**
	 * Dumps the reference graph as a refEntities document: for each referenced id, the resolved
	 * entity id or the text null, and each referring property with its entity id, owning node id
	 * and Name, and likewise for every RefInner.
	 */
	@Override
	public Document printRefEntitys() {
		Document doc = 	DocumentHelper.createDocument();
		Element eRefEntities = doc.addElement("refEntities");
			for(Iterator<String> iterator = refEntities.keySet().iterator();iterator.hasNext();){
			String entityId = iterator.next();
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
			Element eRefEntity = eRefEntities.addElement("refEntity");
			eRefEntity.addAttribute("entityId", entityId);
			if(refEntity != null){
				Element eRefEntity_element = eRefEntity.addElement("element");
				if(refEntity.getEntityNode() == null)
					eRefEntity_element.addAttribute("entityId", "null");
				else
					eRefEntity_element.addAttribute("entityId", refEntity.getEntityNode().getId());

				Element eRefEntity_refElement = eRefEntity.addElement("refElement");
				List<Element> refElements = refEntity.getRefEntityPropertys();
				for(Element property : refElements){
					Element eProperty = eRefEntity_refElement.addElement("property");
					eProperty.addAttribute("entityId", GOTHelper.getEntityElement(property).attributeValue("id"));
					eProperty.addAttribute("innerId", property.getParent().getParent().attributeValue("id"));
					eProperty.addAttribute("propertyName", property.elementText("Name"));
				}

				if(refEntity.getRefInners().size() > 0){
					Element eRefInners = eRefEntity.addElement("refInners");
					for (Iterator<String> it = refEntity.getRefInners().keySet().iterator(); it.hasNext();)
					{
						String innerId = it.next();
						RefInner refInner = refEntity.getRefInner(innerId);

						Element eRefInner = eRefInners.addElement("refInner");
						eRefInner.addAttribute("innerId", innerId);

						Element eRefInner_element = eRefInner.addElement("element");
						if(refInner == null || refInner.getElement() == null)
							eRefInner_element.addAttribute("id", "null");
						else
							eRefInner_element.addAttribute("id", refInner.getElement().attributeValue("id"));

						Element eRefInner_refElement = eRefInner.addElement("refElement");
						List<Element> innerRefElements = refInner.getRefInnerPropertys();
						for(Element property : innerRefElements){
							Element eProperty = eRefInner_refElement.addElement("property");
							eProperty.addAttribute("entityId", GOTHelper.getEntityElement(property).attributeValue("id"));
							eProperty.addAttribute("innerId", property.getParent().getParent().attributeValue("id"));
							eProperty.addAttribute("propertyName", property.elementText("Name"));
						}
					}
				}
			}
		}

		return doc;
	}
	
	/*************************************缓存策略*************************************************/
	
	/**
	 * 获取缓存中指定节点
	 * @param entityId
	 */
	private Element getEntityCache(String entityId){
		
		// Blank ids, including the null from an unmapped name, never reach the cache.
		if(StringUtils.isBlank(entityId))	return null;
		
		// Two levels: the per-id entry first, then the per-type map, whose type GOTDom4jUtils
		// derives from the id.
		Element cacheElement = (Element) CacheHelper.getGlobalCache(CACHE_SPACE, entityId);
		if(cacheElement == null){
			//查找分类集合
			EntityType entityType = GOTDom4jUtils.getEntityType(entityId);
			Map<String, Element> entitysCache = getEntitysCache(entityType);
			if(entitysCache != null) cacheElement = entitysCache.get(entityId);
		}
			
		if(cacheElement != null){
			// A hit is written back to the per-id entry, so later lookups are served from the
			// first level.
			putEntityCache(cacheElement);
			return DocumentHelper.createDocument(cacheElement.createCopy()).getRootElement(); //返回克隆对象，避免调用方修改缓存节点
		}
		return null;
	}
	
	/**
	 * 获取GOT指定实体缓存集合
	 * @param entityType
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Element> getEntitysCache(EntityType entityType){
		// The view is read-only for callers, while addEntity and putEntityCache keep writing into
		// the underlying map.
		Map<String, Element> entityTypesCache = (Map<String, Element>) CacheHelper.getGlobalCache(CACHE_SPACE, entityType);
		if(entityTypesCache != null)
			return Collections.unmodifiableMap(entityTypesCache);
		return null;
	}
	
	/**
	 * 缓存GOT全量集合
	 * @param entityElement
	 */
	@SuppressWarnings("unchecked")
	private void putEntitysCache(Element entityElement){
		//判断是否启动缓存机制
		if(!cache)	return;
		
		EntityType entityType = GOTDom4jUtils.getEntityType(entityElement.attributeValue("id"));
		// Double-checked creation under cacheLock, so parallel type loads share one
		// ConcurrentHashMap per type; it is stored once with cacheExpire and afterwards filled in
		// place.
		Map<String, Element> entityTypeCache = (Map<String, Element>)CacheHelper.getGlobalCache(CACHE_SPACE, entityType);
		if(entityTypeCache == null){
			synchronized(cacheLock) {
				entityTypeCache = (Map<String, Element>) CacheHelper.getGlobalCache(CACHE_SPACE, entityType);
				if(entityTypeCache == null){
					//创建新的GOT实体分类缓存集合  ConcurrentHashMap
					entityTypeCache = new ConcurrentHashMap<>();
					CacheHelper.putGlobalCache(CACHE_SPACE, entityType, entityTypeCache, cacheExpire);
				}
			}
		}
	
		entityTypeCache.put(entityElement.attributeValue("id"), entityElement);
	}
	
	/**
	 * 缓存GOT单点实体
	 * @param entityElement
	 */
	@SuppressWarnings("unchecked")
	private void putEntityCache(Element entityElement){
		//判断是否启动缓存机制
		if(!cache)	return;
		
		// Writes the per-id entry and, if the per-type map exists, updates it too, so
		// getEntitys(type) does not return the element replaced here.
		CacheHelper.putGlobalCache(CACHE_SPACE, entityElement.attributeValue("id"), entityElement, cacheExpire);
		
		//同步更新分类缓存集合
		Map<String, Element> entitysCache = (Map<String, Element>) CacheHelper.getGlobalCache(CACHE_SPACE, GOTDom4jUtils.getEntityType(entityElement.attributeValue("id")));
		if(entitysCache != null)
			entitysCache.put(entityElement.attributeValue("id"), entityElement);
	}
	
	/**
	 * 移除缓存节点
	 * @param entityId
	 */
	private void removeEntityCache(String entityId){
		// Runs even when caching is off, and removes both the per-id entry and the per-type map
		// entry.
		CacheHelper.removeGlobalCache(CACHE_SPACE, entityId);
		
		//从缓存集合中移除
		@SuppressWarnings("unchecked")
		Map<String, Element> entitysCache = (Map<String, Element>) CacheHelper.getGlobalCache(CACHE_SPACE, GOTDom4jUtils.getEntityType(entityId));
		if(entitysCache != null && entitysCache.containsKey(entityId))
			entitysCache.remove(entityId);
	}
	
	/**
	 * Fork/join parser that keys each parsed element by its id attribute. Lists longer than 20 are
	 * halved and both halves forked before joining; for example 50 documents split into 25 and 25,
	 * then each into 12 and 13, which are parsed directly.
	 */
	class ParserEntityElementTask extends RecursiveTask<Map<String, Element>>{
		List<String> xmls = new ArrayList<>();
		ParserEntityElementTask(Collection<String> xmls) {
			// Copies the given collection, so the subList views handed over by the parent become
			// independent lists.
			this.xmls.addAll(xmls);
		}
		@Override
		protected Map<String, Element> compute() {
			Map<String, Element> entityElements = null;
			if(xmls.size() <= 20){ //设置任务粒度
				entityElements = new HashMap<>();
				for(String xml : xmls){
					Element element = Dom4jUtils.parserElement(xml);
					entityElements.put(element.attributeValue("id"), element);
				}
				return entityElements;
			}
			
			ParserEntityElementTask leftTask = new ParserEntityElementTask(xmls.subList(0, xmls.size() / 2)); 
			leftTask.fork(); 
			
			ParserEntityElementTask rightTask = new ParserEntityElementTask(xmls.subList(xmls.size() / 2, xmls.size()));
			rightTask.fork();
			
			entityElements = leftTask.join();
			// The left result map is reused for the merge; an id present in both halves keeps the
			// right half's element.
			entityElements.putAll(rightTask.join());
			
			return entityElements;
		}
	}
	
}
