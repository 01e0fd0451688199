-- Schema 2.1.0 baseline: scenarios and variable history (ScenarioService).
-- Period ids are those of time_period.

-- The scenarios of a project; scenario_rk is the scenario's id in the scenario repository, li_key its key as a
-- member of the scenario dimension.
create table scenario_definition (
    scenario_definition_sk serial primary key,
    project_definition_sk  integer not null,
    scenario_rk            integer,
    scenario_nm            varchar(256) not null,
    scenario_desc          varchar(1024),
    period_type_cd         varchar(32),
    scenario_version_txt   varchar(64),
    li_key                 varchar(64),
    updated_user           varchar(256),
    updated_dttm           timestamp
);

-- Scenario variables, shared by all scenarios and by the variable history; occ_mandatory_variable marks the
-- variables a regulator requires.
create table variable_definition (
    variable_definition_sk serial primary key,
    variable_nm            varchar(256) not null,
    variable_desc          varchar(1024),
    occ_mandatory_variable boolean not null default false
);

-- The order of a scenario's variables.
create table scenario_variable_seq (
    scenario_definition_sk integer not null,
    variable_definition_sk integer not null,
    sequence_num           integer not null
);

-- A scenario's value of a variable in a period.
create table scenario_value (
    scenario_definition_sk integer not null,
    variable_definition_sk integer not null,
    period_id              varchar(32) not null,
    scenario_value         double precision
);

-- The observed value of a variable in a period, and the date it was observed.
create table variable_history (
    variable_definition_sk integer not null,
    period_id              varchar(32) not null,
    historic_value         double precision,
    observation_dt         date
);
