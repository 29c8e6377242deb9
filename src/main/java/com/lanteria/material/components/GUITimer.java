package com.lanteria.material.components;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance starts its own daemon java.util.Timer, and action runs on that timer's thread.
 */
public abstract class GUITimer {


    public GUITimer(int delay) {
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                action();
            }
        }, delay);
    }

    public GUITimer(int delay,int repeat) {
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                action();
            }
        }, delay, repeat);
    }

    public abstract void action();



}
