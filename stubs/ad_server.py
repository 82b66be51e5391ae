#!/usr/bin/env python3
"""Stand-in for the ad backend (an ad service, not rebuilt here) that the SDK talks to.

    python3 stubs/ad_server.py [port]        # default 8080, bound to 127.0.0.1

It answers POST /init, /ad and /latency from stubs/campaigns.json, serves stubs/assets/NAME under
GET /assets/NAME, and prints each request. The test machines that /init hands out answer on this
server's own port under distinct host names, but for one where nothing listens.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
BASE = 'http://127.0.0.1:%d' % PORT

with open(os.path.join(HERE, 'campaigns.json')) as f:
    DATA = json.load(f)
for campaign in DATA['campaigns']:
    for item in campaign['creatives'] + [campaign['app_info']['icon']]:
        for key in ('image_url', 'url'):
            if item.get(key, '').startswith('/'):
                item[key] = BASE + item[key]
BY_ID = {c['campaign_id']: c for c in DATA['campaigns']}
IN_TURN = [c for c in DATA['campaigns'] if c['campaign_id'] not in DATA['disabled_campaigns']]
turn = 0


def init_answer():
    answer = dict(DATA['init'], disabled_campaigns=DATA['disabled_campaigns'])
    answer['campaigns'] = [BY_ID[i] for i in DATA['start_campaigns']]
    answer['test_machines'] = [{'datacenter': dc, 'host': host, 'port': port or PORT}
                               for dc, host, port in DATA['test_machines']]
    return answer


def ad_answer(request):
    """The campaign asked for by id or by app bundle id, else the next one in turn; None when there is none."""
    global turn
    if 'campaign_id' in request:
        return BY_ID.get(request['campaign_id'])
    if 'app_bundle_id' in request:
        return next((c for c in DATA['campaigns'] if c['app_info']['bundle_id'] == request['app_bundle_id']), None)
    if not IN_TURN:
        return None
    turn += 1
    return IN_TURN[(turn - 1) % len(IN_TURN)]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        print('POST', self.path, json.dumps(request), flush=True)
        if self.path == '/init':
            self.answer(200, init_answer())
        elif self.path == '/ad':
            campaign = ad_answer(request)
            self.answer(204 if campaign is None else 200, campaign)
        elif self.path == '/latency':
            print('latency report: connectable=%s %s' % (request.get('connectable'), request.get('latency')), flush=True)
            self.answer(200, {})
        else:
            self.answer(404, None)

    def do_GET(self):
        print('GET', self.path, flush=True)
        path = os.path.join(HERE, 'assets', os.path.basename(self.path))
        if not self.path.startswith('/assets/') or not os.path.isfile(path):
            return self.answer(404, None)
        with open(path, 'rb') as f:
            self.answer(200, f.read(), 'image/png')

    def answer(self, status, body, content_type='application/json'):
        data = b'' if body is None else body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    print('Stand-in ad backend on', BASE, flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
