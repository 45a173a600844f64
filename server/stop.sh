#!/usr/bin/env bash
# Stops the local XMPP server and the endpoint stand-in that server/start.sh started.
here=$(cd "$(dirname "$0")" && pwd)
base=$(dirname "$here")
prosodyctl --config "/tmp/prosody-$(printf %s "$base" | md5sum | cut -c1-12)/prosody.cfg.lua" stop || true
bash "$base/stubs/endpoints/stop.sh" || true
