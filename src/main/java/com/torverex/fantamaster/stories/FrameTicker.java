/*
 * Calls a listener every 30 ms until a requested duration has passed, with pause, resume and stop.
 * start turns the duration into a tick count, and scheduleTick posts a runnable that reposts
 * itself. pause and stop remove that runnable. The state goes from IDLE to RUNNING, between
 * RUNNING and PAUSED, and back to IDLE through stop, which also clears the count.
 */
package com.torverex.fantamaster.stories;

import android.os.Handler;
import android.os.HandlerThread;

public class FrameTicker {
    enum TickState {RUNNING,PAUSED,IDLE }
    private final long intervalMs=30;
    private int totalTicks,currentTick=0;
    private TickListener listener ;
    private Runnable tickRunnable;

    private final Handler handler;
    private final HandlerThread thread ;
    private TickState state = TickState.IDLE;
    public FrameTicker(){
        thread = new HandlerThread("TickerHandler");
        thread.start();
        thread.getLooper();
        handler = new Handler();
    }

    private void scheduleTick() {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // listener must be set before start. progressTick runs from 0 through totalTicks
                // inclusive; e.g. 3000 ms gives totalTicks 100 and 101 calls, the last with
                // progress equal to total, after which stop resets the ticker.
                listener.onTick(currentTick,totalTicks);
                currentTick++;
                if(currentTick<=totalTicks) handler.postDelayed(this,intervalMs);
                else {
                    stop();
                }
            }
        };
        handler.post(tickRunnable);
    }
    public void pause(){
        if(state == TickState.RUNNING) {
            state = TickState.PAUSED;
            // scheduleTick creates a new runnable each time and stores it here, so this removes
            // the one currently posted.
            handler.removeCallbacks(tickRunnable);
        }
    }
    public void stop(){
        pause();
        state= TickState.IDLE;
        currentTick=0;
    }
    public void resume(){
        if(state == TickState.PAUSED) {
            state = TickState.RUNNING;
            scheduleTick();
        }
    }

    public void setTickListener(TickListener listener){
        this.listener = listener;
    }
    public void start(long duration){
        if(state==TickState.IDLE){
            // Only an idle ticker takes the new duration; starting from PAUSED continues the old
            // count, like resume. Durations under 30 ms give 0 ticks, which still yield one
            // onTick(0, 0).
            totalTicks = (int)(duration/intervalMs);
        }
        if(state!=TickState.RUNNING) {
            state = TickState.RUNNING;
            scheduleTick();
        }
    }
    public void release(){
        pause();
        if(thread!=null){
            thread.quit();
        }
    }
    public interface TickListener{
        void onTick(int progressTick,int totalTicks);
    }
}
