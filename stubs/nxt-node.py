#!/usr/bin/env python3
#Stand-in for the NXT blockchain node (a host program, not rebuilt): answers requestType=getTransaction
#from a chain file, usage: python3 stubs/nxt-node.py <chain.json> [port]
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

with open(sys.argv[1]) as chain_file:
    chain = json.load(chain_file)
transactions = {tx["transaction"]: tx for tx in chain["transactions"]}


class NodeHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = parse_qs(urlparse(self.path).query)
        tx = transactions.get(query.get("transaction", [""])[0]) if query.get("requestType") == ["getTransaction"] else None
        if tx is None:
            answer = {"errorCode": 5, "errorDescription": "Unknown transaction"}
        else:
            answer = dict(tx, confirmations=chain["height"] - tx["height"])
        body = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("localhost", int(sys.argv[2]) if len(sys.argv) > 2 else 7876), NodeHandler).serve_forever()
