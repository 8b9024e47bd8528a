#!/usr/bin/env python3
"""Writes the game's data packs into src/main/resources/ from the readable sources in data/.

Run from anywhere: python3 tools/makepacks.py

Sources: data/art.txt (placeholder sprites), data/tiles.txt (back tiles and their attributes),
data/music.txt (the six sound clips), data/levels/lNN.txt (level maps, entities, scripts) and
data/text/{ru,en}/*.txt (texts; a missing file gives an empty table). Plain pack names carry the
Russian texts, names ending in 'e' the English ones. All numbers are little-endian.
"""
import math
import os
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, 'data')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def u8(v):
    return struct.pack('<B', v & 0xff)


def u16(v):
    return struct.pack('<H', v & 0xffff)


def u32(v):
    return struct.pack('<I', v & 0xffffffff)


def source_lines(path):
    """The file's lines without blank lines and comment lines (those starting with '#')."""
    lines = []
    for line in open(path, encoding='utf-8'):
        line = line.strip()
        if line and not line.startswith('#'):
            lines.append(line)
    return lines


def ints(fields):
    """The leading whole numbers of fields (a note may follow them)."""
    out = []
    for f in fields:
        if not f.lstrip('-').isdigit():
            break
        out.append(int(f))
    return out


def pack(entries):
    """Pack container: u16 N, N x u32 offsets from the data start (the last = end), the data."""
    offsets = [0]
    for entry in entries:
        offsets.append(offsets[-1] + len(entry))
    return u16(len(offsets)) + b''.join(u32(o) for o in offsets) + b''.join(entries)


# ---- sprites ---------------------------------------------------------------------------------

def rle_pixels(pixels):
    """Sprite pixel coding: a byte above 127 repeats the next byte (byte - 128) times,
    any other byte is one pixel of that colour index."""
    out = bytearray()
    i = 0
    while i < len(pixels):
        j = i
        while j < len(pixels) and j - i < 127 and pixels[j] == pixels[i]:
            j += 1
        if j - i == 1 and pixels[i] < 128:
            out.append(pixels[i])
        else:
            out += bytes([128 + j - i, pixels[i]])
        i = j
    return bytes(out)


