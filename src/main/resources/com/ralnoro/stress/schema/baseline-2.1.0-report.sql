-- Schema 2.1.0 baseline, report area: report configurations, their runs (history) with the values
-- a run used, report maps, and the messages stored for objects such as report runs
-- (ReportConfigService, ReportService, HistoryDecorator, HistoryData).

-- Report categories are category_definition rows of object code ReportConfigCategory, each of a project.
alter table category_definition add column if not exists project_definition_sk integer;

-- Attachments owned by a report run belong to the run's project.
alter table attachment_definition add column if not exists project_definition_sk integer;

create table out_gen_config (
    out_gen_cfg_sk         serial primary key,
    project_definition_sk  integer not null references project_definition (project_definition_sk) on delete cascade,
    report_nm              varchar(256),
    category_definition_sk integer,
    template_nm            varchar(1024),
    generator_nm           varchar(1024),
    data_nm                varchar(1024),
    dependent_cfg_sk       integer,
    hidden_flg             integer default 0,
    output_nm              varchar(1024),
    output_parm_txt        text,
    exportable_flg         char(1),
    created_user_id        varchar(256),
    created_dttm           timestamp,
    updated_user_id        varchar(256),
    updated_dttm           timestamp
);

-- One row per report run: who ran it when, on which iteration, its status and the attachment holding
-- the generated file.
create table out_gen_history (
    history_sk               serial primary key,
    out_gen_cfg_sk           integer not null,
    user_id                  varchar(256),
    comment_txt              varchar(4000),
    created_dttm             timestamp,
    iteration_num            integer,
    entity_nm                varchar(256),
    project_nm               varchar(256),
    as_of_dt                 date,
    report_status_cd         varchar(32),
    rdm_exported_flg         integer default 0,
    attachment_definition_sk integer,
    published_flg            integer default 0
);

-- The values a run read, located by their tuple (sheet, column, row, filters...); runs that need
-- more tuple parts add tupleN columns.
create table out_gen_history_data (
    history_sk integer not null,
    num_tuples integer not null,
    data_type  varchar(64),
    data_value text,
    tuple1     varchar(128),
    tuple2     varchar(128),
    tuple3     varchar(128)
);

-- Report maps: which sheet rows and columns of which scenarios land in which template rows and
-- columns, and fixed template cell values.
create table out_gen_map (
    out_gen_map_sk serial primary key,
    template_nm    varchar(1024)
);

create table out_gen_scenario (
    out_gen_map_sk integer not null,
    source_id      varchar(256),
    target_id      varchar(256)
);

create table out_gen_cell (
    out_gen_map_sk integer not null,
    target_id      varchar(256),
    row_id         varchar(32),
    column_id      varchar(32),
    cell_value     varchar(4000)
);

create table out_gen_column (
    out_gen_map_sk   integer not null,
    source_id        varchar(256),
    source_column_id varchar(256),
    target_column_id varchar(32)
);

create table out_gen_row (
    out_gen_map_sk integer not null,
    source_id      varchar(256),
    source_row_id  varchar(256),
    target_row_id  varchar(32)
);

create table object_message (
    object_sk    integer not null,
    object_cd    varchar(64) not null,
    message_txt  varchar(4000),
    created_dttm timestamp
);
