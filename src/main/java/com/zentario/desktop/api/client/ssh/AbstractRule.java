/*
 * Declares the matching contract for command-line audit rules and converts an audit rule record
 * into a concrete CommandRule.
 */
package com.zentario.desktop.api.client.ssh;

import com.zentario.desktop.filetransfer.command.CommandRule;
import com.zentario.desktop.rule.match.ExactRule;
import com.zentario.desktop.rule.match.PathRule;
import com.zentario.desktop.rule.match.RegexRule;
import com.zentario.desktop.rule.match.WildcardRule;
import com.zentario.desktop.api.vo.AuditRuleVo;

 public abstract class AbstractRule {

  public abstract boolean match(String cmdLine);
  public abstract Integer actionLevel();
  public abstract int getId();

  public static CommandRule parse(AuditRuleVo vo) {
    CommandRule.RiskLevel level = CommandRule.RiskLevel.parse(vo.getAction());
    String match = vo.getCmd();

    CommandRule rule = null;
    // Type code 0 builds a PathRule, 1 a RegexRule, 2 a WildcardRule and 3 an ExactRule, each from
    // the record's command text. Any other code leaves rule null, so null is returned and the
    // parsed risk level goes unused.
    switch (vo.getType()) {
      case 0:
        rule = new PathRule(match);
        break;
      case 1:
        rule = new RegexRule(match);
        break;
      case 2:
        rule = new WildcardRule(match);
        break;
      case 3:
        rule = new ExactRule(match);
        break;
    }
    if (rule != null) {
      rule.setRiskLevel(level);
      rule.setId(vo.getId());
    }
    return rule;
  }


}
