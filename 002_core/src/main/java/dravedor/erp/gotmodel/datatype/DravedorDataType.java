/*
 * Maps a data type kind to the string it stands for; TypeComponent gives Component.
 */
package dravedor.erp.gotmodel.datatype;

/**
 * 数据类型实体的type属性值
 */
public enum DravedorDataType {
	TypeComponent("Component");

	private final String value;

	DravedorDataType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
