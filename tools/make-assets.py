#!/usr/bin/env python3
"""Writes the placeholder pictures, and the encrypted texts of each <locale>=<texts.json> named on the
command line (no plain copy of the texts is kept in the repository), under
src/main/assets/<keyNames[102]>/. Cipher: AES/CBC/PKCS5 through openssl, key = IV = the 16-byte
setting sdk.aes_key (env SDK_AES_KEY, else the manifest's meta-data)."""
import base64, json, os, re, struct, subprocess, sys, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
ASSETS = os.path.join(ROOT, 'src/main/assets')
# Picture id -> shape, colour: one solid shape per id, a distinct colour each.
PICTURES = {
    '1': ('circle', 0xFF7E00), '2': ('circle', 0xFFB366), '3': ('square', 0x9E9E9E), '4': ('circle', 0xDB4437),
    '5': ('circle', 0x1877F2), '6': ('square', 0xF4B400), '7': ('circle', 0x7E57C2), '8': ('square', 0x00897B),
    '9': ('square', 0xFFE0B2), '10': ('circle', 0x8D6E63), '11': ('circle', 0x06C755), '12': ('square', 0x607D8B),
    '13': ('square', 0x3949AB), '14': ('square', 0x00ACC1), '15': ('square', 0x43A047), '16': ('square', 0xE53935),
    '19': ('square', 0xC0CA33), '21': ('circle', 0xFFD700), '22': ('circle', 0x546E7A), '23': ('circle', 0x5C6BC0),
    '24': ('circle', 0x26A69A), '25': ('circle', 0xEF5350),
}


def aes_key():
    key = os.environ.get('SDK_AES_KEY')
    if not key:
        manifest = open(os.path.join(ROOT, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
        key = re.search(r'android:name="sdk\.aes_key"\s+android:value="([^"]*)"', manifest).group(1)
    if len(key) != 16 or not key.isascii():
        raise SystemExit('sdk.aes_key must be 16 ASCII characters')
    return key.encode().hex()


def encrypt(data, hexkey):
    return subprocess.run(['openssl', 'enc', '-aes-128-cbc', '-K', hexkey, '-iv', hexkey],
                          input=data, capture_output=True, check=True).stdout


def png(shape, rgb, size=64):
    def inside(x, y):
        if shape == 'circle':
            return (x - 31.5) ** 2 + (y - 31.5) ** 2 <= 30 ** 2
        dx, dy = max(16 - x, 0, x - 47), max(16 - y, 0, y - 47)  # square 4..59 with corner radius 12
        return 4 <= x <= 59 and 4 <= y <= 59 and dx * dx + dy * dy <= 144
    pixel = struct.pack('>I', rgb << 8 | 0xFF)
    raw = b''.join(b'\0' + b''.join(pixel if inside(x, y) else b'\0' * 4 for x in range(size)) for y in range(size))
    chunk = lambda tag, data: struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)


def main(args):
    keys = json.load(open(os.path.join(ASSETS, 'keynames.json'), encoding='utf-8'))
    hexkey = aes_key()
    base = os.path.join(ASSETS, keys[102])
    for arg in args:
        locale, path = arg.split('=', 1)
        texts = json.load(open(path, encoding='utf-8'))
        # ASCII JSON (\u escapes) decodes the same whatever the reader's default charset.
        plain = json.dumps(texts, separators=(',', ':')).encode('ascii')
        write(os.path.join(base, keys[103], locale, 'texts.dat'), base64.b64encode(encrypt(plain, hexkey)))
    for pid, (shape, rgb) in PICTURES.items():
        write(os.path.join(base, keys[106], pid, pid + '.png'), encrypt(png(shape, rgb), hexkey))


if __name__ == '__main__':
    main(sys.argv[1:])
