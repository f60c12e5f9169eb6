#!/usr/bin/env python3
"""Builds src/main/resources/word.bin from tools/strings.txt, in the layout of
GameCanvas.loadStrings: a big-endian short count, one signed length byte per string (in UTF-16
chars), then every string's chars as big-endian UTF-16. Bank sizes are checked against the
`boundaries` array of GameCanvas.loadStrings and the names bank against groupOffsets."""
import os, re, struct, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'tools', 'strings.txt')
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'word.bin')
JAVA = os.path.join(ROOT, 'src', 'main', 'java', 'GameCanvas.java')
# Copy of GameCanvas.loadStrings' boundaries, used when the source cannot be read.
BOUNDARIES = [0, 24, 36, 42, 51, 52, 54, 57, 61, 63, 64, 65, 66, 67, 146, 210, 248, 249, 253, 293]
NAMES_BANK, NAMES_SIZE = 13, 79  # last entry of GameCanvas.groupOffsets


def java_array(text, pattern):
    m = re.search(pattern + r'\s*=\s*(?:new \w+\[\])?\s*\{([^}]*)\}', text)
    return [int(x) for x in m.group(1).split(',')] if m else None


def main():
    bounds, names_size = BOUNDARIES, NAMES_SIZE
    if os.path.exists(JAVA):
        text = open(JAVA, encoding='utf-8').read()
        bounds = java_array(text, r'int\[\]\s*boundaries') or bounds
        offs = java_array(text, r'short\[\]\s*groupOffsets')
        names_size = offs[-1] if offs else names_size
    banks, cur = [], None
    for n, line in enumerate(open(SRC, encoding='utf-8'), 1):
        line = line.rstrip('\r\n')
        m = re.match(r'# bank (\d+)\b', line)
        if m:
            if int(m.group(1)) != len(banks):
                sys.exit('line %d: bank %s out of order' % (n, m.group(1)))
            cur = []
            banks.append(cur)
        elif line.strip() and not line.startswith('#'):
            if cur is None:
                sys.exit('line %d: string before the first bank header' % n)
            cur.append(line)
    sizes = [b - a for a, b in zip(bounds, bounds[1:])]
    got = [len(b) for b in banks]
    if got != sizes:
        sys.exit('bank sizes %s differ from boundaries %s' % (got, sizes))
    if got[NAMES_BANK] != names_size:
        sys.exit('names bank has %d strings, groupOffsets needs %d' % (got[NAMES_BANK], names_size))
    strings = [s for b in banks for s in b]
    data = [s.encode('utf-16-be') for s in strings]
    for s, d in zip(strings, data):
        if len(d) // 2 > 127:
            sys.exit('too long for a length byte: %r' % s)
    out = struct.pack('>h', len(strings)) + bytes(len(d) // 2 for d in data) + b''.join(data)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        f.write(out)
    print('wrote %s: %d strings in %d banks, %d bytes' % (OUT, len(strings), len(banks), len(out)))


if __name__ == '__main__':
    main()
