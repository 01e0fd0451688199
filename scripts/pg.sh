#!/usr/bin/env bash
# Starts (or stops) a throwaway PostgreSQL cluster for this project on a local port, with the
# database and user the settings name (stress/stress).
#   scripts/pg.sh start [PORT]   installs Debian's postgresql if missing, starts the cluster
#   scripts/pg.sh stop  [PORT]   stops it by its pid
set -euo pipefail
cmd=${1:-start}
port=${2:-${DB_PORT:-5433}}
dir=${PGDATA_DIR:-/tmp/stress-pg-$port}

bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1 || true)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

case "$cmd" in
start)
  if [ -z "$bin" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
    bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
  fi
  if [ ! -f "$dir/PG_VERSION" ]; then
    mkdir -p "$dir"
    [ "$(id -u)" = 0 ] && chown postgres "$dir"
    as_pg "$bin/initdb" -D "$dir" -U postgres -A trust >/dev/null
  fi
  as_pg "$bin/pg_ctl" -D "$dir" -o "-p $port -k /tmp -c listen_addresses=localhost" -l "$dir/log" -w start >/dev/null
  as_pg "$bin/psql" -h localhost -p "$port" -U postgres -tAc "select 1 from pg_roles where rolname='stress'" | grep -q 1 \
    || as_pg "$bin/psql" -h localhost -p "$port" -U postgres -qc "create user stress password 'stress'"
  as_pg "$bin/psql" -h localhost -p "$port" -U postgres -tAc "select 1 from pg_database where datname='stress'" | grep -q 1 \
    || as_pg "$bin/psql" -h localhost -p "$port" -U postgres -qc "create database stress owner stress"
  echo "PostgreSQL on localhost:$port, pid $(head -1 "$dir/postmaster.pid")"
  ;;
stop)
  if [ -f "$dir/postmaster.pid" ]; then
    pid=$(head -1 "$dir/postmaster.pid")
    kill "$pid" 2>/dev/null || true
    while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
  fi
  ;;
esac
