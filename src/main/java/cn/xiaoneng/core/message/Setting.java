package cn.xiaoneng.core.message;

/**
 * 设置类。
 * <p>
 * 封装配置项数据，包括设置名称（{@code name}）、配置类型（{@code type}）、
 * 配置值（{@code value}），以及是否启用（{@code enabled}）、是否可见（{@code visible}）、
 * 是否必填（{@code required}）等标志位。
 *
 */
public class Setting {

	/**
	 * Plain holder; the three flags stay false until the caller sets them.
	 */
	public String name;
	public int type;
	public String value;
	/**
	 * 是否可以使用
	 */
	public boolean enabled;
	/**
	 * 是否可见
	 */
	public boolean visible;
	/**
	 * 是否必填
	 */
	public boolean required;
}
