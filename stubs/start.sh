#!/usr/bin/env bash
# Startet Cidaris auf diesem (Linux-)Rechner mit den Platzhaltern aus stubs/: Windows-Rechner (windows-host),
# Dateiserver (file-host), SMTP-Server (smtp), Connector-API, Connect-Server (connect-api), SMS-Gateway,
# OpenPLZ (plz-host).
# Arbeitsordner: $CIDARIS_RUN_DIR (Standard: run/ im Projekt); dort liegt C:/Cidaris (Basisordner).
# Die Platzhalter teilen sich alle Instanzen auf diesem Rechner: jeder wird nur gestartet, wenn sein Port
# frei ist, und läuft nach dem Programmende weiter. Zertifikat, Daten (mail/, outbox/, sms-journal.jsonl),
# Protokolle und PIDs liegen in $CIDARIS_STUBS_DIR (Standard: /tmp/cidaris-stubs).
# Beenden: kill $(cat /tmp/cidaris-stubs/*.pid)
set -euo pipefail
PROJ="$(cd "$(dirname "$0")/.." && pwd)"
RUN="${CIDARIS_RUN_DIR:-$PROJ/run}"
STUBS="$PROJ/stubs"
SHARED="${CIDARIS_STUBS_DIR:-${TMPDIR:-/tmp}/cidaris-stubs}"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
JAVA="$JAVA_HOME/bin/java"
CP="$PROJ/target/cidaris-1.0.jar:$PROJ/target/lib/*"
PY=/usr/bin/python3   # Debian-Python mit python3-aiosmtpd
# Ports (änderbar; Update-Prüfung und System-Mail erreichen fest 443 und 587)
P_FILES=${CIDARIS_PORT_FILES:-443} P_SMTP=${CIDARIS_PORT_SMTP:-587} P_CONNECTOR=${CIDARIS_PORT_CONNECTOR:-8090}
P_SMS=${CIDARIS_PORT_SMS:-8091} P_PLZ=${CIDARIS_PORT_PLZ:-8092} P_CONNECT=${CIDARIS_PORT_CONNECT:-8080}
mkdir -p "$RUN/stubs" "$SHARED"

# Programm bauen, falls nötig
if [ ! -f "$PROJ/target/cidaris-1.0.jar" ]; then
    (cd "$PROJ" && mvn -B -q -DskipTests package)
fi
# Windows-Starter neben dem Jar (Neustart aus dem Programm, siehe windows-host/Cidaris.exe)
ln -sf ../stubs/windows-host/Cidaris.exe "$PROJ/target/Cidaris.exe"

# Fest im Code stehende Hostnamen auf diesen Rechner zeigen lassen
HOSTS_LINE="127.0.0.1 files.updates.example files.vendor.example smtp.mailhost.example"
if ! grep -qF "$HOSTS_LINE" /etc/hosts; then
    SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
    echo "$HOSTS_LINE" | $SUDO tee -a /etc/hosts >/dev/null
fi

listening() { [ -n "$(ss -Hltn "sport = :$1")" ]; }
# Platzhalter im Hintergrund starten, falls sein Port frei ist: start_stub <name> <port> <befehl...>
start_stub() {
    local name=$1 port=$2; shift 2
    listening "$port" && return 0
    setsid "$@" >"$SHARED/$name.log" 2>&1 </dev/null 9>&- &
    echo $! >"$SHARED/$name.pid"
}

exec 9>"$SHARED/.lock"; flock 9   # gleichzeitige Starts nacheinander

# TLS-Zertifikat der Platzhalter-Server und Truststore für das Programm (einmalig)
TLS="$SHARED/tls"
if [ ! -f "$TLS/truststore.p12" ]; then
    mkdir -p "$TLS"
    "$JAVA_HOME/bin/keytool" -genkeypair -keystore "$TLS/server.p12" -storetype PKCS12 -storepass changeit \
        -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
        -ext "SAN=dns:localhost,dns:files.updates.example,dns:files.vendor.example,dns:smtp.mailhost.example,ip:127.0.0.1" >/dev/null
    "$JAVA_HOME/bin/keytool" -exportcert -keystore "$TLS/server.p12" -storepass changeit -alias server -file "$TLS/server.crt" >/dev/null 2>&1
    openssl pkcs12 -in "$TLS/server.p12" -passin pass:changeit -nodes -out "$TLS/server.pem" 2>/dev/null
    "$JAVA_HOME/bin/keytool" -importcert -noprompt -keystore "$TLS/truststore.p12" -storetype PKCS12 -storepass changeit \
        -alias stubs -file "$TLS/server.crt" >/dev/null 2>&1
