/*
 * Test launcher: sets zentario.testenv to true, prints each argument, then runs
 * AppManagerApplication.
 */
package com.zentario.gateway.app;

public class TestAppManager {
	 public static void main(String[] args) throws InterruptedException {
		 
		 System.setProperty("zentario.testenv", "true");
		 
		 for (String arg : args) {
			 System.out.println(arg);
		 }
		 
		 new AppManagerApplication().run(args);
	 }
}
