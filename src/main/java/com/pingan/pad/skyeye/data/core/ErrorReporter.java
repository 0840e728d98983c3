/*
 * Turns hub events whose apiType is 5 into stored crash text: handleEvent filters them,
 * reportThrowable reads "throwable" and "occurTime", and saveThrowable trims the text, saves it
 * with a timestamp and asks DataSubmitter to schedule the next submission.
 */
package com.pingan.pad.skyeye.data.core;

import java.util.HashMap;

// Error report
class ErrorReporter extends AsyncSender<HrxAnalytics.EventMessage> {
  private Module store;

  public static ErrorReporter getInstance() {
    return Holder.INSTANCE;
  }

  // Registers the singleton with the component registry
  static {
    // Calling getInstance here loads Holder, which runs the constructor, so registration happens
    // once when this class is initialised; a failure is only logged.
    try {
      ComponentRegistry.getInstance().register(ErrorReporter.getInstance());
    } catch (Throwable t) {
      SkyLog.logError(t);
    }
  }

  private ErrorReporter() {
    store = HrxAnalytics.ServiceFactory.createService(1);
  }

  static class Holder {
    public static final ErrorReporter INSTANCE = new ErrorReporter();
  }

  void reportThrowable(HashMap<String, Object> params) {
    try {
      if (params.containsKey("throwable")) {
        if (params.containsKey("occurTime")) {
          saveThrowable((String) params.get("throwable"), String.valueOf(params.get("occurTime")));
        } else {
          saveThrowable((String) params.get("throwable"), "");
        }
      }
    } catch (Throwable t) {
      SkyLog.logError(t);
    }
  }

  @Override
  public void handleEvent(HrxAnalytics.EventMessage event) {
    dispatchApiEvent(event);
  }

  private final void dispatchApiEvent(HrxAnalytics.EventMessage event) {
    if (event == null || event.params == null) {
      return;
    }

    // A missing apiType becomes the text "null", and parseInt then throws NumberFormatException
    // out of handleEvent.
    int apiType = Integer.parseInt(String.valueOf(event.params.get("apiType")));

    if (apiType != 5)
      return;

    reportThrowable(event.params);
  }

  /**
   * 保存异常日志（最多 5000 个字符），并触发提交
   *
   * @param throwable 异常文本
   * @param time 毫秒为单位，空表示用默认的时间
   */
  final void saveThrowable(String throwable, String time) {
    if (throwable == null || time == null) { return; }

    // A blank time means now; a non-numeric time throws, which reportThrowable catches and logs.
    long timestamp = (time.trim().isEmpty()) ? System.currentTimeMillis() : Long.valueOf(time);

    // For example, text of 7000 characters keeps only its first 5000.
    if (throwable.length() > 5000) {
      throwable = throwable.substring(0, 5000);
    }

    store.saveError(timestamp, throwable);
    DataSubmitter.getInstance().scheduleNext(false);
  }
}
