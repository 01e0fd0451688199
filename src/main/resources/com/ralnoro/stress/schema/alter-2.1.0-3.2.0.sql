-- Schema 3.2.0: dimensions. A hierarchy arranges the members of a dimension; a dimension member keeps a detail row
-- for each version of its key, name and description. After this file MainSchemaManager moves the data points of
-- data_point_value into a table per project and a global one, and drops data_point_value.

create table dimension_definition (
    dimension_definition_sk serial primary key,
    dimension_nm            varchar(256) not null,
    dimension_cd            integer not null
);

alter table dimension_member add column dimension_definition_sk integer references dimension_definition (dimension_definition_sk) on delete cascade;

alter table dimension_member_detail add column member_nm varchar(256);
alter table dimension_member_detail add column member_desc varchar(1024);
alter table dimension_member_detail add column period_id varchar(32);
alter table dimension_member_detail add column legal_entity_id varchar(64);
alter table dimension_member_detail add column created_user_id varchar(256);

-- The dimensions a project uses.
create table project_dimension (
    project_definition_sk   integer not null,
    dimension_definition_sk integer not null references dimension_definition (dimension_definition_sk) on delete cascade
);

alter table hierarchy_definition add column dimension_definition_sk integer;
alter table hierarchy_definition add column default_hierarchy_flg char(1) not null default '0';
