package org.zenterel.framework.core;

import net.sf.cglib.proxy.Enhancer;

/**
 * 서비스 생성 : ServiceFactoryImpl 을 붙인 cglib 프록시를 돌려준다.
 * 호출마다 getDatabase() 의 연결을 끝에서 commit/close 하고, 예외면 rollback 한다.
 * MyService service = ServiceFactory.getInstance(MyService.class);
 */
public class ServiceFactory {
	public static <T extends ZenteRelService> T getInstance(Class<T> service) {
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(service);
		enhancer.setCallback(new ServiceFactoryImpl());
		return service.cast(enhancer.create());
	}
}
