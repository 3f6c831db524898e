/*
 * Splits a shell command line into the individual commands it contains, using a generated ANTLR
 * lexer and parser. parse collects every node of type 30 from the syntax tree, and parseCommand
 * turns each one back into text from its child tokens. Substitutions found along the way go back
 * through parseCommand via parseSub, so nested commands are listed too. Input that fails to parse,
 * or yields nothing, comes back as the trimmed input alone.
 */
package com.zentario.desktop.api.util;

import com.zentario.desktop.util.StringUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.shell.parser.CommandLexer;
import org.shell.parser.CommandParser;
import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandParserUtil {

    private static final Logger log = LoggerFactory.getLogger(
            CommandParserUtil.class);

    public static List<String> parseCommand(String command) {
        // Null, empty or blank input gives an empty list; otherwise command is replaced by its
        // trimmed form for the rest of the method.
        if (StringUtils2.isEmpty((CharSequence)command) ||
            StringUtils2.isEmpty(command = command.trim())) {
            return Collections.emptyList();
        }
        ANTLRStringStream in = new ANTLRStringStream(command);
        CommandLexer lexer = new CommandLexer(in);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        CommandParser parser = new CommandParser(tokens);
        try {
            Tree rAST = (Tree) parser.start().getTree();
            List<Tree> rName = new ArrayList<>();
            // Only a root of type 28 is searched; any other root leaves rName empty, which ends in
            // the single-item fallback below.
            if (rAST.getType() == 28) {
                parse(rAST, rName);
            }
            List<String> nameList = new ArrayList<>();
            for (Tree t : rName) {
                String name = "";
                String cmd = "";
                for (int i = 0; i < t.getChildCount(); i++) {
                    Tree strt = t.getChild(i);
                    if (strt.getType() == 29 && strt.getChildCount() > 0) {
                        for (int j=0;j<strt.getChildCount();j++) {
                            Tree tt = strt.getChild(j);
                            // The loop exists only so the wrapper case can restart the switch on a
                            // child; every other path leaves after one pass, and token types not
                            // listed are skipped.
                            while(true){
                                switch (tt.getType()) {
                                    case 9:
                                    case 56:
                                        // wrapper node: descend into its first child
                                        if (tt.getChildCount() > 0) {
                                            tt = tt.getChild(0);
                                            continue;
                                        }
                                        break;
                                    case 105:
                                    case 154:
                                    case 158:
                                    case 172:
                                        name += tt.getText();
                                        break;
                                    case 106:
                                    case 118:
                                    case 119:
                                    case 176:
                                    case 177:
                                        name += tt.getText();
                                        // Every type in this group except 118 is handed to
                                        // parseSub, whose results land in nameList before the
                                        // entry of the enclosing command.
                                        if (tt.getType() != 118) {
                                            parseSub(tt.getText(),nameList);
                                        }
                                        // A space follows only the last token of this child, and
                                        // only when another child of t comes after it.
                                        if (i < t.getChildCount()-1 && j==strt.getChildCount()-1) {
                                            name += " ";
                                        }
                                        break;
                                }
                                break;
                            }
                        }
                    } else if (strt.getType() == 33 && strt.getChildCount() > 0) {
                        for (int n=0;n<strt.getChildCount();n++) {
                            Tree st3 = strt.getChild(n);
                            if (st3.getChildCount() == 0) {
                                // Parts of a type-33 child are concatenated with no separators and
                                // appended after everything gathered in name.
                                cmd += st3.getText();
                            } else {
                                for (int k=0;k<st3.getChildCount();k++) {
                                    cmd += st3.getChild(k).getText();
                                }
                            }
                        }
                    } else if (strt.getType() == 0) {
                        name += strt.getText();
                    }
                }
                nameList.add((name+cmd).trim());
            }
            // Arrays.asList gives a fixed-size list and the empty case above is immutable, so only
            // a non-empty parse returns a list callers can grow.
            return nameList.size() == 0 ? Arrays.asList(command.trim()) : nameList;
        } catch (RecognitionException e) {
            return Arrays.asList(command.trim());
        }
    }

    /**
     * Parses the inner command of a $(...) or `...` substitution.
     */
    private static void parseSub(String text, List<String> nameList) {
        if (text.length() > 0) {
            switch (text.charAt(0)) {
                case '$':
                    // Drops the leading "$(" and the final character: "$(ls -l)" becomes "ls -l".
                    nameList.addAll(parseCommand(text.substring(2, text.length()-1)));
                    break;
                case '`':
                    // Backticks are stripped from both ends: "`date`" becomes "date".
                    nameList.addAll(parseCommand(text.substring(1, text.length()-1)));
                    break;
            }
        }
    }

    private static void parse(Tree p, List<Tree> rName) {
        // A type-30 node is collected without looking inside it; any other node is searched
        // recursively, so commands are gathered in tree order.
        int childcount = p.getChildCount();
        if (childcount > 0) {
            for (int i = 0; i < childcount; i++) {
                Tree st = p.getChild(i);
                if (st.getType() == 30) {
                    rName.add(st);
                } else {
                    parse(st, rName);
                }
            }
        }
    }

    public static void main(String[] args) {
        // Demo entry point that prints the split of a sample command under a marker line.
        testEcho(CommandParserUtil.parseCommand("rm file"));
    }

    private static void testEcho(List<String> echos) {
        System.out.println("==============>>");
        for (String e : echos) {
            System.out.println(e);
        }
    }
}