class Sprite:
    def __init__(self):
        self.palettes = []
        self.modules = []   # (w, h, pixel data)
        self.frames = []    # lists of (module, dx, dy)

    def add_module(self, w, h, data):
        self.modules.append((w, h, data))
        return len(self.modules) - 1

    def solid(self, w, h, colour):
        return self.add_module(w, h, rle_pixels([colour] * (w * h)))

    def parts(self, text):
        """'dx dy w h colour' rectangles and 'm<k> dx dy' module references, ';' between."""
        parts = []
        for part in text.split(';'):
            f = part.split()
            if not f:
                continue
            if f[0].startswith('m'):
                parts.append((int(f[0][1:]), int(f[1]), int(f[2])))
            else:
                dx, dy, w, h, colour = map(int, f)
                parts.append((self.solid(w, h, colour), dx, dy))
        return parts

    def actor(self, w, h, body, mark):
        """16 frames: the body standing on the pivot, a mark stepping with the frame number."""
        size = max(2, min(w, h) // 4)
        body_module = self.solid(w, h, body)
        mark_module = self.solid(size, size, mark)
        for f in range(16):
            x = -w // 2 + 1 + (f % 4) * (w - size - 2) // 3
            y = -h + 1 + (f // 4) * (h - size - 2) // 3
            self.frames.append([(body_module, -w // 2, -h), (mark_module, x, y)])

    def to_bytes(self):
        colours = len(self.palettes[0])
        out = u8(len(self.palettes)) + u8(colours)
        for palette in self.palettes:
            assert len(palette) == colours
            out += b''.join(u32(c) for c in palette)
        data = bytearray()
        offsets = {}
        out += u16(len(self.modules))
        for w, h, pixels in self.modules:
            if pixels not in offsets:
                offsets[pixels] = len(data)
                data += pixels
            out += u8(w) + u8(h) + u32(offsets[pixels])
        out += u32(len(data)) + bytes(data)
        out += u16(len(self.frames))
        for frame in self.frames:
            out += u8(len(frame))
            for module, dx, dy in frame:
                out += u8(module) + struct.pack('<hh', dx, dy)
        return out


def read_tiles():
    """data/tiles.txt: map character -> (tile index, colour, attribute)."""
    tiles = {}
    for line in source_lines(os.path.join(DATA, 'tiles.txt')):
        f = line.split()
        tiles[f[1]] = (len(tiles), int(f[2], 16), int(f[3]))
    return tiles


def read_art(tiles):
    """data/art.txt -> {(pack, entry): bytes}, plus the /s1bk sprite made from the tiles."""
    entries = {}
    sprites = {}
    sprite = None
    for line in source_lines(os.path.join(DATA, 'art.txt')):
        f = line.split()
        word, rest = f[0], line[len(f[0]):].strip()
        if word == 'sprite':
            sprite = Sprite()
            sprites[(f[1], int(f[2]))] = sprite
        elif word == 'palette':
            sprite.palettes.append([int(c, 16) for c in f[1:]])
        elif word == 'module':
            w, h, colour = map(int, f[1:4])
            sprite.solid(w, h, colour)
        elif word == 'frame':
            sprite.frames.append(sprite.parts(rest))
        elif word == 'frames':
            parts = sprite.parts(rest.split(None, 1)[1])
            sprite.frames += [parts] * int(f[1])
        elif word == 'actor':
            sprite.actor(*map(int, f[1:5]))
        elif word == 'lightmodule':
            n = int(f[1])
            sprite.add_module(20, 20, bytes([n << 4 | n]) * 200)
        elif word == 'raw':
            entries[(f[1], int(f[2]))] = bytes(int(b, 16) for b in f[3:])
        elif word == 'patch':
            pairs = f[3:]
            data = u8(len(pairs) // 2)
            for i in range(0, len(pairs), 2):
                data += u8(int(pairs[i])) + u32(int(pairs[i + 1], 16))
            entries[(f[1], int(f[2]))] = data
        else:
            raise SystemExit('art.txt: unknown line: ' + line)
    back = Sprite()
    back.palettes.append([colour for index, colour, attribute in sorted(tiles.values())])
    for index, colour, attribute in sorted(tiles.values()):
        back.frames.append([(back.solid(20, 20, index), 0, 0)])
    sprites[('s1bk', 0)] = back
    for key, sprite in sprites.items():
        entries[key] = sprite.to_bytes()
    return entries


# ---- sounds ----------------------------------------------------------------------------------

NOTE_STEPS = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}


def varlen(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7f))
        n >>= 7
    return bytes(out)


def midi(bpm, program, notes):
    """A type-0 Standard MIDI File, 96 ticks a quarter note, one voice on channel 0."""
    track = b'\x00\xff\x51\x03' + struct.pack('>I', 60000000 // bpm)[1:]
    track += b'\x00' + bytes([0xc0, program])
    rest = 0
    for note in notes:
        name, length = note.split(':')
        ticks = int(length) * 48
        if name == 'r':
            rest += ticks
            continue
        pitch = NOTE_STEPS[name[0]] + 12 * (int(name[-1]) + 1)
        pitch += name[1:-1].count('#') - name[1:-1].count('b')
        track += varlen(rest) + bytes([0x90, pitch, 100])
        track += varlen(ticks) + bytes([0x80, pitch, 64])
        rest = 0
    track += varlen(rest) + b'\xff\x2f\x00'
    header = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
    return header + b'MTrk' + struct.pack('>I', len(track)) + track


def read_music():
    clips = {}
    for line in source_lines(os.path.join(DATA, 'music.txt')):
        f = line.split()
        clips[int(f[1])] = midi(int(f[2]), int(f[3]), f[4:])
    return [clips[i] for i in range(6)]


# ---- texts -----------------------------------------------------------------------------------

def text_table(language, name):
    """One string per line (line number = id); a literal \\n is a line break. -> (A, B)."""
    path = os.path.join(DATA, 'text', language, name + '.txt')
    strings = []
    if os.path.exists(path):
        content = open(path, encoding='utf-8-sig').read()
        strings = content.split('\n')
        if strings[-1] == '':
            strings.pop()
        strings = [s.rstrip('\r').replace('\\n', '\n') for s in strings]
    b = bytearray()
    offsets = [0]
    for s in strings:
        b += s.encode('utf-8')
        offsets.append(len(b))
    return u16(len(strings)) + b''.join(u32(o) for o in offsets), bytes(b)


# ---- levels ----------------------------------------------------------------------------------

def rle_map(cells):
    """Level map coding: h & 0x80 -> copy the next h & 0x7f bytes, else repeat the next byte h
    times."""
    out = bytearray()
    i = 0
    n = len(cells)
    while i < n:
        j = i
        while j < n and j - i < 127 and cells[j] == cells[i]:
            j += 1
        if j - i >= 3:
            out += bytes([j - i, cells[i]])
        else:
            j = i
            while j < n and j - i < 127 and not (j + 2 < n and cells[j] == cells[j + 1] == cells[j + 2]):
                j += 1
            out += bytes([0x80 | (j - i)]) + bytes(cells[i:j])
        i = j
    return bytes(out)


def tile_header(w, h, table):
    return u8(w) + u8(h) + u8(len(table)) + b''.join(struct.pack('<h', v) for v in table)


def entity(kind, x, y, params):
    values = [kind, x, y] + params
    return u8(len(values)) + b''.join(struct.pack('<h', v) for v in values)


def assemble(lines):
    """Script text -> opcodes (GameScreen.updateScript). Coordinates are raw units (20 a cell)."""
    body = b''
    for line in lines:
        f = line.split()
        op, a = f[0], ints(f[1:])
        if op == 'pan':          # view's top-left corner x y, over n frames (0 = at once)
            body += u8(11) + u16(a[0]) + u16(a[1]) + u8(a[2])
        elif op == 'spawn':      # slot type sprite x y facing
            body += u8(21) + u8(a[0]) + u8(a[1]) + u8(a[2]) + u16(a[3]) + u16(a[4]) + u8(a[5])
        elif op == 'delete':     # slot
            body += u8(22) + u8(a[0])
        elif op == 'setflags':   # slot mask
            body += u8(23) + u8(a[0]) + u32(a[1])
        elif op == 'clearflags':  # slot mask
            body += u8(24) + u8(a[0]) + u32(a[1])
        elif op == 'range':      # slot first next (-1 = none)
            body += u8(25) + u8(a[0]) + u8(a[1]) + u8(a[2])
        elif op == 'anim':       # slot animation
            body += u8(26) + u8(a[0]) + u8(a[1])
        elif op == 'animvar':    # slot animation variable: animation + vars[variable]
            body += u8(27) + u8(a[0]) + u8(a[1]) + u8(a[2])
        elif op == 'stop':       # slot
            body += u8(29) + u8(a[0])
        elif op == 'move':       # slot x y
            body += u8(30) + u8(a[0]) + u16(a[1]) + u16(a[2])
        elif op == 'speed':      # slot value
            body += u8(33) + u8(a[0]) + u8(a[1])
        elif op == 'waitanim':   # slot
            body += u8(41) + u8(a[0])
        elif op == 'wait':       # frames
            body += u8(42) + u8(a[0])
        elif op == 'cmd':        # code value
            body += u8(43) + u8(a[0]) + u8(a[1])
        elif op == 'caption':    # table-3 text id shown in the cutscene bar
            body += u8(43) + u8(3) + u8(a[0])
        elif op == 'sound':      # clip id
            body += u8(43) + u8(250) + u8(a[0])
        elif op == 'finish':
            body += u8(43) + u8(255) + u8(0)
        elif op == 'setvar':     # variable value
            body += u8(46) + u8(a[0]) + u8(a[1])
        elif op == 'walk':       # slot x1 y1 x2 y2 steps anim1 anim2: move step by step
            slot, x1, y1, x2, y2, steps, anim1, anim2 = a
            for i in range(1, steps + 1):
                x = x1 + (x2 - x1) * i // steps
                y = y1 + (y2 - y1) * i // steps
                body += u8(30) + u8(slot) + u16(x) + u16(y)
                body += u8(26) + u8(slot) + u8(anim1 if i % 2 else anim2)
                body += u8(42) + u8(1)
        else:
            raise SystemExit('unknown script line: ' + line)
    return body


def read_level(path, tiles):
    """-> (width, height, back cells, entity records, scripts)."""
    rows, legend, records, scripts = [], {}, [], []
    mode = None
    for raw in open(path, encoding='utf-8'):
        line = raw.rstrip('\n')
        if mode == 'map':
            if line.strip() == 'end':
                mode = None
            else:
                rows.append(line.strip())
            continue
        line = line.split('#')[0].strip()
        if not line:
            continue
        f = line.split()
        if f[0] == 'map':
            mode = 'map'
        elif f[0] == 'script':
            assert int(f[1]) == len(scripts), path + ': scripts must be numbered 0, 1, 2, ...'
            scripts.append([])
            mode = 'script'
        elif mode == 'script':
            scripts[-1].append(line)
        elif f[0] == 'at':       # at col row kind params...
            col, row, kind, *params = ints(f[1:])
            records.append((kind, col, row, params))
        elif f[0] == 'section':  # challenge round marker
            records.append((17, 0, 0, [int(f[1])]))
        else:                    # letter kind params...
            kind, *params = ints(f[1:])
            legend[f[0]] = (kind, params)
    w, h = len(rows[0]), len(rows)
    cells = []
    letters = []
    for row, text in enumerate(rows):
        assert len(text) == w, path + ': map rows differ in length'
        for col, ch in enumerate(text):
            cells.append(tiles[ch][0] if ch in tiles else 0)
            if ch not in tiles:
                kind, params = legend[ch]
                letters.append((kind, col, row, params))
    out = []
    for kind, col, row, params in letters + records:
        if kind == 17:
            out.append(entity(17, 0, 0, params))
        else:
            out.append(entity(kind, col * 20 + 10, row * 20 + 20, params))
    return w, h, cells, b''.join(out), scripts


def script_entry(scripts):
    out = u8(0)
    for lines in scripts:
        body = assemble(lines)
        out += u16(len(body)) + body
    return out


# ---- the packs -------------------------------------------------------------------------------

def main():
    tiles = read_tiles()
    art = read_art(tiles)
    levels = [read_level(os.path.join(DATA, 'levels', 'l%02d.txt' % n), tiles) for n in range(12)]
    os.makedirs(OUT, exist_ok=True)

    def write(name, entries):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(entries))

    write('d1', [art[('d1', i)] for i in range(4)])
    s0 = [art[('s0', i)] for i in range(4)]
    write('s0', s0)
    write('s0e', s0)
    write('s2', [art[('s2', i)] for i in range(26)])
    write('s1sk', [art[('s1sk', 0)]])
    write('s1bk', [art[('s1bk', 0)]])
    write('s1lm', [art[('s1lm', 0)]])

    sine = b''.join(struct.pack('<h', round(256 * math.sin(math.radians(d)))) for d in range(181))
    attributes = bytes(attribute & 0xff for index, colour, attribute in sorted(tiles.values()))
    music = read_music()
    for name, language in (('d2', 'ru'), ('d2e', 'en')):
        write(name, [sine, *text_table(language, 't0'), *text_table(language, 't1'), attributes] + music)

    l0a = [b''] * 72
    for n, (w, h, cells, records, scripts) in enumerate(levels):
        l0a[n] = tile_header(w, h, [-1])                       # skin: none
        l0a[12 + n] = rle_map([0] * (w * h))
        l0a[24 + n] = tile_header(w, h, list(range(len(tiles))))  # back tile k = /s1bk module k
        l0a[36 + n] = rle_map(cells)
        l0a[48 + n] = tile_header(w, h, [0])                   # light: /s1lm tile 0 everywhere
        l0a[60 + n] = rle_map([0] * (w * h))
    write('l0a', l0a)

    for name, language in (('l0b', 'ru'), ('l0be', 'en')):
        l0b = [b''] * 48
        for n, (w, h, cells, records, scripts) in enumerate(levels):
            l0b[n] = records
            l0b[12 + n] = script_entry(scripts)
            l0b[24 + n], l0b[36 + n] = text_table(language, 'l%d' % n)
        write(name, l0b)


if __name__ == '__main__':
    main()
