#!/usr/bin/env python3
# Stands in for the Dalverix API server (the real one is not reachable from here): a small HTTPS
# server that keeps each project's files on disk and answers the calls of the repository
# connector's Dalverix client from what it holds. Python 3 standard library only.
#
# Wire format (designed together with the client library stand-in in stubs/dalverix-client):
#   JSON answers:  {"response": {"code": "SUCCESS", "data": {...}}}
#   errors:        {"response": {"code": "NOT_FOUND", "errors": [{"key": "file.not.found", "message": "...", "details": {...}}]}}
#   dates out:     ISO-8601 UTC, whole seconds, e.g. "2024-05-01T10:15:30Z"
#   dates in:      "yyyy-MM-dd'T'HH:mm:ss" UTC (an optional fraction and "Z"/offset are accepted)
#   every answer:  header X-SL-RequestId
#
# Endpoints (all but sign-in need "Authorization: Bearer <accessToken>" from sign-in):
#   POST /auth-api/v2/authenticate                                  {"userIdentifier","userSecret"} -> accessToken, expiresIn
#   GET  /locales-api/v2/dictionary/locales[?localeIds=..]          known locales
#   POST /files-api/v2/projects/{p}/file                            multipart upload
#   GET  /files-api/v2/projects/{p}/files/list?limit=&offset=       the project's files
#   POST /files-api/v2/projects/{p}/file/delete                     {"fileUri"}
#   POST /files-api/v2/projects/{p}/file/rename                     {"fileUri","newFileUri"}
#   GET  /files-api/v2/projects/{p}/locales/{l}/file/status?fileUri=
#   GET  /files-api/v2/projects/{p}/file/last-modified?fileUri=&lastModifiedAfter=
#   GET  /files-api/v2/projects/{p}/locales/{l}/file/last-modified?fileUri=&lastModifiedAfter=
#   GET  /files-api/v2/projects/{p}/locales/{l}/file?fileUri=&retrievalType=&includeOriginalStrings=
#   POST /files-api/v2/projects/{p}/file/generate-translation       {"fileUri","locales",...}
#   POST /files-api/v2/projects/{p}/file/generate-translation-status {"items":[{"itemKey","fileUri","locales",...}]}
#   PUT  /standin/projects/{p}/translations/{l}?fileUri=            body = translated content (the translators' part)

import argparse
import hashlib
import json
import os
import re
import secrets
import ssl
import sys
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
import uuid
from datetime import datetime, timezone
from email.parser import BytesHeaderParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

REQUEST_ID_HEADER = "X-SL-RequestId"
FILE_TYPES = {"ANDROID", "IOS", "GETTEXT", "JAVA_PROPERTIES", "JSON", "YAML", "XML", "XLIFF", "RESX", "HTML",
              "MARKDOWN", "CSV", "PLAIN_TEXT", "DOCX", "XLSX", "PPTX", "IDML", "PDF"}
RETRIEVAL_TYPES = {"PUBLISHED", "PENDING", "PSEUDO", "CONTEXT_MATCHING_INSTRUMENTED"}
UPLOAD_FIELDS = {"file", "fileUri", "fileType", "callbackUrl", "authorize", "localeIdsToAuthorize[]",
                 "localeIdsToAuthorize"}
SAFE_ID = re.compile(r"^[A-Za-z0-9][A-Za-z0-9._-]{0,127}$")
LOCALE_ID = re.compile(r"^[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})*$")


class ApiError(Exception):
    def __init__(self, status, code, key, message, details=None):
        super().__init__(message)
        self.status, self.code, self.key, self.message, self.details = status, code, key, message, details


def validation(key, message, **details):
    return ApiError(400, "VALIDATION_ERROR", key, message, details or None)


def not_found(key, message, **details):
    return ApiError(404, "NOT_FOUND", key, message, details or None)


