package cn.xiaoneng.core.message;

/**
 * 语音消息实体类。
 * <p>
 * 封装语音消息的名称和计数。
 *
 */
public class VoiceMessage {
	
	/**
	 * Plain holder; name starts null and count at zero.
	 */
	public String name;
	
	public int count;
}
