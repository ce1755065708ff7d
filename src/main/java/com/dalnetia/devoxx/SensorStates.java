/*
 * Gson target for sensor JSON; absent fields stay false.
 */
package com.dalnetia.devoxx;

public class SensorStates {

    public boolean floodTripped;
    public boolean mailboxTripped;
    public boolean hvacTripped;
    public boolean drivewayTripped;
}
