/*
 * Kinds of failure passed to CviCallBack.onFailed; there are nine constants, and ERR_UNKNOWN's
 * ordinal is 0.
 */
package com.seltedor.iot_lib.api;

@SuppressWarnings("unused") public enum CviError {
  ERR_UNKNOWN,
  ERR_TIMEOUT_TASK,
  ERR_TIMEOUT_CONNECT_DEVICE,
  ERR_TIMEOUT_CONNECT_SERVER,
  ERR_NO_INTERNET,
  ERR_SERVER_NOT_FIND,
  ERR_SERVER_ACCESS_DENY,
  ERR_SERVER_LOGGED_OUT,
  ERR_DEVICE_SETTING_FAILED,
}
