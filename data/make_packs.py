#!/usr/bin/env python3
"""Writes the game's data packs and raw data files from the plain sources in this folder.

    python3 data/make_packs.py <output folder>

The output folder goes on the class path at its root, so GLLib.getResourceAsStream("/MATH") and
PackReader find "<output>/MATH", "<output>/shaders" and the rest. Standard library only.

Pack file (gllib/pack/PackReader, little-endian): u16 version, u16 resource count, u16 sub-pack
count (1), u16 first resource of each sub-pack (0); per resource u8 name length, name, i32 offset
from the start of the file, i32 size; then the resources. seekResource consumes the first byte of
each resource, so every resource starts with one lead byte (0) and its size counts it.
"""
import json
import math
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def load_json(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


# ── containers ──

def pack(resources):
    count = len(resources)
    names = [str(i) for i in range(count)]
    head = struct.pack("<HHHH", 1, count, 1, 0)
    table_size = sum(1 + len(n.encode()) + 8 for n in names)
    offset = len(head) + table_size
    table = b""
    body = b""
    for name, data in zip(names, resources):
        data = b"\0" + data
        table += struct.pack("<B", len(name.encode())) + name.encode() + struct.pack("<ii", offset, len(data))
        body += data
        offset += len(data)
    return head + table + body


def array(values, kind):
    """GLLib.readArray: a type byte (0 byte, 1 short, 2 int; +0x10 for rows), u16 count, elements."""
    fmt = {0: "b", 1: "h", 2: "i"}[kind]
    if values and isinstance(values[0], list):
        out = struct.pack("<BH", kind | 0x10, len(values))
        for row in values:
            out += struct.pack("<H%d%s" % (len(row), fmt), len(row), *row)
        return out
    return struct.pack("<BH%d%s" % (len(values), fmt), kind, len(values), *values)


def argb(color):
    return int(color, 16) | (0xFF000000 if len(color) <= 6 else 0)


def png(width, height, color):
    """A solid-colour RGBA PNG."""
    c = argb(color)
    pixel = bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255])
    raw = b"".join(b"\0" + pixel * width for _ in range(height))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def wav(samples):
    """Silent 8 kHz mono 16-bit PCM."""
    data = b"\0\0" * samples
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 16000, 2, 16) + b"data" + struct.pack("<I", len(data)) + data)


def pkm(color):
    """One ETC1 block (4x4 texels, individual mode, both halves the 4-bit colour, no modifier)."""
    c = argb(color)
    r, g, b = (c >> 20) & 15, (c >> 12) & 15, (c >> 4) & 15
    block = bytes([r << 4 | r, g << 4 | g, b << 4 | b, 0, 0, 0, 0, 0])
    return b"PKM 10" + struct.pack(">HHHHH", 0, 4, 4, 1, 1) + block


# ── ASprite streams (gllib/anim/Sprite.load, version 0x6DF, little-endian) ──

SIZE16, SLOT, ORIGIN16, POS16, NO_BOUNDS, AFRAME16, EXTRA = 0x10, 0x4, 0x400, 0x20, 0x1000, 0x200000, 0x400000
IMAGE_DATA = 0x100000  # extra flag: image data follows the animations
PALETTE_FORMATS = 0x1000000  # extra flag: each palette starts with its format


