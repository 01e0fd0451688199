-- Schema 2.1.0 baseline, configuration area: projects and their iterations, categories, sheet
-- templates and their axes, sheets, time periods, entities, object owners, the data-load log
-- (ConfigService and its mappers), and the model group runs that a project's deletion removes.

create table project_definition (
    project_definition_sk   serial primary key,
    project_nm              varchar(256) not null,
    project_desc            varchar(4000),
    created_user_id         varchar(256),
    updated_user_id         varchar(256),
    created_dttm            timestamp,
    updated_dttm            timestamp,
    as_of_dt                date,
    process_start_dt        date,
    process_notification_cd integer,
    current_iteration_no    integer,
    locked_flg              char(1) default '0'
);

create table project_iteration (
    iteration_sk          serial primary key,
    project_definition_sk integer not null references project_definition (project_definition_sk) on delete cascade,
    iteration_no          integer not null,
    created_user_id       varchar(256),
    created_dttm          timestamp
);

-- Categories of several kinds of object (sheet templates, hierarchies, report configurations,
-- models), told apart by object_cd; a name is unique within its kind, but for hierarchy categories,
-- which HierarchyService does not keep unique.
create table category_definition (
    category_definition_sk serial primary key,
    category_definition_nm varchar(256) not null,
    object_cd              varchar(64) not null,
    category_cd            integer default 0
);
create unique index category_definition_nm_uk on category_definition (object_cd, category_definition_nm)
    where object_cd <> 'HierarchyCategory';

-- The system hierarchy categories (HierarchyCategoryCode): a sheet template needs a time and an
-- entity hierarchy, and the service creates custom categories (code 0) only.
insert into category_definition (category_definition_nm, object_cd, category_cd) values
    ('Organization', 'HierarchyCategory', 1), ('Entity', 'HierarchyCategory', 2),
    ('Scenario', 'HierarchyCategory', 3), ('Time', 'HierarchyCategory', 4);

create table sheet_template (
    sheet_template_sk          serial primary key,
    sheet_template_nm          varchar(256) not null,
    sheet_template_version_txt varchar(64) not null,
    category_definition_sk     integer references category_definition (category_definition_sk),
    history_period_no          integer,
    future_period_no           integer,
    sheet_template_desc        varchar(4000),
    created_user_id            varchar(256),
    updated_user_id            varchar(256),
    created_dttm               timestamp,
    updated_dttm               timestamp
);

-- The hierarchies laid out on a template's X, Y and slicer axes, and the members an axis keeps.
create table sheet_template_axis (
    sheet_template_axis_sk  serial primary key,
    sheet_template_sk       integer not null references sheet_template (sheet_template_sk) on delete cascade,
    hierarchy_definition_sk integer not null,
    axis_cd                 varchar(16),
    order_no                integer,
    start_level_no          integer,
    end_level_no            integer,
    subtotal_cd             varchar(16)
);

create table sheet_template_axis_member (
    sheet_template_axis_sk integer not null references sheet_template_axis (sheet_template_axis_sk) on delete cascade,
    li_key                 varchar(32) not null
);

-- A project's sheet of a template, over the dates its periods cover.
create table sheet_definition (
    sheet_definition_sk   serial primary key,
    sheet_template_sk     integer not null references sheet_template (sheet_template_sk) on delete cascade,
    project_definition_sk integer not null references project_definition (project_definition_sk) on delete cascade,
    start_dt              date,
    end_dt                date,
    -- the category of its template, which a project's category list reads; rules set it when the sheet is
    -- added and when its template changes category
    category_definition_sk integer
);

create rule sheet_definition_category as on insert to sheet_definition do also
    update sheet_definition s set category_definition_sk = (select t.category_definition_sk from sheet_template t where t.sheet_template_sk = s.sheet_template_sk)
    where s.sheet_template_sk = new.sheet_template_sk and s.category_definition_sk is null;

create rule sheet_template_category as on update to sheet_template do also
    update sheet_definition set category_definition_sk = new.category_definition_sk where sheet_template_sk = new.sheet_template_sk;

create table time_period (
    period_id      varchar(32) primary key,
    time_period_sk serial unique,
    period_type_cd varchar(16) not null,
    year_no        integer,
    quarter_no     integer,
    month_no       integer,
    start_dt       date,
    end_dt         date
);

-- The calendar: the years, quarters and months of 2000 to 2050, with ids that begin with a letter, as the line
-- item keys of a time hierarchy must (Y2025, Y2025Q1, Y2025M01).
insert into time_period (period_id, period_type_cd, year_no, quarter_no, month_no, start_dt, end_dt)
select period_id, period_type_cd, year_no, quarter_no, month_no, start_dt, (start_dt + length - interval '1 day')::date
from (select 'Y' || y as period_id, 'YEAR' as period_type_cd, y as year_no, null::integer as quarter_no, null::integer as month_no,
             make_date(y, 1, 1) as start_dt, interval '1 year' as length from generate_series(2000, 2050) y
      union all select 'Y' || y || 'Q' || q, 'QUARTER', y, q, null, make_date(y, 3 * q - 2, 1), interval '3 months'
      from generate_series(2000, 2050) y, generate_series(1, 4) q
      union all select 'Y' || y || 'M' || lpad(m::text, 2, '0'), 'MONTH', y, (m + 2) / 3, m, make_date(y, m, 1), interval '1 month'
      from generate_series(2000, 2050) y, generate_series(1, 12) m) p
order by start_dt, length desc;

create table entity_definition (
    entity_definition_sk        serial primary key,
    entity_nm                   varchar(256) not null,
    parent_entity_definition_sk integer references entity_definition (entity_definition_sk),
    contact_txt                 varchar(4000)
);

-- The root entity; further entities are rows under it.
insert into entity_definition (entity_nm) values ('All entities');

-- Objects owned by another object, such as sheet templates owned by a project or a package.
create table owner_x_object (
    owner_cd   varchar(64) not null,
    owner_sk   integer not null,
    object_cd  varchar(64) not null,
    object_sk  integer not null
);

create table taxonomy_package_def (
    taxonomy_package_def_sk serial primary key,
    taxonomy_package_nm     varchar(256) not null,
    project_definition_sk   integer references project_definition (project_definition_sk) on delete cascade
);

create table data_load_log (
    data_load_log_sk        serial primary key,
    project_definition_sk   integer references project_definition (project_definition_sk) on delete cascade,
    project_iteration_num   integer,
    hierarchy_definition_sk integer,
    data_type_cd            integer,
    file_name               varchar(1024),
    created_user            varchar(256),
    created_dttm            timestamp
);
