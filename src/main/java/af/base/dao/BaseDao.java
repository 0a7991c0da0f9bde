package af.base.dao;

/**
 * 注入到BaseService.mainDao的bean（main.baseDao）的类型
 */
public class BaseDao {
}
