/*
 * Shows a right-aligned pair of OK and Cancel buttons with translated captions, and forwards each
 * click to a ClickListener given to the constructor.
 */
package com.zentario.desktop.login.ui;

import com.zentario.desktop.twofactor.callback.ClickListener;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BorderLayout;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;

public class OkCancelPanel extends Panel {

	private ClickListener okAction;

	private ClickListener cancelAction;

	private Button okButton;

	private Button cancelButton;

	private Messages.Translator translator;

	public OkCancelPanel(Messages.Translator translator, ClickListener okAction, ClickListener cancelAction) {
		this.translator = translator;
		this.okAction = okAction;
		this.cancelAction = cancelAction;
		initComponents();
	}

	private void initComponents() {
		// The lambdas read the listener fields only when clicked, so the fields must be assigned
		// before initComponents runs, which the constructor does.
		okButton = new Button(translator.translate(Messages.BUTTON_OK), () -> okAction.onClick());

		cancelButton = new Button(translator.translate(Messages.BUTTON_CANCEL), () -> cancelAction.onClick());

		setLayoutManager(new BorderLayout());
		Panel buttonPanel = new Panel(new LinearLayout(Direction.HORIZONTAL));
		buttonPanel.addComponent(okButton);
		buttonPanel.addComponent(cancelButton);
		// A one-cell spacer keeps the Cancel button off the panel's right edge.
		buttonPanel.addComponent(new EmptySpace(new TerminalSize(1, 1)));
		// The RIGHT slot of the BorderLayout pushes the button row to the right edge.
		addComponent(buttonPanel, BorderLayout.Location.RIGHT);
	}

	public Button getOkButton() {
		return okButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

}
