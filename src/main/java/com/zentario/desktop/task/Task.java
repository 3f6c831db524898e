/*
 * Defines the lifecycle of a unit of work: start and stop may throw, the is-methods report its
 * status, and Listener callbacks cover start, stop, failure, pause and resume.
 */
package com.zentario.desktop.task;

import java.util.EventListener;

public interface Task
{
    void start() throws Exception;
    
    void stop() throws Exception;
    
    boolean isRunning();
    
    boolean isCancelled();
    
    boolean isDone();
    
    boolean isFailed();
    
    boolean isStopped();
    
    boolean isActive();
    
    void addListener(Listener listener);
    void removeListener(Listener listener);
    
    interface Listener extends EventListener
    {
        void onStart(Task task);
        void onStop(Task task);
        void onFailure(Task task,Throwable e);
        void onResume(Task task);
        void onPause(Task task);
    }
}
