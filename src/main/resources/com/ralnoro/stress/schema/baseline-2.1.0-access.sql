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

-- Spring Security ACL: the object identities the security aspect checks, their classes, the
-- users and roles (sids) and the access control entries.
create table acl_sid (
    id        bigserial primary key,
    principal boolean not null,
    sid       varchar(100) not null,
    unique (sid, principal)
);

create table acl_class (
    id    bigserial primary key,
    class varchar(100) not null unique
);

create table acl_object_identity (
    id                 bigserial primary key,
    object_id_class    bigint not null references acl_class (id),
    object_id_identity bigint not null,
    parent_object      bigint references acl_object_identity (id),
    owner_sid          bigint references acl_sid (id),
    entries_inheriting boolean not null,
    unique (object_id_class, object_id_identity)
);

create table acl_entry (
    id                  bigserial primary key,
    acl_object_identity bigint not null references acl_object_identity (id),
    ace_order           integer not null,
    sid                 bigint not null references acl_sid (id),
    mask                integer not null,
    granting            boolean not null,
    audit_success       boolean not null,
    audit_failure       boolean not null,
    unique (acl_object_identity, ace_order)
);
