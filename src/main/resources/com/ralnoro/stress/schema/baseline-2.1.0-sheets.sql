-- Schema 2.1.0 baseline, sheet area: the columns (periods) of a sheet, and the cell values and comments saved
-- on a sheet scenario (SheetService, ProjectHistoryService). Period ids are those of time_period.

-- A sheet's columns are the periods of its template's time axis, the line items at the axis' end
-- level, that overlap the sheet's dates.
create view sheet_column as
    select sd.sheet_definition_sk, tp.period_id
    from sheet_definition sd
    join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk
    join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk
    join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and hc.category_cd = 4
    join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no = sta.end_level_no
    join time_period tp on tp.period_id = hli.period_id and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt;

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