def sprite(frames, images, metrics=None):
    """frames frames and anims (anim i plays frame i). Each image is [w, h, colour] in 8-bit
    indices over a one-colour palette; module i is image i whole (type 0, slot i), since the
    loader and the draw path build and read a texture per image. Frame i draws module
    i % modules at (0, 0). A font (metrics given) has one image, glyph frames 1.. on module 0,
    the space (frame 1) on module 1, an empty region of image 0, and frame 0 holding the metric
    origins that BitmapFont reads."""
    flags = SIZE16 | SLOT | ORIGIN16 | POS16 | NO_BOUNDS | AFRAME16 | EXTRA
    out = struct.pack("<hi", 0x6DF, flags)
    # A font's palettes carry a format byte (0, a colour table), so the font has the single-colour
    # slots that TextLabel reads for system-font labels (Sprite.getPaletteEntry).
    out += struct.pack("<i", IMAGE_DATA | (PALETTE_FORMATS if metrics else 0))
    modules = [(i, w, h) for i, (w, h, _) in enumerate(images)]
    if metrics:
        modules.append((0, 0, 0))
    out += struct.pack("<H", len(modules))
    for slot, w, h in modules:
        out += struct.pack("<Bbhhhh", 0, slot, 0, 0, w, h)
    fmodules = [(i % len(modules), 0, 0) for i in range(frames)]
    starts = list(range(frames))
    counts = [1] * frames
    if metrics:
        base, ascent, gap, space = metrics
        fmodules = [(0, 0, -base), (0, 0, ascent - base), (0, 0, ascent - base + gap)]
        fmodules += [(1, space, 0)] + [(0, 0, 0)] * (frames - 2)
        starts = [0] + [i + 2 for i in range(1, frames)]
        counts[0] = 3
    out += struct.pack("<H", len(fmodules))
    for m, x, y in fmodules:
        out += struct.pack("<Bhhb", m, x, y, 0)
    out += struct.pack("<H", frames)
    for n, s in zip(counts, starts):
        out += struct.pack("<bh", n, s)
    out += struct.pack("<H", frames)  # animation frames: frame, length, offset x, y, delay
    for i in range(frames):
        out += struct.pack("<hBbbB", i, 1, 0, 0, 1)
    out += struct.pack("<H", frames)  # animations: frame count, first animation frame
    for i in range(frames):
        out += struct.pack("<Bh", 1, i)
    out += struct.pack("<hhhB", -30584, 160, 22018, len(images))
    for _, _, c in images:
        out += struct.pack("<BB", 1, 1) + (b"\0" if metrics else b"") + struct.pack("<I", argb(c))
    for w, h, _ in images:
        out += struct.pack("<hhH", w, h, w * h) + b"\0" * (w * h)
    return out


# ── 3D model (gllib/camera/Skeleton.load, big-endian) ──

def box_model(size, bones):
    s = float(size)
    corners = [(x, y, z) for z in (0.0, s) for y in (0.0, s) for x in (0.0, s)]
    faces = [(0, 2, 3, 1), (4, 5, 7, 6), (0, 1, 5, 4), (2, 6, 7, 3), (0, 4, 6, 2), (1, 3, 7, 5)]
    indices = []
    for a, b, c, d in faces:
        indices += [a, b, c, a, c, d]
    deltas = [indices[0]] + [indices[i] - indices[i - 1] for i in range(1, len(indices))]
    vertices = b"".join(struct.pack(">3f", *v) for v in corners)
    out = struct.pack(">ii", 0, bones)
    meshes = {0: 0, bones - 1: 1}  # the first and last bones carry a box each (two materials)
    for i in range(bones):
        out += struct.pack(">hh10f", meshes.get(i, -1), -1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1)
    out += struct.pack(">i", len(meshes))
    for _ in meshes:
        out += struct.pack(">6f", 0, 0, 0, s, s, s) + bytes([3, 0, 0, 0, 0])
        out += struct.pack(">ii", len(vertices), 2 * len(deltas)) + vertices
        out += struct.pack(">%dh" % len(deltas), *deltas)
    return out + struct.pack(">i", 0)


# ── the packs ──

