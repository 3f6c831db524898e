/*
 * Defines the message keys for menus, window titles, panels, filters, buttons and credentials,
 * with an English and a Chinese text for each. A Translator looks these keys up. The static block
 * registers every pair into two maps and then builds both translators. forLocale returns the
 * Chinese translator only for exactly "zh_CN" and the English one for any other value. A key with
 * no registered text comes back unchanged.
 */
package com.zentario.desktop.login.ui;

import com.zentario.desktop.util.StringUtils2;

import java.util.HashMap;
import java.util.Map;

public class Messages {
    // 主菜单
    public static final String MAIN_MENU_TEAM = "s.main.menu.team";
    public static final String MAIN_MENU_FILTER = "s.main.menu.filter";
    public static final String MAIN_MENU_OS = "s.main.menu.os";
    public static final String MAIN_MENU_SEARCH = "s.main.menu.search";
    public static final String MAIN_MENU_EXIT = "s.main.menu.exit";
    public static final String MAIN_MENU_HELP = "s.main.menu.help";

    // 窗口标题
    public static final String TITLE_TEAM = "s.win.title.team";
    public static final String TITLE_OS = "s.win.title.os";
    public static final String TITLE_FILTER = "s.win.title.filter";
    public static final String TITLE_HELP = "s.win.title.help";

    // 主机列表
    public static final String PANEL_HOST_LIST = "s.panel.host.list";
    // 登录凭证与快捷方式
    public static final String PANEL_CERT = "s.panel.cert";

    public static final String TITLE_CREATE_SESSION = "s.win.title.create_session";

    public static final String ITEMS_ALL = "s.items.all";
    public static final String ITEMS_BY = "s.items.by";


    public static final String HOST_DENY = "s.host.deny";

    // 筛选
    public static final String FILTER_CLOUD = "s.filter.cloud";
    public static final String FILTER_TAG = "s.filter.tag";
    public static final String FILTER_GROUP = "s.filter.group";

    // 通用按钮
    public static final String BUTTON_OK = "s.button.ok";
    public static final String BUTTON_CLOSE = "s.button.close";
    public static final String BUTTON_CANCEL = "s.button.cancel";
    public static final String BUTTON_SEARCH = "s.button.search";

    // 登录凭证
    public static final String CERT_CREDENTIAL = "l.cert.credential";
    public static final String CERT_SHORTCUT = "l.cert.shortcut";
    public static final String CERT_INTRANET = "l.cert.intranet";
    public static final String CERT_EXTRANET = "l.cert.extranet";
    public static final String CERT_QUICK = "l.cert.quick";

    public interface Translator {
        /**
         * Returns the localized text registered for the given key, or the key itself when there is none.
         * 
         * @param base
         *            The message key
         * @return The localized text
         */
        String translate(String base);
    }

    /**
     * 获取相应语言版本的 Messages.Translator
     */
    public static Translator forLocale(String locale) {
        if (StringUtils2.equals("zh_CN", locale)) {
            return zhTranslator;
        }

        return enTranslator;
    }

    /**
     * Each key gets both languages in one call, so the two maps always hold the same keys.
     */
    private static void register(String key, String zh, String en) {
        zhNames.put(key, zh);
        enNames.put(key, en);
    }

    /**
     * These maps must stay declared above the static block: static initializers run in text order,
     * and register would otherwise find them still null.
     */
    private static Map<String, String> zhNames = new HashMap<>();
    private static Map<String, String> enNames = new HashMap<>();

    private static Translator zhTranslator;
    private static Translator enTranslator;

    static {
        register(MAIN_MENU_TEAM, " 团队(T):", " Team(T):");
        register(MAIN_MENU_FILTER, " 筛选(F2):", " Filter(F2):");
        register(MAIN_MENU_OS, " 操作系统(O):", " Platform(O):");
        register(MAIN_MENU_SEARCH, " 查找(F3):", " Search(F3):");
        register(MAIN_MENU_EXIT, " 退出(F10) ", " Exit(F10) ");
        register(MAIN_MENU_HELP, " 帮助(F1) ", " Help(F1) ");
        
        register(TITLE_TEAM, "选择团队", "Choose A Team");
        register(TITLE_OS, "选择操作系统", "Choose A Platform");
        register(TITLE_FILTER, "筛选", "Filter");
        register(TITLE_HELP, "使用帮助", "Tutorial");
        
        register(PANEL_HOST_LIST, "主机列表", "Hosts");
        register(PANEL_CERT, "登录凭证与快捷方式", "Certificates");
        
        register(TITLE_CREATE_SESSION, "快速访问", "Quick access");
        
        register(ITEMS_ALL, "全部", "ALL ");
        register(ITEMS_BY, "按", "By ");

        register(HOST_DENY, "无此权限", "Access Denied");
        
        register(FILTER_CLOUD, "云账户", "Cloud");
        register(FILTER_TAG, "标签", "Tag");
        register(FILTER_GROUP, "分组", "Group");
        
        register(BUTTON_OK, " 确定(Enter)", " OK(Enter)");
        register(BUTTON_CLOSE, " 关闭(Esc)", " Close(Esc)");
        register(BUTTON_CANCEL, " 取消(Esc)", " Cancel(Esc)");
        register(BUTTON_SEARCH, " 搜索(F3):", " Search(F3):");
        
        register(CERT_CREDENTIAL, " 登录凭证", "Credential");
        register(CERT_SHORTCUT, " 快捷方式", "Shortcut");
        register(CERT_INTRANET, "(内网)", "(Intranet)");
        register(CERT_EXTRANET, "(公网)", "(Extranet)");        
        register(CERT_QUICK, "快速访问", "Quick access");
        
        // Built after registration, although the lambdas read the maps only when translate is
        // called, so entries added later would still be found.
        zhTranslator = createTranslator("zh_CN");
        enTranslator = createTranslator("en_US");
    }

    /**
     * Any locale other than "zh_CN" gets the English lookup, so "en_US" here is just one such
     * value.
     */
    private static Translator createTranslator(String locale) {
        if (StringUtils2.equals("zh_CN", locale)) {
            return (base) -> {
                // firstNonEmpty falls back to the key itself when no text is registered; for
                // example, translate("s.unknown") returns "s.unknown".
                return StringUtils2.firstNonEmpty(zhNames.get(base), base);
            };
        } else {
            return (base) -> {
                return StringUtils2.firstNonEmpty(enNames.get(base), base);
            };
        }
    }
}
