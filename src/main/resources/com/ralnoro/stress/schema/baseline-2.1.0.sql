-- Schema 2.1.0 baseline: the tables the built code's SQL uses.

-- User preferences (UserPreferenceService)
create table user_preference (
    user_id               varchar(256) not null,
    preference_id         varchar(256) not null,
    preference_val        text,
    project_definition_sk integer
);

-- The event log (EventService)
create table event_log (
    event_log_sk     serial primary key,
    event_cd         varchar(64) not null,
    object_sk        integer,
    event_desc       varchar(4000),
    event_detail_txt text,
    created_user_id  varchar(256),
    created_dttm     timestamp not null
);
