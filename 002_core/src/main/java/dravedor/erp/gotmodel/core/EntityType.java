/*
 * The entity kinds, named exactly like entity XML root elements; stream() gives them in
 * declaration order.
 */
package dravedor.erp.gotmodel.core;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * 实体类型，即实体XML根节点名称
 */
public enum EntityType {
	Enum, DataType, Table, Form, MenuItem, Menu, Class, Report;

	public static Stream<EntityType> stream() {
		return Arrays.stream(values());
	}
}
