package com.evtelio.bike.manager;

import android.os.SystemClock;
import android.widget.Chronometer;

/**
 * The ride's clock, shown on a Chronometer. start begins a ride's time from zero, or after pause
 * goes on from where it stopped (it does nothing while the clock runs); stop ends it and sets the clock back to zero. Every second the
 * clock runs, the listener hears the bike's current speed (km/h, from the bike manager) and the
 * time ridden so far in milliseconds.
 */
public class RideTimer {

    public interface TickListener {
        void onTick(double speed, long elapsedTime);
    }

    private Chronometer chronometer;
    private TickListener listener;
    private boolean running;
    private boolean paused;
    private long pausedElapsed;

    public RideTimer(Chronometer chronometer, TickListener listener) {
        this.chronometer = chronometer;
        this.listener = listener;
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                if (running && RideTimer.this.listener != null) {
                    double speed = ActivityHelper.getInstance(chronometer.getContext()).getSpeed();
                    RideTimer.this.listener.onTick(speed, getElapsedTime());
                }
            }
        });
    }

    public void start() {
        if (running) {
            return;
        }
        long elapsed = paused ? pausedElapsed : 0;
        chronometer.setBase(SystemClock.elapsedRealtime() - elapsed);
        paused = false;
        running = true;
        chronometer.start();
    }

    public void pause() {
        if (running) {
            pausedElapsed = getElapsedTime();
            running = false;
            paused = true;
            chronometer.stop();
        }
    }

    public void stop() {
        running = false;
        paused = false;
        pausedElapsed = 0;
        chronometer.stop();
        chronometer.setBase(SystemClock.elapsedRealtime());
    }

    public boolean isPaused() {
        return paused;
    }

    /** Milliseconds ridden: up to now while running, up to the pause while paused, else 0. */
    public long getElapsedTime() {
        if (running) {
            return SystemClock.elapsedRealtime() - chronometer.getBase();
        }
        return paused ? pausedElapsed : 0;
    }
}
