-- Schema 2.1.0 baseline: access control (AccessControlService).

-- The workgroups of an object. Read rows (permission_cd R) say which workgroups may see the
-- object and carry project 0; write rows (W) restrict the updating of a project's data to
-- workgroups, with the data key parameters after the object's key ('@' for none).
create table workgroup_membership (
    object_type           varchar(64)  not null,
    object_sk             integer      not null,
    workgroup_nm          varchar(256) not null,
    project_definition_sk integer      not null default 0,
    permission_cd         varchar(1)   not null,
    parameters_txt        varchar(4000)
);
