#!/usr/bin/env python3
"""Builds the game's resource packs from the readable sources in tools/packs/.

Usage: python3 tools/makepacks.py OUTDIR

Writes one file per pack, named by its path without the slash ("4", "EN", "7", "15", ...).
Sources: packs/sprites.txt (placeholder art), packs/en.txt (texts), packs/level.txt (the level
layout every level uses). All numbers are little-endian:
  pack         u16 n; u32 end[n]; item bytes (item i spans [end[i-1] or 0, end[i]) after the table)
  typed array  u8 type (0 byte, 1 short, 2 int); u32 count; count elements
  text group   u32 count; u32 end[count]; UTF-8 bytes
  sprite       u8 1; u8 P; P x {u8 C; C x u32 ARGB}; u16 F; F x {s16 ox, s16 oy, u16 w, u16 h,
               u8 R; R x {s16 x, s16 y, u16 w, u16 h, u8 colour}}; u16 A; A x {u8 N;
               N x {u16 frame, u8 ticks, s8 dx, s8 dy, u8 flags}}
"""
import colorsys
import math
import os
import struct
import sys

SRC = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'packs')

# item counts of the packs; items that no source fills are empty
PACKS = {'4': 1, 'EN': 8, '2': 3, '7': 80, '5': 2, '1': 2, '0': 1, '3': 23, '8': 6, '9': 1}
PACKS.update((str(p), 1) for p in range(10, 15))
LEVELS = [str(p) for p in range(15, 22)]

# operand bytes of the cutscene commands 100-110 (StepConstants.commandArgLengths)
CMD_BYTES = [6, 2, 4, 0, 5, 6, 8, 10, 2, 4, 6]


def pack(items, count='<H'):
    """count: the format of the leading item count (a text group has a u32 one)."""
    table = struct.pack(count, len(items))
    end = 0
    for item in items:
        end += len(item)
        table += struct.pack('<I', end)
    return table + b''.join(items)


def typed(kind, values):
    values = list(values)
    return struct.pack('<BI%d%s' % (len(values), 'bhi'[kind]), kind, len(values), *values)


def text_group(texts):
    return pack([t.encode('utf-8') for t in texts], '<I')


def lines(name):
    """Yields the lines of a source file without comments and blank lines; after a line
    'map' every line is kept as it is."""
    raw = False
    for line in open(os.path.join(SRC, name), encoding='utf-8'):
        line = line.rstrip('\n')
        if raw or line.strip() and not line.lstrip().startswith('#'):
            yield line
        raw = raw or line == 'map'


def span(text):
    first, _, last = text.partition('-')
    return range(int(first), int(last or first) + 1)


def targets(text):
    """'7:0-79,8:2-5' -> [('7', 0), ..., ('8', 5)]"""
    result = []
    for part in text.split(','):
        names, items = part.split(':')
        result += [(str(p), i) for p in span(names) for i in span(items)]
    return result


def shade(rgb, factor):
    return tuple(min(255, int(c * factor)) for c in rgb)


def argb(rgb):
    return 0xFF000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2]


def palettes(bases):
    """Each palette: 0 transparent, 1 base, 2 dark, 3 light."""
    return [[0, argb(b), argb(shade(b, 0.55)), argb(shade(b, 1.5))] for b in bases]


def auto_bases(rgb):
    r, g, b = [c / 255.0 for c in rgb]
    h, s, v = colorsys.rgb_to_hsv(r, g, b)
    other = tuple(int(c * 255) for c in colorsys.hsv_to_rgb((h + 0.5) % 1, s, v))
    grey = (sum(rgb) // 3,) * 3
    return [rgb, shade(rgb, 1.4), grey, other, shade(other, 1.4)]


def rgb_of(text, item):
    if text == 'auto':
        return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(item * 47 % 360 / 360.0, 0.6, 0.85))
    value = int(text, 16)
    return (value >> 16 & 255, value >> 8 & 255, value & 255)


