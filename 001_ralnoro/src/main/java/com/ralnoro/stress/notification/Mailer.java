/*
 * Sends notification emails to roles, user ids or raw addresses through a three-stage funnel.
 * sendToRoles expands each role into member ids, sendToUsers turns those ids into email addresses,
 * and sendToAddresses builds and sends one Mail. Each stage collects into a HashSet before handing
 * an array to the next stage, so a user in two roles, or an address shared by two users, is mailed
 * once. A stage returns null without sending when it has nothing to pass on. Otherwise the Mail
 * that was sent is returned.
 */
package com.ralnoro.stress.notification;

import edu.emory.mathcs.backport.java.util.Arrays;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.identity.client.EmailAddress;
import com.ralnoro.svcs.identity.client.GroupMember;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.MembershipOptions;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.mail.client.Mail;
import com.ralnoro.svcs.mail.client.MailAddress;
import com.ralnoro.svcs.mail.client.MailServiceInterface;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class Mailer implements IMailer {
    final private static Log log = LogFactory.getLog(Mailer.class);

    private MailServiceInterface mailService;
    private IdentityInformationService idInfoService;
    private ConfigurationServiceInterface configService;
    
    /**
     * All three services are supplied by constructor injection. idInfoService resolves roles and
     * users, configService supplies sender settings, and mailService delivers the message.
     */
    @Autowired
    public Mailer(ConfigurationServiceInterface cs, MailServiceInterface msi, IdentityInformationService iis) {
        configService = cs;
        mailService = msi;
        idInfoService = iis;
    }
    
    @Override
    public Mail sendToRoles(String[] roles, String subject, String message, String htmlMessage) {
        // This is a set, so a user who belongs to several of the given roles is collected once.
        // For example, roles A={u1,u2} and B={u2} give {u1,u2}.
        Set<String> useridList = new HashSet<String>();
        for (String role : roles) {
            // A fresh default MembershipOptions object is made for each role, and no option is set
            // on it here.
            MembershipOptions options = new MembershipOptions();
            QueryResult<GroupMember> result = idInfoService.getGroupMembers(role, options);
            for (GroupMember user : result.getResultList())
                useridList.add(user.getIdentity().getId());
        }

        // When no role yields any member, nothing is sent and null is returned. This includes an
        // empty roles array.
        if (useridList.size() > 0) {
            String[] userids = useridList.toArray(new String[useridList.size()]);
            return sendToUsers(userids, subject, message, htmlMessage);
        }
        return null;
    }

    @Override
    public Mail sendToUsers(String[] userids, String subject, String message, String htmlMessage) {
        log.debug("Sending notification subject='" + subject + "' to users: "  + Arrays.toString(userids));
        
        // This is a set, so two users who share an address produce one recipient. Every address of
        // each user is added, not just the first.
        Set<String> addressSet = new HashSet<String>();
        for (int i=0; i< userids.length; i++) {
            User user = idInfoService.getUser(userids[i]);

            List<EmailAddress> userAddresses;
            // The assignment inside the condition runs only when user is non-null. A missing user,
            // a null address list or an empty list all lead to the error log. That user is skipped
            // and the loop goes on to the rest.
            if (user != null && 
                (userAddresses = user.getUserEmailAddresses()) != null && userAddresses.size()!=0) {
                for (EmailAddress address : userAddresses)
                    addressSet.add(address.getValue());
            }
            else {
                log.error("Unable to send email notification to '" + userids[i] + "': no email address found.");
            }
        }
        
        // If no user had an address, null is returned and no mail is sent.
        if (addressSet.size() > 0) {
            String[] addresses = addressSet.toArray(new String[addressSet.size()]);
            return sendToAddresses(addresses, subject, message, htmlMessage);
        }
        return null;
    }

    @Override
    public Mail sendToAddresses(String addresses[], String subject, String message, String htmlMessage) {
        log.debug("Sending notification subject='" + subject + "' to addresses: "  + Arrays.toString(addresses));

        // The sender and reply-to values are read from a named configuration group on every call,
        // so a change to those settings applies to the next send.
        Properties settings = configService.getSettings("SAS Application Infrastructure");
        String fromEmail = settings.getProperty("Email.DefaultFrom");
        String replyTo = settings.getProperty("Email.ReplyTo");
        
        // Each address string is used as both the address and the display name, for the sender
        // here and for every recipient below.
        MailAddress fromAddress = new MailAddress(fromEmail, fromEmail);
        
        MailAddress[] mailAddresses = new MailAddress[addresses.length];
        for (int i=0; i < addresses.length; i++) {
            mailAddresses[i] = new MailAddress(addresses[i], addresses[i]);
        }

        Mail email = new Mail();
        email.setToAddresses(mailAddresses);
        email.setFromAddress(fromAddress);
        email.setReplyTo(replyTo);
        email.setTextMessage(message);
        email.setSubject(subject);
        
        // The HTML body is optional, while the plain text body and subject are always set.
        if (htmlMessage != null)
            email.setHtmlMessage(htmlMessage);
        mailService.send(email);
        
        // Returns the Mail after mailService.send has been called on it.
        return email;
    }
}
