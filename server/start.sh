#!/usr/bin/env bash
# Starts the local XMPP server (Debian's prosody) on 127.0.0.1:5222 with this folder's configuration and a data
# folder of its own (target/prosody), makes the admin account, then starts the upload/reset endpoint stand-in.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
base=$(dirname "$here")
dir="$base/target/prosody"
mkdir -p "$dir/data" "$dir/certs"
sed "s|PROSODY_DIR|$dir|g; s|SERVER_DIR|$here|g" "$here/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
chown -R prosody:prosody "$dir" 2>/dev/null || true
ctl() { prosodyctl --config "$dir/prosody.cfg.lua" "$@"; }
ctl status >/dev/null 2>&1 || ctl start
for i in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
  sleep 0.2
done
ctl register admin messenger.example "${ADMIN_PASSWORD:-admin}"
bash "$base/stubs/endpoints/start.sh"
echo "prosody on 127.0.0.1:5222 (admin@messenger.example); endpoints on 127.0.0.1:80/443"
