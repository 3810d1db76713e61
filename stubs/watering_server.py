#!/usr/bin/env python3
"""Stand-in for the owner's watering server, which can't be had here: serves the three calls of
WateringAPIService from a JSON data file, keeping the events in memory.

    watering_server.py [port [data file]]     (8080 and events.json beside it by default)

GET NextWateringEvents, GET WateringEvent/get/{id} and PUT WateringEvent/post, with JSON keyed by
model.WateringEvent's field names. nextDayNum (0 today, 1 tomorrow, ...) and weekDay (1 Monday ...
7 Sunday) are worked out from each event's days mask ("1" at character N runs on weekday N) and
today's date."""
import datetime
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def with_next_day(event):
    today = datetime.date.today().isoweekday()
    for ahead in range(7):
        day = (today - 1 + ahead) % 7 + 1
        if event['days'][day - 1] == '1':
            return dict(event, nextDayNum=ahead, weekDay=day)
    return dict(event, nextDayNum=-1, weekDay=0)


class Handler(BaseHTTPRequestHandler):
    events = {}

    def answer(self, status, body=None):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        one = re.fullmatch(r'/WateringEvent/get/(\d+)', self.path)
        if self.path == '/NextWateringEvents':
            coming = [with_next_day(e) for e in self.events.values()]
            coming = [e for e in coming if e['nextDayNum'] >= 0]
            self.answer(200, sorted(coming, key=lambda e: (e['nextDayNum'], e['startTime'])))
        elif one and int(one.group(1)) in self.events:
            self.answer(200, with_next_day(self.events[int(one.group(1))]))
        else:
            self.answer(404, {'error': 'not found'})

    def do_PUT(self):
        sent = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        event = self.events.get(sent.get('id'))
        if self.path != '/WateringEvent/post' or event is None:
            self.answer(404, {'error': 'not found'})
            return
        for key in ('startTime', 'days', 'durations'):
            if key in sent:
                event[key] = sent[key]
        self.answer(200, with_next_day(event))


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'events.json')
    with open(path) as f:
        Handler.events = {e['id']: e for e in json.load(f)}
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