def iso(epoch):
    """Whole-second ISO-8601 UTC, or None."""
    if epoch is None:
        return None
    return datetime.fromtimestamp(int(epoch), tz=timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_date(value, name):
    if value is None or value == "":
        return None
    text = value.strip()
    if text.endswith("Z"):
        text = text[:-1] + "+00:00"
    try:
        parsed = datetime.fromisoformat(text)
    except ValueError:
        raise validation("date.invalid", f"{name} must look like yyyy-MM-dd'T'HH:mm:ss (UTC)", **{name: value})
    if parsed.tzinfo is None:
        parsed = parsed.replace(tzinfo=timezone.utc)
    return parsed.timestamp()


def whole_seconds(epoch):
    return None if epoch is None else float(int(epoch))


def count_strings(content):
    return sum(1 for line in content.decode("utf-8", errors="replace").splitlines() if line.strip())


class Store:
    """Projects' files on disk: <data>/projects/<projectId>/index.json plus content blobs."""

    def __init__(self, data_dir, extra_locales, token_ttl, generation_seconds):
        self.data_dir = data_dir
        self.token_ttl = token_ttl
        self.generation_seconds = generation_seconds
        self.lock = threading.RLock()
        os.makedirs(os.path.join(data_dir, "projects"), exist_ok=True)
        self.state_path = os.path.join(data_dir, "state.json")
        self.state = self._read_json(self.state_path, {"tokens": {}, "locales": []})
        self.extra_locales = list(extra_locales)
        now = time.time()
        self.state["tokens"] = {t: v for t, v in self.state.get("tokens", {}).items() if v["expiresAt"] > now}
        self._save_state()

    # ---- persistence helpers
    @staticmethod
    def _read_json(path, default):
        try:
            with open(path, "r", encoding="utf-8") as f:
                return json.load(f)
        except FileNotFoundError:
            return default

    @staticmethod
    def _write_json(path, value):
        tmp = path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(value, f, indent=1, sort_keys=True)
        os.replace(tmp, path)

    def _save_state(self):
        self._write_json(self.state_path, self.state)

    def _project_dir(self, project_id):
        if not SAFE_ID.match(project_id or ""):
            raise validation("project.id.invalid", "Project id has unexpected characters", projectId=project_id)
        return os.path.join(self.data_dir, "projects", project_id)

    def _index(self, project_id):
        return self._read_json(os.path.join(self._project_dir(project_id), "index.json"), {})

    def _save_index(self, project_id, index):
        pdir = self._project_dir(project_id)
        os.makedirs(os.path.join(pdir, "blobs"), exist_ok=True)
        self._write_json(os.path.join(pdir, "index.json"), index)
        self._collect_garbage(pdir, index)

    def _put_blob(self, project_id, content):
        pdir = self._project_dir(project_id)
        os.makedirs(os.path.join(pdir, "blobs"), exist_ok=True)
        digest = hashlib.sha256(content).hexdigest()
        path = os.path.join(pdir, "blobs", digest)
        if not os.path.exists(path):
            with open(path + ".tmp", "wb") as f:
                f.write(content)
            os.replace(path + ".tmp", path)
        return digest

    def _blob(self, project_id, digest):
        with open(os.path.join(self._project_dir(project_id), "blobs", digest), "rb") as f:
            return f.read()

    @staticmethod
    def _collect_garbage(pdir, index):
        used = set()
        for record in index.values():
            used.add(record["blob"])
            used.update(t["blob"] for t in record.get("translations", {}).values())
        blobs = os.path.join(pdir, "blobs")
        for name in os.listdir(blobs):
            if name not in used:
                os.remove(os.path.join(blobs, name))

    def _remember_locales(self, locales):
        known = set(self.state["locales"])
        new = [l for l in locales if l and l not in known]
        if new:
            self.state["locales"] = sorted(known.union(new))
            self._save_state()

    @staticmethod
    def _check_locale(locale):
        if not LOCALE_ID.match(locale or ""):
            raise validation("locale.invalid", "Unexpected locale id", localeId=locale)

    @staticmethod
    def _file(index, file_uri, pdf_alias=False):
        if not file_uri:
            raise validation("field.required", "fileUri is required", field="fileUri")
        if file_uri in index:
            return file_uri, index[file_uri]
        # A PDF is served back as DOCX under "<pdf uri>.docx".
        if pdf_alias and file_uri.lower().endswith(".docx"):
            base = file_uri[:-5]
            if base in index and index[base]["fileType"] == "PDF":
                return base, index[base]
        raise not_found("file.not.found", "File not found: " + file_uri, fileUri=file_uri)

    # ---- authentication
    def sign_in(self, user_identifier, user_secret):
        if not user_identifier or not user_secret:
            raise validation("field.required", "userIdentifier and userSecret are required")
        with self.lock:
            token = secrets.token_urlsafe(32)
            now = time.time()
            self.state["tokens"] = {t: v for t, v in self.state["tokens"].items() if v["expiresAt"] > now}
            self.state["tokens"][token] = {"userIdentifier": user_identifier, "expiresAt": now + self.token_ttl}
            self._save_state()
        return {"accessToken": token, "expiresIn": self.token_ttl, "tokenType": "Bearer"}

    def check_token(self, authorization):
        if not authorization or not authorization.startswith("Bearer "):
            raise ApiError(401, "AUTHENTICATION_ERROR", "token.missing", "A bearer access token is required")
        token = authorization[len("Bearer "):].strip()
        with self.lock:
            entry = self.state["tokens"].get(token)
        if entry is None:
            raise ApiError(401, "AUTHENTICATION_ERROR", "token.invalid", "Unknown access token")
        if entry["expiresAt"] <= time.time():
            raise ApiError(401, "AUTHENTICATION_ERROR", "token.expired", "The access token has expired")
        return entry["userIdentifier"]

    # ---- locales
    def locales(self, wanted):
        with self.lock:
            known = sorted(set(self.state["locales"]).union(self.extra_locales))
        if wanted:
            known = [l for l in known if l in wanted]
        return {"totalCount": len(known), "items": [{"localeId": l, "description": l} for l in known]}

    # ---- files
    def upload(self, project_id, fields, files):
        file_uri = fields.get("fileUri", [None])[0]
        file_type = (fields.get("fileType", [None])[0] or "").upper()
        if not file_uri:
            raise validation("field.required", "fileUri is required", field="fileUri")
        if file_type not in FILE_TYPES:
            raise validation("file.type.invalid", "Unknown fileType", fileType=file_type, known=sorted(FILE_TYPES))
        if "file" not in files:
            raise validation("field.required", "file is required", field="file")
        content = files["file"]
        authorize = (fields.get("authorize", [""])[0] or "").lower()
        locales = fields.get("localeIdsToAuthorize[]", []) + fields.get("localeIdsToAuthorize", [])
        for locale in locales:
            self._check_locale(locale)
        authorized = [] if authorize == "false" else sorted(set(locales))
        directives = {k: v[-1] for k, v in fields.items() if k not in UPLOAD_FIELDS}
        with self.lock:
            index = self._index(project_id)
            previous = index.get(file_uri)
            digest = self._put_blob(project_id, content)
            record = {
                "fileUri": file_uri,
                "fileType": file_type,
                "directives": directives,
                "callbackUrl": fields.get("callbackUrl", [None])[0] or None,
                "authorizedLocales": authorized,
                "blob": digest,
                "stringCount": count_strings(content),
                "lastUploaded": time.time(),
                "translations": {},
                "generations": {},
            }
            if previous is not None and previous["blob"] == digest:
                # Same content: delivered translations and generated outputs stay valid.
                record["translations"] = previous.get("translations", {})
                record["generations"] = previous.get("generations", {})
            index[file_uri] = record
            self._save_index(project_id, index)
            self._remember_locales(locales)
        return {"fileUri": file_uri, "overWritten": previous is not None, "stringCount": record["stringCount"],
                "wordCount": len(content.decode("utf-8", errors="replace").split())}

    def list_files(self, project_id, limit, offset):
        with self.lock:
            index = self._index(project_id)
        uris = sorted(index)
        page = uris[offset:offset + limit]
        return {"totalCount": len(uris),
                "items": [{"fileUri": u, "fileType": index[u]["fileType"], "lastUploaded": iso(index[u]["lastUploaded"])}
                          for u in page]}

    def delete(self, project_id, file_uri):
        with self.lock:
            index = self._index(project_id)
            uri, _ = self._file(index, file_uri)
            del index[uri]
            self._save_index(project_id, index)
        return {}

    def rename(self, project_id, file_uri, new_file_uri):
        if not new_file_uri:
            raise validation("field.required", "newFileUri is required", field="newFileUri")
        with self.lock:
            index = self._index(project_id)
            uri, record = self._file(index, file_uri)
            if new_file_uri in index:
                raise validation("file.uri.already.exists", "A file already exists under newFileUri",
                                 fileUri=file_uri, newFileUri=new_file_uri)
            del index[uri]
            record["fileUri"] = new_file_uri
            index[new_file_uri] = record
            self._save_index(project_id, index)
        return {}

    def locale_status(self, project_id, locale, file_uri):
        self._check_locale(locale)
        with self.lock:
            _, record = self._file(self._index(project_id), file_uri)
        total = record["stringCount"]
        delivered = locale in record.get("translations", {})
        authorized = locale in record["authorizedLocales"] and not delivered
        return {"fileUri": record["fileUri"], "fileType": record["fileType"], "localeId": locale,
                "lastUploaded": iso(record["lastUploaded"]), "totalStringCount": total,
                "authorizedStringCount": total if authorized else 0,
                "completedStringCount": total if delivered else 0, "excludedStringCount": 0}

    def last_modified(self, project_id, file_uri, after):
        with self.lock:
            _, record = self._file(self._index(project_id), file_uri)
        items = []
        for locale, translation in sorted(record.get("translations", {}).items()):
            modified = whole_seconds(translation["delivered"])
            if after is None or modified > after:
                items.append({"localeId": locale, "lastModified": iso(modified)})
        return {"totalCount": len(items), "items": items}

    def locale_last_modified(self, project_id, locale, file_uri):
        self._check_locale(locale)
        with self.lock:
            _, record = self._file(self._index(project_id), file_uri)
        translation = record.get("translations", {}).get(locale)
        return {"localeId": locale, "lastModified": iso(translation["delivered"]) if translation else None}

    def download(self, project_id, locale, file_uri, retrieval_type, include_original):
        self._check_locale(locale)
        if retrieval_type and retrieval_type not in RETRIEVAL_TYPES:
            raise validation("retrieval.type.invalid", "Unknown retrievalType", retrievalType=retrieval_type)
        with self.lock:
            uri, record = self._file(self._index(project_id), file_uri, pdf_alias=True)
            translation = record.get("translations", {}).get(locale)
            if translation is not None:
                return self._blob(project_id, translation["blob"]), uri
            if include_original:
                return self._blob(project_id, record["blob"]), uri
        raise not_found("translation.not.found", "No translation delivered for this locale yet",
                        fileUri=file_uri, localeId=locale)

    def deliver(self, project_id, locale, file_uri, content):
        self._check_locale(locale)
        with self.lock:
            index = self._index(project_id)
            uri, record = self._file(index, file_uri)
            now = time.time()
            record.setdefault("translations", {})[locale] = {"blob": self._put_blob(project_id, content), "delivered": now}
            self._save_index(project_id, index)
            self._remember_locales([locale])
            return uri, record.get("callbackUrl"), now

    def generate(self, project_id, body):
        file_uri = body.get("fileUri")
        locales = body.get("locales") or []
        if not locales:
            raise validation("field.required", "locales is required", field="locales")
        for locale in locales:
            self._check_locale(locale)
        with self.lock:
            index = self._index(project_id)
            _, record = self._file(index, file_uri, pdf_alias=True)
            now = time.time()
            for locale in locales:
                record.setdefault("generations", {})[locale] = {
                    "requested": now, "retrievalType": body.get("retrievalType"),
                    "includeOriginalContent": bool(body.get("includeOriginalContent"))}
            self._save_index(project_id, index)
        return {"generationStartedAt": iso(now)}

    def generation_status(self, project_id, body):
        items = []
        with self.lock:
            index = self._index(project_id)
        now = time.time()
        for item in body.get("items") or []:
            answer = {"itemKey": item.get("itemKey")}
            try:
                _, record = self._file(index, item.get("fileUri"), pdf_alias=True)
            except ApiError as e:
                answer.update(downloadState="MISSING", generationState="NOT_GENERATED", trackingState="NOT_TRACKED",
                              errorCode=e.key)
                items.append(answer)
                continue
            states = [self._locale_generation(record, locale, now) for locale in item.get("locales") or []]
            if not states or any(s is None for s in states):
                answer.update(downloadState="MISSING", generationState="NOT_GENERATED", trackingState="NOT_TRACKED")
            elif any(s == "QUEUED" for s in states):
                answer.update(downloadState="MISSING", generationState="QUEUED", trackingState="NOT_TRACKED")
            else:
                outdated = any(outdated for _, outdated in states)
                answer.update(downloadState="GENERATED", generationState="SUCCESS",
                              trackingState="OUTDATED" if outdated else "LATEST",
                              generatedAt=iso(min(done for done, _ in states)))
            items.append(answer)
        return {"items": items}

    def _locale_generation(self, record, locale, now):
        """None: never generated; "QUEUED": still running; else (generated at, outdated by a newer delivery)."""
        generation = record.get("generations", {}).get(locale)
        if generation is None:
            return None
        done = generation["requested"] + self.generation_seconds
        if done > now:
            return "QUEUED"
        translation = record.get("translations", {}).get(locale)
        return done, translation is not None and translation["delivered"] > done


def parse_multipart(content_type, body):
    """(fields: name -> [str], files: name -> bytes) of a multipart/form-data body."""
    match = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not match:
        raise validation("multipart.invalid", "multipart/form-data with a boundary is expected")
    delimiter = b"--" + match.group(1).encode("latin-1")
    fields, files = {}, {}
    for chunk in body.split(delimiter)[1:]:
        if chunk.startswith(b"--"):
            break
        chunk = chunk[2:] if chunk.startswith(b"\r\n") else chunk
        head, sep, payload = chunk.partition(b"\r\n\r\n")
        if not sep:
            continue
        if payload.endswith(b"\r\n"):
            payload = payload[:-2]
        headers = BytesHeaderParser().parsebytes(head + b"\r\n\r\n")
        name = headers.get_param("name", header="content-disposition")
        if name is None:
            continue
        if headers.get_param("filename", header="content-disposition") is not None or name == "file":
            files[name] = payload
        else:
            charset = headers.get_content_charset() or "utf-8"
            fields.setdefault(name, []).append(payload.decode(charset, errors="replace"))
    return fields, files


ROUTES = []


def route(method, pattern):
    regex = re.compile("^" + re.sub(r"\{(\w+)\}", r"(?P<\1>[^/]+)", pattern) + "$")

    def register(fn):
        ROUTES.append((method, regex, fn))
        return fn
    return register


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "DalverixApiStandIn/1.0"
    store = None
    callback_ssl = None

    # ---- plumbing
    def do_GET(self):
        self._dispatch("GET")

    def do_POST(self):
        self._dispatch("POST")

    def do_PUT(self):
        self._dispatch("PUT")

    def do_DELETE(self):
        self._dispatch("DELETE")

    def _dispatch(self, method):
        self.started = time.time()
        self.request_id = str(uuid.uuid4())
        self.note = ""
        parsed = urllib.parse.urlsplit(self.path)
        self.query = urllib.parse.parse_qs(parsed.query, keep_blank_values=True)
        path = urllib.parse.unquote(parsed.path)
        try:
            body = self._read_body()
            for route_method, regex, fn in ROUTES:
                match = regex.match(path)
                if match and route_method == method:
                    if fn.__name__ != "authenticate":
                        self.user = self.store.check_token(self.headers.get("Authorization"))
                    fn(self, body, **match.groupdict())
                    return
            if any(regex.match(path) for _, regex, _ in ROUTES):
                raise ApiError(405, "VALIDATION_ERROR", "method.not.allowed", f"{method} is not allowed on {path}")
            raise not_found("resource.not.found", f"No such endpoint: {method} {path}")
        except ApiError as e:
            error = {"key": e.key, "message": e.message}
            if e.details:
                error["details"] = e.details
            self.note = e.key
            self._json(e.status, {"response": {"code": e.code, "errors": [error]}})
        except Exception as e:  # noqa: BLE001 - every failure still gets an API answer
            self.note = repr(e)
            self._json(500, {"response": {"code": "GENERAL_ERROR",
                                          "errors": [{"key": "general.error", "message": str(e)}]}})

    def _read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return bytes(data)
                data += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def _send(self, status, content, content_type, extra=None):
        self.send_response(status)
        self.send_header(REQUEST_ID_HEADER, self.request_id)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(content)))
        for name, value in (extra or {}).items():
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(content)

    def _json(self, status, value):
        self._send(status, json.dumps(value).encode("utf-8"), "application/json;charset=UTF-8")

    def _ok(self, data):
        self._json(200, {"response": {"code": "SUCCESS", "data": data}})

    def _json_body(self, body):
        try:
            value = json.loads(body.decode("utf-8") or "{}")
        except ValueError:
            raise validation("body.invalid", "The body must be JSON")
        if not isinstance(value, dict):
            raise validation("body.invalid", "The body must be a JSON object")
        return value

    def _param(self, name, default=None):
        values = self.query.get(name)
        return values[-1] if values else default

    def _int_param(self, name, default, minimum, maximum):
        raw = self._param(name)
        if raw in (None, ""):
            return default
        try:
            value = int(raw)
        except ValueError:
            raise validation("parameter.invalid", f"{name} must be a number", **{name: raw})
        if not minimum <= value <= maximum:
            raise validation("parameter.invalid", f"{name} must be between {minimum} and {maximum}", **{name: raw})
        return value

    def log_request(self, code="-", size="-"):
        pass  # one line per request is written by log_message below, after the answer

    def end_headers(self):
        super().end_headers()
        started = getattr(self, "started", None)
        elapsed = "%.0fms" % ((time.time() - started) * 1000) if started else "-"
        headers = getattr(self, "headers", None)
        note = getattr(self, "note", "")
        sys.stdout.write("%s %s %s %s %s %s %s %s%s\n" % (
            datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z", self.request_id,
            self.client_address[0], getattr(self, "command", None) or "-", getattr(self, "path", None) or "-",
            getattr(self, "_status", "-"), elapsed, headers.get("User-Agent", "-") if headers else "-",
            (" " + note) if note else ""))
        sys.stdout.flush()

    def send_response(self, code, message=None):
        self._status = code
        super().send_response(code, message)

    def send_error(self, code, message=None, explain=None):
        # Malformed requests and unknown methods still get an API error body and a request id.
        self.request_id = getattr(self, "request_id", None) or str(uuid.uuid4())
        self.close_connection = True
        self._json(code, {"response": {"code": "VALIDATION_ERROR" if code < 500 else "GENERAL_ERROR",
                                       "errors": [{"key": "http.error", "message": message or explain or str(code)}]}})

    def log_message(self, fmt, *args):
        sys.stdout.write("%s %s\n" % (self.address_string(), fmt % args))
        sys.stdout.flush()

    # ---- endpoints
    @route("POST", "/auth-api/v2/authenticate")
    def authenticate(self, body):
        request = self._json_body(body)
        self._ok(self.store.sign_in(request.get("userIdentifier"), request.get("userSecret")))

    @route("GET", "/locales-api/v2/dictionary/locales")
    def locales(self, body):
        self._ok(self.store.locales([l for l in self.query.get("localeIds", []) if l]))

    @route("POST", "/files-api/v2/projects/{projectId}/file")
    def upload(self, body, projectId):
        fields, files = parse_multipart(self.headers.get("Content-Type"), body)
        self.note = (fields.get("fileUri") or [""])[0]
        self._ok(self.store.upload(projectId, fields, files))

    @route("GET", "/files-api/v2/projects/{projectId}/files/list")
    def list_files(self, body, projectId):
        self._ok(self.store.list_files(projectId, self._int_param("limit", 500, 0, 500),
                                       self._int_param("offset", 0, 0, 10 ** 9)))

    @route("POST", "/files-api/v2/projects/{projectId}/file/delete")
    def delete(self, body, projectId):
        self._ok(self.store.delete(projectId, self._json_body(body).get("fileUri")))

    @route("POST", "/files-api/v2/projects/{projectId}/file/rename")
    def rename(self, body, projectId):
        request = self._json_body(body)
        self._ok(self.store.rename(projectId, request.get("fileUri"), request.get("newFileUri")))

    @route("GET", "/files-api/v2/projects/{projectId}/locales/{localeId}/file/status")
    def locale_status(self, body, projectId, localeId):
        self._ok(self.store.locale_status(projectId, localeId, self._param("fileUri")))

    @route("GET", "/files-api/v2/projects/{projectId}/file/last-modified")
    def last_modified(self, body, projectId):
        after = parse_date(self._param("lastModifiedAfter"), "lastModifiedAfter")
        self._ok(self.store.last_modified(projectId, self._param("fileUri"), after))

    @route("GET", "/files-api/v2/projects/{projectId}/locales/{localeId}/file/last-modified")
    def locale_last_modified(self, body, projectId, localeId):
        parse_date(self._param("lastModifiedAfter"), "lastModifiedAfter")  # validated; the item is always answered
        self._ok(self.store.locale_last_modified(projectId, localeId, self._param("fileUri")))

    @route("GET", "/files-api/v2/projects/{projectId}/locales/{localeId}/file")
    def download(self, body, projectId, localeId):
        include = (self._param("includeOriginalStrings", "false") or "").lower() == "true"
        content, uri = self.store.download(projectId, localeId, self._param("fileUri"),
                                           self._param("retrievalType"), include)
        name = uri.rsplit("/", 1)[-1].replace('"', "")
        self._send(200, content, "application/octet-stream",
                   {"Content-Disposition": 'attachment; filename="%s"' % name})

    @route("POST", "/files-api/v2/projects/{projectId}/file/generate-translation")
    def generate(self, body, projectId):
        self._ok(self.store.generate(projectId, self._json_body(body)))

    @route("POST", "/files-api/v2/projects/{projectId}/file/generate-translation-status")
    def generation_status(self, body, projectId):
        self._ok(self.store.generation_status(projectId, self._json_body(body)))

    @route("PUT", "/standin/projects/{projectId}/translations/{localeId}")
    def deliver(self, body, projectId, localeId):
        file_uri = self._param("fileUri")
        uri, callback_url, delivered = self.store.deliver(projectId, localeId, file_uri, body)
        callback = None
        if callback_url:
            query = urllib.parse.urlencode({"fileUri": uri, "locale": localeId})
            url = callback_url + ("&" if "?" in callback_url else "?") + query
            callback = {"url": url, "status": None}
            try:
                with urllib.request.urlopen(urllib.request.Request(url, method="GET"), timeout=30,
                                            context=self.callback_ssl) as answer:
                    callback["status"] = answer.status
            except urllib.error.HTTPError as e:
                callback["status"] = e.code
            except Exception as e:  # noqa: BLE001 - reported in the answer
                callback["error"] = str(e)
            self.note = "callback %s" % (callback.get("status") or callback.get("error"))
        self._ok({"fileUri": uri, "localeId": localeId, "lastModified": iso(delivered), "callback": callback})


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        # e.g. a port probe that closes before the TLS handshake: one line, no traceback
        print("%s connection error: %r" % (client_address[0], sys.exc_info()[1]), flush=True)


