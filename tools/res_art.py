#!/usr/bin/env python3
"""Makes the placeholder art, sprite data, palettes and music the game loads (issue 3):
PNGs, role.bin/magic.bin (SpriteSheet.load), color.bin and the creature images (GameCanvas.loadImage,
replacePalette), menu/battle/playing.mid. Run from anywhere; writes into src/main/resources."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
FONT = '75557 26227 71747 71717 55711 74717 74757 71111 75757 75717'.split()  # 3x5 digits, octal rows

def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)

def png(px, pal, trns=None):
    raw = b''.join(b'\0' + bytes(r) for r in px)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', len(px[0]), len(px), 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(sum(pal, ()))) + (chunk(b'tRNS', trns) if trns else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def text(px, x, y, s, c):
    for ch in s:
        for r, row in enumerate(FONT[int(ch)]):
            for b in range(3):
                if int(row) >> (2 - b) & 1 and y + r < len(px) and x + b < len(px[0]):
                    px[y + r][x + b] = c
        x += 4

def boxes(w, h, bx, fill=1, line=2, label=3, px=None):
    """Canvas w x h; each box (x, y, bw, bh) filled, outlined and, when more than one, numbered."""
    px = px or [[0] * w for _ in range(h)]
    for i, (x, y, bw, bh) in enumerate(bx):
        for yy in range(y, y + bh):
            for xx in range(x, x + bw):
                edge = line and (xx in (x, x + bw - 1) or yy in (y, y + bh - 1)) and bw > 2 and bh > 2
                px[yy][xx] = line if edge else (fill if fill != 'alt' else 1 + 3 * (i % 2))
        if len(bx) > 1 and label and bw >= 6 and bh >= 8:
            text(px, x + 2, y + 2, str(i), label)
    return px

def grid(w, h, nx=1, ny=1):
    return [(x * (w // nx), y * (h // ny), w // nx, h // ny) for y in range(ny) for x in range(nx)]

def colour(name, k=0):
    c = zlib.crc32((name + str(k)).encode())
    return (64 + (c & 127), 64 + (c >> 8 & 127), 64 + (c >> 16 & 127))

def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-18s %6d bytes' % (name, len(data)))

def pal5(c):  # unused, fill, outline, label, second fill
    return [(0, 0, 0), c, tuple(v // 3 for v in c), (255, 255, 255), tuple(min(255, v + 40) for v in c)]

def flat(name, w, h, nx=1, ny=1, line=True, col=None):
    px = boxes(w, h, grid(w, h, nx, ny), 'alt' if nx * ny > 1 else 1, 2 if line else 0)
    save(name + '.png', png(px, pal5(col or colour(name))))

# --- Plain PNGs: name, width, height, columns, rows (frame strips are cut as columns/rows) ---
for spec in ('monternet 80 40', 'mobox 80 40', 'digired 120 32', 'menucover 176 220', 'menuitem 80 100 1 5',
             'helpcover 176 220', 'letter 64 64 1 4', 'topback 120 20', 'button 40 180 1 9', 'departmentlogo 64 24',
             'lable 120 20', 'point0 12 12', 'plus 24 12 2 1', 'point1 6 12', 'volume 70 8', 'role 240 24 12 1',
             'turn0 8 8', 'turn2 16 16', 'frame1 16 8', 'topframe 176 38', 'usegoods 72 24 3 1', 'buttonback 176 24',
             'pframe 52 7', 'attribute 64 56', 'role_att 120 24 5 1', 'role_magic 96 32 3 1', 'enemy_magic 72 24 3 1',
             'state 270 15 9 1', 'gameover 120 30', 'heal 128 32 4 1', 'missile 128 32 4 1', 'land 128 32 4 1',
             'fire 128 32 4 1', 'ice 128 32 4 1', 'wind 128 32 4 1'):
    n, *v = spec.split()
    flat(n, *map(int, v))
for n, c in (('turn1', (200, 180, 90)), ('frame0', (200, 180, 90)), ('hp', (220, 40, 40)), ('mp', (40, 80, 230)), ('exp', (230, 200, 40))):
    flat(n, *((4, 4) if n == 'turn1' else (10, 3) if n == 'frame0' else (50, 5)), line=False, col=c)
px = boxes(216, 28, [(0, 0, 33, 20)] + [(33 + 30 * k, 14 * r, 30, 14) for r in (0, 1) for k in range(6)], 'alt')
save('item.png', png(px, pal5((150, 110, 60))))
px = [[0] * 50 for _ in range(7)]
for d in range(10):
    text(px, d * 5 + 1, 1, str(d), 1)
save('num.png', png(px, [(0, 0, 0), (255, 240, 160)], b'\0'))
for n in range(10):  # npc0..9: 208x40 (24-wide cells; npc5 26 for 26x30 frames, npc6 20 for 20x31 frames)
    cw = {5: 26, 6: 20}.get(n, 24)
    px = boxes(208, 40, [(x, 0, cw, 40) for x in range(0, 208 - cw + 1, cw)], 'alt')
    save('npc%d.png' % n, png(px, pal5(colour('npc', n))))
for n in range(10):  # map0..9: tile strips, tile number t (1..15) at source x (t-1)*24
    px = boxes(360, 24, grid(360, 24, 15), 'alt', 2, 0)
    for i in range(15):
        text(px, i * 24 + 2, 2, str(i + 1).zfill(2), 3)
    save('map%d.png' % n, png(px, pal5(colour('map', n))))

# --- Creatures: every file 160x40, four 40x40 frame cells (any role.bin sheet fits any of them), the same
# 4-entry PLTE (entry 0 transparent through tRNS), so any color.bin palette fits any file ---
CREATURES = 'stone dragon scorpin fish envoy bird sodier dog general smalldragon'.split()
cpx = boxes(160, 40, grid(160, 40, 4), 2, 1, 3)
def cpal(c):
    return [(255, 0, 255), tuple(v // 3 for v in c), c, (255, 255, 255)]
for n in CREATURES:
    data = png(cpx, cpal(colour(n)), b'\0')
    assert data.index(b'PLTE') == 37  # replacePalette patches the first "PLTE" it finds
    save(n + '.bin', data)
# color.bin: 14 shorts (offsets from byte 28, last = end), then 13 palettes (val 0..12) written over the
# PLTE chunk from its 'L' on: "LTE" + RGB + the chunk's CRC, the same length as the PLTE they replace.
pals = []
for v in range(13):
    rgb = bytes(sum(cpal(colour('palette', v)), ()))
    pals.append(b'LTE' + rgb + struct.pack('>I', zlib.crc32(b'PLTE' + rgb) & 0xffffffff))
offs = [sum(len(p) for p in pals[:k]) for k in range(14)]
save('color.bin', struct.pack('>14h', *offs) + b''.join(pals))

# --- SpriteSheet data ---
def sheet(rects, frames, anims, loop=None):
    b = struct.pack('>H', len(rects)) + b''.join(struct.pack('4B', *r) for r in rects)
    b += struct.pack('>H', len(frames)) + b''.join(bytes([len(f)]) + b''.join(struct.pack('BBbb', *p) for p in f) for f in frames)
    b += struct.pack('>H', len(anims)) + b''.join(bytes([len(a)]) + b''.join(struct.pack('BB', *s) for s in a) for a in anims)
    return b + (struct.pack('>h', loop) if loop is not None else b'')

def table(sheets):
    offs = [sum(len(s) for s in sheets[:k]) for k in range(len(sheets))]
    return struct.pack('>%dh' % len(sheets), *offs) + b''.join(sheets)

# role.bin (tower layout, 9 sheets): uid -> creature (UnitType.sizes w, h). Frame i = rect i = (40i, 0, w, h),
# drawn at (0, -h) so that with yo = height (UnitType) or yo = drawOffsetY = h (sceneSheet) it hangs below y.
# Animations: 0 idle, 1 attack, 2 act/hit, 3 cast, 4 scripted special.
ANIMS = [[(0, 6), (1, 6)], [(1, 4), (2, 4), (1, 4)], [(2, 4), (3, 4)], [(3, 4), (0, 4)], [(0, 5), (3, 5), (2, 5)]]
ROLE = [(24, 40), (27, 24), (40, 36), (24, 30), (28, 28), (18, 30), (18, 28), (26, 30), (28, 24)]
save('role.bin', table([sheet([(40 * i, 0, w, h) for i in range(4)], [[(i, 0, 0, -h)] for i in range(4)], ANIMS, h)
                        for w, h in ROLE]))
# magic.bin (6 sheets, entry e = spell 8+e: heal, missile, land, fire, ice, wind; 128x32 images): 4 frames
# of 32x32 at (-4, -32); animation 0 plays all four, 1 starts at frame 1.
save('magic.bin', table([sheet([(32 * i, 0, 32, 32) for i in range(4)], [[(i, 0, -4, -32)] for i in range(4)],
                               [[(i, 3) for i in range(4)], [(i, 3) for i in range(1, 4)]]) for e in range(6)]))

# --- Silent MIDI (format 0, 96 ppq): tempo, program change, end of track after 384 ticks ---
trk = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x00\x83\x00\xff\x2f\x00'
for n in ('menu', 'battle', 'playing'):
    save(n + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk)
