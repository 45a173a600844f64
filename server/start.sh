#!/usr/bin/env bash
# Starts the local XMPP server (Debian's prosody) on 127.0.0.1:5222 with this folder's configuration and modules,
# makes the admin account, then starts the upload/reset endpoint stand-in. prosodyctl, run as root, drops to the
# prosody user, which may not pass through the checkout's folders: the configuration, modules and data go to a
# folder of their own under /tmp, named after the checkout (stop.sh finds it the same way).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
base=$(dirname "$here")
dir="/tmp/prosody-$(printf %s "$base" | md5sum | cut -c1-12)"
mkdir -p "$dir/data" "$dir/certs"
cp -r "$here/modules" "$dir/"
sed "s|PROSODY_DIR|$dir|g" "$here/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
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
