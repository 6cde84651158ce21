#!/usr/bin/python3
# Stand-in for the USB smart-card reader C251:130A, for machines with no reader and no USB.
# umockdev attaches an emulated device (one interface, bulk endpoints 0x02 OUT and 0x82 IN) and
# runs the command given on the command line with it present; the real libusb talks to it through
# usbdevfs ioctls answered here. The reader unframes each request (stx FD, stuffing, CRC-16, etx
# FE) and answers the next read with seq, command id, status 00 and the request's payload; a frame
# that fails its checks gets no answer. Exits with the command's exit code.
import errno, os, struct, subprocess, sys
import gi
gi.require_version('UMockdev', '1.0')
from gi.repository import GLib, UMockdev

DEVNODE = '/dev/bus/usb/001/002'
DESCRIPTORS = ('1201000200000040' '51C20A13' '000100000001'  # device C251:130A
               '0902200001010080320904000002FF000000'  # configuration, interface
               '0705020240000007058202400000')  # bulk endpoints 0x02 OUT, 0x82 IN
DEVICE = f'''P: /devices/pci0000:00/usb1/1-1
N: bus/usb/001/002
E: SUBSYSTEM=usb
E: DEVTYPE=usb_device
E: DEVNAME={DEVNODE}
E: BUSNUM=001
E: DEVNUM=002
E: MAJOR=189
E: MINOR=1
E: PRODUCT=c251/130a/100
E: TYPE=0/0/0
E: DRIVER=usb
A: busnum=1
A: devnum=2
A: idVendor=c251
A: idProduct=130a
A: bcdDevice=0100
A: speed=12
A: bConfigurationValue=1
A: bNumConfigurations=1
A: bNumInterfaces= 1
A: bMaxPacketSize0=64
A: devpath=1
A: dev=189:1
H: descriptors={DESCRIPTORS}
'''

GET_CAPABILITIES, SUBMITURB, REAPURBNDELAY, DISCARDURB = 0x8004551a, 0x8038550a, 0x4008550d, 0x550b


def crc16(data):
    fcs = 0xFFFF
    for b in data:
        fcs ^= b
        for _ in range(8):
            fcs = (fcs >> 1) ^ 0x8408 if fcs & 1 else fcs >> 1
    return fcs ^ 0xFFFF


def answer(frame):
    """The reply frame to a request frame, or None when the request fails its checks."""
    if len(frame) < 2 or frame[0] != 0xFD or frame[-1] != 0xFE:
        return None
    body, it = [], iter(frame[1:-1])
    for b in it:
        body.append(0xFF - next(it, 0xFF) if b == 0xFF else b)
    if len(body) < 4 or crc16(body[:-2]) != body[-2] | body[-1] << 8:
        return None
    reply = body[:2] + [0x00] + body[2:-2]
    fcs = crc16(reply)
    out = [0xFD]
    for b in reply + [fcs & 0xFF, fcs >> 8]:
        out += [0xFF, 0xFF - b] if b >= 0xFD else [b]
    return bytes(out + [0xFE])


class Reader(UMockdev.IoctlBase):
    def __init__(self):
        super().__init__()
        self.replies, self.reads, self.done = [], [], []  # reply frames, waiting IN URBs, finished URBs

    def do_handle_ioctl(self, client):
        result, err = 0, 0
        try:
            request, arg = client.get_request(), client.get_arg()
            if request == GET_CAPABILITIES:
                arg.resolve(0, 4).update(0, list(struct.pack('<I', 0)))
            elif request == SUBMITURB:
                urb = arg.resolve(0, 56)
                endpoint, length = struct.unpack_from('<xB22xi', bytes(urb.retrieve()))
                if endpoint == 0x02:
                    frame = bytes(urb.resolve(16, length).retrieve())
                    self.done.append((urb.client_addr, 0, length, None))
                    reply = answer(frame)
                    if reply:
                        self.replies.append(reply)
                else:
                    self.reads.append((urb.client_addr, length))
                while self.reads and self.replies:
                    addr, length = self.reads.pop(0)
                    data = self.replies.pop(0)[:length]
                    self.done.append((addr, 0, len(data), data))
            elif request == REAPURBNDELAY:
                if not self.done:
                    result, err = -1, errno.EAGAIN
                else:
                    addr, status, actual, data = self.done.pop(0)
                    pointer = arg.resolve(0, 8)
                    pointer.update(0, list(struct.pack('<Q', addr)))
                    urb = pointer.resolve(0, 56)
                    urb.update(4, list(struct.pack('<i', status)))
                    urb.update(28, list(struct.pack('<i', actual)))
                    if data:
                        urb.resolve(16, len(data)).update(0, list(data))
            elif request == DISCARDURB:
                addr, = struct.unpack('<Q', bytes(arg.retrieve()))
                waiting = [r for r in self.reads if r[0] == addr]
                if waiting:
                    self.reads.remove(waiting[0])
                    self.done.append((addr, -errno.ENOENT, 0, None))
                else:
                    result, err = -1, errno.EINVAL
            else:
                result, err = -1, errno.ENOTTY
        except Exception:
            result, err = -1, errno.EIO
        client.complete(result, err)
        return True


testbed = UMockdev.Testbed.new()
testbed.add_from_string(DEVICE)
reader = Reader()
testbed.attach_ioctl(DEVNODE, reader)
env = dict(os.environ, LD_PRELOAD='libumockdev-preload.so.0', UMOCKDEV_DIR=testbed.get_root_dir())
child = subprocess.Popen(sys.argv[1:], env=env)
loop, codes = GLib.MainLoop(), []


def finished(pid, status):
    codes.append(os.waitstatus_to_exitcode(status))
    loop.quit()


GLib.child_watch_add(GLib.PRIORITY_DEFAULT, child.pid, finished)
loop.run()
sys.exit(codes[0])
