-- Schema 3.2.1: the time a project was locked. After this file MainSchemaManager removes, once, the dimension
-- member detail rows that no project needs.

alter table project_definition add column locked_dttm timestamp;
