/*
 * Reads the JVM's OperatingSystem MBean for the CPU load of this process or of the whole system
 * and returns it as a fraction truncated to two decimals, or NaN when no reading exists.
 */
package com.zentario.desktop.util;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class CpuMonitor {

	public static double getProcessCpuLoad() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = ObjectName.getInstance("java.lang:type=OperatingSystem");
		AttributeList list = mbs.getAttributes(name, new String[] { "ProcessCpuLoad" });
		if (list.isEmpty()) {
			// 0.0/0.0 is NaN, returned when the MBean does not offer the attribute.
			return 0.0D / 0.0D;
		}
		Attribute att = (Attribute) list.get(0);
		Double value = (Double) att.getValue();
		// The platform reports -1 when no load value is available yet, so that case is also mapped
		// to NaN.
		if (value.doubleValue() == -1.0D) {
			return 0.0D / 0.0D;
		}
		// Truncates rather than rounds: 0.876 times 100 is cast to 87, giving 0.87.
		return (int) (value.doubleValue() * 100.0D) / 100.0D;
	}

	public static double getSystemCpuLoad() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = ObjectName.getInstance("java.lang:type=OperatingSystem");
		AttributeList list = mbs.getAttributes(name, new String[] { "SystemCpuLoad" });
		if (list.isEmpty()) {
			return 0.0D / 0.0D;
		}
		Attribute att = (Attribute) list.get(0);
		Double value = (Double) att.getValue();
		if (value.doubleValue() == -1.0D) {
			return 0.0D / 0.0D;
		}
		return (int) (value.doubleValue() * 100.0D) / 100.0D;
	}
}
