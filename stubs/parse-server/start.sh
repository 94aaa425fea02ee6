#!/usr/bin/env bash
# Starts the local backend: a private PostgreSQL cluster on 127.0.0.1:5433 and Parse Server on
# 127.0.0.1:1337/parse. Idempotent: installs node_modules when missing, makes the cluster when
# none, and returns once /parse/health answers.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data="$here/data"
pg=/var/tmp/telnono-pg
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
mkdir -p "$data"
if curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1; then exit 0; fi
[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
if [ ! -f "$pg/db/PG_VERSION" ]; then
  rm -rf "$pg"; mkdir -p "$pg/db" "$pg/sock"; chown -R postgres "$pg"
  runuser -u postgres -- "$pgbin/initdb" -D "$pg/db" -U postgres -A trust -E UTF8 --locale=C.UTF-8 >/dev/null
fi
if ! runuser -u postgres -- "$pgbin/pg_ctl" -D "$pg/db" status >/dev/null 2>&1; then
  runuser -u postgres -- "$pgbin/pg_ctl" -D "$pg/db" -l "$pg/server.log" -w \
    -o "-p 5433 -k $pg/sock -c listen_addresses=127.0.0.1" start >/dev/null
fi
psql -h 127.0.0.1 -p 5433 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 \
  || psql -h 127.0.0.1 -p 5433 -U postgres -qc "CREATE DATABASE parse"
DATA_DIR="$data" PARSE_SERVER_LOGS_FOLDER="$data/logs" nohup node "$here/index.js" >"$data/server.log" 2>&1 &
echo $! >"$data/server.pid"
for _ in $(seq 1 60); do
  curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1 && exit 0
  sleep 0.5
done
echo "parse-server did not start; see $data/server.log" >&2
exit 1
