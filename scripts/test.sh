#!/bin/bash
# Builds the server, (re)loads the database, starts the web app and the IM server, runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/db-setup.sh
bash scripts/apns-setup.sh
mvn -B verify "$@"
