#!/usr/bin/env python3
"""
Platzhalter für die SMTP-Server (kein Teil des Programms): smtp.mailhost.example:587 von
util.SystemMailService und den in den Einstellungen eingetragenen Server von util.EmailService.
STARTTLS ist Pflicht; danach gilt AUTH PLAIN/LOGIN mit jedem Benutzer und Passwort als erfolgreich
(das echte Passwort ist nicht bekannt). Jede Nachricht landet als Datei im Maildir-Ordner (<ordner>/new/).
Baut auf aiosmtpd auf (Debian python3-aiosmtpd); dessen Kommandozeile kennt keine Anmeldung.
Aufruf: python3 stubs/smtp/smtp_server.py <port> <zertifikat-und-schlüssel.pem> <maildir-ordner>
"""
import asyncio
import ssl
import sys
import logging
from email.header import decode_header, make_header

from aiosmtpd.handlers import Mailbox
from aiosmtpd.smtp import SMTP, AuthResult

PORT, PEM, MAILDIR = int(sys.argv[1]), sys.argv[2], sys.argv[3]


class Postfach(Mailbox):
    def handle_message(self, message):
        name = self.mailbox.add(message)
        betreff = make_header(decode_header(message["Subject"] or ""))
        print("Mail %s -> %s: %s (new/%s)" % (message["X-MailFrom"], message["X-RcptTo"], betreff, name), flush=True)


def jede_anmeldung(server, session, envelope, mechanism, auth_data):
    print("AUTH %s als %s angenommen" % (mechanism, auth_data.login.decode(errors="replace")), flush=True)
    return AuthResult(success=True)


logging.getLogger("mail.log").setLevel(logging.ERROR)  # sonst bei jeder Anmeldung: "login_data is deprecated"
tls = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
tls.load_cert_chain(PEM)
postfach = Postfach(MAILDIR)
loop = asyncio.new_event_loop()
loop.run_until_complete(loop.create_server(
    lambda: SMTP(postfach, hostname="localhost", tls_context=tls, require_starttls=True,
                 authenticator=jede_anmeldung), port=PORT))
print("SMTP-Platzhalter auf Port %d, Maildir %s" % (PORT, MAILDIR), flush=True)
loop.run_forever()
