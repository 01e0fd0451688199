-- Schema 2.1.0 baseline, task workflow: process definitions, the processes of projects, their
-- nodes, log and comments (ProcessOrchestrationService).

create table process_def (
    process_def_sk   serial primary key,
    process_def_nm   varchar(256) not null,
    process_def_desc varchar(4000),
    created_user     varchar(256),
    updated_user     varchar(256),
    created_dttm     timestamp,
    updated_dttm     timestamp
);

create table process_def_node (
    process_def_sk     integer not null,
    process_node_id    varchar(256) not null,
    user_role          varchar(256),
    node_type          integer not null,
    node_label         varchar(256),
    node_desc          varchar(4000),
    mode_cd            integer,
    node_impl          varchar(64),
    node_parms         text,
    script_sk          integer,
    due_days           integer,
    notification_cd    integer,
    notification_parms varchar(4000),
    primary key (process_def_sk, process_node_id)
);

create table process_def_action (
    process_def_action_sk serial primary key,
    process_def_sk        integer not null,
    process_node_id       varchar(256) not null,
    status_cd             integer not null,
    status_id             varchar(256),
    status_label          varchar(256),
    action_label          varchar(256),
    icon_nm               varchar(64)
);

create table process_def_node_trans (
    process_def_node_trans_sk serial primary key,
    process_def_sk            integer not null,
    from_process_node_id      varchar(256) not null,
    to_process_node_id        varchar(256) not null,
    transition_expression     varchar(4000),
    sync_group                integer,
    process_def_action_sk     integer
);

create table process_def_x_project (
    process_def_x_project_sk serial primary key,
    process_def_sk           integer not null,
    project_definition_sk    integer not null
);

create table process_node (
    process_node_sk          serial primary key,
    process_def_x_project_sk integer not null,
    process_node_id          varchar(256) not null,
    status_cd                integer not null,
    process_def_action_sk    integer,
    status_dttm              timestamp,
    log_user_id              varchar(256),
    iteration_no             integer,
    script_run_sk            integer,
    script_run_status_cd     varchar(32),
    script_run_user_id       varchar(256),
    script_run_dttm          timestamp
);

create table process_log (
    process_log_sk           serial primary key,
    process_def_x_project_sk integer not null,
    process_node_id          varchar(256) not null,
    status_cd                integer not null,
    process_def_action_sk    integer,
    log_user                 varchar(256),
    log_dttm                 timestamp not null,
    iteration_num            integer
);

create table process_node_comment (
    process_node_comment_sk  serial primary key,
    process_def_x_project_sk integer not null,
    process_node_id          varchar(256) not null,
    comment_txt              varchar(4000),
    user_id                  varchar(256),
    update_dttm              timestamp,
    iteration_num            integer
);
