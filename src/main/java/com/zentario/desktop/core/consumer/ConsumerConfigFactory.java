package com.zentario.desktop.core.consumer;

import com.zentario.desktop.consumer.ConsumerProperty;
import com.zentario.desktop.core.consumer.config.ConsumerConfig;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.constant.DeviceType;
import com.zentario.desktop.api.constant.RenderType;
import com.zentario.desktop.api.exception.DesktopRuntimeException;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.service.PropertyService;
import com.zentario.desktop.api.vo.ClientInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and builds consumer configuration from the "consumer." properties.
 */
public class ConsumerConfigFactory {

    private static final String PREFIX = "consumer.";
    private static final Logger LOG = LoggerFactory.getLogger(ConsumerConfigFactory.class);

    private ConsumerConfigFactory() {
    }

    /**
     * Fallback when no speed range matches; read with requireString from
     * consumer.defaultNetConfig.
     */
    public static String getDefaultNetConfig() {
        return DesktopHandlerFactory.getPropertyService().requireString(PREFIX + "defaultNetConfig");
    }

    /**
     * Find network config for the given speed.
     */
    public static String findNetConfig(long speed) {

        // netConfigNames is a comma-separated list checked in order, and the first name whose
        // range holds speed wins. A name lacking either minSpeed or maxSpeed is skipped.
        PropertyService propService = DesktopHandlerFactory.getPropertyService();

        String propName = PREFIX + "netConfigNames";
        if (propService.hasProperty(propName)) {
            final String netConfigNames = propService.getAsString(propName);

            for (String netName : StringUtils2.split(netConfigNames, ',')) {
                final String minSpeedProp = PREFIX + netName + ".minSpeed";
                final String maxSpeedProp = PREFIX + netName + ".maxSpeed";

                if (propService.hasProperty(minSpeedProp) && propService.hasProperty(maxSpeedProp)) {
                    long min = propService.requireLong(minSpeedProp);
                    long max = propService.requireLong(maxSpeedProp);

                    // min is inclusive and max exclusive; a max of -1 leaves the range open
                    // upward. Example: min 0, max 1000 matches speed 999 but not 1000.
                    if (speed >= min && (speed < max || max == -1)) {
                        return netName;
                    }
                }
            }
        }

        return getDefaultNetConfig();
    }

    /**
     * Build {@link ConsumerConfig} from network speed and client info.
     */
    public static ConsumerConfig createSettings(long speed, ClientInfo clientInfo, DeskProtocol protocol) {
        // Speed only selects the net config name; all values then come from resolveProperty.
        String netConfigName = findNetConfig(speed);
        return createSettingsForNet(netConfigName, clientInfo, protocol);
    }

    /**
     * Build {@link ConsumerConfig} from network config name and client info.
     */
    public static ConsumerConfig createSettingsForNet(String netConfigName, ClientInfo clientInfo, DeskProtocol protocol) {
        return buildSettings(netConfigName, clientInfo.getRenderType(), clientInfo.getDeviceType(), protocol);
    }

    /**
     * Build {@link ConsumerConfig} from the given configuration details.
     */
    public static ConsumerConfig buildSettings(String netConfigName, RenderType renderType, DeviceType deviceType, DeskProtocol protocol) {

        // These names and protocol.value() become key segments, so they must match the property
        // keys exactly.
        String localDeviceType = deviceType.getName();
        String localRenderType = renderType.getName();

        // Every property is required. One missing throws DesktopRuntimeException, so partial
        // settings are never returned.
        final ConsumerConfig s = new ConsumerConfig();

        String protocolType = protocol.value();

        s.setMaxCmdFeedDelayTime(resolveProperty(ConsumerProperty.MAX_CMD_FEED_DELAY_TIME, netConfigName, localRenderType, localDeviceType, protocolType));
        s.setMaxRegionCmdLifeTime(resolveProperty(ConsumerProperty.MAX_REGION_CMD_LIFE_TIME, netConfigName, localRenderType, localDeviceType, protocolType));
        s.setMinRegionCmdLifeTime(resolveProperty(ConsumerProperty.MIN_REGION_CMD_LIFE_TIME, netConfigName, localRenderType, localDeviceType, protocolType));
        s.setMaxCmdFeedDataLen(resolveProperty(ConsumerProperty.MAX_CMD_FEED_DATA_LEN, netConfigName, localRenderType, localDeviceType, protocolType));
        s.setMaxCmdFeedRdpTextDataLen(resolveProperty(ConsumerProperty.MAX_CMD_FEED_RDP_TEXT_DATA_LEN, netConfigName, localRenderType, localDeviceType, protocolType));
        s.setMaxCmdFeedRdpBitmapDataLen(resolveProperty(ConsumerProperty.MAX_CMD_FEED_RDP_BITMAP_DATA_LEN, netConfigName, localRenderType, localDeviceType, protocolType));
        s.setMaxSendBytes(resolveProperty(ConsumerProperty.MAX_SEND_BYTES, netConfigName, localRenderType, localDeviceType, protocolType));
        s.setMaxServerQueue(resolveProperty(ConsumerProperty.MAX_SERVER_QUEUE, netConfigName, localRenderType, localDeviceType, protocolType));
        s.setMaxSendRate(resolveProperty(ConsumerProperty.MAX_SEND_RATE, netConfigName, localRenderType, localDeviceType, protocolType));

        return s;
    }

