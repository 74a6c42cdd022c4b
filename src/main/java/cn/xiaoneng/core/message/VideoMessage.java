package cn.xiaoneng.core.message;

/**
 * 视频消息实体类。
 * <p>
 * 封装视频消息的状态码（{@code code}）、消息内容（{@code message}）和级别（{@code level}）。
 *
 */
public class VideoMessage {
	
	/**
	 * Plain holder; code and message start null, level at zero.
	 */
	public String code;
	
	public String message;
	
	public int level;
}
