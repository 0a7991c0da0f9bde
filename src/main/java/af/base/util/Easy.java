package af.base.util;

/**
 * BaseService的父类
 */
public class Easy {
}
