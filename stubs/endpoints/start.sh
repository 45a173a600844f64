#!/usr/bin/env bash
# Starts the stand-in web endpoint server (EndpointServer.java beside this file) in the background on
# 127.0.0.1:80 (http) and :443 (https), with its files under target/endpoints/data and its pid in
# target/endpoints/pid. When missing, it first makes target/endpoints/server.p12, a self-signed
# certificate for the host names of the code's web endpoints (messenger.example and the upload hosts), and
# target/endpoints/trust.jks (password "changeit"), which the test JVM trusts through
# -Djavax.net.ssl.trustStore=target/endpoints/trust.jks -Djavax.net.ssl.trustStorePassword=changeit.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
dir="$base/target/endpoints"
mkdir -p "$dir/data"
if [ -f "$dir/pid" ] && kill -0 "$(cat "$dir/pid")" 2>/dev/null; then
  echo "endpoint server already running (pid $(cat "$dir/pid"))"
  exit 0
fi
if [ ! -f "$dir/server.p12" ]; then
  rm -f "$dir/trust.jks"
  keytool -genkeypair -alias endpoints -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=messenger.example" \
    -ext "SAN=dns:messenger.example,dns:files.example,dns:files.host.example,dns:chat-service.example,dns:chat-host.example,dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
fi
if [ ! -f "$dir/trust.jks" ]; then
  keytool -exportcert -rfc -alias endpoints -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
  keytool -importcert -noprompt -alias endpoints -file "$dir/server.crt" \
    -storetype JKS -keystore "$dir/trust.jks" -storepass changeit
fi
nohup java -Djavax.net.ssl.keyStore="$dir/server.p12" -Djavax.net.ssl.keyStoreType=PKCS12 \
  -Djavax.net.ssl.keyStorePassword=changeit \
  "$base/stubs/endpoints/EndpointServer.java" "$dir/data" > "$dir/server.log" 2>&1 < /dev/null &
echo $! > "$dir/pid"
for _ in $(seq 1 60); do
  if grep -q "^https on" "$dir/server.log" 2>/dev/null; then
    echo "endpoint server started (pid $(cat "$dir/pid"))"
    exit 0
  fi
  kill -0 "$(cat "$dir/pid")" 2>/dev/null || break
  sleep 0.5
done
echo "endpoint server did not start:" >&2
cat "$dir/server.log" >&2
exit 1
