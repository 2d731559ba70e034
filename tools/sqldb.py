#!/usr/bin/env python3
"""Builds an SQLite database file from SQL text: sqldb.py OUT FILE.sql... runs each file in order into a new OUT."""
import os, sqlite3, sys
out = sys.argv[1]
os.makedirs(os.path.dirname(out), exist_ok=True)
if os.path.exists(out): os.remove(out)
db = sqlite3.connect(out)
for f in sys.argv[2:]:
    with open(f, encoding='utf-8') as sql: db.executescript(sql.read())
db.commit(); db.close()
