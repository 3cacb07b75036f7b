#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources in their plainest working form:
/h (item index), /g (item packs), /m (menus), r0 (texts), r1..r28 (sprites with blank flat-colour
placeholder PNGs), r15 (level data) and r29..r35 (short MIDI clips).
Run from the project root: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join('src', 'main', 'resources')
u16 = lambda v: struct.pack('>h', v)
u32 = lambda v: struct.pack('>i', v)
utf = lambda s: struct.pack('>H', len(s.encode('utf-8'))) + s.encode('utf-8')

TEXTS = {0: 'OK', 1: 'Select', 2: 'Back', 3: 'Continue', 4: 'Yes', 5: 'No', 6: 'Menu', 7: 'Exit',
         8: 'Main menu', 9: 'Language', 10: 'Options', 11: 'Sound off', 12: 'Sound on',
         13: 'Enable sound?', 14: 'Resume game', 15: 'New game', 16: 'Help', 17: 'About',
         18: 'Continue game', 19: 'Game version %1', 20: 'Erase saved progress and start over?',
         21: 'Reset progress', 22: 'Mission failed', 23: 'Try the level again.', 24: 'Retry',
         25: 'Move with the arrow keys or 2, 4, 6, 8 (1, 3, 7, 9 diagonally), fire with 5. '
             'Reach the exit of each level.',
         48: 'Weapon: raises the damage of your shots.', 49: 'Energy: raises your maximum energy.',
         50: 'Speed: raises your movement speed.', 51: 'Charges: raises the charges you start with.',
         52: 'Buy upgrades with your coins, then press Continue to start.', 53: 'Coins', 54: 'Cost',
         55: 'Level complete\nBase bonus: %1\nKills: %2 = %3\nTriple hits: %4 = %5\nStealth: %6\n'
             'Total: %7',
         56: 'All missions complete.'}
for n in range(11):
    TEXTS[26 + n] = 'Level %d' % (n + 1)
    TEXTS[37 + n] = 'Briefing for level %d: reach the green exit.' % (n + 1)
LANGUAGES = ['English;en', 'Deutsch;de', 'Francais;fr', 'Italiano;it', 'Espanol;es',
             'Portugues;pt', 'Nederlands;nl']


