/*
 * Callback pair that receives a reflected call's target, method and arguments, once without and
 * once with its result.
 */
package com.pingan.pad.skyeye.data.core;

import java.lang.reflect.Method;

public interface InvocationListener {
	public void onInvoke(Object obj, Method method, Object[] args);

	public void onInvokeResult(Object obj, Method method, Object[] args, Object result);
}
