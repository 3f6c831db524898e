/*
 * Defines the base for command-matching rules that carry an id and a risk level, plus the four
 * risk levels and how each reacts on the terminal. Each level's console writes a highlighted
 * notice through printNotice and returns how many line advances it made, and Exit also closes the
 * connector. actionLevel exposes the numeric level of the assigned risk.
 */
package com.zentario.desktop.filetransfer.command;

import com.zentario.desktop.api.client.ssh.AbstractRule;
import com.jediterm.terminal.Terminal;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyConnector;

public abstract class CommandRule extends AbstractRule
{
	/**
	 * Levels 1 to 4 are stored in level and mapped back by parse; hold() is true only for Warn and
	 * Apply, while Refuse and Exit keep the default false.
	 */
	public static enum RiskLevel { 
		Warn(1) { //普通风险指令
			@Override
			public boolean hold() { return true; }
			
			@Override
			public int console(Terminal term, TtyConnector tty) { //普通风险指令，直接提示用户
				boolean cr = term.nextLine(); 
				printNotice(term, "Zentario > 该指令为敏感高危指令，请确认是否执行[y/n] : ");
				
				return cr ? 1 : 0;
			}}, 
		Apply(2) { //事后申请风险指令
			@Override
			public boolean hold() { return true; }
			
			@Override
			public int console(Terminal term, TtyConnector tty) { //直接阻断用户，提示等待审批
				// Counts how many of the four nextLine calls returned true, so the caller learns
				// how many lines this notice moved across.
				int cr = 0; //本次提示包括空行一共提示几行
				
				if(term.nextLine())
					cr ++;
				
				printNotice(term, "Zentario > 该指令为敏感高危指令，您可以:");
				if(term.nextLine())
					cr ++;
				
				printNotice(term, "1、按Ctrl+C取消执行;");
				if(term.nextLine())
					cr ++;
				
				printNotice(term, "2、等待相关人员审批,无需您做任何操作;");
				if(term.nextLine())
					cr ++;
				printNotice(term, "3、联系审批人员获得审批验证码并在此处输入：");
				
				return cr;
			}
		}, 
		Refuse(3) { // 拒绝执行
			@Override
			public int console(Terminal term, TtyConnector tty) { //直接阻断用户，提示用户该指令无授权无法执行
				boolean cr = term.nextLine();
				printNotice(term, "Zentario > 该指令为敏感高危指令，拒绝执行");
				return cr ? 1 : 0;
			}
			}, 
		Exit(4) { //断开连接
			@Override
			public int console(Terminal term, TtyConnector tty) { //直接阻断用户，提示用户并断开连接
				boolean cr = term.nextLine();
				printNotice(term, "Zentario > 该指令为敏感高危指令，系统将强制中断此会话");
				
				try{
					// Any exception from closing the connector is swallowed, so the notice is
					// still reported with its line count.
					tty.logOffClose();
				}catch(Exception e) {}
				
				return cr ? 1 : 0;
			}};
		
			RiskLevel(int level) { this.level = level; }
			
			private int level;
			
			public boolean hold() { return false; }
			
			public int console(Terminal term, TtyConnector tty) { return 0; }

			public int getLevel() { return level; }
			
			/**
			 * Any number outside 1 to 4, for example parse(0), returns null.
			 */
			public static RiskLevel parse(int i) {
				switch(i) {
				case 1:
					return Warn;
				case 2: 
					return Apply;
				case 3:
					return Refuse;
				case 4:
					return Exit;
				default:
					return null;
				}
			}
			
	}
	
    @Override
    public Integer actionLevel() {
        // An unset risk level reports 0, below every defined level.
        if(riskLevel != null)
        	return riskLevel.level;
        
    	return 0; 
    }
    
    @Override
    public abstract boolean match(String src);

    
    public RiskLevel getRiskLevel() { return riskLevel; }
    
    @Override
    public int getId() { return id; }

    public void setRiskLevel(RiskLevel level) { riskLevel = level; }
    
    public void setId(int id) { this.id = id; }
    
    /**
     * Saves the current text style, writes the message in warnStyle, then restores the saved style
     * so later output keeps its own colours.
     */
    public static void printNotice(Terminal term, String msg) {
    	TextStyle style = term.getStyleState().getCurrent();
    	
    	term.characterAttributes(warnStyle);
    	
    	term.writeCharacters(msg);
    	
    	term.characterAttributes(style);
    }
    
    private RiskLevel riskLevel = null;
    
    private int id;
    
    /**
     * Shared by every rule: foreground colour index 1 with a null background.
     */
    private static TextStyle warnStyle = new TextStyle(TerminalColor.index(1), null);
    
    private final static byte[] ctrlC = new byte[] { 0x03 };
    
    private final static byte[] ctrlD = new byte[] { 0x04 };
    
    private final static byte[] enter = new byte[] { 0x0d };
    
    public boolean requiresConfirmation() { return false; }
}
