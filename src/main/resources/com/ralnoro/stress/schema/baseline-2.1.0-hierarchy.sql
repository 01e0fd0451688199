-- Schema 2.1.0 baseline, hierarchy area: categories, hierarchies, line items, mappings, model mappings,
-- and the historical and future values of line items (HierarchyService, DataEngine).

create table hierarchy_category (
    hierarchy_category_sk serial primary key,
    hierarchy_category_nm varchar(256) not null,
    hierarchy_category_cd integer not null default 0
);

create table hierarchy_definition (
    hierarchy_definition_sk serial primary key,
    hierarchy_nm            varchar(256) not null,
    hierarchy_category_sk   integer not null references hierarchy_category (hierarchy_category_sk),
    hierarchy_desc          varchar(4000),
    created_user            varchar(256),
    updated_user            varchar(256),
    created_dttm            timestamp,
    updated_dttm            timestamp
);

create table hierarchy_line_item (
    hierarchy_line_item_sk  serial unique,
    li_key                  varchar(32) not null,
    hierarchy_definition_sk integer not null references hierarchy_definition (hierarchy_definition_sk) on delete cascade,
    li_order                integer,
    contra_flg              integer,
    aggregation_cd          integer,
    format_cd               varchar(32),
    hierarchy_formula       varchar(4000),
    formula_cd              integer,
    allocation_rule         varchar(4000),
    leaf_flg                integer,
    updated_user            varchar(256),
    updated_dttm            timestamp,
    dimension_member_sk     integer,
    level_1  varchar(256), level_2  varchar(256), level_3  varchar(256), level_4  varchar(256), level_5  varchar(256),
    level_6  varchar(256), level_7  varchar(256), level_8  varchar(256), level_9  varchar(256), level_10 varchar(256),
    level_11 varchar(256), level_12 varchar(256), level_13 varchar(256), level_14 varchar(256), level_15 varchar(256),
    level_16 varchar(256), level_17 varchar(256), level_18 varchar(256), level_19 varchar(256), level_20 varchar(256),
    level_21 varchar(256), level_22 varchar(256), level_23 varchar(256), level_24 varchar(256), level_25 varchar(256),
    level_26 varchar(256), level_27 varchar(256), level_28 varchar(256), level_29 varchar(256), level_30 varchar(256),
    primary key (hierarchy_definition_sk, li_key)
);

-- A mapping of one hierarchy (from) onto another (to), and its line-item pairs.
create table hierarchy_mapping (
    mapspec_sk                   serial primary key,
    mapspec_nm                   varchar(512),
    from_hierarchy_definition_sk integer not null references hierarchy_definition (hierarchy_definition_sk) on delete cascade,
    to_hierarchy_definition_sk   integer not null references hierarchy_definition (hierarchy_definition_sk) on delete cascade
);

create table hierarchy_mapping_detail (
    mapspec_sk  integer not null references hierarchy_mapping (mapspec_sk) on delete cascade,
    from_li_key varchar(32) not null,
    to_li_key   varchar(32) not null
);

-- The line items of a hierarchy that a model writes.
create table model_hierarchy_mapping (
    model_fk                integer not null,
    hierarchy_definition_sk integer not null references hierarchy_definition (hierarchy_definition_sk) on delete cascade,
    li_key                  varchar(32) not null
);

-- Values of line items: historical ones, and future ones of a scenario in a project iteration.
create table line_item_history (
    entity_definition_sk    integer not null,
    hierarchy_definition_sk integer not null references hierarchy_definition (hierarchy_definition_sk) on delete cascade,
    li_key                  varchar(32) not null,
    period_id               varchar(32) not null,
    measure_val             numeric,
    source_cd               integer
);

create table line_item_scenario (
    entity_definition_sk    integer not null,
    hierarchy_definition_sk integer not null references hierarchy_definition (hierarchy_definition_sk) on delete cascade,
    iteration_sk            integer not null,
    scenario_definition_sk  integer not null,
    li_key                  varchar(32) not null,
    period_id               varchar(32) not null,
    measure_val             numeric,
    source_cd               integer
);
