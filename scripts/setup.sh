#!/usr/bin/env bash
# Installs what the build and the runs need, starts MariaDB and creates what the programs expect.
# Run as root (or with sudo at hand); safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo

need=()
for pkg in gcc ffmpeg mariadb-server mariadb-client libspeexdsp-dev libx264-dev libavcodec-dev nginx libnginx-mod-rtmp; do
  dpkg -s "$pkg" >/dev/null 2>&1 || need+=("$pkg")
done
if [ ${#need[@]} -gt 0 ]; then
  $SUDO apt-get update
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y "${need[@]}"
fi

if ! $SUDO mysqladmin ping --silent 2>/dev/null; then
  $SUDO mkdir -p /run/mysqld
  $SUDO chown mysql:mysql /run/mysqld
  ($SUDO mysqld_safe >/dev/null 2>&1 &)
  for _ in $(seq 60); do $SUDO mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
fi
$SUDO mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS ssi_data;
CREATE USER IF NOT EXISTS 'ssi_rtf'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON ssi_data.* TO 'ssi_rtf'@'localhost';
SQL
# draratia's tables and sample exercises
$SUDO mysql -uroot ssi_data < src/main/sql/schema.sql
