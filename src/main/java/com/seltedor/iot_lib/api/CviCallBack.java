/*
 * Three @UiThread hooks through which CviAPI requests report back: onUpdate and onDone each
 * receive a JsonObject, and onFailed receives a CviError with a raw String. The interface also
 * holds eight integer constants, from -3 to 4.
 */
package com.seltedor.iot_lib.api;

import androidx.annotation.UiThread;

import com.google.gson.JsonObject;

@SuppressWarnings("unused")
public interface CviCallBack {
  int RESULT_MINUS_THREE = -3;
  int RESULT_MINUS_TWO = -2;
  int RESULT_MINUS_ONE = -1;
  int RESULT_ZERO = 0;
  int RESULT_ONE = 1;
  int RESULT_TWO = 2;
  int RESULT_THREE = 3;
  int RESULT_FOUR = 4;

  @UiThread
  void onUpdate(JsonObject json);

  @UiThread
  void onFailed(CviError e, String json);

  @UiThread
  void onDone(JsonObject json);
}
