/*
 * Answers /hello.do with "Hello, " and the name request value, passing World as the default.
 */
package zenterel.example;

import org.zenterel.framework.web.ZenteRelAction;
import org.zenterel.framework.web.annotation.Link;

/**
 * 예제 : /hello.do?name=Ada -> Hello, Ada
 */
public class HelloAction extends ZenteRelAction {

	@Link("/hello.do")
	public String doHello() throws Exception {
		return "Hello, " + ro.getString("name", "World");
	}
}
