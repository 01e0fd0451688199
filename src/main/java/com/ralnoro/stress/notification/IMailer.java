package com.ralnoro.stress.notification;

import com.ralnoro.svcs.mail.client.Mail;

/**
 * Sends notification mail to the members of roles, to users or to plain addresses.
 */
public interface IMailer {

	/**
	 * Sends the mail to every member of the given roles.
	 *
	 * @return the mail sent, or null when no member has an address
	 */
	public Mail sendToRoles(String[] roles, String subject, String message, String htmlMessage);

	/**
	 * Sends the mail to the addresses of the given users.
	 *
	 * @return the mail sent, or null when no user has an address
	 */
	public Mail sendToUsers(String[] userids, String subject, String message, String htmlMessage);

	/**
	 * Sends the mail to the given addresses.
	 *
	 * @return the mail sent
	 */
	public Mail sendToAddresses(String addresses[], String subject, String message, String htmlMessage);
}
