package com.tencent.turing;

/**
* Description:用于标识当前Sensor是否可用
*  <pre>
*      sensorMask 最低位始终为1，第i位表示第i个被检测的传感器可用
*  </pre>
*/
public final class SensorState {
    public boolean sensorsReady;
    /**
     * Filled in by the sensor check. sensorsReady is true only when every checked sensor exists.
     */
    public int sensorMask;
}
