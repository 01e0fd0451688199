-- Schema 2.1.0 baseline, sheet area: the columns (periods) of a sheet, and the cell values and comments saved
-- on a sheet scenario (SheetService, ProjectHistoryService). Period ids are those of time_period.

create table sheet_column (
    sheet_definition_sk integer not null,
    period_id           varchar(32) not null,
    primary key (sheet_definition_sk, period_id)
);

-- One row per save of a cell: its formula or number, who saved it and when, and the value it replaced.
create table sheet_cell_value (
    sheet_definition_sk    integer not null,
    scenario_definition_sk integer not null,
    entity_definition_sk   integer not null,
    iteration_sk           integer not null,
    li_key                 varchar(32) not null,
    column_nm              varchar(32) not null,
    cell_value             varchar(4000),
    user_id                varchar(256),
    update_dttm            timestamp not null,
    previous_cell_value    varchar(4000)
);

-- One row per comment saved on a cell.
create table sheet_comment (
    sheet_definition_sk    integer not null,
    scenario_definition_sk integer not null,
    entity_definition_sk   integer not null,
    iteration_sk           integer not null,
    li_key                 varchar(32) not null,
    column_nm              varchar(32) not null,
    comment_txt            varchar(4000),
    user_id                varchar(256),
    update_dttm            timestamp not null
);

-- The state and time of the last validation run of a sheet.
alter table sheet_definition add column validation_status_cd varchar(32);
alter table sheet_definition add column validation_dttm timestamp;
