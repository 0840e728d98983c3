/*
 * Starts the SDK's singletons and the core crawler provider, and reaches the point and sensor
 * modules only through reflection. Before invoking, the code checks that the Method it found is
 * not null. Class and Method lookups go through two caches keyed by name. Each reflective call is
 * gated by a build-flavor string comparison and wrapped so that failures are logged or swallowed.
 */
package com.pingan.pad.skyeye.data.core;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class ModuleLoader {
  private static final HashMap<String, Class> classCache = new HashMap<>();
  private static final HashMap<String, Method> methodCache = new HashMap<>();

  // Kick off all modules
  static void initModules() {
    // Calling each getInstance forces that class to initialise; a throw here is swallowed, so
    // initCoreModules still runs.
    try {
      ApiModule.init();
      EventTracker.getInstance();
      ErrorReporter.getInstance();

      DataSubmitter.getInstance();
      HrxUploader.getInstance();
    } catch (Throwable t) {
      // ignored
    }

    initCoreModules();

    // Only for the HCZ flavor; this build is HRX
    if ("HCZ".equals("HRX")) {
      try {
        final String sensorModuleClass = "com.pingan.pad.skyeye.sensor.SkyEyeSensorModule";
        Method m = findMethod(sensorModuleClass, "loadModule");
        if (m != null) {
          ReflectionHelper.invokeMethod(m, null);
        }
      } catch (Throwable t) {
        SkyLog.logError(t);
      }
    }
  }

  private static void initCoreModules() {
    CrawlerProvider.getProvider().init();
  }

  static void loadPointModule() {
    if (!isEnabled()) { return; }

    try {
      if ("PH".equals("HRX")) {
        SdkConfig.sessionTimeout = 10000;
      }

      Method m = findMethod("com.pingan.pad.skyeye.point.SkyEyePointModule", "loadModule");
      if (m != null) {
        ReflectionHelper.invokeMethod(m, null);
      }
    } catch (Throwable throwable) {
    }
  }

  static void triggerPoint(String event, String label, Map<String, Object> initialParams) {
    if (!isEnabled()) { return; }

    // 仅当包含 userid 或 mno 字段时才允许触发埋点
    boolean canTrigger = (null != initialParams)
            && (initialParams.containsKey("userid") || initialParams.containsKey("mno"));
    // Only a non-null map holding "userid" or "mno" gets through, for example {"mno": "x"};
    // otherwise the call is dropped without logging.
    if (!canTrigger) { return; }

    try {
      Method m = findMethod("com.pingan.pad.skyeye.point.SkyEyePointModule", "pointTrigger", String.class, String.class, Map.class);
      if (m != null) {
        ReflectionHelper.invokeMethod(m, null, event, label, initialParams);
      }
    } catch (Throwable t) {
      SkyLog.logError(t);
    }
  }

  private static Class findClass(String className) {
    // A null result is cached too, so a class that failed to load is never looked up again.
    if (!classCache.containsKey(className)) {
      Class clazz = ReflectionHelper.loadClass(className);
      classCache.put(className, clazz);
    }
    return classCache.get(className);
  }

  private static Method findMethod(String className, String methodName, Class... parameterTypes) {
    // The key ignores parameterTypes, so two overloads with one name share whichever Method was
    // found first.
    String methodKey = className + "_" + methodName;

    if (!methodCache.containsKey(methodKey)) {
      Class clazz = findClass(className);
      // When the class is missing nothing is cached under methodKey, so later calls repeat this
      // check against the cached null class.
      if (clazz != null) {
        Method method = ReflectionHelper.findMethod(clazz, methodName, parameterTypes);
        methodCache.put(methodKey, method);
      }
    }
    return methodCache.get(methodKey);
  }

  // Flavor check fixed at build time
  private static boolean isEnabled() {
    return "JGJ".equals("HRX")
            || "PH".equals("HRX");
  }
}
