/*
 * Maps request paths to annotated handler methods and runs the matching one for each request
 * context. At construction, each bean from the BeanProvider is scanned once: every @Request method
 * up the class hierarchy is registered under the class prefix joined with the method's path, and
 * its accepted sources are merged from both annotations. handle looks up the invoker and builds a
 * task that calls it, turns its return value or exception into a single reply unless the handler
 * already replied or turned replyAfterCall off, then runs the post callbacks. The task runs
 * inline, on the executor, or through executeSequentially under a key chosen by the annotation's
 * sequentialType.
 */
package com.zentario.stunnel.bind;

import com.cloubility.util.concurrent.MixTimeScheduler;
import com.cloubility.util.concurrent.RichTimeScheduler;
import com.zentario.common.bean.BeanProvider;
import com.zentario.common.util.JsonUtil;
import com.zentario.common.util.RequestResult;
import com.zentario.common.util.StringUtil;
import com.zentario.stunnel.STunnelException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestManager {
    private static final Logger log = LoggerFactory.getLogger(RequestManager.class);
    private BeanProvider beanProvider = null;
    private RichTimeScheduler executor = null;
    /**
     * Only stored and returned here.
     */
    private String version = "";
    private String buildTimestamp = "";
    /**
     * Keyed by the full joined path, with one invoker per path.
     */
    private Map<String, RequestInvoker> handlers = new HashMap<>();

    public RequestManager(BeanProvider beanProvider) {
        this.beanProvider = beanProvider;
        try {
            // Runs from the constructor, so beans come from the provider passed here; a later
            // setBeanProvider does not rescan.
            init();
        } catch (MultiRequestPathHandlerException e) {
            // A duplicate path therefore makes construction fail with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public BeanProvider getBeanProvider() {
        return beanProvider;
    }

    public void setBeanProvider(BeanProvider beanProvider) {
        this.beanProvider = beanProvider;
    }

    public void setExecutor(RichTimeScheduler executor) {
        this.executor = executor;
    }

    /**
     * Returns quietly for null beans and for classes outside com.zentario.
     */
    public void addHandlingBean(Object bean) throws MultiRequestPathHandlerException {
        if (bean == null)
            return;
        String prefix = "";
        Class<?> clazz = bean.getClass();
        Request request = clazz.getAnnotation(Request.class);
        if (request != null) {
            // The class-level value becomes the prefix of every method path in this bean.
            prefix = request.value();
        }
        // Tested against the bean's concrete class only; superclasses reached in the loop below
        // are not filtered by package.
        if (!clazz.getName().startsWith("com.zentario.")) {
            return;
        }

        // Walks up to Object so inherited handler methods are registered too; if a subclass
        // overrides an annotated method with the same path, the superclass pass hits the duplicate
        // check.
        while (!clazz.equals(Object.class)) {
            Method[] objMethods = clazz.getDeclaredMethods();
            for (Method method : objMethods) {
                Request action = method.getAnnotation(Request.class);
                if (action != null) {
                    String postfix = action.value();
                    // A method with no path of its own is valid only when the class supplies a
                    // prefix, and is then joined to an empty postfix.
                    if (StringUtil.isEmpty(postfix)) {
                        if (StringUtil.isEmpty(prefix)) {
                            log.warn("invalid request mapping on {}", method);
                            continue;
                        }
                    }
                    String key = StringUtil.joinPath(prefix, postfix);
                    // Checked before put, so a second mapping never replaces the first; handlers
                    // already added from this bean stay registered when it throws.
                    if (handlers.containsKey(key)) {
                        throw new MultiRequestPathHandlerException("more than one methods use the same path [" + key + "]");
                    }
                    RequestInvoker invoker = new RequestInvoker(bean, method, action);
                    // The invoker constructor already added the method's sources and the mask is
                    // OR-ed, so the accepted set is the union of class and method sources.
                    if (request != null)
                        invoker.addAcceptSources(request.sources());
                    invoker.addAcceptSources(action.sources());
                    handlers.put(key, invoker);
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    private void init() throws MultiRequestPathHandlerException {
        log.info("init request manager ...");
        // A null provider leaves the manager empty until addHandlingBean is called.
        Collection<Object> beans = beanProvider != null ? beanProvider.listBeans() : Collections.emptyList();
        for (Object bean : beans) {
            if (bean == null)
                continue;
            addHandlingBean(bean);
        }
    }

    private RequestInvoker getRequestHandler(String path) {
        return handlers.get(path);
    }

    public boolean accept(String path) {
        return handlers.containsKey(path);
    }

    public void handle(RequestContext context) {
        RequestInvoker requestHandler = handlers.get(context.path());
        if (requestHandler == null) {
            // Thrown on the caller's thread before anything is scheduled; accept can be checked
            // first.
            throw new IllegalArgumentException("unsupported request :" + context.path());
        }
        if (log.isTraceEnabled()) {
            log.trace("handling {}", context.dict());
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String name = Thread.currentThread().getName();
                try {
                    // The worker thread carries the request path in its name during the call and
                    // gets its old name back in finally.
                    Thread.currentThread().setName(name + "=>stunnel#" + context.path());
                    if (log.isTraceEnabled()) {
                        log.trace("before invoke handler of {}", context.dict());
                    }
                    Object ret = requestHandler.invoke(context);
                    if (log.isTraceEnabled()) {
                        log.trace("after invoke handler :{}", ret);
                    }
                    // With replyAfterCall off, the handler owns replying and its return value is
                    // dropped.
                    if (context.isReplyAfterCall()) {
                        // A returned bean is turned into a map by JsonUtil and sent; a null return
                        // gets a default success RequestResult, unless the handler already
                        // replied.
                        if (ret != null) {
                            if (context.isReplied()) {
                                log.error("request {} already replied,ignore returned object {} from {}", context.path(), ret, requestHandler.getMethod());
                            } else {
                                if (!(ret instanceof Map)) {
                                    ret = JsonUtil.convertAsMap(ret);
                                }
                                context.reply((Map) ret);
                            }
                        } else {
                            if (!context.isReplied()) {
                                context.reply(new RequestResult().success());
                            }
                        }
                    }
                } catch (InvocationTargetException ie) {
                    // If the handler already replied, the error is only logged. Otherwise a
                    // RequestException sends its own response map, a STunnelException a failure
                    // carrying its message, and any other cause is logged and also answered with a
                    // failure.
                    if (context.isReplied()) {
                        log.error("error handle service tunnel request {}", context, ie);
                    } else {
                        if (context.isReplyAfterCall()) {
                            Throwable e = ie.getCause();
                            if (e instanceof RequestException) {
                                context.reply(((RequestException) e).getResponse());
                            } else if (e instanceof STunnelException) {
                                context.reply(new RequestResult().fail(e.getMessage()));
                            } else {
                                log.error("error handle service tunnel request {}", context, e);
                                context.reply(new RequestResult().fail(e.getMessage()));
                            }
                        } else {
                            log.error("error handle service tunnel request {}", context, ie);
                        }
                    }

                } catch (Throwable e) {
                    // Reached for failures outside the handler body, such as the plain Exception
                    // from the source check in RequestInvoker.invoke or an error raised while
                    // replying.
                    log.error("error handle service tunnel request {}", context, e);
                    if (context.isReplyAfterCall() && !context.isReplied()) {
                        context.reply(new RequestResult().fail(e.getMessage()));
                    }
                } finally {
                    // Runs whether the handler succeeded or failed, after any reply; each callback
                    // is guarded so one failure does not stop the rest.
                    if (context.getPostCallback() != null) {
                        for (Runnable callback : context.getPostCallback()) {
                            try {
                                callback.run();
                            } catch (Throwable throwable) {
                                log.error("error invoke post callback {} for request {}", callback, context, throwable);
                            }
                        }
                    }
                    Thread.currentThread().setName(name);
                }
            }
        };
        Request request = requestHandler.getRequest();
        // Non-async handlers run on the calling thread, so handle returns only after the reply and
        // callbacks are done.
        if (request.async()) {
            if (SequentialType.None.equals(request.sequentialType())) {
                getExecutor().execute(runnable);
            } else {
                String key = null;
                // Action uses the method's own annotation value, Constant the fixed sequentialKey,
                // Source and Target the endpoint's string form, and PacketKey the named packet
                // field.
                switch (request.sequentialType()) {
                    case Action:
                        key = request.value();
                        break;
                    case Constant:
                        key = request.sequentialKey();
                        break;
                    case Source:
                        key = context.source() != null ? context.source().toString() : "";
                        break;
                    case Target:
                        key = context.target().toString();
                        break;
                    case PacketKey:
                        key = context.dict().getAsString(request.sequentialKey());
                        break;
                }
                // An empty key, for example a Source request with no source or a PacketKey field
                // that reads empty, is logged and falls back to the action value.
                if (StringUtil.isEmpty(key)) {
                    log.error("invalid sequential type='{}' key='{}' on {}", request.sequentialType(), request.sequentialKey(), requestHandler.getMethod());
                    key = request.value();
                }
                // Prefixed with RM- to keep these keys apart within the executor.
                key = "RM-" + key;
                getExecutor().executeSequentially(key, runnable);
            }
        } else {
            runnable.run();
        }
    }

    public RichTimeScheduler getExecutor() {
        // Created lazily on first async use as a cached pool named RM; call setExecutor before
        // then to supply another one.
        if (executor == null)
            executor = MixTimeScheduler.newCachedThreadPool("RM");
        return executor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildTimestamp() {
        return buildTimestamp;
    }

    public void setBuildTimestamp(String buildTimestamp) {
        this.buildTimestamp = buildTimestamp;
    }
}
