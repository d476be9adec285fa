#!/usr/bin/env bash
# Builds both apps from clean and runs the tests. The code announces this machine's private LAN
# address (ConfigServer.localIp); where the machine has none, a veth pair gets one, which the
# tests never send to (they replace it with 127.0.0.1).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! ip -4 addr | grep -qE 'inet (10\.|192\.168\.|172\.(1[6-9]|2[0-9]|3[01])\.)'; then
  ip link add hermeslan0 type veth peer name hermeslan1 2>/dev/null || true
  ip addr add 10.254.77.1/32 dev hermeslan0 2>/dev/null || true
  ip link set hermeslan1 up; ip link set hermeslan0 up
fi
mvn -B clean install "$@"
