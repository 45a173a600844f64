#!/usr/bin/env bash
# Stops the endpoint server that start.sh started (its pid is in target/endpoints/pid).
set -euo pipefail
dir="$(cd "$(dirname "$0")/../.." && pwd)/target/endpoints"
[ -f "$dir/pid" ] || { echo "endpoint server not running"; exit 0; }
pid=$(cat "$dir/pid")
kill "$pid" 2>/dev/null || true
for _ in $(seq 1 20); do
  kill -0 "$pid" 2>/dev/null || break
  sleep 0.25
done
rm -f "$dir/pid"
echo "endpoint server stopped"
