#!/usr/bin/env bash
# Builds both apps from clean and runs the tests. The code announces this machine's private LAN
# address (ConfigServer.localIp); where the machine has none, a veth pair gets one, which the
# tests never send to (they replace it with 127.0.0.1).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! ip -4 addr | grep -qE 'inet (10\.|192\.168\.|172\.(1[6-9]|2[0-9]|3[01])\.)'; then
  ip link add hermeslan0 type veth peer name hermeslan1 2>/dev/null || true
  ip addr add 10.254.77.1/32 dev hermeslan0 2>/dev/null || true
  ip link set hermeslan1 up 2>/dev/null || true; ip link set hermeslan0 up 2>/dev/null || true
fi
# The public hosts the apps name are answered on this machine (stubs/src/stubs/PublicHosts.java):
# their names map to 127.0.0.1 and the test JVM trusts a self-signed certificate made here.
net=$PWD/build/stub-net
hosts="overcasttv.com site.api.espn.com api.open-meteo.com api.tvmaze.com api.themoviedb.org
  image.tmdb.org www.netflix.com api.theintrodb.org speed.cloudflare.com updates.example github.com"
if [ ! -f "$net/trust.p12" ]; then
  rm -rf "$net"; mkdir -p "$net"
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1 -validity 30 -dname CN=stubs -ext "SAN=$san" \
    -keystore "$net/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$net/stub.p12" -storepass changeit -file "$net/stub.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$net/stub.crt" -keystore "$net/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$net/hosts"
export STUB_JVM_ARGS="-Djdk.net.hosts.file=$net/hosts -Djavax.net.ssl.trustStore=$net/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Dstubs.keystore=$net/stub.p12"
mvn -B clean install -Dstub.jvm.args="$STUB_JVM_ARGS" "$@"
