#!/usr/bin/env python3
"""Stand-in for the IPTV panel (ChannelRepo.BASE_URL), which cannot be had here. Serves device
registration, the grid (channels.json, needs X-Device-Token), logos (a solid PNG), the update check
and download (update.apk) and HLS playlists. Runs also make it the JVM's HTTP proxy, so a URL naming
another host (FALLBACK_CHANNELS' 192.168.1.72) is answered here. Usage: panel.py [port]  (8765)
"""
import json, os, re, struct, subprocess, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
devices = {}


def png(w, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(w))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, w, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Panel(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_CONNECT(self):  # no TLS here: a https URL through the proxy is refused
        self.reply(502, b"")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if urlsplit(self.path).path != "/v1/iptv/registro":
            return self.reply(404, b"{}")
        device = json.loads(body)
        devices[device["token"]] = device
        print(f"registro: {device} ({len(devices)} devices)", flush=True)
        self.reply(200, b"{}")

    def do_GET(self):
        url = urlsplit(self.path)
        path, q = url.path, parse_qs(url.query)
        if path == "/v1/iptv/grilla":
            if not self.headers.get("X-Device-Token"):
                return self.reply(401, b'{"error": "falta X-Device-Token"}')
            chs = json.load(open(os.path.join(HERE, "channels.json")))
            for ch in chs:
                ch["url"] = f"http://127.0.0.1:{PORT}{ch['url']}"
            self.reply(200, json.dumps(chs).encode())
        elif path == "/logo":
            n = int(q.get("id", ["0"])[0])
            self.reply(200, png(int(q.get("w", ["96"])[0]), (n * 70 % 256, n * 130 % 256, 200)), "image/png")
        elif path == "/v1/iptv/version":
            badging = subprocess.run(["aapt", "dump", "badging", os.path.join(HERE, "update.apk")],
                                     capture_output=True, text=True).stdout
            code, name = re.search(r"versionCode='(\d+)' versionName='([^']*)'", badging).groups()
            self.reply(200, json.dumps({"version_code": int(code), "version_name": name,
                                        "apk_url": "/v1/iptv/apk"}).encode())
        elif path == "/v1/iptv/apk":
            self.reply(200, open(os.path.join(HERE, "update.apk"), "rb").read(),
                       "application/vnd.android.package-archive")
        elif path.endswith(".m3u8"):
            self.reply(200, b"#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                            b"#EXTINF:2.0,\nseg0.ts\n", "application/vnd.apple.mpegurl")
        elif path.endswith(".ts"):
            self.reply(200, b"\x47\x1f\xff\x10" + b"\xff" * 184, "video/mp2t")
        else:
            self.reply(404, b"{}")


if __name__ == "__main__":
    print(f"panel stand-in on http://127.0.0.1:{PORT}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Panel).serve_forever()
