/*
 * Turns four device-status broadcast actions into Handler messages. Each message carries an action
 * code in what, the intent's extras bundle as data and a label string in obj. Intents with no
 * extras, or with any other action, produce nothing; FORCED_OUT_ACTION has no case, so it is
 * ignored.
 */
package com.seltedor.iot_lib.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class DeviceStatusReceiver extends BroadcastReceiver {
  public static final String UPDATE_STATUS_ACTION = "com.seltedor.iot.ACTION_UPDATE_STATUS";
  public static final String GET_STATUS_ACTION = "com.seltedor.iot.ACTION_GET_STATUS";
  public static final String FORCED_OUT_ACTION = "com.seltedor.iot.FORCED_OUT";
  public static final String DEVICE_ATTACH_ACTION = "com.seltedor.iot.ACTION_DEVICE_ATTACH";
  public static final String DEVICE_DETACH_ACTION = "com.seltedor.iot.ACTION_DEVICE_DETACH";

  /**
   * The handler may be null; matching broadcasts are then read but not delivered.
   */
  private Handler handler;
  public DeviceStatusReceiver(Handler handler){
    this.handler = handler;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Without extras the whole intent is skipped, even for a known action.
    Bundle bundle = intent.getExtras();
    if(bundle != null){
      // One Message is made per broadcast with extras, even when the action then matches no case.
      Message msg = new Message();
      switch (intent.getAction()){
        case UPDATE_STATUS_ACTION:
          // Codes: update 0, get status -1, attach 1, detach 2.
          msg.what = 0;
          msg.setData(bundle);
          msg.obj = "device update";
          if(handler!=null){
            handler.sendMessage(msg);
          }
          break;
        case GET_STATUS_ACTION:
          // The last-state request uses -1, the only negative code.
          msg.what = -1;
          msg.setData(bundle);
          msg.obj = "device last state";
          if(handler!=null){
            handler.sendMessage(msg);
          }
          break;
        case DEVICE_ATTACH_ACTION:
          msg.what = 1;
          msg.setData(bundle);
          msg.obj = "device attach";
          if(handler!=null){
            handler.sendMessage(msg);
          }
          break;
        case DEVICE_DETACH_ACTION:
          msg.what = 2;
          msg.setData(bundle);
          msg.obj = "device detach";
          if(handler!=null){
            handler.sendMessage(msg);
          }
          break;
      }
    }
  }
}
