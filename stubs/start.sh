#!/usr/bin/env bash
# Starts the stand-ins that the broker talks to here, after stopping any earlier ones:
# - the MQTT endpoint: mosquitto from Debian's packages (installed when missing), TLS on
#   127.0.0.1:443 for the broker and a plain listener on 127.0.0.1:1883 for the tenant stand-in;
# - the tenant service: stubs/TenantStub.java, HTTPS on 127.0.0.1:8443.
# It makes the test CA, the server certificate, the trust store and the hosts file under
# stubs/run/ first; stubs/broker.sh points the broker at them. Needs a JDK 21+ (JAVA_HOME) and Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=$PWD/stubs/run
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
mkdir -p "$RUN"

for pidfile in "$RUN"/*.pid; do
    [ -f "$pidfile" ] || continue
    pid=$(cat "$pidfile")
    kill "$pid" 2>/dev/null || true
    while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
    rm -f "$pidfile"
done

if ! command -v mosquitto >/dev/null; then
    apt-get update -qq && apt-get install -y -qq mosquitto >/dev/null
fi

if [ ! -f "$RUN/truststore.p12" ]; then
    cd "$RUN"
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=broker-test-ca \
        -keyout ca.key -out ca.pem 2>/dev/null
    openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout server.key -out server.csr 2>/dev/null
    printf 'subjectAltName=DNS:localhost,DNS:*.broker-tenant.example,IP:127.0.0.1\n' > san.ext
    openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 365 \
        -extfile san.ext -out server.pem 2>/dev/null
    openssl pkcs12 -export -in server.pem -inkey server.key -passout pass:changeit -out server.p12
    keytool -importcert -noprompt -alias test-ca -file ca.pem -keystore truststore.p12 \
        -storetype PKCS12 -storepass changeit >/dev/null
    cd - >/dev/null
fi
echo '127.0.0.1 localhost demo.broker-tenant.example' > "$RUN/hosts"

cat > "$RUN/mosquitto.conf" <<EOF
per_listener_settings false
allow_anonymous true
persistence false
pid_file $RUN/mosquitto.pid
log_dest file $RUN/mosquitto.log
$( [ "$(id -u)" = 0 ] && echo "user root" )
listener 443 127.0.0.1
cafile $RUN/ca.pem
certfile $RUN/server.pem
keyfile $RUN/server.key
listener 1883 127.0.0.1
EOF
mosquitto -d -c "$RUN/mosquitto.conf"

mvn -q -B compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$RUN/classpath" >/dev/null
nohup "$JAVA" -cp "target/classes:$(cat "$RUN/classpath")" stubs/TenantStub.java > "$RUN/tenant.log" 2>&1 &
echo $! > "$RUN/tenant.pid"
for _ in $(seq 60); do
    grep -q "listening" "$RUN/tenant.log" || ! kill -0 "$(cat "$RUN/tenant.pid")" 2>/dev/null && break
    sleep 1
done
cat "$RUN/tenant.log"
grep -q "listening" "$RUN/tenant.log"
