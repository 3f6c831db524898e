/*
 * Lets the controlling user resize the terminal and choose its character set through setOptions;
 * calls from a non-controller are ignored. Option "g" takes a WIDTHxHEIGHT string and "charset"
 * accepts only utf8 or gbk, and any other name or value is ignored. Failures inside
 * terminalHandler are logged rather than thrown.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.core.handler.TerminalHandler;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerminalConsumer extends CombiningConsumer {

    private static final Logger logger = LoggerFactory.getLogger(TerminalConsumer.class);

    public TerminalConsumer(TransEnvironment $user, Connection connection) throws ZentarioException {
        super($user, connection);
    }

    @Override
    public void setOptions(String name, Object value) {
        if (!isController()) return;
        if ("g".equals(name)) {
            String scale = value.toString();
            if (!StringUtils2.isEmpty((CharSequence) scale)) {
                // Needs exactly two parts after splitting on "x": "80x24" gives setSize(24, 80)
                // with height first, while "80x" splits to one part and "80x24x1" to three, so
                // neither resizes. Non-numeric parts throw NumberFormatException, which is caught
                // and logged.
                String[] array = scale.split("x");
                if (array.length == 2) {
                    try {
                        int w = Integer.parseInt(array[0]);
                        int h = Integer.parseInt(array[1]);
                        terminalHandler.setSize(h, w);
                    } catch (Throwable e) {
                        logger.error("设置Telnet终端大小失败", e);
                    }
                }
            }
        } else if ("charset".equals(name)) {
            // These equality checks reject anything that is not one of the two strings, so the
            // cast below always succeeds.
            if ("utf8".equals(value) || "gbk".equals(value)) {
                try {
                    terminalHandler.setCharset((String) value);
                } catch (Throwable e) {
                    logger.error("设置SSH终端字符集失败", e);
                }
            }
        }
    }
}
