-- Schema 2.1.0 baseline, attachments and models: task attachments (AttachmentService), imported
-- models (ModelMgmtService), the model runs of projects (ModelService) and the mock model
-- inventory (MockModelInventoryController).

-- Documents attached to a task of a project's process; the document is a file of the
-- attachments folder.
create table attachment_definition (
    attachment_definition_sk serial primary key,
    attachment_nm            varchar(256) not null,
    attachment_desc          varchar(4000),
    document_path            varchar(1024),
    created_user             varchar(256),
    updated_user             varchar(256),
    created_dttm             timestamp,
    updated_dttm             timestamp
);

create table process_node_x_attachment (
    process_node_id          varchar(256) not null,
    process_def_x_project_sk integer not null,
    attachment_definition_sk integer not null references attachment_definition (attachment_definition_sk) on delete cascade
);

-- Models imported from model folders: the columns that list them and the imported model,
-- serialized. Versions are stored padded (Utils.toPersistedVersion).
create table model_definition (
    model_definition_sk serial primary key,
    model_nm            varchar(256) not null,
    model_id            varchar(256),
    model_version_txt   varchar(64),
    model_form_cd       varchar(32),
    execution_type_cd   varchar(32),
    interval_cd         varchar(32),
    code_location_txt   varchar(1024),
    stored_code_txt     text,
    created_user_id     varchar(256),
    created_dttm        timestamp,
    model_content       bytea
);

-- The models of a model group.
create table model_group_model (
    model_group_definition_sk integer not null,
    model_definition_sk       integer not null
);

-- The last run of a model in a project; run_status is a ModelService.ModelStatus value.
create table model_run (
    model_fk              integer not null,
    project_definition_sk integer not null,
    iteration_sk          integer,
    run_dttm              timestamp,
    run_user              varchar(256),
    run_status            integer,
    model_version         varchar(64),
    run_errors            text,
    run_log               text
);

-- The mock model inventory: models with their custom attributes (such as modelExecutionType,
-- codeLocation, version, loadHistoryFlag), their variables and their code.
create table mim_model (
    model_sk        serial primary key,
    model_id        varchar(256),
    model_nm        varchar(256) not null,
    model_desc      varchar(1024),
    developer       varchar(256),
    model_form_cd   varchar(32) not null,
    date_interval   varchar(32),
    from_state      varchar(256),
    to_state        varchar(256),
    created_user_id varchar(256),
    created_dttm    timestamp
);

create table model_custom_attribute (
    model_sk      integer not null references mim_model (model_sk) on delete cascade,
    attribute_nm  varchar(256) not null,
    attribute_val varchar(1024)
);

create table model_x_variable (
    model_sk               integer not null references mim_model (model_sk) on delete cascade,
    variable_definition_sk integer not null,
    input_var_flg          boolean not null default true
);

create table model_detail (
    model_fk   integer not null references mim_model (model_sk) on delete cascade,
    model_code text
);
