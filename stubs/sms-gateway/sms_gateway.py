#!/usr/bin/env python3
"""
Platzhalter für das SMS-Gateway von ASPSMS (JSON-Schnittstelle json.aspsms.com; kein Teil des Programms).
Bedient genau die Methoden, die util.ASPSMSService aufruft (alle POST, JSON mit UserName/Password,
Antwort mit StatusCode "1" = OK, "3" = Anmeldung fehlgeschlagen, "5" = zu wenig Guthaben):
  /CheckCredits                   -> {"Credits", "StatusCode", "StatusInfo"}
  /SendTextSMS                    Originator, Recipients ["+41...:<Referenz>"], MessageText;
                                  1 Credit je Empfänger; jede SMS als JSON-Zeile in die Journal-Datei
  /InquireDeliveryNotifications   TransactionReferenceNumbers "a;b" -> DeliveryNotifications
                                  (DeliveryStatus 0 = zugestellt, 2 = nicht zugestellt, -1 = unbekannt)
Zustellung: eine Nummer im internationalen Format (+ und 8–15 Ziffern) gilt als zugestellt, jede
andere als nicht zustellbar. Beim Start wird die Journal-Datei wieder eingelesen. ASPSMS kennt keinen
Testmodus-Parameter, daher auch dieser Platzhalter nicht.
Aufruf: python3 stubs/sms-gateway/sms_gateway.py <port> <userkey> <passwort> <start-credits> <journal.jsonl>
"""
import json
import re
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, USER, PASSWORD, JOURNAL = int(sys.argv[1]), sys.argv[2], sys.argv[3], sys.argv[5]
state = {"credits": float(sys.argv[4])}
messages = {}  # Referenz -> Journal-Eintrag
lock = threading.Lock()

try:
    with open(JOURNAL, encoding="utf-8") as f:
        for line in f:
            if line.strip():
                m = json.loads(line)
                messages[m["reference"]] = m
except FileNotFoundError:
    pass


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def send(req):
    recipients, text = req.get("Recipients") or [], req.get("MessageText") or ""
    if not recipients or not text:
        return {"StatusCode": "20", "StatusInfo": "Recipients or MessageText missing."}
    with lock:
        if state["credits"] < len(recipients):
            return {"StatusCode": "5", "StatusInfo": "Not enough Credits available."}
        for r in recipients:
            number, _, ref = str(r).partition(":")
            ref = ref or "%d%03d" % (datetime.now().timestamp() * 1000, len(messages) % 1000)
            ok = re.fullmatch(r"\+[1-9]\d{7,14}", number.replace(" ", "")) is not None
            m = {"reference": ref, "submitted": now(), "recipient": number,
                 "originator": req.get("Originator", ""), "text": text, "status": "0" if ok else "2"}
            messages[ref] = m
            state["credits"] -= 1
            with open(JOURNAL, "a", encoding="utf-8") as f:
                f.write(json.dumps(m, ensure_ascii=False) + "\n")
            month = m["submitted"][:7]
            count = sum(1 for x in messages.values() if x["submitted"].startswith(month))
            print("SMS %s an %s, Status %s, Guthaben %.0f, %d SMS im Monat %s"
                  % (ref, number, m["status"], state["credits"], count, month), flush=True)
    return {"StatusCode": "1", "StatusInfo": "OK"}


def inquire(req):
    out = []
    with lock:
        for ref in filter(None, str(req.get("TransactionReferenceNumbers", "")).split(";")):
            m = messages.get(ref.strip())
            status = m["status"] if m else "-1"
            out.append({"TransactionReferenceNumber": ref.strip(), "DeliveryStatus": status,
                        "DeliveryStatusDescription": {"0": "Delivered", "2": "Not delivered"}.get(
                            status, "Not yet submitted or rejected"),
                        "SubmissionDate": m["submitted"] if m else "", "NotificationDate": m["submitted"] if m else "",
                        "Reasoncode": "000" if status == "0" else "", "ReasoncodeDescription": ""})
    return {"DeliveryNotifications": out, "StatusCode": "1", "StatusInfo": "OK"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.reply(400, {"StatusCode": "0", "StatusInfo": "Invalid JSON."})
        method = self.path.strip("/").lower()
        if method not in ("checkcredits", "sendtextsms", "inquiredeliverynotifications"):
            return self.reply(404, {"StatusCode": "0", "StatusInfo": "Unknown method."})
        if req.get("UserName") != USER or req.get("Password") != PASSWORD:
            return self.reply(200, {"StatusCode": "3", "StatusInfo": "Authorization failed."})
        if method == "checkcredits":
            with lock:
                res = {"Credits": "%g" % state["credits"], "StatusCode": "1", "StatusInfo": "OK"}
        else:
            res = send(req) if method == "sendtextsms" else inquire(req)
        self.reply(200, res)

    def reply(self, code, obj):
        body = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    print("ASPSMS-Platzhalter auf Port %d, Journal %s" % (PORT, JOURNAL), flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
