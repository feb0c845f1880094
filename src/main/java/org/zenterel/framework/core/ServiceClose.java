package org.zenterel.framework.core;

/**
 * Passed to a service's init. autoclose true marks that ServiceFactoryImpl opened it.
 */
public class ServiceClose {
	// 모듈이 자동생성모듈인지 아닌지 판단하는 키 값
	protected boolean autoclose = false;
}
