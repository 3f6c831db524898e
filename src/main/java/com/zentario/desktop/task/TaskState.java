/*
 * Reports a task's progress as flags and as a numeric state code.
 */
package com.zentario.desktop.task;

public interface TaskState
{
    int STATE_NEW = 0;
    int STATE_PAUSED = 3;
    int STATE_DONE = 4;
    
    boolean isStarted();
    
    boolean isPaused();
    
    boolean isFinished();

    int getState();
    
}
