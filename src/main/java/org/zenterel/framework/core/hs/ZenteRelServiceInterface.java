/*
 * Declares a service that init binds to a ServiceClose and a type string. It hands out DataBase
 * connections by default, by index, by name, or by name and source. close takes a Boolean outcome,
 * a Throwable and a string.
 */
package org.zenterel.framework.core.hs;

import org.zenterel.framework.core.DataBase;
import org.zenterel.framework.core.ServiceClose;

/**
 * 多数据源服务接口，以共用事务方式操作多个数据库
 */
public interface ZenteRelServiceInterface {

	public void init(ServiceClose conn, String type);

	/**
	 * 取得默认数据库连接
	 * 
	 * @return DataBase
	 */
	public DataBase getDatabase() throws Exception;

	/**
	 * 取得指定数据库连接
	 * 
	 * @return DataBase
	 */
	public DataBase getDatabase(int index) throws Exception;

	/**
	 * 取得指定数据库连接
	 * 
	 * @return DataBase
	 */
	public DataBase getDatabase(String name) throws Exception;

	/**
	 * 取得指定数据库连接
	 * 
	 * @return DataBase
	 */
	public DataBase getDatabase(String name, String source) throws Exception;

	/**
	 * Every DataBase getter and close declare a checked Exception; init does not.
	 */
	public void close(Boolean isOk, Throwable e, String st) throws Exception;

}
