#!/usr/bin/env bash
# A throwaway PostgreSQL pair on 127.0.0.1: pg1 starts as the primary, pg2 as a standby.
#   scripts/pg.sh test [mvn args]   start the pair, run mvn -B verify, stop the pair
#   scripts/pg.sh start | stop
#   scripts/pg.sh promote N | demote N   (N is 1 or 2)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
PG_DIR=${PG_DIR:-${TMPDIR:-/tmp}/af-pg}
PG_PORT1=${PG_PORT1:-54321}
PG_PORT2=${PG_PORT2:-54322}

as_pg() {
	# postgres refuses to run as root; from / as the current folder may be closed to it
	if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi
}

pg_bin() {
	if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
		apt-get update -q >&2
		DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql >&2
	fi
	ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1
}

port() { if [ "$1" = 1 ]; then echo "$PG_PORT1"; else echo "$PG_PORT2"; fi; }

ctl() { as_pg "$BIN/pg_ctl" -D "$PG_DIR/pg$1" -l "$PG_DIR/pg$1.log" -w "${@:2}"; }

start() {
	stop
	mkdir -p "$PG_DIR"
	[ "$(id -u)" = 0 ] && chown postgres "$PG_DIR"
	for n in 1 2; do
		as_pg "$BIN/initdb" -A trust -U postgres -D "$PG_DIR/pg$n" >/dev/null
		cat >>"$PG_DIR/pg$n/postgresql.conf" <<-CONF
		listen_addresses = '127.0.0.1'
		port = $(port $n)
		unix_socket_directories = '$PG_DIR'
		CONF
	done
	as_pg touch "$PG_DIR/pg2/standby.signal"
	ctl 1 start >/dev/null
	ctl 2 start >/dev/null
	echo "pg1 (primary): jdbc:postgresql://127.0.0.1:$PG_PORT1/postgres"
	echo "pg2 (standby): jdbc:postgresql://127.0.0.1:$PG_PORT2/postgres"
}

stop() {
	for n in 1 2; do
		[ -f "$PG_DIR/pg$n/postmaster.pid" ] && ctl "$n" stop -m fast >/dev/null || true
	done
	rm -rf "$PG_DIR"
}

# An old primary restarted with standby.signal stays in recovery until promoted
demote() {
	ctl "$1" stop -m fast >/dev/null
	as_pg touch "$PG_DIR/pg$1/standby.signal"
	ctl "$1" start >/dev/null
}

BIN=$(pg_bin)
case "${1:-test}" in
	start) start ;;
	stop) stop ;;
	promote) ctl "$2" promote >/dev/null ;;
	demote) demote "$2" ;;
	test)
		start
		trap stop EXIT
		cd "$ROOT"
		mvn -B verify "-Dpg.script=$ROOT/scripts/pg.sh" "-Dpg.dir=$PG_DIR" \
			"-Dpg.url1=jdbc:postgresql://127.0.0.1:$PG_PORT1/postgres?user=postgres" \
			"-Dpg.url2=jdbc:postgresql://127.0.0.1:$PG_PORT2/postgres?user=postgres" "${@:2}"
		;;
	*) echo "usage: $0 test|start|stop|promote N|demote N" >&2; exit 2 ;;
esac
