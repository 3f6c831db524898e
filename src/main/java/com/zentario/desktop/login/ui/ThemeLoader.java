/*
 * Chooses the text UI theme once when the class loads and keeps it in a static field that getTheme
 * returns; calling loadTheme again replaces it. Sources are tried in order: an external properties
 * file at a fixed path, then a theme already registered with Lanterna, then a properties file at
 * the classpath root. On any I/O error, Lanterna's default theme is used.
 */
package com.zentario.desktop.login.ui;

import com.zentario.desktop.util.IoUtils;
import com.googlecode.lanterna.bundle.LanternaThemes;
import com.googlecode.lanterna.graphics.PropertyTheme;
import com.googlecode.lanterna.graphics.Theme;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThemeLoader.class);
    private static Theme theme;

    static {
        loadTheme();
    }

    /**
     * Returns true only when a properties file was read into a new PropertyTheme. The registered
     * theme and the default fallback both return false.
     */
    public static boolean loadTheme() {
        try {
            Properties props = new Properties();
            Path themePath = Paths.get("/opt/zentario/conf/zentario-theme.properties");
            if (Files.exists(themePath)) {
                //如果文件存在，优先于内置文件
                LOGGER.info("loading theme properties from {}", themePath.toString());
                // The stream is closed quietly in finally, so a load failure still releases the
                // file before the catch below runs.
                FileInputStream fileInputStream = new FileInputStream(themePath.toFile());
                try {
                    props.load(fileInputStream);
                } finally {
                    IoUtils.closeQuietly((Closeable) fileInputStream);
                }
                theme = new PropertyTheme(props);
                return true;
            } else {
                //优先使用Lanterna中内置的cloudbility theme
                Theme zentarioTheme = LanternaThemes.getRegisteredTheme("zentario");
                if (zentarioTheme != null) {
                    theme = zentarioTheme;
                    return false;
                }
                //否则读取jar包中的默认主题文件
                LOGGER.info("loading theme properties from default file in jar");
                // Looked up at the classpath root and closed by try-with-resources.
                try (InputStream resourceStream = CloudTextUi.class.getResourceAsStream("/zentario-theme.properties")) {
                    props.load(resourceStream);
                }
                theme = new PropertyTheme(props);
                return true;
            }
        } catch (IOException e) {
            LOGGER.error("failed to load theme properties file.");
            // Any read failure leaves the library's default theme in place, so getTheme still
            // returns a usable theme.
            theme = LanternaThemes.getDefaultTheme();
            return false;
        }
    }

    public static Theme getTheme() {
        return theme;
    }
}
