#!/usr/bin/env python3
"""Stand-in for the app's content server (the one behind R.string.contentUrl and notificationUrl).

It serves, on 127.0.0.1:8080 by default, the JSON that the app's models read, computed from
data.json beside it: listings paged by ?start=&rows=, posts, galleries, videos, search results,
search suggestions, the notification commands and the GCM registrations, and a plain PNG for
every image URL. Standard library only:  python3 stubs/server/server.py [--port 8080] [--until-stdin-closes]
"""
import argparse
import json
import os
import re
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json'), encoding='utf-8'))
POSTS = sorted(DATA['posts'], key=lambda p: p['date'], reverse=True)
GALLERIES = sorted(DATA['galleries'], key=lambda g: g['date'], reverse=True)
VIDEOS = sorted(DATA['videos'], key=lambda v: v['date'], reverse=True)
reads = {}          # post id -> times served, for the most read listing
registered = set()  # GCM registration ids
lock = threading.Lock()


def slug(name):
    return re.sub(r'[^a-z0-9]', '', name.lower())


class Server:
    def __init__(self, host):
        self.root = 'http://%s' % host
        self.base = self.root + '/mobilejson'

    def img(self, name):
        return '%s/img/__SIZE__/%s.png' % (self.root, name)

    def fill(self, text):
        return text.replace('{host}', self.root[len('http://'):]).replace('{base}', self.root)

    def gallery_url(self, gid):
        return '%s/gallery/%d.json' % (self.base, gid)

    def row(self, p):
        row = {'post_id': p['id'], 'post_title': p['title'], 'post_data': p['date'],
               'type_media': 'video' if 'video' in p else 'foto' if 'gallery' in p else 'single',
               'post_image': self.img(p['image']), 'download_url': '%s/post/%d.json' % (self.base, p['id']),
               'post_url': '%s/articolo/%d.html' % (self.root, p['id'])}
        return row

    def post(self, p):
        post = self.row(p)
        post.update(post_content=self.fill(p['body']), categories=p['categories'], tags=p['tags'],
                    correlati=[self.row(o) for o in POSTS if o is not p and o['categories'] == p['categories']][:3])
        if 'gallery' in p:
            g = next(g for g in GALLERIES if g['id'] == p['gallery'])
            post.update(fotogallery_link=self.gallery_url(g['id']), post_album_images=len(g['pictures']),
                        thumbsObj=[self.picture(x, i) for i, x in enumerate(g['pictures'][:3])])
        if 'video' in p:
            post['video_link'] = '%s/video/%d.mp4' % (self.root, p['video'])
        return [post]

    def picture(self, x, i):
        return {'title': x['title'], 'description': x['description'], 'img_src': self.img(x['image']), 'position': i}

    def gallery(self, g, full=True):
        out = {'id': g['id'], 'title': g['title'], 'description': g['description'], 'image': self.img(g['pictures'][0]['image']),
               'album_url': '%s/album/%d.html' % (self.root, g['id']), 'download_url': self.gallery_url(g['id'])}
        if full:
            out['pictures'] = [self.picture(x, i) for i, x in enumerate(g['pictures'])]
        return out

    def video(self, v):
        return {'video_id': v['id'], 'post_title': v['title'], 'post_data': v['date'], 'description': v['description'],
                'post_image': self.img('video%d' % v['id']), 'video_link': '%s/video/%d.mp4' % (self.root, v['id'])}

    def suggestions(self, q, video):
        counts = {}
        if video:
            for v in VIDEOS:
                if v['title'].lower().startswith(q):
                    counts[v['title']] = counts.get(v['title'], 0) + 1
        else:
            for p in POSTS:
                for name in p['categories'] + p['tags']:
                    if q == 'home' and name in p['categories'] or name.lower().startswith(q):
                        counts[name] = counts.get(name, 0) + 1
        return counts

    def listing(self, kind, arg):
        """(label, rows) of a listing, or None when there is no such listing."""
        q = arg.lower() if arg else ''
        if kind == 'homepage':
            return 'Prima pagina', [self.row(p) for p in POSTS]
        if kind == 'news':
            rows = [self.row(p) for p in POSTS if any(slug(c) == slug(arg) for c in p['categories'])]
            names = [c for p in POSTS for c in p['categories'] if slug(c) == slug(arg)]
            return (names[0], rows) if names else None
        if kind == 'tag':
            return arg, [self.row(p) for p in POSTS if any(t.lower() == q for t in p['tags'])]
        if kind == 'piuletti':
            with lock:
                ranked = sorted(POSTS, key=lambda p: reads.get(p['id'], 0), reverse=True)
            return 'Più letti', [self.row(p) for p in ranked]
        if kind == 'search':
            return 'Ricerca: ' + arg, [self.row(p) for p in POSTS if q in p['title'].lower() or q in p['body'].lower()]
        if kind == 'fotogallery':
            return 'Fotogallery', [self.gallery(g, False) for g in GALLERIES]
        if kind == 'searchfoto':
            return 'Ricerca foto: ' + arg, [self.gallery(g, False) for g in GALLERIES
                                            if q in g['title'].lower() or q in g['description'].lower()]
        if kind == 'videogallery':
            return 'Video', [self.video(v) for v in VIDEOS]
        if kind == 'searchvideo':
            return 'Ricerca video: ' + arg, [self.video(v) for v in VIDEOS
                                             if q in v['title'].lower() or q in v['description'].lower()]
        return None

    def answer(self, path, query):
        """(status, content type, body) for a GET."""
        m = re.match(r'^/img/(?:[^/]+/)*(\d+)X(\d+)/([\w.-]+)\.png$', path, re.I)
        if m:
            return 200, 'image/png', png(m.group(3), int(m.group(1)), int(m.group(2)))
        if not path.startswith('/mobilejson/'):
            return 404, 'text/plain', b'not found'
        parts = [unquote_plus(x) for x in path[len('/mobilejson/'):].split('/')]
        if not parts[-1].endswith('.json'):
            return 404, 'text/plain', b'not found'
        parts[-1] = parts[-1][:-len('.json')]
        start = int(query.get('start', ['0'])[0])
        rows = int(query.get('rows', ['20'])[0])
        if parts == ['notifiche']:
            return ok([dict(n) for n in DATA['notifications']])
        if len(parts) == 2 and parts[0] == 'c2dmregistration':
            regid = query.get('regid', [''])[0]
            with lock:
                if parts[1] == 'register' and regid:
                    registered.add(regid)
                    return ok({'status': 'registered'})
                if parts[1] == 'unregister' and regid in registered:
                    registered.discard(regid)
                    return ok({'status': 'unregistered'})
            return 404, 'application/json', b'{"status": "unknown id"}'
        if len(parts) == 2 and parts[0] == 'post':
            p = next((p for p in POSTS if str(p['id']) == parts[1]), None)
            if p is None:
                return 404, 'text/plain', b'not found'
            with lock:
                reads[p['id']] = reads.get(p['id'], 0) + 1
            return ok(self.post(p))
        if len(parts) == 2 and parts[0] == 'gallery':
            g = next((g for g in GALLERIES if str(g['id']) == parts[1]), None)
            return ok(self.gallery(g)) if g else (404, 'text/plain', b'not found')
        if len(parts) == 2 and parts[0] in ('categories', 'categoriesVideo'):
            return ok(self.suggestions(parts[1].lower(), parts[0] == 'categoriesVideo'))
        found = self.listing(parts[0], parts[1] if len(parts) == 2 else None) if len(parts) <= 2 else None
        if found is None:
            return 404, 'text/plain', b'not found'
        label, items = found
        return ok({'label': label, 'items': items[start:start + rows]})


def ok(obj):
    return 200, 'application/json; charset=utf-8', json.dumps(obj, ensure_ascii=False).encode('utf-8')


def png(name, width, height):
    """A plain PNG of one colour per image name; a 0 side keeps the 4:3 proportion."""
    if width == 0 and height == 0:
        width, height = 640, 480
    width = width or max(1, height * 4 // 3)
    height = height or max(1, width * 3 // 4)
    h = zlib.crc32(name.encode())
    rgb = bytes([64 + h % 160, 64 + (h >> 8) % 160, 64 + (h >> 16) % 160])
    raw = b''.join(b'\x00' + rgb * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        status, kind, body = Server(self.headers.get('Host', '127.0.0.1:8080')).answer(url.path, parse_qs(url.query))
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8080)
    parser.add_argument('--until-stdin-closes', action='store_true',
                        help='stop when standard input closes, as it does when the process that started it ends')
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    if args.until_stdin_closes:
        threading.Thread(target=server.serve_forever, daemon=True).start()
        sys.stdin.buffer.read()
    else:
        server.serve_forever()
