-- Schema 2.1.0 baseline, attachment area: documents attached to a task of a project's process or owned
-- by an object such as a report run (AttachmentService; the owners are in owner_x_object).

create table attachment_definition (
    attachment_definition_sk serial primary key,
    attachment_nm            varchar(1024),
    attachment_desc          varchar(4000),
    document_path            varchar(1024),
    project_definition_sk    integer,
    created_user             varchar(256),
    updated_user             varchar(256),
    created_dttm             timestamp,
    updated_dttm             timestamp
);

create table process_node_x_attachment (
    process_node_id          varchar(256) not null,
    process_def_x_project_sk integer not null,
    attachment_definition_sk integer not null
);
