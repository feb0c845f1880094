/*
 * Declares the operations an action object offers its callers: test mode and its result, writing
 * output, views, includes, redirects and file sends, bean and parameter binding, encodings and XML
 * or JSON content type, HTTP status, restful link and step checks, a named model container, error
 * and failure flags with optional messages, and start and finish calls for the action and for each
 * method. Every method here except setTestMode and getTestResult declares a checked Exception.
 */
package org.zenterel.framework.core.hs;

import org.zenterel.framework.core.RequestObject;

/**
 * 应用模块ACTION层核心接口，提供公共的ACTION操作方法（所有后续action中可调用）
 */
public interface ZenteRelActionInterface {

	/*
	 * PUBLIC INTERFACE
	 */

	/**
	 * 设置Action测试模式
	 * 
	 * @param request
	 * @return void
	 */
	public void setTestMode(RequestObject request);

	/**
	 * Returns the String result that goes with test mode set by setTestMode.
	 */
	public String getTestResult();

	/*
	 * HTTP METHOD INTERFACE
	 */

	/**
	 * 打印输出
	 * 
	 * @param str
	 */
	public void toPrint(String str) throws Exception;

	/**
	 * Overload of toPrint that takes any object rather than a string.
	 */
	public void toPrint(Object o) throws Exception;

	/**
	 * Takes one string value; unlike the other output calls, it has no comment of its own.
	 */
	public void toView(String val) throws Exception;

	/**
	 * 动态包含内容
	 */
	public void toInclude(String url) throws Exception;

	/**
	 * 重定向
	 */
	public void toRedirect(String url) throws Exception;

	/**
	 * 文件下载
	 */
	public void toMove(String path) throws Exception;

	/**
	 * Overloads of toMove that also take a file name, and then a field and an original name.
	 */
	public void toMove(String path, String filename) throws Exception;

	public void toMove(String path, String filename, String field, String orgName)
			throws Exception;

	/**
	 * Takes and returns an Object, so callers cast the result.
	 */
	public Object toBean(Object o) throws Exception;

	/**
	 * Takes one string for a parameter set, while the setParam overloads take a single string or
	 * an array.
	 */
	public void setParamSet(String str) throws Exception;

	public void setParam(String str) throws Exception;

	public void setParam(String[] str) throws Exception;

	/**
	 * 设置输出编码
	 */
	public void setEncode(String encode) throws Exception;

	/**
	 * 设置请求获取编码
	 */
	public void setDecode(String decode) throws Exception;

	/**
	 * 设置输出内容类型 XML 输出
	 */
	public void setDocumentXML() throws Exception;

	/**
	 * 设置输出内容类型 JSON 输出
	 */
	public void setDocumentJSON() throws Exception;

	/**
	 * Takes the status as a plain int.
	 */
	public void setHttpStatus(int status) throws Exception;

	/**
	 * 获得内部连接 RESTFUL MODEL
	 */
	public String getLink(int index) throws Exception;

	/**
	 * Each restful check takes an int step and returns a boolean.
	 */
	public boolean isRestfulList(int step) throws Exception;

	public boolean isRestfulInsert(int step) throws Exception;

	public boolean isRestfulView(int step) throws Exception;

	public boolean isRestfulUpdate(int step) throws Exception;

	public boolean isRestfulDelete(int step) throws Exception;

	/**
	 * 添加输出变量容器
	 */
	public void addModel(String name, Object value, boolean fetch)
			throws Exception;

	/**
	 * 添加输出变量容器
	 */
	public void addModel(String name, Object value) throws Exception;

	/**
	 * 获得输出变量容器
	 */
	public Object getModel(String name) throws Exception;

	/**
	 * 获得错误标识
	 */
	public boolean isError() throws Exception;

	/**
	 * Pairs with isError; setError comes with and without a message.
	 */
	public String getError() throws Exception;

	public void setError() throws Exception;

	public void setError(String error) throws Exception;

	/**
	 * 获得失败标识
	 */
	public boolean isFailure() throws Exception;

	/**
	 * Pairs with isFailure; the overload below takes a failure message.
	 */
	public String getFailure() throws Exception;

	/**
	 * 设置失败标识
	 */
	public void setFailure() throws Exception;

	public void setFailure(String failure) throws Exception;

	/**
	 * 初始化 ACTION 运行状态
	 */
	public Boolean StartAction() throws Exception;

	/**
	 * 初始化 METHOD 运行状态
	 */
	public Boolean StartMethod() throws Exception;

	/**
	 * 终止 METHOD 运行状态
	 */
	public void FinishMethod() throws Exception;

	/**
	 * 终止 ACTION 运行状态
	 */
	public void FinishAction() throws Exception;

}
