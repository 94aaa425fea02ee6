#!/usr/bin/env bash
# Stops Parse Server and the private PostgreSQL cluster that start.sh started.
here=$(cd "$(dirname "$0")" && pwd)
pg=/var/tmp/telnono-pg
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
if [ -f "$here/data/server.pid" ]; then kill "$(cat "$here/data/server.pid")" 2>/dev/null; rm -f "$here/data/server.pid"; fi
[ -d "$pg/db" ] && runuser -u postgres -- "$pgbin/pg_ctl" -D "$pg/db" -m fast -w stop >/dev/null 2>&1
exit 0
