/* Stand-in for the mail service's message: sender, recipients, reply-to, subject, and a text and an optional HTML body. */
package com.ralnoro.svcs.mail.client;

public class Mail
{
	private MailAddress fromAddress;
	private MailAddress[] toAddresses;
	private String replyTo;
	private String subject;
	private String textMessage;
	private String htmlMessage;

	public MailAddress getFromAddress() { return fromAddress; }
	public void setFromAddress(MailAddress fromAddress) { this.fromAddress = fromAddress; }
	public MailAddress[] getToAddresses() { return toAddresses; }
	public void setToAddresses(MailAddress[] toAddresses) { this.toAddresses = toAddresses; }
	public String getReplyTo() { return replyTo; }
	public void setReplyTo(String replyTo) { this.replyTo = replyTo; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getTextMessage() { return textMessage; }
	public void setTextMessage(String textMessage) { this.textMessage = textMessage; }
	public String getHtmlMessage() { return htmlMessage; }
	public void setHtmlMessage(String htmlMessage) { this.htmlMessage = htmlMessage; }
}
