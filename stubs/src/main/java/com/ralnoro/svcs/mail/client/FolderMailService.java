/*
 * Stand-in for the mail service, which can't be had here: each message is delivered as one MIME file
 * (mail-<time>-<n>.eml) into a folder of this machine.
 */
package com.ralnoro.svcs.mail.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class FolderMailService implements MailServiceInterface
{
	private static final String BOUNDARY = "=_alternative";
	private final File folder;
	private final AtomicLong count = new AtomicLong();

	public FolderMailService(String folder)
	{
		this.folder = new File(folder);
	}

	public void send(Mail mail)
	{
		Date now = new Date();
		StringBuilder sb = new StringBuilder();
		sb.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(now)).append("\r\n");
		sb.append("From: ").append(format(mail.getFromAddress())).append("\r\n");
		sb.append("To: ");
		for (int i = 0; i < mail.getToAddresses().length; i++)
		{
			sb.append(i > 0 ? ", " : "").append(format(mail.getToAddresses()[i]));
		}
		sb.append("\r\n");
		if (mail.getReplyTo() != null)
		{
			sb.append("Reply-To: ").append(mail.getReplyTo()).append("\r\n");
		}
		sb.append("Subject: ").append(mail.getSubject()).append("\r\n");
		sb.append("MIME-Version: 1.0\r\n");
		if (mail.getHtmlMessage() == null)
		{
			sb.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n").append(mail.getTextMessage()).append("\r\n");
		}
		else
		{
			sb.append("Content-Type: multipart/alternative; boundary=\"" + BOUNDARY + "\"\r\n\r\n");
			sb.append("--" + BOUNDARY + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").append(mail.getTextMessage()).append("\r\n");
			sb.append("--" + BOUNDARY + "\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n").append(mail.getHtmlMessage()).append("\r\n");
			sb.append("--" + BOUNDARY + "--\r\n");
		}
		String name = "mail-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(now) + "-" + count.incrementAndGet() + ".eml";
		try
		{
			folder.mkdirs();
			Files.write(new File(folder, name).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Mail could not be delivered to " + folder, e);
		}
	}

	private static String format(MailAddress address)
	{
		return address.getName() == null || address.getName().equals(address.getAddress())
				? "<" + address.getAddress() + ">"
				: "\"" + address.getName() + "\" <" + address.getAddress() + ">";
	}
}
