-- Schema 2.1.0 baseline: the tables the built code's SQL uses.

-- User preferences (UserPreferenceService)
create table user_preference (
    user_id               varchar(256) not null,
    preference_id         varchar(256) not null,
    preference_val        text,
    project_definition_sk integer
);
