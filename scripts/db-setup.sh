#!/bin/bash
# Starts MariaDB if needed, (re)creates database and user "rainbowchat" and loads the schema.
set -euo pipefail
cd "$(dirname "$0")/.."
SCHEMA=src/main/resources/db/rainbowchat_schema.sql
DB=rainbowchat
DB_USER=rainbowchat
DB_PASS=rainbowchat

if ! mysqladmin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || true
  if ! mysqladmin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
  fi
  for _ in $(seq 1 60); do
    mysqladmin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
  mysqladmin ping --silent >/dev/null 2>&1 || { echo "MariaDB did not start" >&2; exit 1; }
fi

mariadb <<SQL
DROP DATABASE IF EXISTS \`$DB\`;
CREATE DATABASE \`$DB\` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASS';
ALTER USER '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
ALTER USER '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASS';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

mariadb --default-character-set=utf8mb4 "$DB" < "$SCHEMA"
echo "database $DB ready: $(mariadb -N "$DB" -e 'SELECT COUNT(*) FROM information_schema.tables WHERE table_schema=DATABASE()') tables"
