#!/usr/bin/env bash
# Startet Cidaris auf diesem (Linux-)Rechner mit den Platzhaltern aus stubs/:
# Windows-Rechner (windows-host), Dateiserver des Herstellers (file-host).
# Arbeitsordner: $CIDARIS_RUN_DIR (Standard: run/ im Projekt); dort liegt C:/Cidaris (Basisordner).
set -euo pipefail
PROJ="$(cd "$(dirname "$0")/.." && pwd)"
RUN="${CIDARIS_RUN_DIR:-$PROJ/run}"
STUBS="$PROJ/stubs"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
JAVA="$JAVA_HOME/bin/java"
mkdir -p "$RUN/stubs"

# Programm bauen, falls nötig
if [ ! -f "$PROJ/target/cidaris-1.0.jar" ]; then
    (cd "$PROJ" && mvn -B -q -DskipTests package)
fi

# TLS-Zertifikat der Platzhalter-Server und Truststore für das Programm (einmalig)
TLS="$RUN/stubs/tls"
if [ ! -f "$TLS/truststore.p12" ]; then
    mkdir -p "$TLS"
    "$JAVA_HOME/bin/keytool" -genkeypair -keystore "$TLS/server.p12" -storetype PKCS12 -storepass changeit \
        -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
        -ext "SAN=dns:localhost,dns:files.updates.example,dns:files.vendor.example,dns:smtp.mailhost.example,ip:127.0.0.1" >/dev/null
    "$JAVA_HOME/bin/keytool" -exportcert -keystore "$TLS/server.p12" -storepass changeit -alias server -file "$TLS/server.crt" >/dev/null
    "$JAVA_HOME/bin/keytool" -importcert -noprompt -keystore "$TLS/truststore.p12" -storetype PKCS12 -storepass changeit \
        -alias stubs -file "$TLS/server.crt" >/dev/null
fi

# Fest im Code stehende Hostnamen auf diesen Rechner zeigen lassen
HOSTS_LINE="127.0.0.1 files.updates.example files.vendor.example smtp.mailhost.example"
if ! grep -qF "$HOSTS_LINE" /etc/hosts; then
    SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
    echo "$HOSTS_LINE" | $SUDO tee -a /etc/hosts >/dev/null
fi

PIDS=()
trap 'kill "${PIDS[@]}" 2>/dev/null || true' EXIT

# Dateiserver (Modulkatalog, Update-Beschreibung) auf Port 443
"$JAVA" "$STUBS/file-host/FileHost.java" 443 "$TLS/server.p12" changeit "$STUBS/file-host/files" \
    >"$RUN/stubs/file-host.log" 2>&1 &
PIDS+=($!)

# Einstellungen, die auf die Platzhalter zeigen (vom Programm nur im Speicher angewendet)
cat > "$RUN/stubs/overlay.properties" <<PROPS
module.catalog.url=https://localhost/modules/modules.json
internet.check.targets=localhost:443
PROPS

# Bildschirm: vorhandenes DISPLAY, sonst Xvfb
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 1600x1000x24 >/dev/null 2>&1 &
    PIDS+=($!)
    export DISPLAY=:99
fi
sleep 2

cd "$RUN"
"$JAVA" -Dcidaris.config.overlay="$RUN/stubs/overlay.properties" \
    -Djavax.net.ssl.trustStore="$TLS/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -Djavax.net.ssl.trustStoreType=PKCS12 \
    -cp "$PROJ/target/cidaris-1.0.jar:$PROJ/target/lib/*" "$STUBS/windows-host/WindowsHost.java" "$@"
