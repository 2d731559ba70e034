-- The chat server for ChatManager (README: "The chat server"): Debian's prosody on this machine, started by
-- tools/xmpp-server.sh, which sets the environment read here (ports and data folder under target/).
-- Users are <id>@xmpp.example with their auth token as password; rooms are <name>@rooms.example.
daemonize = false
run_as_root = true
pidfile = ENV_FM_XMPP_DATA .. "/prosody.pid"
data_path = ENV_FM_XMPP_DATA
log = { info = ENV_FM_XMPP_DATA .. "/prosody.log" }
certificates = ENV_FM_XMPP_DATA .. "/certs"
interfaces = { "127.0.0.1" }
c2s_ports = { ENV_FM_XMPP_PORT }
s2s_ports = {}
http_interfaces = { "127.0.0.1" }
http_ports = { ENV_FM_XMPP_HTTP_PORT }
https_ports = {}
-- Requests to 127.0.0.1 (the upload links below) reach the upload component's HTTP handlers.
http_default_host = "upload.xmpp.example"
-- TLS with the self-signed certificate xmpp-server.sh makes in the data folder (the tests trust it).
authentication = "internal_hashed"
storage = "internal"
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "mam", "http" }
modules_disabled = { "s2s" }
archive_expires_after = "never"

VirtualHost "xmpp.example"

-- HTTP upload; a subdomain component, so it is listed in xmpp.example's disco items. Its links point at this machine.
Component "upload.xmpp.example" "http_file_share"
	http_external_url = "http://127.0.0.1:" .. ENV_FM_XMPP_HTTP_PORT .. "/"
	http_file_share_size_limit = 10 * 1024 * 1024

Component "rooms.example" "muc"
	modules_enabled = { "muc_mam" }
	restrict_room_creation = false
	muc_room_default_public_jids = true
	muc_room_default_persistent = true
	muc_log_expires_after = "never"