def layout_pack():
    g = load_json("G.json")
    types = g["types"]
    layouts, states = [], []
    for sid in range(g["screenCount"]):
        screen = g["screens"].get(str(sid), {})
        data = b""
        for i, element in enumerate(screen.get("elements", [])):
            if isinstance(element, str):
                element = {"kind": element}
            element = dict({"x": 40 + (i % 6) * 200, "y": screen.get("top", 40) + (i // 6) * 80}, **element)
            t = types[element["kind"]]
            row = [0] * t["length"]
            row[0] = t["type"]
            row[5] = t["length"] - 6
            for key, value in list(t.get("values", {}).items()) + list(element.get("values", {}).items()):
                row[int(key)] = value
            row[2], row[3] = element["x"], element["y"]
            data += struct.pack("<%dh" % len(row), *row)
        layouts.append(data)
        states.append(b"\0")  # GroupNode.readFrom: no animation pages
    config = [[int(t["type"])] + [v for i in range(t["length"]) for v in (t["keys"].get(str(i), -1), 0)]
              for t in types.values() if t.get("keys")]
    return pack(layouts + states + [array(config, 1)])


def text_pack(lang):
    known = {}
    with open(os.path.join(HERE, "TEXT_%s.tsv" % lang), encoding="utf-8") as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                key, text = line.rstrip("\n").split("\t", 1)
                known[int(key)] = text
    resources = []
    per_file = 2048
    for file_id in range(14):
        first = file_id * per_file
        out = struct.pack("<iH", first, per_file)
        for tid in range(first, first + per_file):
            text = known.get(tid, "T%d" % tid).encode("utf-8")
            out += struct.pack("<H", len(text)) + text
        resources.append(out)
    return pack(resources)


def db_pack():
    spec = load_json("DB.json")
    resources = []
    for t in range(spec["tableCount"]):
        table = spec["tables"].get(str(t))
        rows = []
        if table:
            rows = [[table.get("fill", 0)] * table["cols"] for r in range(table["rows"])]
            for r, c, value in table.get("cells", []):  # a row "*" sets the column in every row
                for row in rows if r == "*" else [rows[r]]:
                    row[c] = value
            rows = ["\t".join(str(v) for v in row) for row in rows]
        resources.append("".join(r + "\n" for r in rows).encode("utf-8"))
    return pack(resources)


def shaders():
    sources, current = [], None
    with open(os.path.join(HERE, "shaders.glsl"), encoding="utf-8") as f:
        for line in f:
            if line.startswith("//== "):
                current = []
                sources.append(current)
            elif current is not None:
                current.append(line)
    blobs = ["".join(s).encode() for s in sources]
    offsets, pos = [], 0
    for b in blobs:
        offsets.append(pos)
        pos += len(b)
    return struct.pack(">i%di" % len(blobs), len(blobs), *offsets) + b"".join(blobs)


def fonts(spec):
    """The char map (an int array) and the font sprites."""
    first, last = spec["firstChar"], spec["lastChar"]
    buckets = spec["buckets"]
    char_map = [buckets]
    for b in range(buckets):
        ch = b if first <= b <= last else -1
        char_map += [ch, ch - first + 1 if ch >= 0 else 0]
    glyphs = last - first + 1
    return array(char_map, 2), [sprite(glyphs + 1, [[f["glyphWidth"], f["glyphHeight"], f["color"]]],
                                       metrics=f["metrics"]) for f in spec["fonts"]]


def font_packs(spec):
    char_map, font_sprites = fonts(spec)
    return pack([array([0] * spec["languages"], 2), char_map]), pack(font_sprites)


def city_script(spec, buildings, services=()):
    """GameWorld.runScript / loadBuildingsFromScript commands, as shorts: type, 0, x, y / 2, the
    value count n, n values. A command's meaning is its index; unused indices get type 0."""
    commands = [(0, 0, 0, [])] * spec["count"]
    for first, last in spec["points"]:
        for i in range(first, last + 1):
            commands[i] = (33, 512 + i * 97 % 3072, 256 + i * 53 % 1536, [])
    for i, (kind, x, y, values) in spec["special"].items():
        commands[int(i)] = (kind, x, y, values)
    for command, listed in ((40, buildings), (41, services)):
        for type_id, x, y, level in listed:
            commands.append((command, x, y, [type_id, 0, 0, level]))
    return b"".join(struct.pack("<5h%dh" % len(v), kind, 0, x, y // 2, len(v), *v) for kind, x, y, v in commands)


def igp(spec):
    def text(t):
        return struct.pack("<H", len(t.encode())) + t.encode()

    def texts(items):
        return struct.pack("<H", len(items)) + b"".join(text(t) for t in items)
    chunk = (struct.pack("<H", 0) + text(spec["code"]) + text("") * 4 + struct.pack("<3H", 0, 0, 0)
             + texts(spec["languages"]) + texts([]) * 3 + struct.pack("<H", 0) + text(spec["version"]))
    labels = [t.encode() for t in spec["labels"]]
    ends = [sum(len(t) for t in labels[:i + 1]) for i in range(len(labels))]
    block = (struct.pack("<H", ends[-1]) + b"".join(labels) + struct.pack("<HH", 0, len(labels))
             + struct.pack("<%dH" % (len(labels) - 1), *ends[:-1]))
    texts_chunk = struct.pack("<H", len(block)) + block
    return struct.pack("<Hiii", 3, 0, len(chunk), len(chunk) + len(texts_chunk)) + chunk + texts_chunk


def main(out_dir):
    p = load_json("packs.json")
    os.makedirs(out_dir, exist_ok=True)
    files = {}
    files["shaders"] = shaders()
    files["G"] = layout_pack()
    files["DB"] = db_pack()
    # The text pack of each language in ResourcePaths' list (the options' language screen picks them): the
    # English texts stand in for every one, as placeholder art does.
    for code in ("EN", "DE", "FR", "IT", "ES", "BR", "RU", "TR", "PL", "TH", "VI", "AR", "ES_LATAM", "JP", "KR"):
        files["TEXT_" + code] = text_pack("EN")
    math_spec = p["MATH"]
    files["MATH"] = pack([array([], 2), array([int(16 * math.sqrt(i)) for i in range(math_spec["sqrtEntries"])], 2)])
    s = p["IMAGES"]["splash"]
    files["IMAGES"] = pack([png(s["width"], s["height"], s["color"])])
    sp = p["SPRITES"]
    files["SPRITES"] = pack([sprite(sp["frames"], x["images"]) for x in sp["sprites"]])
    t = p["TEXTURES"]
    files["TEXTURES"] = pack([sprite(t["roadFrames"] if i == t["roadSheet"] else 1,
                                     [[t["size"], t["size"], t["colors"][i % len(t["colors"])]]])
                              for i in range(t["count"])])
    e = p["TEXTURES_ETC"]
    files["TEXTURES_ETC"] = pack([pkm(e["colors"][(i // 2) % len(e["colors"])]) for i in range(e["count"])])
    files["FONT_MAPPING"], files["FONT"] = font_packs(p["FONT"])
    sd = p["SOUNDDATA"]
    files["SOUNDDATA"] = pack([array([sd["row"]] * sd["count"], 0)])
    files["SOUNDS"] = pack([wav(p["SOUNDS"]["samples"])] * p["SOUNDS"]["count"])
    m = p["MODELS"]
    files["MODELS"] = pack([box_model(m["size"], m["bones"])] * m["count"])
    q = p["QUESTS"]
    stages = struct.pack("<iBbi", 202, 0, 1, 0) + struct.pack("<iBbi", 202, 0, 2, 0)  # empty start and reward stages
    quests = b"".join(struct.pack("<ihBiiBiiBBBiiiiB", 200, qid, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) + stages
                      for qid in q["ids"])
    for quest in q["quests"]:  # the header by name (0 where not given), then each record: tag, format, values
        h = lambda name: quest.get(name, 0)
        quests += struct.pack("<ihBiiBiiBBBiiiiB", 200, quest["id"], h("slider"), h("title"), h("text"), h("type"), 0, 0,
                              h("autoStart"), h("sequential"), h("pending"), h("template"), 0, 0, h("logic"), h("notify"))
        for tag, fmt, *values in quest["records"]:
            quests += struct.pack("<i" + fmt.replace("s", "h"), tag, *values)
    files["QUESTS"] = pack([quests])
    c = p["CITYDATA"]
    files["CITYDATA"] = pack([b"", city_script(c, c["buildings"], c["services"]), city_script(c, c["demoBuildings"])])
    tm = p["TILEMAPS"]
    w, h = tm["width"], tm["height"]
    size = struct.pack("<hh", w, h)

    def cells(value):  # one short per cell, row by row
        return struct.pack("<%dh" % (w * h), *([value] * (w * h)))
    roads = {(x, y): value for x, y, value in tm["roads"]}
    roads = [roads.get((x, y), 65535) for y in range(h) for x in range(w)]
    groups = struct.pack("<%dh" % (w * h), *[i * tm["tileGroups"] // (w * h) for i in range(w * h)])
    layer = [size, cells(0), cells(0)]
    road_layer = [size, struct.pack("<%dH" % (w * h), *roads), cells(0)]
    files["TILEMAPS"] = pack([size, groups, b""] + road_layer + layer + road_layer + layer * 2
                             + [size, struct.pack("<%dh" % (w * h), *[next((z[4] for z in tm["zones"] if z[0] <= x <= z[2]
                                                                             and z[1] <= y <= z[3]), tm["zone"])
                                                                       for y in range(h) for x in range(w)])]
                             + [b"", cells(tm["zone"]), b"", size, groups, b"", size])
    files["dataIGP"] = igp(p["dataIGP"])
    g = p["dataIGPSprites"]
    char_map, (small, main_font) = fonts(p["FONT"])
    files["dataIGPSprites"] = pack([sprite(g["frames"], [g["ui"]])] + [sprite(1, [g["banner"]])] * 10
                                   + [main_font, small, char_map, char_map])
    for name, data in files.items():
        with open(os.path.join(out_dir, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: make_packs.py <output folder>")
    main(sys.argv[1])
