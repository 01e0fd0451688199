-- Schema 2.1.0 baseline: access control (AccessControlService).

-- The workgroups of an object. Read rows (permission_cd R) say which workgroups may see the
-- object and carry project 0; write rows (W) restrict the updating of a project's data to
-- workgroups, with the data key parameters after the object's key ('@' for none).
create table workgroup_membership (
    object_type           varchar(64)  not null,
    object_sk             integer      not null,
    workgroup_nm          varchar(256) not null,
    project_definition_sk integer      not null default 0,
    permission_cd         varchar(1)   not null,
    parameters_txt        varchar(4000)
);

-- Spring Security ACL: the object identities the security aspect checks, their classes, the
-- users and roles (sids) and the access control entries.
create table acl_sid (
    id        bigserial primary key,
    principal boolean not null,
    sid       varchar(100) not null,
    unique (sid, principal)
);

create table acl_class (
    id    bigserial primary key,
    class varchar(100) not null unique
);

create table acl_object_identity (
    id                 bigserial primary key,
    object_id_class    bigint not null references acl_class (id),
    object_id_identity bigint not null,
    parent_object      bigint references acl_object_identity (id),
    owner_sid          bigint references acl_sid (id),
    entries_inheriting boolean not null,
    unique (object_id_class, object_id_identity)
);

create table acl_entry (
    id                  bigserial primary key,
    acl_object_identity bigint not null references acl_object_identity (id),
    ace_order           integer not null,
    sid                 bigint not null references acl_sid (id),
    mask                integer not null,
    granting            boolean not null,
    audit_success       boolean not null,
    audit_failure       boolean not null,
    unique (acl_object_identity, ace_order)
);

-- Model groups and scripts (object_type ModelGroup or Script), with their runs. Versions are
-- stored with each number padded to five digits.
create table model_group_definition (
    model_group_definition_sk serial primary key,
    object_type               varchar(64) not null,
    model_group_nm            varchar(256) not null,
    model_group_desc          varchar(1024),
    model_group_version_txt   varchar(64),
    period_type_cd            varchar(32),
    udl_glue_code_txt         text,
    created_dttm              timestamp,
    created_user_id           varchar(256),
    updated_dttm              timestamp,
    updated_user_id           varchar(256)
);

-- The parameters of a script as its run dialog prompts for them: the kind of their choices and
-- the text that defines the choices.
create table parameter_set_definition (
    model_group_definition_sk integer not null,
    parameter_nm              varchar(256) not null,
    type_cd                   varchar(32),
    content_txt               text
);

-- Runs of model groups and scripts (object_type ModelGroupRun or ScriptRun) in a project.
create table model_group_run (
    model_group_run_sk        serial primary key,
    model_group_definition_sk integer,
    project_definition_sk     integer,
    object_type               varchar(64),
    run_nm                    varchar(256),
    run_desc                  varchar(1024),
    run_status_cd             varchar(32),
    created_dttm              timestamp,
    updated_dttm              timestamp,
    started_dttm              timestamp,
    ended_dttm                timestamp,
    run_by_user_id            varchar(256),
    run_by_user_nm            varchar(256),
    run_error_txt             text,
    as_of_dt                  date,
    output_dir_val            varchar(1024)
);

-- Business assumptions: the defaults of a group (no run) and the overrides of a run, in order.
create table model_group_business_assumptn (
    model_group_definition_sk integer,
    model_group_run_sk        integer,
    order_no                  integer,
    assumption_nm             varchar(256),
    value_txt                 varchar(4000),
    value_desc                varchar(1024)
);

-- The files a run wrote to its output folder.
create table model_group_run_output_file (
    model_group_run_sk integer not null,
    file_type_cd       varchar(32) not null,
    file_nm            varchar(1024) not null
);