    /**
     * Resolve a property for consumer properties.
     * Looks at the following hierarchy:
     * 1.  consumer.[netConfigName].[propName].[renderType].[protocol].[deviceType]
     * 2.  consumer.[netConfigName].[propName].[renderType].{protocol}.[deviceType]
     * 3.  consumer.[propName].[renderType].[protocol].[deviceType]
     * 4.  consumer.[propName].[renderType].{protocol}.[deviceType]
     * 5.  consumer.[netConfigName].[propName].[renderType].[protocol]
     * 6.  consumer.[propName].[renderType].[protocol]
     * 7.  consumer.[netConfigName].[propName].[renderType]
     * 8.  consumer.[propName].[renderType]
     * 9.  consumer.[netConfigName].[propName]
     * 10.  consumer.[propName]
     * <p>
     * #10 is the last attempt; if none is present a DesktopRuntimeException is thrown.
     *
     * @return the property value
     */
    private static Long resolveProperty(ConsumerProperty property, String netConfigName, String renderType, String deviceType, String protocol) {

        // Keys that include the device type come first, so a global key naming the device (#3)
        // beats a net-specific key without it (#5). At each level the net-specific key is tried
        // before the global one. Example: net "slow", render "r", protocol "p", device "d" first
        // looks for consumer.slow.maxSendRate.r.p.d.
        PropertyService propService = DesktopHandlerFactory.getPropertyService();
        String propBaseName = property.value();

        // check #1 - most specific level
        String fullPropertyName = PREFIX + netConfigName + "." + propBaseName + "." + renderType + "." + protocol + "." + deviceType;

        if (propService.hasProperty(fullPropertyName)) {
            return readLong(propService, fullPropertyName);
        }

        // check #2: "{protocol}" is literal text in the key, so one entry covers every protocol.
        fullPropertyName = PREFIX + netConfigName + "." + propBaseName + "." + renderType + ".{protocol}." + deviceType;

        if (propService.hasProperty(fullPropertyName)) {
            return readLong(propService, fullPropertyName);
        }

        // check #3
        fullPropertyName = PREFIX + propBaseName + "." + renderType + "." + protocol + "." + deviceType;

        if (propService.hasProperty(fullPropertyName)) {
            return readLong(propService, fullPropertyName);
        }

        // check #4, the protocol-independent form of #3.
        fullPropertyName = PREFIX + propBaseName + "." + renderType + ".{protocol}." + deviceType;

        if (propService.hasProperty(fullPropertyName)) {
            return readLong(propService, fullPropertyName);
        }


        // check #5, the first level without a device type.
        fullPropertyName = PREFIX + netConfigName + "." + propBaseName + "." + renderType + "." + protocol;

        if (propService.hasProperty(fullPropertyName)) {
            return readLong(propService, fullPropertyName);
        }

        // check #6
        fullPropertyName = PREFIX + propBaseName + "." + renderType + "." + protocol;

        if (propService.hasProperty(fullPropertyName)) {
            return readLong(propService, fullPropertyName);
        }

        // check #7
        fullPropertyName = PREFIX + netConfigName + "." + propBaseName + "." + renderType;

        if (propService.hasProperty(fullPropertyName)) {
            return readLong(propService, fullPropertyName);
        }

        // check #8
        fullPropertyName = PREFIX + propBaseName + "." + renderType;

        if (propService.hasProperty(fullPropertyName)) {
            return readLong(propService, fullPropertyName);
        }

        // check #9
        fullPropertyName = PREFIX + netConfigName + "." + propBaseName;

        if (propService.hasProperty(fullPropertyName)) {
            return readLong(propService, fullPropertyName);
        }

        // check #10, the last attempt before failing
        fullPropertyName = PREFIX + propBaseName;

        if (propService.hasProperty(fullPropertyName)) {
            return readLong(propService, fullPropertyName);
        }

        // Logs every key part, since the exception message names only the property.
        LOG.warn("consumer property not found: {}, net: {}, render:{}, device:{}, protocol:{}", propBaseName, netConfigName, renderType, deviceType, protocol);

        throw new DesktopRuntimeException("consumer property not found: " + propBaseName);
    }

    /**
     * A key that exists is final: its value is read here and less specific keys are not consulted.
     */
    private static Long readLong(PropertyService propService, String fullPropertyName) {
        Long val = propService.requireLong(fullPropertyName);
        LOG.debug("consumer property: {} = {}", fullPropertyName, val);
        return val;
    }
}
