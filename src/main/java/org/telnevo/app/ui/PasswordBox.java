/*
 * Edits a username and password pair: confirm and cancel map onto the dialog's save and cancel
 * steps, and a save goes through only when neither field is blank.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;

import org.telnevo.app.utils.CredentialPair;

public class PasswordBox extends PasswordBoxBase {
	
	@Override
	protected void btnConfirmPressed(ActionEvent event) {
		saveAndClose();
	}
	
	@Override
	protected void btnCancelPressed(ActionEvent event) {
		cancelEdit();
	}
	
	@Override
	protected boolean canSave() {
		// The username is checked first, so when it is blank the password check does not run.
		try {
			validateNotBlank(usernameField, this.usernameLabel);
			validateNotBlank(passwordField, this.passwordLabel);
		}
		catch (InvalidInputException e) {
			return false;
		}
		return true;
	}
	
	protected void loadItem(CredentialPair<String, String> item) {
		this.editItem = item;
		this.usernameField.setText(item.getUsername());
		this.passwordField.setText(item.getPassword());
	}
	
	protected void saveItem(CredentialPair<String, String> item) {
		item.setUsername(this.usernameField.getText());
		item.setPassword(this.passwordField.getText());
	}
	
	public void setMessage(String message) {
		messageLabel.setText(message);
	}

}
