#!/usr/bin/env python3
"""Stand-in for the Ring app's server (BuildConfig.SERVER), which can't be had here.

Not the real server: a small in-memory one on loopback, for runs and tests on this machine.
It loads the family's members and pending rings from a JSON file (family.json beside it),
answers the app's calls and prints one line per call and per state change.

    python3 stubs/ring_server.py [family.json] [port]    (port 8787 by default)
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def say(line):
    print(line, flush=True)


class Family:
    def __init__(self, data):
        self.members = {m["id"]: dict(m) for m in data["members"]}
        self.rings = {r["id"]: dict(r) for r in data["rings"]}

    def member(self, authorization):
        for m in self.members.values():
            if authorization == "Bearer " + m["token"]:
                return m
        return None

    def snapshot(self, me):
        keys = ("id", "name", "battery", "charging", "app", "seen")
        return {"ok": True, "me": me["id"],
                "members": [{k: m[k] for k in keys if k in m} for m in self.members.values()]}

    def inbox(self, me):
        return [{"id": r["id"], "from": self.members[r["from"]]["name"], "text": r.get("text"),
                 "seconds": r.get("seconds", 60)}
                for r in self.rings.values() if r["to"] == me["id"] and "state" not in r]


class Handler(BaseHTTPRequestHandler):
    family = None

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("content-length", 0))) or "{}")
        me = self.family.member(self.headers.get("authorization", ""))
        say(f"{self.path} from {me['id'] if me else '?'} {json.dumps(body, sort_keys=True)}")
        state = re.fullmatch(r"/api/ring/([^/]+)/state", self.path)
        if me is None:
            self.answer(401, {"ok": False, "error": "not_in_family"})
        elif self.path == "/api/hello":
            me.update({k: body[k] for k in ("battery", "charging", "fcm", "app") if k in body})
            me["seen"] = int(time.time() * 1000)
            self.answer(200, self.family.snapshot(me))
        elif self.path == "/api/inbox":
            self.answer(200, {"ok": True, "rings": self.family.inbox(me)})
        elif state:
            ring = self.family.rings.get(state.group(1))
            if ring is None or ring["to"] != me["id"]:
                self.answer(404, {"ok": False, "error": "ring_not_found"})
            else:
                ring["state"] = body.get("state")
                say(f"ring {ring['id']} state {ring['state']}")
                self.answer(200, {"ok": True})
        else:
            self.send_error(404)

    def answer(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    path = sys.argv[1] if len(sys.argv) > 1 else __file__.rsplit("/", 1)[0] + "/family.json"
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8787
    with open(path) as f:
        Handler.family = Family(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    say(f"listening on http://127.0.0.1:{port}")
    server.serve_forever()
