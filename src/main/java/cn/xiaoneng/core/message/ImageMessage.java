/*
 * Plain holder pairing a key and value string with a count.
 */
package cn.xiaoneng.core.message;

/**
 * 图片消息实体类。
 * <p>
 * 封装图片消息的键值对信息和计数。
 *
 */
public class ImageMessage {

	public String key = null;
	
	public String value = null;
	
	public int count = 0;
}
