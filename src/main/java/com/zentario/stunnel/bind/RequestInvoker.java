/*
 * Binds one annotated handler method to its bean and a set of allowed caller endpoint types, and
 * calls the method with the request context after checking the caller's type.
 */
package com.zentario.stunnel.bind;

import com.zentario.stunnel.EndpointType;

import java.lang.reflect.Method;

public class RequestInvoker {
    private Object instance;
    private Method method;
    private Request request;
    /**
     * Bit mask of the OR-ed EndpointType codes; 0 means no restriction.
     */
    private int acceptSources = 0;

    public RequestInvoker(Object instance, Method method, Request request) {
        this.instance = instance;
        this.method = method;
        this.request = request;
        // Lets private handler methods be invoked.
        this.method.setAccessible(true);
        addAcceptSources(request.sources());
    }

    public void addAcceptSources(EndpointType... types) {
        if (types != null && types.length > 0) {
            for (EndpointType type : types) {
                // OR-ing makes repeated calls add types; a type already present leaves the mask
                // unchanged.
                this.acceptSources |= type.code();
            }
        }
    }

    public Object invoke(RequestContext context) throws Exception {
        // an empty source mask accepts calls from any endpoint type
        if (acceptSources != 0) {
            // Whenever any restriction is set, a null source is rejected.
            if (context.source() == null || (context.source().getType().code() & acceptSources) == 0) {
                EndpointType source = context.source() == null ? null : context.source().getType();

                throw new Exception("can not call " + method.toString() + " from " + source);
            }
        }
        // The handler takes the context as its only argument; anything it throws arrives wrapped
        // in InvocationTargetException.
        return method.invoke(instance, context);
    }

    public Method getMethod() {
        return method;
    }

    public Object getInstance() {
        return instance;
    }

    public Request getRequest() {
        return request;
    }
}
