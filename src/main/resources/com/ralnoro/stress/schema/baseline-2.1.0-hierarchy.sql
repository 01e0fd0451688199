-- Schema 2.1.0 baseline, hierarchy area: categories, hierarchies, line items, mappings, model mappings,
-- and the historical and future values of line items (HierarchyService, DataEngine).

-- Hierarchy categories are the category_definition rows of object code HierarchyCategory, which the
-- configuration SQL joins (category_cd); HierarchyService reads and writes them under this name.
create view hierarchy_category as
    select category_definition_sk as hierarchy_category_sk, category_definition_nm as hierarchy_category_nm,
           category_cd as hierarchy_category_cd, object_cd
    from category_definition where object_cd = 'HierarchyCategory';
alter view hierarchy_category alter column object_cd set default 'HierarchyCategory';

create table hierarchy_definition (
    hierarchy_definition_sk serial primary key,
    hierarchy_nm            varchar(256) not null,
    hierarchy_category_sk   integer not null references category_definition (category_definition_sk),
    hierarchy_desc          varchar(4000),
    hierarchy_version_txt   varchar(64),
    created_user            varchar(256),
    updated_user            varchar(256),
    created_dttm            timestamp,
    updated_dttm            timestamp,
    -- the category under the name the configuration SQL reads
    category_definition_sk  integer generated always as (hierarchy_category_sk) stored
);

-- A data load's log entry goes with the hierarchy it loaded, as with its project.
alter table data_load_log add foreign key (hierarchy_definition_sk) references hierarchy_definition (hierarchy_definition_sk) on delete cascade;

create table hierarchy_line_item (
    hierarchy_line_item_sk  serial unique,
    li_key                  varchar(32) not null,
    parent_li_key           varchar(32),
    li_order_no             integer generated always as (li_order) stored,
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
    -- the depth of the line item (its number of levels), and the period a line item of a time
    -- hierarchy stands for (its key), as the configuration SQL reads them
    level_no                integer generated always as (num_nonnulls(level_1, level_2, level_3, level_4, level_5, level_6, level_7, level_8, level_9, level_10, level_11, level_12, level_13, level_14, level_15, level_16, level_17, level_18, level_19, level_20, level_21, level_22, level_23, level_24, level_25, level_26, level_27, level_28, level_29, level_30)) stored,
    period_id               varchar(32) generated always as (li_key) stored,
    -- the name of the line item: its deepest level
    member_nm               varchar(256) generated always as (coalesce(level_30, level_29, level_28, level_27, level_26, level_25, level_24, level_23, level_22, level_21, level_20, level_19, level_18, level_17, level_16, level_15, level_14, level_13, level_12, level_11, level_10, level_9, level_8, level_7, level_6, level_5, level_4, level_3, level_2, level_1)) stored,
    -- the formula and updater under the names the sheet SQL reads
    hierarchy_formula_txt   varchar(4000) generated always as (hierarchy_formula) stored,
    updated_user_id         varchar(256) generated always as (updated_user) stored,
    -- the legal entity identifier of an entity's line item
    lei_txt                 varchar(64),
    primary key (hierarchy_definition_sk, li_key)
);

-- A line item is written with its level names; its parent, which the sheet SQL reads (parent_li_key), is the
-- line item of its hierarchy that has its levels but the last. Each insert sets it on every line item of the
-- hierarchy that lacks it and whose parent is there, so children get their parent in any order; an update of
-- line items, whose levels may have changed, sets it again on all of the hierarchy's line items (HierarchyService).
create function line_item_parent(c hierarchy_line_item) returns varchar as $$
    select min(p.li_key) from hierarchy_line_item p
        where p.hierarchy_definition_sk = c.hierarchy_definition_sk and p.level_no = c.level_no - 1
          and not exists (select 1 from generate_series(1, c.level_no - 1) i where to_jsonb(p) ->> ('level_' || i) is distinct from to_jsonb(c) ->> ('level_' || i))
$$ language sql stable;

create rule hierarchy_line_item_parent as on insert to hierarchy_line_item do also
    update hierarchy_line_item c set parent_li_key = line_item_parent(c)
    where c.hierarchy_definition_sk = new.hierarchy_definition_sk and c.parent_li_key is null and c.level_no > 1;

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
