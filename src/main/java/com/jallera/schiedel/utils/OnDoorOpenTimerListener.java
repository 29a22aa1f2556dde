/*
 * Receives each tick and the finish of a door-open countdown started through GlobalAssistant.
 */
package com.jallera.schiedel.utils;

public interface OnDoorOpenTimerListener {
    void onTick(long millisUntilFinished);

    void onFinish();
}
