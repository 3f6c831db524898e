/*
 * Looks up localized text by id, with optional parameters and language.
 */
package com.zentario.desktop.api;

public interface I18N {
    String I18N_MARK = "i18n:";

    String i18n(String id, Object[] params, String lang);

    String i18n(String id, Object[] params);

    String i18n(String id);
}
