package com.zentario.stunnel.bind;

import com.zentario.stunnel.EndpointType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a tunnel request path to a handler method taking a RequestContext. On a class it gives the
 * path prefix and sources shared by its methods. async runs the method on the manager's pool, in
 * order per key unless sequentialType is None.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Request {
	String value() default "";

	/** The endpoint types allowed to call; empty allows all. */
	EndpointType[] sources() default {};

	boolean async() default false;

	SequentialType sequentialType() default SequentialType.None;

	/** The key for Constant, or the packet field holding it for PacketKey. */
	String sequentialKey() default "";
}
