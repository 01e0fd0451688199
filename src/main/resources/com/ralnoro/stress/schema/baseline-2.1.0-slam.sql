-- Schema 2.1.0 baseline: subledger mapping (SlamService).
-- Member property definitions belong to a hierarchy (hierarchy_definition); their values belong to
-- a version of a dimension member (dimension_member_detail), which a hierarchy line item names.

-- Dimension members, each in one or more versions (details); a hierarchy line item names its member.
create table dimension_member (
    dimension_member_sk serial primary key
);

create table dimension_member_detail (
    dimension_member_detail_sk serial primary key,
    dimension_member_sk        integer not null references dimension_member (dimension_member_sk) on delete cascade,
    li_key                     varchar(32) not null,
    created_dttm               timestamp
);

-- SLAM domains; the name is unique.
create table slam_domain (
    slam_domain_sk   serial primary key,
    slam_domain_nm   varchar(256) not null unique,
    slam_domain_desc varchar(1024),
    created_dttm     timestamp,
    updated_dttm     timestamp,
    created_user_id  varchar(256),
    updated_user_id  varchar(256)
);

-- Subledgers of a domain, each stored whole as JSON; name and version are unique in a domain.
create table subledger (
    subledger_sk          serial primary key,
    slam_domain_sk        integer not null references slam_domain (slam_domain_sk) on delete cascade,
    subledger_nm          varchar(256) not null,
    subledger_version_txt varchar(64),
    subledger_desc        varchar(1024),
    created_dttm          timestamp,
    updated_dttm          timestamp,
    created_user_id       varchar(256),
    updated_user_id       varchar(256),
    subledger_json        text,
    unique (slam_domain_sk, subledger_nm, subledger_version_txt)
);

-- Member property definitions of a hierarchy; the name is unique in a hierarchy.
create table member_property_def (
    member_property_def_sk  serial primary key,
    hierarchy_definition_sk integer not null references hierarchy_definition (hierarchy_definition_sk) on delete cascade,
    property_nm             varchar(256) not null,
    property_desc           varchar(1024),
    created_dttm            timestamp,
    updated_dttm            timestamp,
    created_user_id         varchar(256),
    updated_user_id         varchar(256),
    value_type              varchar(32),
    as_of_dt                date,
    required_flg            char(1),
    default_value           text,
    unique (hierarchy_definition_sk, property_nm)
);

-- The value of a member property for one dimension member.
create table member_property_value (
    member_property_def_sk     integer not null references member_property_def (member_property_def_sk) on delete cascade,
    dimension_member_detail_sk integer not null references dimension_member_detail (dimension_member_detail_sk) on delete cascade,
    value                      text,
    primary key (member_property_def_sk, dimension_member_detail_sk)
);
