-- Schema 2.1.0 baseline, data area: the data points of every project and the global ones, in one table, which the
-- 3.2.0 upgrade (MainSchemaManager) moves into a table per project and a global one; the project properties that
-- data points may refer to; data load maps (DataLoadService, DataLoadMapService).

-- A data point's value for a data key (its line item keys) and period: global when it has no iteration, else of
-- the project iteration. Each load of a key and period adds a row with a new revision number.
create sequence data_point_sk_seq;
create sequence data_point_value_rev_num_seq;

create table data_point_value (
    data_point_sk       integer not null default nextval('data_point_sk_seq') primary key,
    data_point_key      varchar(4000) not null,
    period_id           varchar(32) not null,
    data_point_val      text not null,
    data_point_value_cd char(1) not null,
    iteration_sk        integer,
    revision_num        integer,
    property_def_sk     integer,
    source_cd           varchar(4),
    source_key          integer,
    source_txt          text,
    created_user_id     varchar(64) not null,
    created_dttm        timestamp not null
);

-- A named property of a project in a namespace, with its key and value pairs.
create table project_property_def (
    property_def_sk       serial primary key,
    project_definition_sk integer not null,
    property_nm           varchar(1024) not null,
    namespace_nm          varchar(256),
    property_desc         varchar(1024),
    created_user_id       varchar(256),
    created_dttm          timestamp,
    updated_user_id       varchar(256),
    updated_dttm          timestamp
);

create table project_property_value (
    property_def_sk integer not null references project_property_def (property_def_sk) on delete cascade,
    key_nm          varchar(256) not null,
    value_txt       varchar(4000)
);

-- Data load maps and their variables, in order; the name is unique ignoring case.
create table data_load_map (
    data_load_map_sk serial primary key,
    map_nm           varchar(256) not null,
    map_desc         varchar(1024),
    created_user_id  varchar(256),
    created_dttm     timestamp,
    updated_user_id  varchar(256),
    updated_dttm     timestamp
);

create table data_load_map_variable (
    data_load_map_sk            integer not null references data_load_map (data_load_map_sk) on delete cascade,
    order_no                    integer not null,
    variable_nm                 varchar(32) not null,
    data_type_val               varchar(32) not null,
    dimension_definition_sk     integer,
    measure_dimension_member_sk integer,
    mapping_val                 varchar(256)
);
