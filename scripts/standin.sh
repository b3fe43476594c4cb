#!/bin/bash
# Runs one stand-in by hand beside `mvn jetty:run`, after the build (`mvn package` or scripts/test.sh):
#   scripts/standin.sh portal [login:password:nickname:sex:photo ...]  sign-in portal and avatar host, 127.0.0.1:8095
#   scripts/standin.sh apns [deviceToken ...]  APNs on 127.0.0.1:2197 (key and certificate from scripts/apns-setup.sh)
#   scripts/standin.sh smtp                    GreenMail SMTP on 127.0.0.1:3025 with the account of base_conf.properties
set -euo pipefail
cd "$(dirname "$0")/.."
CP=target/standin.classpath
[ -f $CP ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=$CP
case "${1:-}" in
  portal) shift; exec java -cp "target/classes:$(cat $CP)" portal.PortalStandIn "$@" ;;
  apns) shift; exec java -cp "target/classes:$(cat $CP)" apns.MockApnsServerMain 2197 /tmp/rainbowchat_apns TEAM000001 KEY0000001 com.renvovan.rainbowchat "$@" ;;
  smtp) mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target
    exec java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=3025 -Dgreenmail.users=rainbowchat:rainbowchat@localhost \
      -jar target/greenmail-standalone-1.6.15.jar ;;
  *) echo "usage: $0 portal|apns|smtp [args]" >&2; exit 2 ;;
esac
