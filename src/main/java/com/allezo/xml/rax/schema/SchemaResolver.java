package com.allezo.xml.rax.schema;

/**
 * 用户可以用于实现XSD schema解决方案.
 */
public interface SchemaResolver {
	/**
	 * 回调方法.
	 * @param namespaceURI 需要加载的XSD schema的命名空间
	 * @param locationHint XSD schema在命名空间中的位置提示
	 * @param baseURI 当前XSD schema的位置
	 * @return null：未能解决XSD schema
	 *	       非null: XSD schema内容
	 */
	public byte[] resolveSchema(String namespaceURI, String locationHint, String baseURI);
}
