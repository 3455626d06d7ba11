#!/usr/bin/env python3
"""Stand-in for the app's own server (the PHP API under /api/), for local use only.

It binds 127.0.0.1 only and is used by the start-up, by the tests and by a user's manual runs,
with the app's base URL pointed at http://127.0.0.1:PORT/api/.

    python3 stubs/server.py [--port N] [--data FILE] [--uploads DIR]

--port 0 (the default) picks any free port. Once listening, the first line on stdout is exactly
"PORT <n>"; then it serves until killed. The seed data (default: data.json next to this script)
is loaded once and kept in memory; changes (accounts, bids, read flags, tokens, uploads) are never
written back. Uploaded files go to --uploads, or to a fresh temporary directory.
Python 3.11 standard library only.
"""
import argparse
import json
import mimetypes
import os
import re
import struct
import sys
import tempfile
import threading
import uuid
import zlib
from datetime import date, datetime
from email.parser import HeaderParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

STATE = {}
LOCK = threading.Lock()
UPLOADS = []      # recorded proof-of-payment uploads (debug_uploads.php)
TOKENS = {}       # cif -> push token (debug_tokens.php)
CONF = {"port": 0, "uploads": ""}

TRANSAKSI_FIELDS = ["no_sbg", "cif", "nama", "kategori", "barang_jaminan", "taksiran", "pinjaman",
                    "tanggal_gadai", "jatuh_tempo", "umur_pinjaman", "status", "biaya_titip",
                    "minimal_cicil", "jenis_transaksi", "tenor", "total_angsuran_dibayar",
                    "angsuran_ke", "nominal_pokok_angsuran", "nominal_sewa_modal_angsuran",
                    "denda_angsuran", "sisa_pinjaman_angsuran"]


def base_url():
    return "http://127.0.0.1:%d" % CONF["port"]


def file_url(name):
    """A seed picture name becomes a URL on this server; full URLs and "" stay as they are."""
    if not name or name.startswith("http"):
        return name
    return "%s/uploads/%s" % (base_url(), name)


