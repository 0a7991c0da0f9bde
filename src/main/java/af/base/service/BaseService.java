package af.base.service;

import af.base.dao.BaseDao;
import af.base.util.Easy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/*
 * 
 * 
 * 对象的逻辑存取访问
 * 
 */
public class BaseService extends Easy{
	//为了方便使用，总是直接注入mainDao
	@Autowired
	@Qualifier("main.baseDao")
	protected BaseDao mainDao;
}
