/*
 * Static registry that maps each service interface to one shared implementation instance, created
 * when the class loads.
 */
package kd.scm.sou.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.scm.sou.service.ISouInquiryRelationService;
import kd.scm.sou.service.ISouToCompareValidateService;
import kd.scm.sou.service.impl.SouInquiryRelationServiceImpl;
import kd.scm.sou.service.impl.SouToCompareValidateServiceImpl;

/**
 * 寻源服务工厂：按接口返回注册的实现
 */
public class ServiceFactory {

	private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

	static {
		SERVICES.put(ISouInquiryRelationService.class, new SouInquiryRelationServiceImpl());
		SERVICES.put(ISouToCompareValidateService.class, new SouToCompareValidateServiceImpl());
	}

	/**
	 * Returns null for an interface that is not registered. Callers cast the result, and all
	 * callers share the same instance.
	 */
	public static Object getService(Class<?> iface) {
		return SERVICES.get(iface);
	}
}
