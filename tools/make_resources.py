#!/usr/bin/env python3
"""Writes the blank placeholder resources into src/main/resources (see ../shared/design/RESOURCES.md).

Images are fully transparent RGBA PNGs, 1x1 unless a drawRegion table needs a size; music is a
silent MIDI file; data files hold the plainest content in the layouts unnamed.ArrayUtil reads
(big-endian; nested tables are a u16 count per array level, then the elements).
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def put(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def png(w=1, h=1):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = (b'\0' + b'\0' * 4 * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def table(value, leaf):
    # one array level: u16 count, then the elements
    if isinstance(value, list):
        return struct.pack('>H', len(value)) + b''.join(table(v, leaf) for v in value)
    return leaf(value)

def s8(v):
    return struct.pack('>b', v)

def utf(s):
    b = s.encode('utf-8')  # plain text only, so this equals Java's modified UTF-8
    return struct.pack('>H', len(b)) + b

def s16s(rows):
    return b''.join(struct.pack('>%dh' % len(r), *r) for r in rows)

# 1. numbered image sets dir/0..n-1.png
SETS = {'vsHeadImage': 13, 'headImage': 11, 'vsImage': 4, 'menu': 4, 'qq': 7,
        'choicePlayer/mode': 3, 'choicePlayer/player': 6, 'choicePlayer/surface': 8,
        'interface/load': 2, 'interface/lay': 37, 'interface/title': 25, 'interface/botton': 8,
        'interface/word': 28, 'nums': 23, 'otherInterface': 26, 'cityName': 34, 'soldierName': 13,
        'effect': 6, 'ready': 4, 'fightResult': 4, 'hitImage': 13, 'hitImage1': 12,
        'damageImage': 20, 'cloud': 1, 'roleCloud': 9, 'dialogName': 10, 'playerDialogHead': 6,
        'money': 11, 'buffer/action': 6, 'name': 57, 'fightInterface/other': 11,
        'fightInterface/danderAction': 1, 'fightInterface/dander': 5, 'fightInterface/leavel': 10,
        'fightInterface/time': 10, 'weapon/weaponTeXiao': 1, 'map': 1, 'map/date': 12, 'map/menu': 8}
SETS.update({'buffer/%d' % t: 3 for t in range(7)})
SETS.update({'weapon/%d' % t: 4 for t in range(6)})
SETS.update({'stage/%d' % t: 3 for t in range(6)})

# sizes the drawRegion tables need (RESOURCES.md 2.2)
SIZES = {'/menu/2.png': (72, 177), '/effect/0.png': (110, 65), '/effect/1.png': (222, 87),
         '/effect/2.png': (219, 71), '/effect/3.png': (46, 62), '/effect/4.png': (102, 57),
         '/effect/5.png': (90, 60), '/cloud/0.png': (159, 159), '/actors/5/follow.png': (287, 201),
         '/fightInterface/danderAction/0.png': (220, 71)}
for t, size in enumerate([(106, 36), (26, 78), (23, 98), (33, 76), (76, 22), (33, 69)]):
    SIZES.update({'/weapon/%d/%d.png' % (t, w): size for w in range(4)})
# BattleStage tiles its far layer across the screen in steps of its width
SIZES.update({'/stage/%d/0.png' % t: (240, 1) for t in range(6)})

# per fighter kind (Battle.loadActorAssets): .mou rows, frames, images, weapon slot
MODULES = [155, 51, 121, 110, 182, 132, 143, 118, 149, 100, 100, 98]
FRAMES = [66, 75, 51, 64, 63, 65, 77, 72, 76, 39, 53, 53]
IMGS = [4, 2, 4, 3, 3, 4, 3, 3, 3, 4, 4, 4]
WEAPON_SLOT = [2, 1, 2, 1, 1, 1]

# 2. single images
IMAGES = ['/logo/0.png', '/logo/3.png', '/qq/loading.png', '/actors/5/follow.png']
IMAGES += ['/qq/%d%d.png' % (i, j) for i in range(3) for j in range(2)]
for k in range(12):
    files = [2, 3] if k == 11 else [i for i in range(IMGS[k]) if k >= 6 or i != WEAPON_SLOT[k]]
    IMAGES += ['/actors/%d/%d.png' % (k, i) for i in files]

def main():
    paths = IMAGES + ['/%s/%d.png' % (d, i) for d, n in SETS.items() for i in range(n)]
    for p in paths:
        put(p, png(*SIZES.get(p, (1, 1))))
    # 4. fighter data: 32 animations x 4 frames of {frameId, dx, dy}; attacks show frame 1
    dx = {1: 5, 2: -5, 9: 10, 10: -10}
    anims = [[[1 if a in (11, 12, 13) or 24 <= a <= 29 else 0, dx.get(a, 0), 0]] * 4 for a in range(32)]
    for k in range(12):
        put('/actors/%d/0.thumb' % k, table(anims, s8))
        put('/actors/%d/0.mou' % k, s16s([[0, 0, 0, 1, 1]] * MODULES[k]))
        put('/actors/%d/0.fl' % k, bytes([3] * FRAMES[k]))
        # rows: attack box (only frame 1 has one), hurt box, one drawn part
        put('/actors/%d/0.frm' % k, s16s(r for f in range(FRAMES[k]) for r in
            [[0, -60, 45, -30] if f == 1 else [0, 0, 0, 0], [-15, -70, 15, 0], [0, 0, 0, 0]]))
    # 5. AI weights [profile][distance band][target bucket][choice]
    put('/actors/ai.dat', table([[[[10, 10, 5, 5, 5, 5, 5, 20, 10, 5, 5]] * 7] * 3] * 3, s8))
    # 6. string tables: 6 segments x 4 lines of {speaker id, text}
    for c in range(3):
        for name in ('meetingStr', 'afterWar_k', 'afterWar_c', 'afterWar_l'):
            put('/meetingStr/%d/%s.thumb' % (c, name), table([[['1', '\u2026\u2026']] * 4] * 6, utf))
    # 7. silent format-0 MIDI with one empty track
    for t in range(6):
        put('/sound/0%d.mid' % t, bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00'))

if __name__ == '__main__':
    main()