def tiny_png(rgb=(212, 160, 23), size=32):
    """A small solid-colour PNG, served for the pictures that the data names (foto_list, gambar)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(rgb) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def num(value):
    """Parse "550000", "550000.0" or "35000.0"; None when it is not a number."""
    try:
        return float(str(value).strip())
    except (TypeError, ValueError):
        return None


def rupiah(value):
    return "Rp " + "{:,.0f}".format(value).replace(",", ".")


def nasabah(cif):
    return next((n for n in STATE["nasabah"] if n["cif"] == cif), None)


def akun_by(key, value):
    return next((a for a in STATE["akun"] if a[key].lower() == value.lower()), None)


def loan(no_sbg):
    return next((t for t in STATE["transaksi"] if t["no_sbg"] == no_sbg), None)


def loans_of(cif, statuses=None):
    rows = [t for t in STATE["transaksi"] if t["cif"] == cif
            and (statuses is None or t.get("status", "").lower() in statuses)]
    return [{k: t.get(k, 0 if k == "angsuran_ke" else None) for k in TRANSAKSI_FIELDS} for t in rows]


def parse_multipart(body, content_type):
    """Split a multipart/form-data body by hand: text parts -> fields, file parts -> files."""
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    fields, files = {}, {}
    if not m:
        return fields, files
    for chunk in body.split(b"--" + m.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, sep, data = chunk.lstrip(b"\r\n").partition(b"\r\n\r\n")
        if not sep:
            continue
        data = data[:-2] if data.endswith(b"\r\n") else data
        headers = HeaderParser().parsestr(head.decode("utf-8", "replace"))
        name = headers.get_param("name", header="content-disposition")
        filename = headers.get_param("filename", header="content-disposition")
        if not name:
            continue
        if filename is not None:
            files[name] = {"filename": filename, "data": data,
                           "type": headers.get("content-type", "application/octet-stream")}
        else:
            fields[name] = data.decode("utf-8", "replace")
    return fields, files


def store_file(part, prefix):
    ext = os.path.splitext(part["filename"])[1].lower()
    ext = ext if re.fullmatch(r"\.[a-z0-9]{1,5}", ext) else ".jpg"
    name = "%s_%s%s" % (prefix, uuid.uuid4().hex[:12], ext)
    path = os.path.join(CONF["uploads"], name)
    with open(path, "wb") as fh:
        fh.write(part["data"])
    return name, path


def ok(message):
    return {"success": True, "message": message}


def fail(message):
    return {"success": False, "message": message}


def error(message):  # the answer shape of the proof-of-payment uploads
    return {"status": "error", "message": message}


# ---------------------------------------------------------------- account endpoints

def login_nasabah(q, f, files):
    a = akun_by("username", f.get("username", "").strip())
    if not a or a["password"] != f.get("password", ""):
        return {"success": False, "message": "Username atau password salah", "data": None}
    n = nasabah(a["cif"]) or {}
    data = {k: n.get(k) for k in ("nama", "cif", "hp", "rekening", "ktp", "alamat_ktp", "gender",
                                  "bank", "foto_user", "nomor_sbg")}
    data.update(role="nasabah", username=a["username"], email=a["email"])
    return {"success": True, "message": "Login berhasil", "data": data}


def register_nasabah(q, f, files):
    v = {k: f.get(k, "").strip() for k in ("username", "nomor_cif", "email", "password")}
    missing = [k for k, val in v.items() if not val]
    if missing:
        return fail("Semua field wajib diisi (%s)" % ", ".join(missing))
    if not nasabah(v["nomor_cif"]):
        return fail("Nomor CIF tidak terdaftar")
    if akun_by("cif", v["nomor_cif"]):
        return fail("Nomor CIF sudah memiliki akun")
    if akun_by("username", v["username"]):
        return fail("Username sudah digunakan")
    if akun_by("email", v["email"]):
        return fail("Email sudah digunakan")
    STATE["akun"].append({"username": v["username"], "password": v["password"],
                          "cif": v["nomor_cif"], "email": v["email"]})
    return ok("Registrasi berhasil")


def forgot_password(q, f, files):
    email = f.get("email", "").strip()
    if email and akun_by("email", email):
        return ok("Link reset password telah dikirim ke email Anda")
    return fail("Email tidak terdaftar")


def ubah_password(q, f, files):
    cif, lama, baru = f.get("cif", "").strip(), f.get("password_lama", ""), f.get("password_baru", "")
    if not cif or not lama or not baru:
        return fail("CIF, password lama dan password baru wajib diisi")
    a = akun_by("cif", cif)
    if not a:
        return fail("Akun tidak ditemukan")
    if a["password"] != lama:
        return fail("Password lama salah")
    a["password"] = baru
    return ok("Password berhasil diubah")


def cek_password(q, f, files):
    a = akun_by("cif", f.get("cif", "").strip())
    if not a or a["password"] != f.get("password", ""):
        return fail("Password salah")
    return ok("Password benar")


def upload_foto_user(q, f, files):
    cif, part = f.get("cif", "").strip(), files.get("foto_user")
    n = nasabah(cif)
    if not n:
        return {"success": False, "message": "CIF tidak ditemukan", "foto_url": None}
    if not part or not part["data"]:
        return {"success": False, "message": "File foto wajib diunggah", "foto_url": None}
    name, _ = store_file(part, "foto_" + re.sub(r"\W", "", cif))
    n["foto_user"] = file_url(name)
    return {"success": True, "message": "Foto berhasil diperbarui", "foto_url": n["foto_user"]}


def update_token(q, f, files):
    cif, token = f.get("cif", "").strip(), f.get("token", "").strip()
    if not cif or not token:
        return fail("CIF dan token wajib diisi")
    if not nasabah(cif):
        return fail("CIF tidak ditemukan")
    TOKENS[cif] = token
    return ok("Token berhasil disimpan")


# ---------------------------------------------------------------- loans

def get_transaksi_aktif(q, f, files):
    return loans_of(q.get("cif", ""), {"aktif", "proses lelang"})


def get_transaksi(q, f, files):
    return {"success": True, "data": loans_of(q.get("cif", ""))}


def get_sisa_limit(q, f, files):
    out = {}
    for t in STATE["transaksi"]:
        if t["cif"] != q.get("cif", "") or t.get("status", "").lower() != "aktif":
            continue
        used = t.get("sisa_pinjaman_angsuran") if t.get("jenis_transaksi") == "angsuran" else None
        used = num(used if used is not None else t.get("pinjaman")) or 0.0
        out[t["no_sbg"]] = max(0.0, (num(t.get("taksiran")) or 0.0) * t.get("rasio_limit", 0.9) - used)
    return out


# ---------------------------------------------------------------- auctions

def lelang_by_id(lid):
    return next((x for x in STATE["lelang"] if x["id"] == lid), None)


def bids_of(lid):
    rows = [b for b in STATE["tawaran"] if b["id_lelang"] == lid]
    return sorted(rows, key=lambda b: b["harga_tawaran"], reverse=True)


def get_lelang(q, f, files):
    return {"status": "success", "lelang": [
        {"id": x["id"], "nama_barang": x["nama_barang"], "harga_lelang": x["harga_lelang"],
         "status": x["status"], "foto": file_url(x["foto_list"][0]) if x.get("foto_list") else None}
        for x in STATE["lelang"]]}


def get_lelang_detail(q, f, files):
    x = lelang_by_id(q.get("id", ""))
    if not x:
        return {"success": False, "message": "Lelang tidak ditemukan", "detail": None, "tawaran": []}
    detail = {k: x.get(k) for k in ("id", "nama_barang", "harga_lelang", "kondisi_barang",
                                    "deskripsi", "status", "tanggal_input")}
    detail["foto_list"] = [file_url(p) for p in x.get("foto_list", [])]
    tawaran = [{"nama_penawar": b["nama_penawar"], "harga_tawaran": b["harga_tawaran"],
                "tanggal": b["tanggal"]} for b in bids_of(x["id"])]
    return {"success": True, "detail": detail, "tawaran": tawaran}


def kirim_tawaran(q, f, files):
    v = {k: f.get(k, "").strip() for k in ("id_lelang", "nama_penawar", "hp", "harga_tawaran")}
    if not all(v.values()):
        return fail("Semua data wajib diisi")
    x = lelang_by_id(v["id_lelang"])
    if not x:
        return fail("Lelang tidak ditemukan")
    if x["status"] != "aktif":
        return fail("Lelang sudah ditutup")
    harga = num(v["harga_tawaran"])
    if harga is None:
        return fail("Harga tawaran tidak valid")
    bids = bids_of(x["id"])
    floor = max([x["harga_lelang"]] + [b["harga_tawaran"] for b in bids])
    if harga <= floor:
        return fail("Tawaran harus lebih tinggi dari " + rupiah(floor))
    STATE["tawaran"].append({"id_lelang": x["id"], "nama_penawar": v["nama_penawar"], "hp": v["hp"],
                             "harga_tawaran": harga, "tanggal": date.today().isoformat()})
    return ok("Tawaran berhasil dikirim")


# ---------------------------------------------------------------- proof-of-payment uploads

UPLOAD_RULES = {  # endpoint: (text fields, file rule: "always" | "transfer")
    "upload_bukti_tebus.php": (["no_sbg", "metode_bayar", "nama_pengirim", "biaya_titip",
                                "total_tebus", "nominal_transfer"], "always"),
    "upload_bukti_perpanjangan.php": (["no_sbg", "cif", "metode_bayar", "pinjaman", "biaya_titip",
                                       "biaya_admin", "denda_keterlambatan", "total_bayar",
                                       "nama_pengirim", "nominal_transfer"], "always"),
    "upload_bukti_bayar_pokok.php": (["no_sbg", "cif", "metode_bayar", "pinjaman", "bayar_pokok",
                                      "biaya_titip", "total_bayar", "nama_pengirim",
                                      "nominal_transfer"], "always"),
    "upload_bukti_angsuran.php": (["no_sbg", "cif", "angsuran_ke", "metode_bayar", "nama_pengirim",
                                   "nominal_transfer", "nominal_angsuran"], "transfer"),
    "upload_bukti_pelunasan_angsuran.php": (["no_sbg", "cif", "metode_bayar", "nama_pengirim"],
                                            "transfer"),
}


def upload_bukti(endpoint, f, files):
    names, file_rule = UPLOAD_RULES[endpoint]
    v = {k: f.get(k, "").strip() for k in names}
    transfer = v["metode_bayar"].lower() == "transfer"
    optional = {"nama_pengirim"} if file_rule == "transfer" and not transfer else set()
    missing = [k for k in names if not v[k] and k not in optional]
    if missing:
        return error("Field wajib diisi: " + ", ".join(missing))
    part = files.get("bukti_bayar")
    has_file = bool(part and part["filename"] and part["data"])
    if not has_file and (file_rule == "always" or transfer):
        return error("Bukti bayar wajib diunggah")
    t = loan(v["no_sbg"])
    if not t:
        return error("No SBG tidak ditemukan")
    if endpoint == "upload_bukti_bayar_pokok.php":
        pokok, minimal, pinjaman = num(v["bayar_pokok"]), t.get("minimal_cicil") or 0, num(t["pinjaman"])
        if pokok is None:
            return error("Nominal bayar pokok tidak valid")
        if pokok < minimal:
            return error("Bayar pokok minimal " + rupiah(minimal))
        if pokok > pinjaman:
            return error("Bayar pokok melebihi pinjaman " + rupiah(pinjaman))
    record = {"endpoint": endpoint, "fields": v, "file": None, "file_name": None,
              "original_name": None, "size": 0, "waktu": datetime.now().isoformat(timespec="seconds")}
    if has_file:
        name, path = store_file(part, "bukti_" + endpoint[len("upload_bukti_"):-len(".php")])
        record.update(file=path, file_name=name, original_name=part["filename"], size=len(part["data"]))
    UPLOADS.append(record)
    return {"status": "success", "message": "Bukti pembayaran berhasil dikirim dan menunggu verifikasi"}


# ---------------------------------------------------------------- notifications and misc

def notif_of(cif):
    rows = [n for n in STATE["notifikasi"] if n["cif"] == cif]
    return sorted(rows, key=lambda n: n["tanggal"], reverse=True)


def get_notifikasi(q, f, files):
    return {"success": True, "data": [{k: n[k] for k in ("id", "judul", "pesan", "tanggal", "is_read")}
                                      for n in notif_of(q.get("cif", ""))]}


def get_unread_count(q, f, files):
    return {"success": True, "unread_count": sum(1 for n in notif_of(q.get("cif", "")) if not n["is_read"])}


def mark_notifikasi_read(q, f, files):
    nid, cif = f.get("id", "").strip(), f.get("cif", "").strip()
    n = next((n for n in notif_of(cif) if n["id"] == nid), None)
    if not n:
        return fail("Notifikasi tidak ditemukan")
    n["is_read"] = True
    return ok("Notifikasi ditandai sudah dibaca")


def api_promo_home(q, f, files):
    return [dict(p, gambar=file_url(p.get("gambar", ""))) for p in STATE["promo"]]


ROUTES = {
    ("POST", "login_nasabah.php"): login_nasabah,
    ("POST", "register_nasabah.php"): register_nasabah,
    ("POST", "forgot_password.php"): forgot_password,
    ("POST", "ubah_password.php"): ubah_password,
    ("POST", "cek_password.php"): cek_password,
    ("GET", "get_transaksi_aktif.php"): get_transaksi_aktif,
    ("GET", "get_transaksi.php"): get_transaksi,
    ("GET", "get_sisa_limit.php"): get_sisa_limit,
    ("GET", "get_lelang.php"): get_lelang,
    ("GET", "get_lelang_detail.php"): get_lelang_detail,
    ("POST", "kirim_tawaran.php"): kirim_tawaran,
    ("POST", "upload_foto_user.php"): upload_foto_user,
    ("GET", "get_notifikasi.php"): get_notifikasi,
    ("GET", "get_unread_count.php"): get_unread_count,
    ("POST", "mark_notifikasi_read.php"): mark_notifikasi_read,
    ("POST", "update_token.php"): update_token,
    ("GET", "get_latest_version.php"): lambda q, f, files: STATE["versi"],
    ("GET", "api_promo_home.php"): api_promo_home,
    ("GET", "debug_uploads.php"): lambda q, f, files: UPLOADS,
    ("GET", "debug_tokens.php"): lambda q, f, files: TOKENS,
}
for _name in UPLOAD_RULES:
    ROUTES[("POST", _name)] = (lambda n: lambda q, f, files: upload_bukti(n, f, files))(_name)


class Handler(BaseHTTPRequestHandler):
    server_version = "StandIn/1.0"

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def do_GET(self):
        self.handle_any("GET")

    do_HEAD = do_GET

    def do_POST(self):
        self.handle_any("POST")

    def read_form(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctype = self.headers.get("Content-Type", "")
        if ctype.lower().startswith("multipart/form-data"):
            return parse_multipart(body, ctype)
        form = parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True)
        return {k: v[0] for k, v in form.items()}, {}

    def handle_any(self, method):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        fields, files = self.read_form() if method == "POST" else ({}, {})
        path = url.path
        if method == "GET" and path == "/harga_emas_cache.txt":
            return self.send(200, str(STATE["harga_emas"]).encode(), "text/plain; charset=utf-8")
        if method == "GET" and path.startswith("/uploads/"):
            return self.serve_upload(unquote(os.path.basename(path)))
        route = ROUTES.get((method, path[len("/api/"):])) if path.startswith("/api/") else None
        if not route:
            return self.send_json({"success": False, "message": "Not found: %s %s" % (method, path)}, 404)
        try:
            with LOCK:  # one request at a time touches (and serialises) the shared state
                body = json.dumps(route(query, {**query, **fields}, files), ensure_ascii=False)
        except Exception as exc:  # keep serving; report as a JSON error
            return self.send_json({"success": False, "message": "Server error: %r" % exc}, 500)
        self.send(200, body.encode(), "application/json; charset=utf-8")

    def serve_upload(self, name):
        path = os.path.join(CONF["uploads"], name)
        if name and os.path.isfile(path):
            with open(path, "rb") as fh:
                data = fh.read()
            return self.send(200, data, mimetypes.guess_type(name)[0] or "application/octet-stream")
        seeds = [p for x in STATE["lelang"] for p in x.get("foto_list", [])] + [p.get("gambar") for p in STATE["promo"]]
        if name in seeds:
            return self.send(200, tiny_png(), "image/png")
        self.send_json({"success": False, "message": "File not found"}, 404)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's server (127.0.0.1 only).")
    ap.add_argument("--port", type=int, default=0, help="port to listen on; 0 = any free port")
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    ap.add_argument("--uploads", default=None, help="directory for uploaded files (default: temp dir)")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as fh:
        STATE.update(json.load(fh))
    for key in ("nasabah", "akun", "transaksi", "lelang", "tawaran", "notifikasi", "promo"):
        STATE.setdefault(key, [])
    STATE.setdefault("harga_emas", "0")
    STATE.setdefault("versi", {"versionCode": 0, "latestVersion": None, "downloadUrl": None})
    CONF["uploads"] = args.uploads or tempfile.mkdtemp(prefix="standin_uploads_")
    os.makedirs(CONF["uploads"], exist_ok=True)
    ThreadingHTTPServer.request_queue_size = 64
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    CONF["port"] = server.server_address[1]
    print("PORT %d" % CONF["port"], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
