-- Schema 2.1.0 baseline, taxonomy package area: the columns of a taxonomy package (its table stands in the
-- configuration file), the level names of hierarchies, and the DPM tables of the regulatory taxonomies that
-- packages report on, which the SSR data source reads (PackageService, TaxonomyReportHelper, DpmHeaderMapper).

alter table taxonomy_package_def add column taxonomy_package_desc varchar(4000);
alter table taxonomy_package_def add column entity_hierarchy_definition_sk integer;
alter table taxonomy_package_def add column entity_li_key varchar(32);
alter table taxonomy_package_def add column currency_cd varchar(32);
alter table taxonomy_package_def add column owner_cd varchar(32);
alter table taxonomy_package_def add column taxonomy_cd varchar(64);
alter table taxonomy_package_def add column module_cd varchar(64);
alter table taxonomy_package_def add column time_hierarchy_definition_sk integer;
alter table taxonomy_package_def add column time_level_no integer;
alter table taxonomy_package_def add column filing_status_txt varchar(256);
alter table taxonomy_package_def add column package_status_cd varchar(32);
alter table taxonomy_package_def add column created_user_id varchar(256);
alter table taxonomy_package_def add column created_dttm timestamp;
alter table taxonomy_package_def add column updated_user_id varchar(256);
alter table taxonomy_package_def add column updated_dttm timestamp;
alter table taxonomy_package_def add unique (project_definition_sk, taxonomy_package_nm);

-- The names of the levels of a hierarchy.
create table hierarchy_level (
    hierarchy_definition_sk integer not null references hierarchy_definition (hierarchy_definition_sk) on delete cascade,
    level_no                integer not null,
    level_nm                varchar(256)
);

-- DPM: the owners (jurisdictions) of frameworks, their taxonomies in force between two dates, the modules of a
-- taxonomy, the currencies reported in, the templates and their tables (a table version belongs to a module), the
-- column, row and sheet headers of a table version in trees of levels, and the table versions reported as parts of
-- one multipart report.
create table dpm_owner (
    owner_id   serial primary key,
    owner_cd   varchar(32) not null,
    owner_desc varchar(256)
);

create table dpm_framework (
    framework_id serial primary key,
    owner_id     integer not null references dpm_owner (owner_id)
);

create table dpm_taxonomy (
    taxonomy_id        serial primary key,
    taxonomy_cd        varchar(64) not null,
    taxonomy_label_txt varchar(256),
    framework_id       integer not null references dpm_framework (framework_id),
    effective_from_dt  date not null,
    effective_to_dt    date
);

create table dpm_module (
    module_id           serial primary key,
    module_cd           varchar(64) not null,
    module_label_txt    varchar(256),
    taxonomy_id         integer not null references dpm_taxonomy (taxonomy_id),
    xbrl_schema_ref_txt varchar(1024)
);

create table dpm_currency (
    currency_cd   varchar(32) primary key,
    currency_desc varchar(256)
);

create table dpm_template (
    template_id serial primary key,
    template_cd varchar(64) not null
);

create table dpm_template_table (
    table_version_id   serial primary key,
    table_version_cd   varchar(64) not null,
    xbrl_filing_ind_cd varchar(64),
    template_id        integer not null references dpm_template (template_id),
    module_id          integer not null references dpm_module (module_id),
    taxonomy_id        integer not null references dpm_taxonomy (taxonomy_id)
);

create table dpm_column (
    column_id           serial primary key,
    table_version_id    integer not null references dpm_template_table (table_version_id) on delete cascade,
    column_cd           varchar(32) not null,
    column_desc         varchar(1024),
    column_level_no     integer,
    column_order_no     integer,
    parent_column_id    integer,
    abstract_header_flg boolean default false
);

create table dpm_row (
    row_id              serial primary key,
    table_version_id    integer not null references dpm_template_table (table_version_id) on delete cascade,
    row_cd              varchar(32) not null,
    row_desc            varchar(1024),
    row_level_no        integer,
    row_order_no        integer,
    parent_row_id       integer,
    abstract_header_flg boolean default false
);

create table dpm_sheet (
    sheet_id         serial primary key,
    table_version_id integer not null references dpm_template_table (table_version_id) on delete cascade,
    sheet_cd         varchar(32) not null,
    sheet_desc       varchar(1024),
    sheet_level_no   integer,
    sheet_order_no   integer,
    parent_sheet_id  integer
);

create table multipart_report_data (
    table_version_cd   varchar(64) not null,
    xbrl_filing_ind_cd varchar(64),
    taxonomy_id        integer not null,
    module_id          integer not null
);

-- The SSR configuration library: where the content of a type (EBAREPCNT for the DPM taxonomies) keeps its landing
-- area (LA_LIBREF, LA_LIB_PATH), its taxonomies and its published reports (LandingAreaUtil). It lies outside the
-- application schema and outlives it.
create schema if not exists ssr_conf;

create table if not exists ssr_conf.content_meta (
    content_type  varchar(32) not null,
    la_libref     varchar(8),
    la_lib_path   varchar(1024),
    taxonomy_path varchar(1024),
    report_path   varchar(1024)
);
