/*
 * NativeConsumer variant that also exposes a DuplexPipe through getClientStream.
 */
package com.zentario.desktop.api.consumer;

import com.zentario.desktop.io.DuplexPipe;

public interface SSHNativeConsumer extends NativeConsumer {
    DuplexPipe getClientStream();
}
