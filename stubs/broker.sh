#!/usr/bin/env bash
# Starts the built broker against the stand-ins of stubs/start.sh, pointed at this machine by
# settings only: a hosts file mapping the tenant host to 127.0.0.1, a trust store and SSL_CERT_FILE
# holding the test CA.
#   stubs/broker.sh [CONFIG]            java -jar, as a user starts it (stop it with Ctrl-C or SIGTERM)
#   stubs/broker.sh --service [CONFIG]  through the service-wrapper stand-in (stop it with Enter)
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=$PWD/stubs/run
JAR=$(ls target/server-access-broker-*.jar | grep -v original | head -1)
START=(-jar "$JAR")
if [ "${1:-}" = "--service" ]; then
    START=(-cp "$JAR" stubs/ServiceWrapper.java)
    shift
fi
export SSL_CERT_FILE=$RUN/ca.pem
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Djdk.net.hosts.file="$RUN/hosts" \
    -Djavax.net.ssl.trustStore="$RUN/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    ${1:+-Dtaldenex.broker.config="$1"} "${START[@]}"
