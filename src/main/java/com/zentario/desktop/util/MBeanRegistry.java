/*
 * Lazily creates one shared wrapper around the first MBeanServer that MBeanServerFactory reports,
 * and registers and unregisters MBeans on that server.
 */
package com.zentario.desktop.util;

import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MBeanRegistry {
	private static Logger log = LoggerFactory.getLogger(MBeanRegistry.class.getName());
	private MBeanServer server;

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile MBeanRegistry instance = null;

	private MBeanRegistry() {
		initServer();
	}

	private void initServer() {
		// A null agent id asks for every MBeanServer created through MBeanServerFactory; if none
		// exists the exception leaves instance null, so the next getInstance call tries again.
		List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
		if (servers.size() == 0) {
			throw new RuntimeException("no registered MBeanServer found");
		}
		server = servers.get(0);
		log.info("MBeanServer selected:" + this.server);
	}

	public static MBeanRegistry getInstance() {
		if (instance == null) {
			synchronized (MBeanRegistry.class) {
				if (instance == null) {
					instance = new MBeanRegistry();
				}
			}
		}
		return instance;
	}

	public ObjectName register(Object mbean, ObjectName beanName) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		// The returned name comes from the server and can differ from beanName if the MBean
		// renames itself during registration.
		return server.registerMBean(mbean, beanName).getObjectName();
	}

	public void unregister(ObjectName beanName) throws InstanceNotFoundException, MBeanRegistrationException {
		server.unregisterMBean(beanName);
	}
	
	public ObjectName register(Object mbean, String objectName) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException,
			NullPointerException {
		// A malformed string throws MalformedObjectNameException before anything is registered.
		return register(mbean, new ObjectName(objectName));
	}
}
