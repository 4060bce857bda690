#!/usr/bin/env bash
# Starts or stops the local RTMP server (nginx + rtmp module, config scripts/rtmp-nginx.conf):
#   bash scripts/rtmp-server.sh start|stop [PORT] [DIR]
# PORT defaults to $RTMP_PORT or 1935; DIR (recordings, <key>.flv) to $RTMP_DIR or /tmp/rtmp-records.
# Publish to rtmp://localhost:PORT/live/KEY.
set -euo pipefail
cmd="${1:?start|stop [PORT] [DIR]}"
port="${2:-${RTMP_PORT:-1935}}"
run="/tmp/rtmp-server-$port"
conf="$run/nginx.conf"
case "$cmd" in
  start)
    dir="${3:-${RTMP_DIR:-/tmp/rtmp-records}}"
    mkdir -p "$run" "$dir" && dir="$(cd "$dir" && pwd)"
    user=""; [ "$(id -u)" = 0 ] && user="user root;"
    sed -e "s|@PORT@|$port|g" -e "s|@DIR@|$dir|g" -e "s|@RUN@|$run|g" -e "s|@USER@|$user|" \
      "$(dirname "$0")/rtmp-nginx.conf" > "$conf"
    nginx -e "$run/error.log" -p "$run" -c "$conf"
    for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && exit 0; sleep 0.1; done
    echo "RTMP server did not start on port $port; see $run/error.log" >&2; exit 1 ;;
  stop)
    [ -f "$run/nginx.pid" ] || exit 0
    pid="$(cat "$run/nginx.pid")"
    nginx -e "$run/error.log" -p "$run" -c "$conf" -s stop || true
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || exit 0; sleep 0.1; done
    echo "RTMP server on port $port did not stop" >&2; exit 1 ;;
  *) echo "usage: $0 start|stop [PORT] [DIR]" >&2; exit 2 ;;
esac
