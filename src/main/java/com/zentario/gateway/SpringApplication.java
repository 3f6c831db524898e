package com.zentario.gateway;

/**
 * Chosen and run once by Application.main. close() is called from stop, forceStop, restart and the
 * shutdown hook.
 */
public interface SpringApplication {

	void run(String[] args);

	void close();
}
