/*
 * A JVM-wide java.net.Authenticator that answers authentication challenges with credentials stored
 * separately for each thread. The single instance is created the first time getInstance is called.
 * A thread calls setCredentials before opening a connection that may be challenged, and
 * getPasswordAuthentication later returns what that same thread stored. Credentials set on one
 * thread are never seen by another; a thread that stored none gets null, so the challenge goes
 * unanswered.
 */
package com.zentario.desktop.auth;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登陆认证类，按线程保存凭据
 *
 */
public class PasswordAuthenticator extends Authenticator {
    private static Logger log = LoggerFactory.getLogger(PasswordAuthenticator.class);

    /**
     * Each thread has its own slot, so concurrent connections on different threads can carry
     * different users through the one shared Authenticator.
     */
    private ThreadLocal<PasswordAuthentication> credentials = null;

    private static class InstanceHolder {
        private static final PasswordAuthenticator instance = new PasswordAuthenticator();
    }

    private PasswordAuthenticator() {
        // The anonymous raw ThreadLocal overrides set, get and initialValue so that every access
        // logs the current thread name at trace level. initialValue yields null, so a thread that
        // never called setCredentials reads null rather than another thread's value.
        credentials = new ThreadLocal() {
            protected PasswordAuthentication initialCredentials() {
                log.trace("ThreadLocal initialized for " + Thread.currentThread().getName());
                return null;
            }

            public void traceSet(PasswordAuthentication authentication) {
                log.trace(Thread.currentThread().getName() + " SET");
                super.set(authentication);
            }

            public PasswordAuthentication traceGet() {
                log.trace(Thread.currentThread().getName() + " GET");
                return (PasswordAuthentication) super.get();
            }

            @Override
            public void set(Object o) {
                traceSet((PasswordAuthentication) o);
            }

            @Override
            public Object get() {
                return traceGet();
            }

            @Override
            protected Object initialValue() {
                return initialCredentials();
            }
        };
    }

    public static final PasswordAuthenticator getInstance() {
        return InstanceHolder.instance;
    }

    public void setCredentials(String username, String password) {
        // Replaces any earlier credentials for the calling thread only. A null password makes
        // toCharArray throw NullPointerException before anything is stored.
        credentials.set(new PasswordAuthentication(username, password.toCharArray()));
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        // These getters report the details of the current challenge, which the platform fills in
        // before calling this method; they are only logged and do not affect which credentials are
        // returned.
        log.trace("Requesting host: " + this.getRequestingHost());
        log.trace("Requesting port: " + this.getRequestingPort());
        log.trace("Requesting protocol: " + this.getRequestingProtocol());
        log.trace("Requesting prompt: " + this.getRequestingPrompt());
        log.trace("Requesting scheme: " + this.getRequestingScheme());
        log.trace("Requesting site: " + this.getRequestingSite());
        log.trace("Requesting URL: " + this.getRequestingURL());
        log.trace("Requestor type: " + this.getRequestorType());
        // Each credentials.get() call logs a GET line. Credentials are returned only when the
        // stored object, its user name and its password are all non-null.
        if (credentials.get() != null && credentials.get().getUserName() != null
                && credentials.get().getPassword() != null) {
            log.trace(Thread.currentThread().getName() + " Authenitcator returning credentials "
                    + credentials.get().getUserName());
            return credentials.get();
        }
        // Returning null tells the platform that no credentials are available for this challenge.
        return null;
    }
}
