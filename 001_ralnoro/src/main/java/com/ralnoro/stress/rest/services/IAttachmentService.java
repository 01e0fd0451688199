package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.ObjectType;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Attachments are scoped to a project and a process node id; attKey identifies one attachment.
 */
public interface IAttachmentService {

    List<Attachment> listAttachments(int projectKey, String processNodeId);

    /**
     * Throws when the node is not an active task of the project.
     */
    Attachment createAttachment(int projectKey, String processNodeId, String name, String description, InputStream inputStream) throws Exception;

    /**
     * The attachments an object, such as a report run, owns; oldest first.
     */
    List<Attachment> listAttachments(ObjectType ownerType, int ownerKey);

    /**
     * Stores a copy of the file as an attachment of the project that the object owns.
     */
    Attachment createAttachment(Project project, ObjectType ownerType, int ownerKey, String name, String description, File file) throws Exception;

    void updateAttachmentMetadata(int attKey, String description);

    /**
     * Writes the document body into the response as application/octet-stream.
     */
    void downloadDocumentFromAttachment(int attKey, HttpServletResponse response) throws Exception;

    void deleteAttachment(int attKey) throws Exception;

}