def frame_bytes(w, h, anchor, fill, extra):
    ox, oy = {'c': (-(w // 2), -(h // 2)), 'tl': (0, 0), 'b': (-(w // 2), -h)}[anchor]
    rects = []
    if fill != 'none':
        index = {None: 1, 'light': 3, 'dark': 2}[fill]
        if w > 2 and h > 2:
            rects = [(0, 0, w, h, 1 if index == 2 else 2), (1, 1, w - 2, h - 2, index)]
        else:
            rects = [(0, 0, w, h, index)]
        if anchor == 'b':
            # a light mark near the top of the facing side, so flips show
            rects.append((w * 2 // 3, h // 6, max(1, w // 5), max(1, h // 6), 3))
    rects += extra
    out = struct.pack('<hhHHB', ox, oy, w, h, len(rects))
    for r in rects:
        out += struct.pack('<hhHHB', *r)
    return out


def sprite(spec):
    out = struct.pack('<BB', 1, len(spec['pals']))
    for pal in spec['pals']:
        out += struct.pack('<B%dI' % len(pal), len(pal), *pal)
    out += struct.pack('<H', spec['frames'])
    for f in range(spec['frames']):
        w, h, anchor, fill = spec['over'].get(f, spec['size'] + (spec['anchor'], None))
        out += frame_bytes(w, h, anchor, fill, spec['rects'].get(f, []))
    out += struct.pack('<H', spec['anims'])
    for a in range(spec['anims']):
        out += struct.pack('<BHBbbB', 1, a % spec['frames'], 1, 0, 0, 0)
    return out


def read_sprites():
    specs = {}
    for line in lines('sprites.txt'):
        word = line.split()
        for key in targets(word[1]):
            if word[0] == 'sprite':
                opts = dict(o.split('=') for o in word[5:])
                w, h = map(int, word[2].split('x'))
                specs[key] = {'size': (w, h), 'anchor': word[3],
                              'pals': palettes(auto_bases(rgb_of(word[4], key[1]))),
                              'frames': int(opts.get('frames', 16)), 'anims': int(opts.get('anims', 16)),
                              'over': {}, 'rects': {}}
            elif word[0] == 'palettes':
                specs[key]['pals'] = palettes([rgb_of(c, 0) for c in word[2:7]])
            elif word[0] == 'frame':
                w, h = map(int, word[3].split('x'))
                specs[key]['over'][int(word[2])] = (w, h, word[4], word[5] if len(word) > 5 else None)
            elif word[0] == 'rect':
                specs[key]['rects'].setdefault(int(word[2]), []).append(tuple(map(int, word[3:8])))
            else:
                raise ValueError('sprites.txt: ' + line)
    return specs


def read_texts():
    groups = {}
    for line in lines('en.txt'):
        if line.startswith('['):
            group = groups.setdefault(int(line.strip('[]')), {})
        else:
            num, _, text = line.partition(' ')
            group[int(num)] = text.replace('\\n', '\n')
    return [text_group([g.get(i, '') for i in range(max(g) + 1)])
            for g in (groups[n] for n in range(PACKS['EN']))]


def read_level():
    entities, scripts, types, rows = [], [], bytearray(256), []
    for line in lines('level.txt'):
        word = line.split()
        if rows or word[0] == 'map':
            rows.append(line)
        elif word[0] == 'entity':
            entities.append((word[1], int(word[2]), [int(a) for a in word[3:]]))
        elif word[0] == 'script':
            scripts.append([int(a) for a in word[1:]])
        elif word[0] == 'tile':
            types[int(word[1])] = int(word[2])
    rows = [r for r in rows[1:] if r]
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows) and cols >= 24 and len(rows) >= 16
    tiles = bytes(('.#W'.index(c) if c in '.#W' else 0) for r in rows for c in r)
    script, ident = b'', 0
    for letter, op, args in entities:
        for y, row in enumerate(rows):
            for x, c in enumerate(row):
                if c == letter:
                    ident += 1
                    script += struct.pack('<BhhhB%dh' % len(args), op, ident, x * 20 + 10, y * 20 + 20,
                                          len(args), *args)
    cuts = struct.pack('<B', len(scripts))
    for sid, cmd, *args in scripts:
        assert CMD_BYTES[cmd - 100] == 2 * len(args), 'operand size of command %d' % cmd
        # script id, 1 track, 2 unused; track type 0, unused, 1 step; key frame 0, 1 command
        cuts += struct.pack('<HBHBBHHBB%dh' % len(args), sid, 1, 0, 0, 0, 1, 0, 1, cmd, *args)
    return [script, cuts, struct.pack('<hh', cols, len(rows)), tiles, bytes(types)]


def main(outdir):
    os.makedirs(outdir, exist_ok=True)
    items = {name: [b''] * count for name, count in PACKS.items()}
    for (name, i), spec in read_sprites().items():
        items[name][i] = sprite(spec)
    items['EN'] = read_texts()
    items['2'][2] = typed(1, range(96))
    items['1'][0] = typed(2, [int(round(256 * math.sin(i * math.pi / 128))) for i in range(65)])
    items['1'][1] = typed(2, [])
    level = read_level()
    for name in LEVELS:
        items[name] = level
    for name, data in items.items():
        with open(os.path.join(outdir, name), 'wb') as f:
            f.write(pack(data))


if __name__ == '__main__':
    if len(sys.argv) != 2:
        sys.exit('usage: makepacks.py OUTDIR')
    main(sys.argv[1])
