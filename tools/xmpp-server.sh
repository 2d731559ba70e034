#!/usr/bin/env bash
# Starts the chat server (Debian's prosody) in the foreground on 127.0.0.1 with tools/prosody.cfg.lua:
#   tools/xmpp-server.sh [C2S_PORT [HTTP_PORT]]     (defaults 5222 and 5280)
# Its data goes to target/prosody, new at each start: a self-signed certificate for xmpp.example (certs/), an account for each user of the API stand-in's
# data (stubs/server/data*.json, "users/<id>"): user name the id, password the user's auth_token.
set -euo pipefail
cd "$(dirname "$0")/.."
export FM_XMPP_PORT="${1:-5222}" FM_XMPP_HTTP_PORT="${2:-5280}" FM_XMPP_DATA="$PWD/target/prosody"
config="$PWD/tools/prosody.cfg.lua"
rm -rf "$FM_XMPP_DATA" && mkdir -p "$FM_XMPP_DATA/certs"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=xmpp.example -addext subjectAltName=DNS:xmpp.example,DNS:rooms.example,DNS:upload.xmpp.example \
  -keyout "$FM_XMPP_DATA/certs/xmpp.example.key" -out "$FM_XMPP_DATA/certs/xmpp.example.crt" 2>/dev/null
python3 - stubs/server/data*.json <<'PY' | while read -r id token; do prosodyctl --config "$config" register "$id" xmpp.example "$token"; done
import json, re, sys
users = {}
for name in sys.argv[1:]:
    for key, value in json.load(open(name))["store"].items():
        if re.fullmatch(r"users/\d+", key) and value.get("auth_token"):
            users[key] = value
for user in users.values():
    print(user["id"], user["auth_token"])
PY
exec prosody --config "$config" -F
