/*
 * Turns one line of user input into a ParsedCommand by trying, in order, the fixed command words,
 * then a "set key=value" form, then a plain integer, and returns null when none match.
 */
package com.zentario.desktop.command3;

import com.zentario.desktop.twofactor.callback.CommandHandler.Command2;
import com.zentario.desktop.util.StringUtils2;

public class CommandParser {

    /**
     * key must be non-null, since a switch on a null String throws NullPointerException.
     */
    public static ParsedCommand parse(String key) {
        Command2 action;
        switch (key) {
            case "h":
            case "help":
                return new ParsedCommand(Command2.help, null);
            case "r":
            case "reload":
                return new ParsedCommand(Command2.reload, null);
            case "q":
            case "exit":
                return new ParsedCommand(Command2.exit, null);
            case "mynameisbluejay":
                return new ParsedCommand(Command2.myNameIsDBFarmer, null);
            default:
        }
        // The prefix must match exactly, lower-case with one space; the rest is trimmed but the
        // key is not, so "set team =3" yields key "team ", matches no case, fails the integer
        // parse and returns null.
        if (key.startsWith("set ") && key.length() > "set ".length()) {
            String setting = key.substring("set ".length()).trim();
            int idx = setting.indexOf('=');
            if (idx != -1) {
                String k = setting.substring(0, idx);
                String v = "";
                if (idx < setting.length()) {
                    v = setting.substring(idx + 1);
                }
                if (!StringUtils2.isEmpty(k)) {
                    action = null;
                    Object[] args = new Object[2];
                    switch (k) {
                        case "team":
                            action = Command2.setTeam;
                            args[0] = v;
                            break;
                        case "number":
                            action = Command2.setNumber;
                            args[0] = v;
                            break;
                        // Filter kinds pass the kind name as well as the value, e.g. "set
                        // tag=prod" gives args [tag, prod]; the other keys leave args[1] null.
                        case "group":
                        case "cloud":
                        case "tag":
                            action = Command2.setFilter;
                            args[0] = k;
                            args[1] = v;
                            break;
                        case "lang":
                            action = Command2.setLang;
                            args[0] = v;
                            break;
                        case "recursion":
                            action = Command2.setRecursion;
                            args[0] = v;
                            break;
                        default:
                    }
                    if (action != null) {
                        return new ParsedCommand(action, args);
                    }
                }
            }
        }
        try {
            // Negative numbers clamp to 0, so -5 gives 0; text outside the int range throws
            // NumberFormatException and falls through to null.
            int val = Math.min(Integer.MAX_VALUE, Math.max(0, Integer.parseInt(key)));
            return new ParsedCommand(Command2.number, new Object[]{val});
        } catch (NumberFormatException e) {
            // skip
        }
        return null;
    }
}