def png(colours, w=32, h=32):
    """A flat-colour placeholder: one w x h band per colour, stacked downwards."""
    raw = b''.join(b'\0' + bytes(c >> s & 255 for c in [col] for s in (16, 8, 0)) * w
                   for col in colours for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h * len(colours), 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def sprite(start, end, colours, frame):
    """frame(id) gives (band, w, h, anchorX, anchorY) for each frame id in start..end-1."""
    body = u16(start) + u16(end)
    for i in range(start, end):
        band, w, h, ax, ay = frame(i)
        body += b''.join(u16(v) for v in (0, band * 32, w, h, ax, ay))
    return body + b'\0' * 8 + png(colours)


def tile_band(i):
    return {2: 1, 3: 2, 82: 3}.get(i, 0)


def level(n):
    w, h = 14, 10
    grid = []
    for r in range(h):
        for c in range(w):
            wall = r in (0, h - 1) or c in (0, w - 1) or (c == 7 and 1 <= r <= 5)
            grid.append(2 if wall else 1)
    exit_col, exit_row = 11, 7
    grid[exit_row * w + exit_col] = 3
    body = bytes([2, 7, w, h]) + bytes(grid)
    # one idle enemy of type 0 on (11, 2) facing down
    body += bytes([1, 0, 0, 0, 1, 11, 2, 0, 4])
    # trigger 0 on the exit cell: armed, one-shot, action 8 completes the level
    body += bytes([1, 0, exit_col, exit_row, exit_col, exit_row, 3, 1, 8])
    return body + bytes([0, 0])  # no events, no composite tiles


def levels():
    # one enemy type: chase speed 90, patrol speed 60, attack 2, 3 hp, no boss, body sprites 300..307
    data = bytes([1, 90, 60, 2, 3, 0]) + struct.pack('>H', 300)
    flags = {1: 0x21, 2: 0, 3: 0x21}
    data += bytes([len(flags), 99]) + b''.join(bytes([t, f]) for t, f in flags.items())
    for n in range(11):
        body = level(n)
        data += struct.pack('>H', len(body)) + body
    return data


def midi(note):
    track = bytes([0, 0x90, note, 96, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def menus():
    def item(kind, texts, action, param=-1):
        b = bytes([kind]) + (u16(len(texts)) if kind == 2 else b'')
        b += b''.join(u16(t) + u16(-1) + u32(2) for t in texts) + u16(action)
        return b + (u16(param) if kind != 2 else b'')

    def menu(title, keys, items):
        b = u16(title) + u16(-1) + u32(0) + u32(len(keys))
        b += b''.join(bytes([k]) + u16(label) + u16(target) + u16(param) for k, label, target, param in keys)
        return b + u16(len(items)) + b''.join(items)

    select, back = (1, 1, 0, -1), (2, 2, 1, 0)
    return u32(8) + b''.join([
        menu(8, [select, (2, 7, 12, -1)],  # 0 main
             [item(1, [14], 17), item(1, [15], 1, 3), item(1, [15], 18), item(1, [10], 1, 1),
              item(1, [16], 20), item(1, [17], 1, 7), item(1, [7], 12)]),
        menu(10, [select, back], [item(2, [11, 12], 2)]),  # 1 options; language is added in code
        menu(22, [(1, 24, 14, -1), back], [item(0, [23], -1)]),  # 2 level failed
        menu(26, [(1, 3, 14, -1), back], [item(0, [57], -1)]),  # 3 briefing, filled in code
        menu(21, [(1, 4, 19, -1), (2, 5, 1, 0)], [item(0, [20], -1)]),  # 4 reset confirmation
        menu(13, [(1, 4, 6, -1), (2, 5, 7, -1)], [item(0, [13], -1)]),  # 5 sound question
        menu(16, [back], [item(0, [25], -1)]),  # 6 help
        menu(17, [back], [item(0, [19], -1)]),  # 7 about, text set in code
    ])


def main():
    texts = b''.join(utf(TEXTS.get(i, '')) for i in range(205))
    items = {0: b''.join(utf(name) + u32(0) for name in LANGUAGES) + texts}
    flat = lambda w, h, ax=0, ay=0: (lambda i: (0, w, h, ax, ay))
    for n in (1, 2, 3):
        items[n] = sprite(100, 160, [0x606060], flat(10, 10))
    items[4] = sprite(617, 619, [0xC0C0C0], flat(64, 32))
    for n, floor in ((5, 0x505050), (6, 0x504838), (7, 0x384850)):
        items[n] = sprite(0, 100, [floor, 0xA0A0B0, 0x40C040, 0x202020],
                          lambda i: (tile_band(i), 10, 10, 0, 0))
    items[8] = sprite(160, 300, [0x8080FF, 0xF0D020],
                      lambda i: (0, 10, 10, 0, 0) if i < 182 else (1, 10, 10, 5, 5))
    items[10] = sprite(300, 460, [0xD03030], flat(10, 10, 5, 5))
    items[13] = sprite(619, 621, [0xFFFFFF], flat(8, 4))
    items[14] = sprite(621, 622, [0x303234], flat(32, 32))
    items[15] = levels()
    items[16] = sprite(460, 617, [0x808080], flat(10, 10))
    for n in range(11):
        items[17 + n] = sprite(665 + n, 666 + n, [0x6080C0], flat(32, 32))
    for n in (9, 11, 12, 28):
        items[n] = sprite(0, 0, [0], flat(0, 0))
    for n in range(29, 36):
        items[n] = midi(60 + n - 29)
    os.makedirs(OUT, exist_ok=True)
    index = b''
    for n in range(36):
        with open(os.path.join(OUT, 'r%d' % n), 'wb') as f:
            f.write(items[n])
        index += u32(0) + utf('r%d' % n) + u32(len(items[n]))
    packs = [[4], [1], [2], [3], list(range(29, 36))]
    files = {'h': index, 'g': b''.join(u16(len(p)) + b''.join(u16(i) for i in p) for p in packs),
             'm': menus()}
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