fi

start_stub file-host "$P_FILES" "$JAVA" "$STUBS/file-host/FileHost.java" "$P_FILES" "$TLS/server.p12" changeit "$STUBS/file-host/files"
start_stub smtp "$P_SMTP" "$PY" "$STUBS/smtp/smtp_server.py" "$P_SMTP" "$TLS/server.pem" "$SHARED/mail"
start_stub connector-api "$P_CONNECTOR" "$JAVA" "$STUBS/connector-api/ConnectorApi.java" "$P_CONNECTOR" CD_PROD_CONN_STUB0000000000 "$SHARED/outbox"
start_stub sms-gateway "$P_SMS" "$PY" "$STUBS/sms-gateway/sms_gateway.py" "$P_SMS" STUBUSERKEY stub-passwort 500 "$SHARED/sms-journal.jsonl"
start_stub plz-host "$P_PLZ" "$JAVA" "$STUBS/plz-host/PlzHost.java" "$P_PLZ" "$STUBS/plz-host/localities.csv"
PORTS=("$P_FILES" "$P_SMTP" "$P_CONNECTOR" "$P_SMS" "$P_PLZ")
if [ -f "$STUBS/connect-api/ConnectApi.java" ]; then
    start_stub connect-api "$P_CONNECT" "$JAVA" "$STUBS/connect-api/ConnectApi.java" "$P_CONNECT" CD_PROD_ADM_STUB0000000000
    PORTS+=("$P_CONNECT")
fi
for port in "${PORTS[@]}"; do
    for _ in $(seq 100); do listening "$port" && break; sleep 0.2; done
    listening "$port" || echo "Warnung: Port $port lauscht nicht (Protokolle in $SHARED)" >&2
done
flock -u 9; exec 9>&-

# Einstellungen, die auf die Platzhalter zeigen (vom Programm nur im Speicher angewendet)
cat > "$RUN/stubs/overlay.properties" <<PROPS
module.catalog.url=https://localhost:$P_FILES/modules/modules.json
internet.check.targets=localhost:$P_FILES
PROPS

# SMS-Gateway und OpenPLZ haben keine Einstellung in der Oberfläche: ihre Adressen ergänzen, sofern die
# Schlüssel fehlen. Vor dem ersten Start legt der Programmcode die Datei in einem Wegwerf-Basisordner mit
# seinen Standardwerten an (wie beim ersten Start), damit das Ergänzen diese nicht verdrängt.
EXT="$RUN/C:/Cidaris/config/external_services_config.properties"
if [ ! -f "$EXT" ]; then
    TMPBASE="$(mktemp -d)"
    (cd "$TMPBASE" && "$JAVA" -cp "$CP" --source 21 /dev/stdin >/dev/null 2>&1 <<'JAVA'
class Erststart { public static void main(String[] a) throws Exception {
    System.setProperty("os.name", "Windows 11");
    core.FileInitializer.initDirectories(); Class.forName("core.ExternalServicesConfig"); } }
JAVA
    )
    mkdir -p "$(dirname "$EXT")"
    cp "$TMPBASE/C:/Cidaris/config/external_services_config.properties" "$EXT"
    rm -rf "$TMPBASE"
fi
for kv in "aspsms.api.url=http://localhost:$P_SMS" "openplz.api.url=http://localhost:$P_PLZ"; do
    grep -q "^ *${kv%%=*} *[=:]" "$EXT" || echo "$kv" >> "$EXT"
done

# Bildschirm: vorhandenes DISPLAY, sonst Xvfb
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 1600x1000x24 >/dev/null 2>&1 &
    trap "kill $! 2>/dev/null || true" EXIT
    export DISPLAY=:99
    sleep 2
fi

cd "$RUN"
# Startet neu, solange das Programm über Cidaris.exe einen Neustart anmeldet
export CIDARIS_RESTART_FILE="$RUN/stubs/restart"
while :; do
    rm -f "$CIDARIS_RESTART_FILE"
    rc=0
    "$JAVA" -Dcidaris.config.overlay="$RUN/stubs/overlay.properties" \
        -Djavax.net.ssl.trustStore="$TLS/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
        -Djavax.net.ssl.trustStoreType=PKCS12 \
        -cp "$CP" "$STUBS/windows-host/WindowsHost.java" "$@" || rc=$?
    [ -f "$CIDARIS_RESTART_FILE" ] || exit $rc
done
