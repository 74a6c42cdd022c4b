package cn.xiaoneng.core.message;

/**
 * 路由配置类。
 * <p>
 * 包含路由类型（{@code type}）、目标类（{@code targetClass}）、
 * 标签（{@code label}）和优先级（{@code priority}）。
 *
 */
public class Route {

    /**
     * Plain holder; every field starts as zero or null until set.
     */
    public int type = 0;
    public Class<?> targetClass = null;
    public String label = null;
    public int priority = 0;

}
