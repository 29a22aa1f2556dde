/*
 * Integer codes for relay functions, from 0 for off through 6; the class holds only these
 * constants.
 */
package com.jallera.schiedel.models;

public class Relay {

    public static final int FUNC_RELAY_OFF = 0,
        FUNC_COMBUSTION = 1,
        FUNC_HOT_THERM = 2,
        FUNC_COLD_THERM = 3,
        FUNC_DIFF_THERM = 4,
        FUNC_TIMER = 5,
        FUNC_SEZAM = 6;
}
