-- Prosody configuration for the local XMPP server the app and its tests run against.
-- server/start.sh fills in PROSODY_DIR (the folder it copies this file and modules/ to, which holds the data).
pidfile = "PROSODY_DIR/prosody.pid"
data_path = "PROSODY_DIR/data"
log = { info = "PROSODY_DIR/prosody.log" }
daemonize = true
certificates = "PROSODY_DIR/certs"
plugin_paths = { "PROSODY_DIR/modules" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { }
https_ports = { }
proxy65_ports = { 5000 }

admins = { "admin@messenger.example" }

modules_enabled = {
    "roster"; "saslauth"; "disco"; "private"; "vcard"; "version"; "uptime"; "time"; "ping";
    "register"; "admin_adhoc"; "announce"; "commands_item"; "msg_users"; "blocklist"; "lastactivity"; "offline"; "proxy65"; "posix";
}
modules_disabled = { "s2s"; "tls"; }

authentication = "internal_plain"
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
min_seconds_between_registrations = 0
registration_throttle_max = 1000
limits = { c2s = { rate = "1mb/s" } }

VirtualHost "messenger.example"
VirtualHost "server.example"

Component "conference.server.example" "muc"
    modules_enabled = { "muc_occupant_items" }
    restrict_room_creation = false
    muc_room_default_persistent = true
    muc_room_default_public = true
    muc_room_locking = false

Component "proxy.messenger.example" "proxy65"
    proxy65_address = "127.0.0.1"
    proxy65_acl = { "messenger.example" }
