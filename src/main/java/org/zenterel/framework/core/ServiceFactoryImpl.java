/*
 * Wraps each call on a CGLIB proxy so the service's own init runs before it and its close after
 * it, with close given a rollback flag and any thrown error. Both are found by reflection on the
 * proxy and pass through this interceptor again; calls named init, close, getDatabase and finalize
 * skip the wrapping and go straight to the real method, which also keeps them from recursing.
 */
package org.zenterel.framework.core;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.zenterel.framework.core.hs.TrackingMap;

/**
 * 모듈 commit/rollback 자동처리를 위한 콜백 기능
 */
class ServiceFactoryImpl implements MethodInterceptor {
	public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		Boolean rollback = null;
		Throwable throwable = null;
		
		String methodname = method.getName();
		
		// The method name and its comma-joined parameter type names, e.g. "find:java.lang.String,int",
		// so init and close can tell methods and overloads apart.
		StringBuilder methodparamtype = new StringBuilder(methodname).append(":");
		Class paramClass[] = method.getParameterTypes();
		for(int i=0; i < paramClass.length; i++) {
			if(i>0) {
				methodparamtype.append(",");
			}
			methodparamtype.append(paramClass[i].getName());
		}
		
		Object return_obj;
		try {
			if(!(methodname.equals("init") 
					|| methodname.equals("close") 
					|| methodname.equals("getDatabase")
					|| methodname.equals("finalize"))
			) {
				// Records the class name up to its first '$', dropping the proxy suffix, plus the
				// method name.
				TrackingMap.capture("D", "S", obj.getClass().getName().split("[$$]")[0] +"."+methodname, "", "");
				
				ServiceClose serviceclose = new ServiceClose();
				serviceclose.autoclose = true;
	
				Class[] paramTypes = {ServiceClose.class, String.class};
				Method md = obj.getClass().getMethod("init", paramTypes);
				// A failure inside init arrives wrapped in InvocationTargetException, is caught
				// below and still leads to close with rollback true.
				md.invoke(obj, serviceclose, methodparamtype.toString());
			}
			
			return_obj = proxy.invokeSuper(obj, args);
		} catch (Throwable e) {
			throwable = e;
			// On success rollback stays null, not false. Errors roll back as Exceptions do.
			rollback = new Boolean(true);
	
			throw e;
		} finally {
			try {
				if(!(methodname.equals("init") 
						|| methodname.equals("close") 
						|| methodname.equals("getDatabase")
						|| methodname.equals("finalize"))
				) {
					Class[] paramTypes = {Boolean.class, Throwable.class, String.class};
					Method md = obj.getClass().getMethod("close", paramTypes);
					// close must be public with exactly these parameter types; the nested finally
					// records the closing entry even when close fails.
					md.invoke(obj, rollback, throwable, methodparamtype.toString());
				}
			} finally {
				if(!(methodname.equals("init") 
						|| methodname.equals("close") 
						|| methodname.equals("getDatabase")
						|| methodname.equals("finalize"))
				) {
					TrackingMap.capture("D", "E", "", "", "");
				}
			}
		}
		return return_obj;
	}
}
