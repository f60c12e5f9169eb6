#!/usr/bin/env python3
"""Builds src/main/resources/map.bin (BattleScreen.loadLevel) and cartoon.bin
(StageScript.loadFromResource) from the plain data below. Run from anywhere.

map.bin: 25 shorts (level l's record starts that many bytes after them), then per level:
  UTF name, short rows, short cols, short background colour (GameCanvas.cellColors index);
  levels other than 0/3/8/13/23: short monster kind [18 and 24: short extra enemy id],
    short rows, short cols, rows*cols battle-map cells;
  levels 0-1 and 6-20: short n, n shorts of signs (x, y, label), short m, m UTF labels;
  levels 0/3/8/13/18/23: short k, k npc image numbers (/npcN.png), short n, n shorts of people
    (kind, facing 1, image slot, frame, x, y);
  short n, n shorts of teleports (x, y, level, player x, player y, camera x, camera y);
  short k, k tile image numbers (/mapN.png); rows*cols cells.
A cell is tile<<11 | image slot<<9 (slot 0 here), negative (bit 15) for a wall; tile t is the
24x24 square at x=(t-1)*24 of the strip /mapN.png. Cell size 24 px, player box 20x24.

cartoon.bin: short scenes; per scene: short groups, each (short n, n shorts) - group 0 names the
scene's sprites (StageScript.buildStage); short roles, each (short entries, each
(type, param, n, n shorts)). Param is the entry's index in its role's queue.
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- tiles (same strip in every mapN.png)
# char: (tile number, wall). Digits are teleport doors (tile 4), letters a-e people (ground, wall;
# plain ground where the level puts nobody).
TILES = {'.': (1, 0), '#': (2, 1), ',': (3, 0), 'S': (5, 1), '~': (6, 1), 'H': (7, 1), '*': (8, 0)}
THEME = {'village': 0, 'valley': 1, 'desert': 2, 'coast': 3, 'highland': 4, 'castle': 5}  # /mapN.png

# ---------------------------------------------------------------- shared grids
WILD_V = ['###1######', '#..,.....#', '#..,.##..#', '#.~,.#...#', '#.~,,,,..#', '#.....,..#',
          '##.#..,..#', '#..#..,.##', '#.....,..#', '#..##.,..#', '#.....,..#', '######0###']
WILD_H = ['############', '#....#.....#', '#.##.#.##..#', '#.........,#', '0,,,,,,,,,,1',
          '#..~~...#..#', '#..~~.#....#', '#.#....#.#.#', '#..........#', '############']
VILLAGE = ['####1#####', '#........#', '#.HH..HH.#', '#.HH..HH.#', '#..a..b..#', '#........#',
           '#~~....HH#', '#~~....HH#', '#..c...d.#', '#.....e..#', '#........#', '####0#####']

# people: kind -> (npc image number, frame). Frames come in pairs: front view, side view.
# npc1 24x24: 1 shop, 13 inn, 12 villager; npc3 24x24: 2 elder; npc4 24x26: 14, 16, 18;
# npc7 24x26: 17, 19, 15; npc5 26x30: 5, 6; npc6 20x31: 20, 21 (drawn 7 px higher).
LOOK = {1: (1, 0), 13: (1, 2), 12: (1, 4), 2: (3, 0), 14: (4, 0), 16: (4, 2), 18: (4, 4),
        17: (7, 0), 19: (7, 2), 15: (7, 4), 5: (5, 0), 6: (5, 2), 20: (6, 0), 21: (6, 2)}


def L(name, theme, grid, kind=None, enemy=None, people=None, signs=(), arrive=None):
    return dict(name=name, theme=THEME[theme], grid=grid, kind=kind, enemy=enemy,
                people=people or {}, signs=list(signs), arrive=arrive or {})


# ---------------------------------------------------------------- the 25 levels
LEVELS = [
    L('青石村', 'village', [  # 0: home; doors 1-3 stay shut until ownedIds holds 1-3
        '#############', '#...S.HHH...#', '#.....HHH..3#', '#......a....#', '#...........#',
        '#HHH.....HHH#', '#HHH.....HHH#', '#.b..c....d.#', '#...........#', '#...........0',
        '#...........#', '#....e......#', '#.~~........#', '#2.,.....1..#', '#..*........#',
        '#############'],
      people=dict(a=2, b=1, c=15, d=13, e=12), signs=['青石村欢迎你'],
      arrive={'1': (9, 11), '2': (3, 13), '3': (11, 4)}),
    L('山谷入口', 'valley', [  # 1: also the prologue's stage (scene 0)
        '######1###', '#....#...#', '#.##.....#', '#.#..S...#', '#....#...#', '##.....#.#',
        '#..~~....#', '#..~~..#.#', '#........#', '#.#....#.#', '#........#', '#.....##.#',
        '#..#.....#', '#........#', '####0#####'], kind=7, signs=['前方山谷多岩怪']),
    L('山谷小径', 'valley', WILD_V, kind=0),
    L('猎人小屋', 'village', VILLAGE, people=dict(a=14, b=13, d=1)),
    L('山谷深处', 'valley', WILD_V, kind=10),
    L('地龙巢穴', 'valley', [  # 5: spot (48,184), earth dragon drawn at (24,24)
        '########', '#......#', '#......#', '#..##..#', '#......#', '#.#....#', '#......#',
        '#......#', '#.*....#', '#####0##'], kind=11),
    L('南方沙漠', 'desert', WILD_H, kind=2),
    L('沙漠深处', 'desert', WILD_H, kind=12),
    L('绿洲', 'village', VILLAGE, people=dict(a=16, b=13, c=17, d=1)),
    L('红岩地', 'desert', WILD_V, kind=12),
    L('火山口', 'desert', [  # 10: spot (8,96), fire dragon drawn at (192,120)
        '##########', '#....#...#', '#.##.....#', '#.#..S...#', '#*.......#', '#.....#..#',
        '#..#.....#', '#..#.....#', '#........#', '#####0####'], kind=1, signs=['火山口：危险']),
    L('西边海岸', 'coast', WILD_H, kind=3),
    L('礁石滩', 'coast', WILD_H, kind=3),
    L('渔村', 'village', VILLAGE, people=dict(a=18, b=13, c=19, d=1)),
    L('海边洞窟', 'coast', WILD_V, kind=13),
    L('水龙洞', 'coast', [  # 15: spot (24,8), water dragon drawn at (168,144)
        '#*########', '#........#', '#.~~..#..#', '#.~~..S..#', '#........0', '#..#.....#',
        '#..#..~~.#', '#.....~~.#', '#........#', '##########'], kind=19, signs=['水龙洞']),
    L('北方高原', 'highland', WILD_V, kind=5),
    L('高原小道', 'highland', WILD_H, kind=15),
    L('高原村', 'highland', [  # 18: a/b fight at storyStep 15 (camera 0,0 after); spot (192,24)
        '##########', '#a#b#...*#', '#...#....#', '#.....e..#', '#.HHH.HH.#', '#.HHH.HH.#',
        '#..c..d..#', '#........#', '2........1', '#........#', '#........#', '####0#####'],
      kind=4, enemy=14, people=dict(a=5, b=6, c=13, d=1, e=2)),
    L('风之谷', 'highland', WILD_H, kind=15),
    L('风龙峰', 'highland', [  # 20: spot (120,234), wind dragon drawn at (0,48)
        '########', '#......#', '#..##..#', '#...S..#', '0......#', '#.#....#', '#....#.#',
        '#..#...#', '#......#', '#......#', '#####*##'], kind=20, signs=['风龙峰']),
    L('皇城外', 'castle', [  # 21: advanceStory 20 puts the player at (240,312), camera (136,125)
        '######0######', '#...........#', '#.###...###.#', '#.#.......#.#', '#.#..~~~..#.#',
        '#....~~~....#', '#.#.......#.#', '#.###...###.#', '#...........#', '#..##...##..#',
        '1...........#', '#..##...##..#', '#...........#', '#...........#', '#############'],
      kind=17),
    L('皇城大道', 'castle', WILD_V, kind=18),
    L('皇城', 'village', VILLAGE, people=dict(a=2, b=13, c=20, d=1, e=21)),
    L('皇宫深处', 'castle', [  # 24: scene 9 starts on arrival at storyStep 22
        '########', '###..###', '##....##', '#......#', '#......#', '#..,,..#', '#..,,..#',
        '#..,,..#', '#..,,..#', '#..,,..#', '#..,,..#', '###0####'], kind=9, enemy=16),
]

# Door links: (level, door) <-> (level, door). Door k of level 0 opens with key item k.
LINKS = [((0, '0'), (1, '0')), ((1, '1'), (2, '0')), ((2, '1'), (3, '0')), ((3, '1'), (4, '0')),
         ((4, '1'), (5, '0')),
         ((0, '1'), (6, '0')), ((6, '1'), (7, '0')), ((7, '1'), (8, '0')), ((8, '1'), (9, '0')),
         ((9, '1'), (10, '0')),
         ((0, '2'), (11, '0')), ((11, '1'), (12, '0')), ((12, '1'), (13, '0')), ((13, '1'), (14, '0')),
         ((14, '1'), (15, '0')),
         ((0, '3'), (16, '0')), ((16, '1'), (17, '0')), ((17, '1'), (18, '0')), ((18, '1'), (19, '0')),
         ((19, '1'), (20, '0')),
         ((18, '2'), (21, '0')), ((21, '1'), (22, '0')), ((22, '1'), (23, '0')), ((23, '1'), (24, '0'))]


def cells(lv):
    return [(c, r, ch) for r, row in enumerate(lv['grid']) for c, ch in enumerate(row)]


def arrival(lv, door):
    """Where the player lands when entering through door: two cells in from a border door."""
    if door in lv['arrive']:
        return lv['arrive'][door]
    rows, cols = len(lv['grid']), len(lv['grid'][0])
    c, r = [(c, r) for c, r, ch in cells(lv) if ch == door][0]
    return (c + 2 if c == 0 else c - 2 if c == cols - 1 else c, r + 2 if r == 0 else r - 2 if r == rows - 1 else r)


def camera(lv, x, y):
    w, h = len(lv['grid'][0]) * 24, len(lv['grid']) * 24
    return max(0, min(x - 80, w - 176)), max(0, min(y - 98, h - 220))


def level_bytes(n, lv):
    out = []
    sh = lambda *v: out.append(struct.pack('>%dh' % len(v), *v))
    utf = lambda s: out.append(struct.pack('>H', len(s.encode())) + s.encode())
    grid = lv['grid']
    rows, cols = len(grid), len(grid[0])
    assert all(len(r) == cols for r in grid), n
    utf(lv['name'])
    sh(rows, cols, 0)
    assert (lv['kind'] is None) == (n in (0, 3, 8, 13, 23)) and (lv['enemy'] is None) == (n not in (18, 24)), n
    if lv['kind'] is not None:
        sh(lv['kind'])
        if lv['enemy'] is not None:
            sh(lv['enemy'])
        sh(10, 8, *[(2 if r < 3 else 1) << 11 for r in range(10) for c in range(8)])  # battle backdrop
    if n <= 1 or 6 <= n <= 20:
        spots = [(c * 24, r * 24, i) for i, (c, r) in enumerate((c, r) for c, r, ch in cells(lv) if ch == 'S')]
        assert len(spots) == len(lv['signs']), n
        sh(3 * len(spots), *[v for s in spots for v in s])
        sh(len(lv['signs']))
        for s in lv['signs']:
            utf(s)
    else:
        assert not lv['signs'], n
    people = [(lv['people'][ch], c, r) for c, r, ch in cells(lv) if ch in lv['people']]
    if n in (0, 3, 8, 13, 18, 23):
        images = sorted(set(LOOK[k][0] for k, c, r in people))
        sh(len(images), *images)
        recs = []
        for k, c, r in people:
            recs += [k, 1, images.index(LOOK[k][0]), LOOK[k][1], c * 24, r * 24 - (7 if k in (20, 21) else 0)]
        sh(len(recs), *recs)
    else:
        assert not people, n
    tele = []
    for door in sorted(ch for c, r, ch in cells(lv) if ch.isdigit()):
        c, r = [(c, r) for c, r, ch in cells(lv) if ch == door][0]
        (tl, td), = [b for a, b in LINKS if a == (n, door)] + [a for a, b in LINKS if b == (n, door)]
        ac, ar = arrival(LEVELS[tl], td)
        tele += [c * 24, r * 24, tl, ac * 24, ar * 24] + list(camera(LEVELS[tl], ac * 24, ar * 24))
    sh(len(tele), *tele)
    sh(1, lv['theme'])
    grid_cells = []
    for c, r, ch in cells(lv):
        tile, wall = (4, 0) if ch.isdigit() else (1, 1) if ch in lv['people'] else TILES.get(ch, (1, 0))
        grid_cells.append((tile << 11) - (0x8000 if wall else 0))  # bit 15 set: a negative short
    sh(*grid_cells)
    return b''.join(out)


def map_bin():
    recs = [level_bytes(n, lv) for n, lv in enumerate(LEVELS)]
    offs, pos = [], 0
    for r in recs:
        offs.append(pos)
        pos += len(r)
    assert pos < 32768
    return struct.pack('>25h', *offs) + b''.join(recs)


# ---------------------------------------------------------------- cartoon.bin scenes
# Entries (type 0 walk, 1 sprite, 2 hold, 3 talk, 4 fight, 6 camera) without param; role.png
# frame of the player standing: facing*3+1 (facing 0 up, 1 down, 2 left, 3 right).
def walk(x, y, face): return [0, 0, face, 0, 0, x, y]           # role 0 only: player walks to x,y
def pose(x, y, face, t=6): return [1, 0, face * 3 + 1, face, x, y, t, -1, -1]  # places the player
def spr(i, frame, x, y, t): return [1, i, frame, 1, x, y, t, -1, -1]           # sprite for t frames
def stay(i, frame, x, y, until): return [1, i, frame, 1, x, y, 0, 0, until]    # ...until role 0 passes entry
def hold(until): return [2, 0, 0, 0, until]                                     # invisible wait
def pan(x, y): return [6, 1, 0, x, y]                                           # camera moves to x,y
def talk(row, line): return [3, row, line]                                      # characterNames[row]: characterLines[row][line]
def fight(n, kind): return [4, n, kind]
LAST = 'last'  # stands for role 0's last entry (its final talk pops every queue)

# Each scene: (sprite codes for trigger group 0 after the player's 0, [role 0, role 1, ...]).
# Codes: 1 npc1 24x24, 5/6 npc2 24x24, 7 npc3 24x24, 12/24 npc5 26x30, 19/31/32/33 the earth,
# fire, water, wind dragon (dragon.bin, role.bin sheet 1), 20 the general (general.bin, sheet 9).
SCENES = [
    ([20, 5, 6], [  # 0, level 1: prologue; the player stands out of sight
        [pose(24, 24, 1), talk(7, 0), talk(3, 0), talk(4, 0)],
        [spr(1, 0, 168, 160, 8), spr(1, 0, 136, 160, 8), spr(1, 0, 112, 172, 8), stay(1, 0, 104, 184, LAST)],
        [stay(2, 0, 40, 200, LAST)],
        [stay(3, 2, 64, 200, LAST)]]),
    ([7, 1], [  # 1, level 0 (camera 90,52): the shop woman sends Allen to the elder; key 0
        [pose(168, 152, 2), talk(1, 0), talk(1, 1), walk(168, 104, 0), talk(0, 0), talk(2, 0),
         talk(2, 1), talk(2, 2), talk(2, 3), talk(2, 4), talk(0, 1)],
        [stay(1, 0, 168, 72, LAST)],
        [stay(2, 1, 120, 152, LAST)]]),
    ([19], [  # 2, level 5 at storyStep 3: earth dragon (autoBattle)
        [talk(8, 0), fight(1, 11), talk(0, 2)],
        [spr(1, 0, 24, 24, 6), spr(1, 0, 24, 64, 6), spr(1, 0, 32, 100, 6), stay(1, 0, 40, 116, 1)]]),
    ([31], [  # 3, level 10 at storyStep 7: fire dragon
        [talk(9, 0), fight(1, 1), talk(0, 3)],
        [spr(1, 0, 192, 120, 6), spr(1, 0, 144, 110, 6), spr(1, 0, 100, 100, 6), stay(1, 0, 64, 96, 1)]]),
    ([32], [  # 4, level 15 at storyStep 11: water dragon
        [talk(10, 0), fight(1, 19), talk(0, 4)],
        [spr(1, 0, 168, 144, 6), spr(1, 0, 128, 112, 6), spr(1, 0, 96, 80, 6), stay(1, 0, 72, 48, 1)]]),
    ([12, 24, 1, 7], [  # 5, level 0 at storyStep 13: the winged warriors raid the village
        [talk(1, 2), talk(5, 0), talk(0, 5), talk(6, 0), talk(1, 3), talk(0, 6), talk(6, 1),
         talk(2, 5), talk(5, 1)],
        [stay(1, 0, 24, 264, LAST)], [stay(2, 2, 120, 264, LAST)],
        [stay(3, 1, 168, 312, LAST)], [stay(4, 0, 192, 312, LAST)]]),
    ([12, 24, 1, 7], [  # 6, level 18 after the storyStep-15 fight (camera 0,0): the warriors flee
        [talk(0, 7), talk(1, 4), talk(2, 6), talk(2, 7)],
        [spr(1, 1, 24, 24, 6), spr(1, 1, 48, 72, 5), spr(1, 1, 96, 72, 5), spr(1, 1, 144, 72, 5),
         stay(1, 1, 400, 72, LAST)],
        [spr(2, 3, 72, 24, 8), spr(2, 3, 96, 72, 5), spr(2, 3, 144, 72, 5), stay(2, 3, 400, 72, LAST)],
        [stay(3, 0, 96, 120, LAST)], [stay(4, 0, 144, 120, LAST)]]),
    ([33], [  # 7, level 20 at storyStep 17: wind dragon
        [talk(11, 0), fight(1, 20), talk(0, 8)],
        [spr(1, 0, 0, 48, 6), spr(1, 0, 24, 96, 6), spr(1, 0, 48, 140, 6), stay(1, 0, 64, 168, 1)]]),
    ([12, 24], [  # 8, level 18 at storyStep 18, the shrine: the warriors' blessing
        [talk(5, 2), talk(6, 2), talk(6, 3), talk(0, 9)],
        [stay(1, 0, 120, 24, LAST)], [stay(2, 2, 120, 64, LAST)]]),
    ([20, 6], [  # 9, level 24 at storyStep 22: the general, then the princess. checkStoryTrigger fires in
        # the frame of the teleport, so the player still stands where he left level 23: place him.
        [pose(72, 216, 0), pan(0, 68), walk(72, 96, 0), talk(0, 10), talk(7, 1), fight(1, 9), talk(4, 1),
         talk(0, 11)],
        [stay(1, 0, 72, 24, 5)],
        [hold(5), stay(2, 2, 104, 72, LAST)]]),
    ([7, 1, 6], [  # 10, level 0 (camera 96,48): home again, then the closing lines
        [pose(168, 152, 0), walk(168, 104, 0), talk(1, 5), talk(2, 8)],
        [stay(1, 0, 168, 72, LAST)], [stay(2, 0, 120, 96, LAST)], [stay(3, 2, 200, 104, LAST)]]),
]


def cartoon_bin():
    out = [struct.pack('>h', len(SCENES))]
    for codes, roles in SCENES:
        group = [0] + codes
        out.append(struct.pack('>hh%dh' % len(group), 1, len(group), *group))
        out.append(struct.pack('>h', len(roles)))
        for role in roles:
            out.append(struct.pack('>h', len(role)))
            for p, e in enumerate(role):
                v = e[1:]
                if v[-1] == LAST:
                    v = v[:-1] + [len(roles[0]) - 1]
                out.append(struct.pack('>3h%dh' % len(v), e[0], p, len(v), *v))
    return b''.join(out)


if __name__ == '__main__':
    for name, data in (('map.bin', map_bin()), ('cartoon.bin', cartoon_bin())):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-12s %6d bytes' % (name, len(data)))