def main():
    parser = argparse.ArgumentParser(description="Dalverix API stand-in (HTTPS, 127.0.0.1 only)")
    parser.add_argument("--port", type=int, default=18443)
    parser.add_argument("--data-dir", required=True, help="where projects' files are kept")
    parser.add_argument("--tls-dir", required=True, help="folder holding cert.pem and key.pem")
    parser.add_argument("--locale", action="append", default=[], help="a locale to know besides uploaded ones")
    parser.add_argument("--token-ttl", type=int, default=3600, help="access token lifetime, seconds")
    parser.add_argument("--generation-seconds", type=int, default=0,
                        help="how long a translation generation stays QUEUED")
    args = parser.parse_args()

    Handler.store = Store(os.path.abspath(args.data_dir), args.locale, args.token_ttl, args.generation_seconds)
    cert = os.path.join(args.tls_dir, "cert.pem")
    callback_ssl = ssl.create_default_context()
    callback_ssl.load_verify_locations(cafile=cert)  # callbacks to the other local stand-ins' TLS
    Handler.callback_ssl = callback_ssl

    server = Server(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, os.path.join(args.tls_dir, "key.pem"))
    # The TLS handshake runs in the request's thread, not in the accepting one.
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("Dalverix API stand-in listening on https://127.0.0.1:%d, data in %s" % (args.port, args.data_dir), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
