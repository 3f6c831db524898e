package com.zentario.desktop.api.cache;

import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.consumer.NativeConsumer;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.awt.image.BufferedImage;

public interface NativeConsumerRegistrar extends SshKeyboardInteractiveRegistrar {

    /**
     * Default does nothing; implementations needing set-up for native clients override it.
     */
    default void tryInitForNativeClient() {
    }

    void registerNativeConsumer(NativeConsumer consumer);

    /**
     * Default returns the message "Connect Timeout" at once, without waiting.
     */
    default String waitForDeviceConnected() {
        return "Connect Timeout";
    }

    void close(String reason);

    NativeConsumer getRegisteredNativeConsumer();

    /**
     * Get the watermark image.
     * Sub classes could overwrite this method with a specific implementation.
     * @return the watermark image, null by default
     */
    default BufferedImage getWaterMarkImage() {
        return null;
    }

    Client getClient();

    TransEnvironment getEnv();

}
