/*
 * Stand-in for the board's firmware: serves the library's native methods on this machine, as
 * ../shared/board.md describes. It is not the firmware; it keeps the board's state in this
 * process's memory behind one mutex. Loaded with -agentpath:, so HotSpot finds its natives for
 * every class loader.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define FN(cls, name) JNICALL Java_com_fenlavan_##cls##_##name

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    return 0;
}

/* ---------------------------------------------------------------- helpers */

/* Copies the system property key into out; returns 0 when it is unset. */
static int prop(JNIEnv *env, const char *key, char *out, size_t n)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key));
    if (v == NULL)
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(out, n, "%s", s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    return 1;
}

static long prop_long(JNIEnv *env, const char *key, long dflt)
{
    char buf[64];
    return prop(env, key, buf, sizeof buf) ? strtol(buf, NULL, 0) : dflt;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static long long now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* Waits on cv (mu held) until deadline_ms, but at most 100 ms, so callers check again. */
static void wait_slice(long long deadline_ms)
{
    long long t = now_ms() + 100;
    if (deadline_ms >= 0 && deadline_ms < t)
        t = deadline_ms;
    struct timespec ts = { t / 1000, (t % 1000) * 1000000 };
    pthread_cond_timedwait(&cv, &mu, &ts);
}

/* Appends bytes to board.debug, or to standard error when it is unset. */
static void debug_write(JNIEnv *env, const void *data, size_t len)
{
    char path[512];
    if (prop(env, "board.debug", path, sizeof path)) {
        FILE *f = fopen(path, "ab");
        if (f) {
            fwrite(data, 1, len, f);
            fclose(f);
        }
    } else if (write(2, data, len) < 0) {
        /* nowhere else to report it */
    }
}

static int spew;

static void trace(JNIEnv *env, const char *name)
{
    if (spew) {
        char line[128];
        int n = snprintf(line, sizeof line, "%s\n", name);
        debug_write(env, line, n);
    }
}

/* ---------------------------------------------------------------- ArrayUtils */

/* The element type letter of a Java array: B C S I J F D Z, or L for objects. */
static char elem_type(JNIEnv *env, jobject arr)
{
    jclass c = (*env)->GetObjectClass(env, arr);
    jclass cc = (*env)->GetObjectClass(env, c);
    jmethodID getName = (*env)->GetMethodID(env, cc, "getName", "()Ljava/lang/String;");
    jstring name = (*env)->CallObjectMethod(env, c, getName);
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    char t = s[1] == '[' ? 'L' : s[1];
    (*env)->ReleaseStringUTFChars(env, name, s);
    return t;
}

static int elem_size(char t)
{
    switch (t) {
    case 'B': case 'Z': return 1;
    case 'C': case 'S': return 2;
    case 'I': case 'F': return 4;
    default: return 8;
    }
}

static int check_range(JNIEnv *env, jarray arr, jint off, jint len)
{
    if (arr == NULL) {
        throw_new(env, "java/lang/NullPointerException", NULL);
        return 0;
    }
    if (off < 0 || len < 0 || (long long) off + len > (*env)->GetArrayLength(env, arr)) {
        throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", NULL);
        return 0;
    }
    return 1;
}

/* Element i of a primitive array as a number; bytes read as 0-255. */
static long long get_elem(const void *p, char t, int i)
{
    switch (t) {
    case 'B': return ((const unsigned char *) p)[i];
    case 'Z': return ((const jboolean *) p)[i];
    case 'C': return ((const jchar *) p)[i];
    case 'S': return ((const jshort *) p)[i];
    case 'I': return ((const jint *) p)[i];
    case 'J': return ((const jlong *) p)[i];
    case 'F': return (long long) ((const jfloat *) p)[i];
    default: return (long long) ((const jdouble *) p)[i];
    }
}

static void set_elem(void *p, char t, int i, long long v)
{
    switch (t) {
    case 'B': ((jbyte *) p)[i] = (jbyte) v; break;
    case 'Z': ((jboolean *) p)[i] = v != 0; break;
    case 'C': ((jchar *) p)[i] = (jchar) v; break;
    case 'S': ((jshort *) p)[i] = (jshort) v; break;
    case 'I': ((jint *) p)[i] = (jint) v; break;
    case 'J': ((jlong *) p)[i] = v; break;
    case 'F': ((jfloat *) p)[i] = (jfloat) v; break;
    default: ((jdouble *) p)[i] = (jdouble) v; break;
    }
}

JNIEXPORT jboolean FN(system_ArrayUtils, arrayComp)(JNIEnv *env, jclass c, jobject a1, jint off1,
                                                   jobject a2, jint off2, jint len)
{
    trace(env, "arrayComp");
    if (!check_range(env, a1, off1, len) || !check_range(env, a2, off2, len))
        return JNI_FALSE;
    char t1 = elem_type(env, a1), t2 = elem_type(env, a2);
    if (t1 == 'L' || t2 == 'L') {
        if (t1 != t2)
            return JNI_FALSE;
        for (int i = 0; i < len; i++) {
            jobject x = (*env)->GetObjectArrayElement(env, a1, off1 + i);
            jobject y = (*env)->GetObjectArrayElement(env, a2, off2 + i);
            if (!(*env)->IsSameObject(env, x, y))
                return JNI_FALSE;
        }
        return JNI_TRUE;
    }
    void *p1 = (*env)->GetPrimitiveArrayCritical(env, a1, NULL);
    void *p2 = (*env)->GetPrimitiveArrayCritical(env, a2, NULL);
    int same = 1;
    for (int i = 0; i < len && same; i++)
        same = get_elem(p1, t1, off1 + i) == get_elem(p2, t2, off2 + i);
    (*env)->ReleasePrimitiveArrayCritical(env, a2, p2, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, a1, p1, JNI_ABORT);
    return same ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(system_ArrayUtils, arrayCopyUnequal)(JNIEnv *env, jclass c, jobject src,
                                                      jint spos, jobject dst, jint dpos, jint len)
{
    trace(env, "arrayCopyUnequal");
    if (!check_range(env, src, spos, len) || !check_range(env, dst, dpos, len))
        return;
    char ts = elem_type(env, src), td = elem_type(env, dst);
    if (ts == 'L' || td == 'L') {
        for (int i = 0; i < len; i++)
            (*env)->SetObjectArrayElement(env, dst, dpos + i,
                                          (*env)->GetObjectArrayElement(env, src, spos + i));
        return;
    }
    char *ps = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    char *pd = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    if (ts == td)
        memmove(pd + (size_t) dpos * elem_size(td), ps + (size_t) spos * elem_size(ts),
                (size_t) len * elem_size(ts));
    else
        for (int i = 0; i < len; i++)
            set_elem(pd, td, dpos + i, get_elem(ps, ts, spos + i));
    (*env)->ReleasePrimitiveArrayCritical(env, dst, pd, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, ps, JNI_ABORT);
}

JNIEXPORT void FN(system_ArrayUtils, arrayFill)(JNIEnv *env, jclass c, jbyteArray arr, jint off,
                                               jint len, jbyte val)
{
    trace(env, "arrayFill");
    if (!check_range(env, arr, off, len))
        return;
    jbyte *p = (*env)->GetByteArrayElements(env, arr, NULL);
    memset(p + off, val, len);
    (*env)->ReleaseByteArrayElements(env, arr, p, 0);
}

/* Reads n bytes most significant first. */
static jlong get_be(JNIEnv *env, jbyteArray arr, jint off, int n)
{
    jbyte b[8];
    if (!check_range(env, arr, off, n))
        return 0;
    (*env)->GetByteArrayRegion(env, arr, off, n, b);
    jlong v = 0;
    for (int i = 0; i < n; i++)
        v = (v << 8) | (b[i] & 0xff);
    return v;
}

static jbyteArray set_be(JNIEnv *env, jbyteArray arr, jint off, int n, jlong v)
{
    jbyte b[8];
    if (!check_range(env, arr, off, n))
        return arr;
    for (int i = n - 1; i >= 0; i--, v >>= 8)
        b[i] = (jbyte) v;
    (*env)->SetByteArrayRegion(env, arr, off, n, b);
    return arr;
}

JNIEXPORT jshort FN(system_ArrayUtils, getShort)(JNIEnv *env, jclass c, jbyteArray a, jint off)
{
    trace(env, "getShort");
    return (jshort) get_be(env, a, off, 2);
}

JNIEXPORT jint FN(system_ArrayUtils, getInt)(JNIEnv *env, jclass c, jbyteArray a, jint off)
{
    trace(env, "getInt");
    return (jint) get_be(env, a, off, 4);
}

JNIEXPORT jlong FN(system_ArrayUtils, getLong)(JNIEnv *env, jclass c, jbyteArray a, jint off)
{
    trace(env, "getLong");
    return get_be(env, a, off, 8);
}

JNIEXPORT jbyteArray FN(system_ArrayUtils, setShort)(JNIEnv *env, jclass c, jbyteArray a, jint off,
                                                    jshort v)
{
    trace(env, "setShort");
    return set_be(env, a, off, 2, v);
}

JNIEXPORT jbyteArray FN(system_ArrayUtils, setInt)(JNIEnv *env, jclass c, jbyteArray a, jint off,
                                                  jint v)
{
    trace(env, "setInt");
    return set_be(env, a, off, 4, v);
}

JNIEXPORT jbyteArray FN(system_ArrayUtils, setLong)(JNIEnv *env, jclass c, jbyteArray a, jint off,
                                                   jlong v)
{
    trace(env, "setLong");
    return set_be(env, a, off, 8, v);
}

/* ---------------------------------------------------------------- TINIOS */

static int serial_ext_enabled[4] = { 1, 1, 0, 0 };

JNIEXPORT jbyte FN(system_TINIOS, getCurrentUID)(JNIEnv *env, jclass c)
{
    trace(env, "getCurrentUID");
    return (jbyte) prop_long(env, "board.uid", 128);
}

JNIEXPORT jint FN(system_TINIOS, getTaskID)(JNIEnv *env, jclass c)
{
    trace(env, "getTaskID");
    return (jint) prop_long(env, "board.task", 1);
}

JNIEXPORT jint FN(system_TINIOS, getOwnerIDByTaskID)(JNIEnv *env, jclass c, jint task)
{
    trace(env, "getOwnerIDByTaskID");
    return (jint) prop_long(env, "board.uid", 128);
}

JNIEXPORT jboolean FN(system_TINIOS, isCurrentTaskInit)(JNIEnv *env, jclass c)
{
    trace(env, "isCurrentTaskInit");
    return prop_long(env, "board.task", 1) == 1;
}

JNIEXPORT jboolean FN(system_TINIOS, getExternalSerialPortEnable)(JNIEnv *env, jclass c, jint port)
{
    trace(env, "getExternalSerialPortEnable");
    pthread_mutex_lock(&mu);
    jboolean on = port >= 0 && port < 4 && serial_ext_enabled[port];
    pthread_mutex_unlock(&mu);
    return on;
}

JNIEXPORT void FN(system_TINIOS, setExternalSerialPortEnable)(JNIEnv *env, jclass c, jint port,
                                                             jboolean on)
{
    trace(env, "setExternalSerialPortEnable");
    pthread_mutex_lock(&mu);
    if (port >= 2 && port < 4)
        serial_ext_enabled[port] = on;
    pthread_mutex_unlock(&mu);
}

/* ---------------------------------------------------------------- serial ports */

#define EVENTS 64

/* Serial port 0-3: a loopback plug wires TX to RX, RTS to CTS, DTR to DSR and CD. */
struct serial {
    unsigned char *rx;
    int cap, head, count;
    int dtr, rts, enabled, bits, divisor, address, notify, fifo, flow, owned, baud;
    int events[EVENTS], ev_head, ev_count;
};

static struct serial ser[4];
static int number_bits = 8;

static struct serial *serial_port(int p)
{
    struct serial *s = &ser[p];
    if (s->rx == NULL) {
        s->cap = 1024;
        s->rx = calloc(s->cap, 1);
        s->enabled = 1;
        s->bits = 0x03;
        s->divisor = 2;
    }
    return s;
}

/* NativeComm device to port: 0, 1, 3, 4 are serial0-3; -1 for the LCD (2) or anything else. */
static int device_port(int dev)
{
    return dev == 0 || dev == 1 ? dev : dev == 3 || dev == 4 ? dev - 1 : -1;
}

/* The ENABLENOTIFY flag that lets each event code (1-10) through. */
static const int event_flag[11] = { 0, 0x80, 0x40, 0x02, 0x04, 0x10, 0x01, 0x20, 0x08, 0x80, 0x80 };

/* Queues an event (mu held): low byte the code, bits 8-15 the old value, 16-23 the new one. */
static void serial_event(struct serial *s, int code, int oldv, int newv)
{
    if (!(s->notify & event_flag[code]) || s->ev_count == EVENTS)
        return;
    s->events[(s->ev_head + s->ev_count++) % EVENTS] = code | (oldv ? 0x100 : 0) | (newv ? 0x10000 : 0);
    pthread_cond_broadcast(&cv);
}

static void serial_write(struct serial *s, const unsigned char *b, int len)
{
    int stored = 0;
    for (; stored < len && s->count < s->cap; stored++)
        s->rx[(s->head + s->count++) % s->cap] = b[stored];
    if (stored > 0)
        serial_event(s, 1, 0, 0);
    if (stored < len)
        serial_event(s, 7, 0, 1);
    serial_event(s, 2, 0, 1);
    pthread_cond_broadcast(&cv);
}

/* ---------------------------------------------------------------- LCD */

static char lcd[2][40];
static int lcd_ready, lcd_cursor, lcd_lines = 2, lcd_shift_dir, lcd_shift_interval, lcd_shift_mode;

static void lcd_clear(void)
{
    memset(lcd, ' ', sizeof lcd);
    lcd_cursor = 0;
    lcd_ready = 1;
}

static void lcd_put(int ch)
{
    if (!lcd_ready)
        lcd_clear();
    int line = (lcd_cursor & 0x40) ? 1 : 0, col = lcd_cursor & 0x3f;
    if (col < 40)
        lcd[line][col] = (char) ch;
    lcd_cursor = col + 1 >= 40 ? (line ? 0x00 : 0x40) : lcd_cursor + 1;
}

/* Shows the display (mu held): rewrites board.lcd, or prints on standard output. */
static void lcd_show(JNIEnv *env, const char *path)
{
    if (!lcd_ready)
        lcd_clear();
    char text[2 * 41 + 1];
    int n = 0;
    for (int line = 0; line < 2; line++) {
        int len = 40;
        while (len > 0 && lcd[line][len - 1] == ' ')
            len--;
        memcpy(text + n, lcd[line], len);
        n += len;
        text[n++] = '\n';
    }
    if (path[0]) {
        FILE *f = fopen(path, "wb");
        if (f) {
            fwrite(text, 1, n, f);
            fclose(f);
        }
    } else if (write(1, text, n) < 0) {
        /* nowhere else to show it */
    }
}

static void lcd_path(JNIEnv *env, char *path, size_t size)
{
    if (!prop(env, "board.lcd", path, size))
        path[0] = 0;
}

/* ---------------------------------------------------------------- NativeComm */

JNIEXPORT jint FN(comm_NativeComm, io_1openNative)(JNIEnv *env, jclass c, jint dev, jint stream)
{
    trace(env, "io_openNative");
    return dev;
}

JNIEXPORT jint FN(comm_NativeComm, io_1closeNative)(JNIEnv *env, jclass c, jint fd)
{
    trace(env, "io_closeNative");
    return 0;
}

JNIEXPORT void FN(comm_NativeComm, setHandleNative)(JNIEnv *env, jclass c, jint fd)
{
    trace(env, "setHandleNative");
}

JNIEXPORT jint FN(comm_NativeComm, io_1availableNative)(JNIEnv *env, jclass c, jint fd)
{
    trace(env, "io_availableNative");
    int p = device_port(fd);
    pthread_mutex_lock(&mu);
    int n = p < 0 ? 0 : serial_port(p)->count;
    pthread_mutex_unlock(&mu);
    return n;
}

JNIEXPORT jint FN(comm_NativeComm, io_1ioctlNative)(JNIEnv *env, jclass c, jint cmd, jint fd,
                                                   jbyteArray buf, jint start, jint len,
                                                   jint timeout, jboolean noLimit)
{
    trace(env, "io_ioctlNative");
    if (cmd == 2)
        return 0;
    if (!check_range(env, buf, start, len))
        return 0;
    int p = device_port(fd);
    unsigned char *b = malloc(len > 0 ? len : 1);
    char path[512];
    if (fd == 2)
        lcd_path(env, path, sizeof path);
    int n = 0;
    if (cmd == 0) {
        (*env)->GetByteArrayRegion(env, buf, start, len, (jbyte *) b);
        pthread_mutex_lock(&mu);
        if (p >= 0)
            serial_write(serial_port(p), b, len);
        else if (fd == 2) {
            for (int i = 0; i < len; i++)
                lcd_put(b[i]);
            lcd_show(env, path);
        }
        pthread_mutex_unlock(&mu);
        n = len;
    } else if (cmd == 1 && p >= 0) {
        long long deadline = noLimit ? -1 : now_ms() + timeout;
        pthread_mutex_lock(&mu);
        struct serial *s = serial_port(p);
        while (s->count == 0 && (deadline < 0 || now_ms() < deadline))
            wait_slice(deadline);
        for (; n < len && s->count > 0; n++, s->count--) {
            b[n] = s->rx[s->head];
            s->head = (s->head + 1) % s->cap;
        }
        pthread_mutex_unlock(&mu);
        (*env)->SetByteArrayRegion(env, buf, start, n, (jbyte *) b);
    }
    free(b);
    return n;
}

/* ---------------------------------------------------------------- InternalSerialPort, TINISerialPort */

JNIEXPORT void FN(comm_InternalSerialPort, SetSerBaud)(JNIEnv *env, jclass c, jint port, jint baud)
{
    trace(env, "SetSerBaud");
    pthread_mutex_lock(&mu);
    if (port >= 0 && port < 4)
        serial_port(port)->baud = baud;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void FN(comm_InternalSerialPort, setNumberBitsNative)(JNIEnv *env, jclass c, jint bits)
{
    trace(env, "setNumberBitsNative");
    number_bits = bits;
}

/* Multi-byte values come low byte first after the port byte. */
static int param_value(const unsigned char *p, int len)
{
    int v = 0;
    for (int i = len - 1; i >= 1 && i <= 4; i--)
        v = (v << 8) | p[i];
    return v;
}

JNIEXPORT jint FN(comm_TINISerialPort, SerExt_1deviceIOControlNative)(JNIEnv *env, jclass c,
                                                                    jint action, jbyteArray param)
{
    trace(env, "SerExt_deviceIOControlNative");
    unsigned char p[8] = { 0 };
    int len = (*env)->GetArrayLength(env, param);
    (*env)->GetByteArrayRegion(env, param, 0, len < 8 ? len : 8, (jbyte *) p);
    if (p[0] > 3)
        return -1;
    int v = param_value(p, len < 8 ? len : 8), r = 0;
    pthread_mutex_lock(&mu);
    struct serial *s = serial_port(p[0]);
    switch (action) {
    case 0: r = s->divisor; break;
    case 1: s->divisor = v; break;
    case 2: r = s->address; break;
    case 3: s->address = v; break;
    case 4: r = s->cap; break;
    case 5:
        if (v > 0) {
            unsigned char *rx = calloc(v, 1);
            int keep = s->count < v ? s->count : v;
            for (int i = 0; i < keep; i++)
                rx[i] = s->rx[(s->head + i) % s->cap];
            free(s->rx);
            s->rx = rx;
            s->cap = v;
            s->head = 0;
            s->count = keep;
        }
        break;
    case 6: r = s->dtr; break;
    case 7:
        if ((v != 0) != s->dtr) {
            serial_event(s, 4, s->dtr, !s->dtr);
            serial_event(s, 6, s->dtr, !s->dtr);
            s->dtr = !s->dtr;
        }
        break;
    case 8: r = s->rts; break;
    case 9:
        if ((v != 0) != s->rts) {
            serial_event(s, 3, s->rts, !s->rts);
            s->rts = !s->rts;
        }
        break;
    case 10: r = s->rts; break;
    case 11: r = s->dtr; break;
    case 12: r = 0; break;
    case 13: r = s->dtr; break;
    case 14: r = s->enabled; break;
    case 15: s->enabled = v != 0; break;
    case 16: r = s->bits; break;
    case 17: s->bits = p[1]; break;
    case 18:
        if (p[1])
            s->notify |= p[2];
        else
            s->notify &= ~p[2];
        break;
    case 19: s->fifo = p[1]; break;
    default: r = -1; break;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint FN(comm_TINISerialPort, getFlowControlNative)(JNIEnv *env, jclass c, jint port)
{
    trace(env, "getFlowControlNative");
    pthread_mutex_lock(&mu);
    int r = port >= 0 && port < 4 ? serial_port(port)->flow : 0;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT void FN(comm_TINISerialPort, setFlowControlNative)(JNIEnv *env, jclass c, jint port,
                                                            jint flow)
{
    trace(env, "setFlowControlNative");
    pthread_mutex_lock(&mu);
    if (port >= 0 && port < 4)
        serial_port(port)->flow = flow;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint FN(comm_TINISerialPort, getOwned)(JNIEnv *env, jclass c, jint port)
{
    trace(env, "getOwned");
    pthread_mutex_lock(&mu);
    int r = port >= 0 && port < 4 ? serial_port(port)->owned : 0;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT void FN(comm_TINISerialPort, setOwned)(JNIEnv *env, jclass c, jint port, jboolean owned)
{
    trace(env, "setOwned");
    pthread_mutex_lock(&mu);
    if (port >= 0 && port < 4)
        serial_port(port)->owned = owned;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void FN(comm_TINISerialPort, sendBreakNative)(JNIEnv *env, jclass c, jbyte port,
                                                       jint millis)
{
    trace(env, "sendBreakNative");
    pthread_mutex_lock(&mu);
    if (port >= 0 && port < 4)
        serial_event(serial_port(port), 10, 0, 1);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint FN(comm_TININativeThread, waitOnSerialNative)(JNIEnv *env, jclass c, jint port)
{
    trace(env, "waitOnSerialNative");
    if (port < 0 || port > 3)
        return 0;
    int r = 0;
    pthread_mutex_lock(&mu);
    struct serial *s = serial_port(port);
    if (s->ev_count == 0)
        wait_slice(now_ms() + 100);
    if (s->ev_count > 0) {
        r = s->events[s->ev_head];
        s->ev_head = (s->ev_head + 1) % EVENTS;
        s->ev_count--;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

/* ---------------------------------------------------------------- LCDPort */

static void lcd_control(JNIEnv *env, int op, int value)
{
    char path[512];
    lcd_path(env, path, sizeof path);
    pthread_mutex_lock(&mu);
    if (!lcd_ready)
        lcd_clear();
    if (op == 0) {
        if (value == 0x01)
            lcd_clear();
        else if (value == 0x02)
            lcd_cursor = 0;
        else if (value & 0x80)
            lcd_cursor = value & 0x7f;
    } else if (op == 1)
        lcd_put(value);
    else
        lcd_cursor = value & 0x7f;
    lcd_show(env, path);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void FN(comm_LCDPort, sendControlNative)(JNIEnv *env, jclass c, jint ctrl)
{
    trace(env, "sendControlNative");
    lcd_control(env, 0, ctrl);
}

JNIEXPORT void FN(comm_LCDPort, sendDataNative)(JNIEnv *env, jclass c, jint data)
{
    trace(env, "sendDataNative");
    lcd_control(env, 1, data);
}

JNIEXPORT void FN(comm_LCDPort, setAddressNative)(JNIEnv *env, jclass c, jint addr)
{
    trace(env, "setAddressNative");
    lcd_control(env, 2, addr);
}

JNIEXPORT void FN(comm_LCDPort, SetLCDParams)(JNIEnv *env, jclass c, jint param, jbyteArray b,
                                             jint len)
{
    trace(env, "SetLCDParams");
    if (param == 1 && len >= 1 && b != NULL) {
        jbyte lines;
        (*env)->GetByteArrayRegion(env, b, 0, 1, &lines);
        lcd_lines = lines;
    }
}

JNIEXPORT void FN(comm_LCDPort, setShiftDirectionNative)(JNIEnv *env, jclass c, jboolean shift)
{
    trace(env, "setShiftDirectionNative");
    lcd_shift_dir = shift;
}

JNIEXPORT void FN(comm_LCDPort, setShiftIntervalNative)(JNIEnv *env, jclass c, jint count)
{
    trace(env, "setShiftIntervalNative");
    lcd_shift_interval = count;
}

JNIEXPORT void FN(comm_LCDPort, shiftModeNative)(JNIEnv *env, jclass c, jboolean mode)
{
    trace(env, "shiftModeNative");
    lcd_shift_mode = mode;
}

/* ---------------------------------------------------------------- Debug */

JNIEXPORT jboolean FN(system_Debug, debugDumpNative)(JNIEnv *env, jclass c, jint data)
{
    trace(env, "debugDumpNative");
    unsigned char b = (unsigned char) data;
    debug_write(env, &b, 1);
    return JNI_TRUE;
}

JNIEXPORT void FN(system_Debug, debugDumpBytesNative)(JNIEnv *env, jclass c, jbyteArray arr,
                                                     jint len)
{
    trace(env, "debugDumpBytesNative");
    if (!check_range(env, arr, 0, len))
        return;
    jbyte *p = (*env)->GetByteArrayElements(env, arr, NULL);
    debug_write(env, p, len);
    (*env)->ReleaseByteArrayElements(env, arr, p, JNI_ABORT);
}

JNIEXPORT void FN(system_Debug, setNativeVerboseDebugSpewNative)(JNIEnv *env, jclass c,
                                                                jboolean enabled)
{
    spew = enabled;
    trace(env, "setNativeVerboseDebugSpewNative");
}

/* ---------------------------------------------------------------- Clock */

static long long rtc_offset;      /* board time minus this machine's time, in ms */
static int rtc_12hour, rtc_day, rtc_day_written; /* day register and the board day it was written */
static long long rtc_day_at;

static int bcd(int v) { return (v / 10) << 4 | v % 10; }
static int unbcd(int b) { return (b >> 4 & 0x0f) * 10 + (b & 0x0f); }

static long long days_from_civil(int y, int m, int d)
{
    y -= m <= 2;
    int era = (y >= 0 ? y : y - 399) / 400;
    int yoe = y - era * 400;
    int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return (long long) era * 146097 + doe - 719468;
}

static void civil_from_days(long long z, int *y, int *m, int *d)
{
    z += 719468;
    long long era = (z >= 0 ? z : z - 146096) / 146097;
    int doe = (int) (z - era * 146097);
    int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    int mp = (5 * doy + 2) / 153;
    *d = doy - (153 * mp + 2) / 5 + 1;
    *m = mp < 10 ? mp + 3 : mp - 9;
    *y = (int) (yoe + era * 400) + (*m <= 2);
}

static long long floor_div(long long a, long long b)
{
    return a >= 0 ? a / b : -((-a + b - 1) / b);
}

JNIEXPORT jint FN(system_Clock, setRTCNative)(JNIEnv *env, jclass c, jbyteArray regs)
{
    trace(env, "setRTCNative");
    unsigned char r[8];
    (*env)->GetByteArrayRegion(env, regs, 0, 8, (jbyte *) r);
    int hour;
    if (r[3] & 0x80) {
        hour = unbcd(r[3] & 0x1f) % 12 + ((r[3] & 0x20) ? 12 : 0);
    } else
        hour = unbcd(r[3] & 0x3f);
    long long days = days_from_civil(2000 + unbcd(r[7]), unbcd(r[6]), unbcd(r[5]));
    long long t = days * 86400000LL + hour * 3600000LL + unbcd(r[2]) * 60000LL
        + unbcd(r[1]) * 1000LL + unbcd(r[0]) * 10LL;
    pthread_mutex_lock(&mu);
    rtc_offset = t - now_ms();
    rtc_12hour = (r[3] & 0x80) != 0;
    rtc_day = r[4] & 0x07;
    rtc_day_written = 1;
    rtc_day_at = days;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint FN(system_Clock, getRTCNative)(JNIEnv *env, jclass c, jbyteArray regs)
{
    trace(env, "getRTCNative");
    pthread_mutex_lock(&mu);
    long long t = now_ms() + rtc_offset;
    int twelve = rtc_12hour, written = rtc_day_written, day = rtc_day;
    long long day_at = rtc_day_at;
    pthread_mutex_unlock(&mu);
    long long days = floor_div(t, 86400000LL), ms = t - days * 86400000LL;
    int y, m, d;
    civil_from_days(days, &y, &m, &d);
    int hour = (int) (ms / 3600000);
    unsigned char r[8];
    r[0] = bcd(ms / 10 % 100);
    r[1] = bcd(ms / 1000 % 60);
    r[2] = bcd(ms / 60000 % 60);
    r[3] = twelve ? 0x80 | (hour >= 12 ? 0x20 : 0) | bcd(hour % 12 == 0 ? 12 : hour % 12) : bcd(hour);
    if (written)
        r[4] = (int) (((day - 1 + (days - day_at)) % 7 + 7) % 7) + 1;
    else {
        jclass clock = (*env)->FindClass(env, "com/fenlavan/system/Clock");
        jmethodID dow = (*env)->GetStaticMethodID(env, clock, "calculateDayOfWeek", "(III)I");
        r[4] = (*env)->CallStaticIntMethod(env, clock, dow, m, d, y);
    }
    r[5] = bcd(d);
    r[6] = bcd(m);
    r[7] = bcd(y % 100);
    (*env)->SetByteArrayRegion(env, regs, 0, 8, (jbyte *) r);
    return 0;
}

/* ---------------------------------------------------------------- DataPort */

#define BUS_SIZE 0x1000000
static unsigned char *bus;

static int bus_check(JNIEnv *env, long long addr, long long count)
{
    if (addr < 0 || addr + count > BUS_SIZE) {
        char msg[64];
        snprintf(msg, sizeof msg, "Illegal address 0x%llx", addr < 0 || count == 0 ? addr : addr + count - 1);
        throw_new(env, "com/fenlavan/system/IllegalAddressException", msg);
        return 0;
    }
    return 1;
}

JNIEXPORT jint FN(system_DataPort, dataPortNative)(JNIEnv *env, jclass c, jint func, jint addr,
                                                  jint stretch, jint off, jint len, jbyteArray data)
{
    trace(env, "dataPortNative");
    int fifo = func == 0 || func == 1, reading = func == 1 || func == 3;
    if (!bus_check(env, addr, fifo || len == 0 ? 1 : len) || !check_range(env, data, off, len))
        return 0;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&mu);
    if (bus == NULL)
        bus = calloc(BUS_SIZE, 1);
    for (int i = 0; i < len; i++) {
        int a = fifo ? addr : addr + i;
        if (reading)
            b[off + i] = bus[a];
        else
            bus[a] = b[off + i];
    }
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseByteArrayElements(env, data, b, reading ? 0 : JNI_ABORT);
    return len;
}

/* ---------------------------------------------------------------- BitPort, BytePort, ExternalInterrupt */

#define PINS 19
#define INT_PIN 10
static int pins[PINS] = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
static int trigger_mode = 1, int_registered, int_pending;

/* Drives a pin (mu held); the interrupt line fires on 1 to 0 in edge mode, on each 0 in level mode. */
static void drive_pin(int pin, int level)
{
    if (pin == INT_PIN && level == 0 && int_registered && (trigger_mode == 1 || pins[pin] == 1)) {
        int_pending++;
        pthread_cond_broadcast(&cv);
    }
    pins[pin] = level;
}

JNIEXPORT jint FN(system_BitPort, bitPortNative)(JNIEnv *env, jclass c, jbyteArray data)
{
    trace(env, "bitPortNative");
    jbyte b[2];
    (*env)->GetByteArrayRegion(env, data, 0, 2, b);
    if (b[1] < 0 || b[1] >= PINS)
        return -1;
    pthread_mutex_lock(&mu);
    int r = 0;
    if (b[0] == 2)
        r = pins[(int) b[1]];
    else
        drive_pin(b[1], b[0] == 0);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint FN(system_BytePort, bytePortNative)(JNIEnv *env, jclass c, jint func, jbyte port,
                                                  jint data)
{
    trace(env, "bytePortNative");
    if (port != 0)
        return 0;
    int r = 0;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < 8; i++) {
        if (func == 0)
            drive_pin(i, data >> i & 1);
        else
            r |= pins[i] << i;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint FN(system_ExternalInterrupt, manageTrigger)(JNIEnv *env, jclass c, jint action)
{
    trace(env, "manageTrigger");
    if (action == 0)
        return trigger_mode;
    if (action != 1 && action != 2)
        return 3;
    trigger_mode = action;
    return 0;
}

JNIEXPORT jint FN(system_ExternalInterruptThread, SerExt_1RegisterExternalInterrupt)(JNIEnv *env,
                                                                                   jobject t)
{
    trace(env, "SerExt_RegisterExternalInterrupt");
    pthread_mutex_lock(&mu);
    int_registered = 1;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT void FN(system_ExternalInterruptThread, ExtIntWaitForEvent)(JNIEnv *env, jobject t)
{
    trace(env, "ExtIntWaitForEvent");
    pthread_mutex_lock(&mu);
    while (int_pending == 0)
        wait_slice(-1);
    int_pending--;
    pthread_mutex_unlock(&mu);
}

/* ---------------------------------------------------------------- I2CPort */

static unsigned char eeprom[256];
static int eeprom_pointer;

JNIEXPORT jint FN(system_I2CPort, i2cportNative)(JNIEnv *env, jclass c, jint type, jint func,
                                                jint address, jint delay, jint scl, jint sclMask,
                                                jint sda, jint sdaMask, jint stretch, jint off,
                                                jint len, jbyteArray barr)
{
    trace(env, "i2cportNative");
    if (type == 1 && (!bus_check(env, scl, 1) || !bus_check(env, sda, 1)))
        return 0;
    if ((address & 0xfe) != 0xa0)
        return -1;
    if (!check_range(env, barr, off, len))
        return 0;
    jbyte *b = (*env)->GetByteArrayElements(env, barr, NULL);
    pthread_mutex_lock(&mu);
    for (int i = 0; i < len; i++) {
        if (func == 1) {
            b[off + i] = eeprom[eeprom_pointer];
            eeprom_pointer = (eeprom_pointer + 1) & 0xff;
        } else if (i == 0)
            eeprom_pointer = b[off] & 0xff;
        else {
            eeprom[eeprom_pointer] = b[off + i];
            eeprom_pointer = (eeprom_pointer + 1) & 0xff;
        }
    }
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseByteArrayElements(env, barr, b, func == 1 ? 0 : JNI_ABORT);
    return len;
}

/* ---------------------------------------------------------------- CanBus */

#define CAN_QUEUE 256

struct message_centre {
    int enabled, id, extended, tx, id_mask, media_mask, write_over;
};

/* Controllers 0 and 1 share one simulated bus. */
struct can {
    int open, enabled, transmit;
    int brp, sjw, smp, tseg1, tseg2, rx_limit, tx_limit, auto_answer;
    unsigned int mask11, mask29, mask15;
    struct message_centre mc[16];
    int tx_errors, rx_errors;
    unsigned char queue[CAN_QUEUE][16];
    int q_head, q_count;
};

static struct can cans[2];

static void can_reset(struct can *k)
{
    int open = k->open;
    memset(k, 0, sizeof *k);
    k->open = open;
    k->rx_limit = 16;
    k->mask11 = k->mask29 = k->mask15 = 0xffffffffu;
}

static unsigned int be32(const unsigned char *p)
{
    return (unsigned int) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

/* Delivers a frame to controller k (mu held), tagged with its matching RX message centre. */
static void can_deliver(struct can *k, unsigned char *frame)
{
    unsigned int id = be32(frame + 3);
    int extended = frame[2] != 0, centre = 15;
    unsigned int mask = extended ? k->mask29 : k->mask11;
    for (int i = 1; i < 15; i++) {
        struct message_centre *m = &k->mc[i];
        if (m->enabled && !m->tx && m->extended == extended
                && ((unsigned int) m->id & mask) == (id & mask)) {
            centre = i;
            break;
        }
    }
    if (k->q_count >= k->rx_limit || k->q_count >= CAN_QUEUE)
        return;
    unsigned char *slot = k->queue[(k->q_head + k->q_count++) % CAN_QUEUE];
    memcpy(slot, frame, 16);
    slot[0] = centre;
    pthread_cond_broadcast(&cv);
}

/* Takes the oldest frame into out (mu held). */
static void can_take(struct can *k, unsigned char *out)
{
    memcpy(out, k->queue[k->q_head], 16);
    k->q_head = (k->q_head + 1) % CAN_QUEUE;
    k->q_count--;
}

JNIEXPORT jint FN(comm_CanBus, canNative)(JNIEnv *env, jclass c, jint port, jint cmd, jint ival,
                                         jbyteArray pb)
{
    trace(env, "canNative");
    if (port < 0 || port > 1)
        return -3;
    unsigned char v[16] = { 0 };
    int n = pb == NULL ? 0 : (*env)->GetArrayLength(env, pb);
    if (n > 16)
        n = 16;
    if (n > 0)
        (*env)->GetByteArrayRegion(env, pb, 0, n, (jbyte *) v);
    struct can *k = &cans[port], *other = &cans[1 - port];
    struct message_centre *m = &k->mc[ival & 15];
    int r = 0, out = 0;
    pthread_mutex_lock(&mu);
    switch (cmd) {
    case 0:
        if (k->open)
            r = -3;
        else {
            can_reset(k);
            k->open = 1;
        }
        break;
    case 1:
        if (!k->open)
            r = -4;
        else
            k->open = k->enabled = 0;
        break;
    case 2: k->enabled = 1; break;
    case 3: k->enabled = 0; break;
    case 4: can_reset(k); break;
    case 5: k->brp = v[0]; break;
    case 6: k->sjw = v[0]; break;
    case 7: k->smp = v[0]; break;
    case 8: k->tseg1 = v[0]; break;
    case 9: k->tseg2 = v[0]; break;
    case 12: k->mask11 = be32(v); break;
    case 13: k->mask29 = be32(v); break;
    case 14: k->mask15 = be32(v); break;
    case 15: r = k->tx_errors; break;
    case 16: r = k->rx_errors; break;
    case 17: k->enabled = 0; break;
    case 18: k->transmit = 1; break;
    case 19: k->transmit = 0; break;
    case 20: m->enabled = 1; break;
    case 21: m->enabled = 0; break;
    case 22: m->id = be32(v); m->extended = 0; break;
    case 23: m->id = be32(v); m->extended = 1; break;
    case 24: m->write_over = v[0]; break;
    case 25: m->tx = v[0]; break;
    case 26: m->id_mask = v[0]; break;
    case 27: m->media_mask = v[0]; break;
    case 28: k->auto_answer = v[0]; break;
    case 29:
        while (k->open && k->enabled && k->q_count == 0)
            wait_slice(-1);
        if (!k->open || !k->enabled)
            r = -14;
        else {
            can_take(k, v);
            out = r = 1;
        }
        break;
    case 30:
        if (!k->enabled)
            r = -14;
        else if (k->q_count > 0) {
            can_take(k, v);
            out = r = 1;
        }
        break;
    case 31:
        if (!k->enabled || !k->transmit)
            r = -14;
        else if (other->open && other->enabled)
            can_deliver(other, v);
        else {
            k->tx_errors = k->tx_errors + 8 > 255 ? 255 : k->tx_errors + 8;
            r = -9;
        }
        break;
    case 32: k->rx_limit = v[0]; break;
    case 33: v[0] = k->q_count; out = 1; break;
    case 34: k->tx_limit = v[0]; break;
    }
    pthread_mutex_unlock(&mu);
    if (out)
        (*env)->SetByteArrayRegion(env, pb, 0, n, (jbyte *) v);
    return r;
}

/* ---------------------------------------------------------------- TININet */

#define INTERFACES 8

struct interface {
    char name[16];
    unsigned char option[3][4]; /* gateway, IP, subnet mask */
};

static unsigned char net_general[8][4]; /* options 1-7; 0, the Ethernet address, is board.mac */
static struct interface interfaces[INTERFACES] = { { "eth0" } };
static int interface_count = 1, commit_state = 0xff, dhcp_running;
static char default_interface[16] = "eth0";

/* The interface named by a Java byte array, or the default one for null (mu held). */
static struct interface *find_interface(JNIEnv *env, jbyteArray name)
{
    char n[16] = { 0 };
    if (name == NULL)
        strcpy(n, default_interface);
    else {
        int len = (*env)->GetArrayLength(env, name);
        (*env)->GetByteArrayRegion(env, name, 0, len < 15 ? len : 15, (jbyte *) n);
    }
    for (int i = 0; i < interface_count; i++)
        if (strcmp(interfaces[i].name, n) == 0)
            return &interfaces[i];
    return NULL;
}

static void copy_in(JNIEnv *env, jbyteArray from, unsigned char *to, int size)
{
    memset(to, 0, size);
    if (from != NULL) {
        int len = (*env)->GetArrayLength(env, from);
        (*env)->GetByteArrayRegion(env, from, 0, len < size ? len : size, (jbyte *) to);
    }
}

static void copy_out(JNIEnv *env, const unsigned char *from, jbyteArray to, int size)
{
    int len = (*env)->GetArrayLength(env, to);
    (*env)->SetByteArrayRegion(env, to, 0, len < size ? len : size, (const jbyte *) from);
}

static void uncommit(void)
{
    if (commit_state == 0x55)
        commit_state = 0xff;
}

JNIEXPORT void FN(tininet_TININet, getSetGeneralNetworkOptionNative)(JNIEnv *env, jclass c,
                                                                   jbyteArray barr, jint option,
                                                                   jboolean set)
{
    trace(env, "getSetGeneralNetworkOptionNative");
    if (option == 0) {
        char mac[64];
        unsigned int b[6] = { 2, 0, 0, 0, 0, 1 };
        unsigned char a[6];
        if (prop(env, "board.mac", mac, sizeof mac))
            sscanf(mac, "%x:%x:%x:%x:%x:%x", &b[0], &b[1], &b[2], &b[3], &b[4], &b[5]);
        for (int i = 0; i < 6; i++)
            a[i] = b[i];
        if (!set)
            copy_out(env, a, barr, 6);
        return;
    }
    if (option < 1 || option > 7)
        return;
    pthread_mutex_lock(&mu);
    if (set) {
        copy_in(env, barr, net_general[option], 4);
        uncommit();
    } else
        copy_out(env, net_general[option], barr, 4);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void FN(tininet_TININet, getSetNetworkOptionNative)(JNIEnv *env, jclass c,
                                                            jbyteArray name, jbyteArray data,
                                                            jint option, jboolean set)
{
    trace(env, "getSetNetworkOptionNative");
    if (option < 0 || option > 2)
        return;
    pthread_mutex_lock(&mu);
    struct interface *f = find_interface(env, name);
    if (f != NULL && set) {
        copy_in(env, data, f->option[option], 4);
        uncommit();
    } else if (f != NULL)
        copy_out(env, f->option[option], data, 4);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void FN(tininet_TININet, addInterfaceEntry)(JNIEnv *env, jclass c, jbyteArray name,
                                                    jbyteArray ip, jbyteArray mask,
                                                    jbyteArray gateway, jbyte d4, jbyte d5, jint d6)
{
    trace(env, "addInterfaceEntry");
    pthread_mutex_lock(&mu);
    struct interface *f = find_interface(env, name);
    if (f == NULL && interface_count < INTERFACES && name != NULL) {
        f = &interfaces[interface_count++];
        memset(f, 0, sizeof *f);
        copy_in(env, name, (unsigned char *) f->name, 15);
    }
    if (f != NULL) {
        copy_in(env, gateway, f->option[0], 4);
        copy_in(env, ip, f->option[1], 4);
        copy_in(env, mask, f->option[2], 4);
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void FN(tininet_TININet, removeInterfaceEntry)(JNIEnv *env, jclass c, jbyteArray name)
{
    trace(env, "removeInterfaceEntry");
    pthread_mutex_lock(&mu);
    struct interface *f = name == NULL ? NULL : find_interface(env, name);
    if (f != NULL) {
        memmove(f, f + 1, (interfaces + interface_count - f - 1) * sizeof *f);
        interface_count--;
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jboolean FN(tininet_TININet, getInterfaceInfo)(JNIEnv *env, jclass c, jint index,
                                                       jbyteArray info)
{
    trace(env, "getInterfaceInfo");
    unsigned char rec[28];
    pthread_mutex_lock(&mu);
    int found = index >= 0 && index < interface_count;
    if (found) {
        struct interface *f = &interfaces[index];
        memcpy(rec, f->name, 16);
        memcpy(rec + 16, f->option[1], 4);
        memcpy(rec + 20, f->option[2], 4);
        memcpy(rec + 24, f->option[0], 4);
    }
    pthread_mutex_unlock(&mu);
    if (found)
        copy_out(env, rec, info, 28);
    return found;
}

JNIEXPORT jboolean FN(tininet_TININet, setDefaultInterface)(JNIEnv *env, jclass c, jbyteArray name)
{
    trace(env, "setDefaultInterface");
    pthread_mutex_lock(&mu);
    struct interface *f = name == NULL ? NULL : find_interface(env, name);
    if (f != NULL)
        strcpy(default_interface, f->name);
    pthread_mutex_unlock(&mu);
    return f != NULL;
}

JNIEXPORT jint FN(tininet_TININet, commitNetState)(JNIEnv *env, jclass c, jint flag)
{
    trace(env, "commitNetState");
    int r = 3;
    pthread_mutex_lock(&mu);
    if (flag == 0x55) {
        r = commit_state == 0 ? 1 : commit_state == 0x55 ? 2 : 0;
        if (r == 0)
            commit_state = 0x55;
    } else if (flag == 0) {
        commit_state = 0;
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint FN(tininet_TININet, getNetCommitState)(JNIEnv *env, jclass c)
{
    trace(env, "getNetCommitState");
    return commit_state;
}

JNIEXPORT jint FN(tininet_TININet, getEthernetStatus)(JNIEnv *env, jclass c)
{
    trace(env, "getEthernetStatus");
    return 1;
}

JNIEXPORT jbyteArray FN(tininet_TININet, getConnectionTableNative)(JNIEnv *env, jclass c)
{
    trace(env, "getConnectionTableNative");
    unsigned char *table = NULL;
    int n = 0;
    char line[512];
    FILE *f = fopen("/proc/net/tcp", "r");
    if (f != NULL && fgets(line, sizeof line, f) != NULL) {
        unsigned int lip, lport, rip, rport, state;
        while (fgets(line, sizeof line, f) != NULL) {
            if (sscanf(line, " %*d: %x:%x %x:%x %x", &lip, &lport, &rip, &rport, &state) != 5)
                continue;
            table = realloc(table, (n + 1) * 13);
            unsigned char *r = table + n++ * 13;
            /* /proc gives the addresses in this machine's byte order */
            memcpy(r, &lip, 4);
            r[4] = lport >> 8; r[5] = lport;
            memcpy(r + 6, &rip, 4);
            r[10] = rport >> 8; r[11] = rport;
            r[12] = state;
        }
    }
    if (f != NULL)
        fclose(f);
    jbyteArray arr = (*env)->NewByteArray(env, n * 13);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, arr, 0, n * 13, (jbyte *) table);
    free(table);
    return arr;
}

/* Reads /proc/net/arp into entries of IP and hardware address (4 + 6 bytes); returns the count. */
static int read_arp(unsigned char *out, int max)
{
    char line[512];
    int n = 0;
    FILE *f = fopen("/proc/net/arp", "r");
    if (f == NULL)
        return 0;
    if (fgets(line, sizeof line, f) != NULL) {
        unsigned int ip[4], hw[6];
        while (fgets(line, sizeof line, f) != NULL && (out == NULL || n < max)) {
            if (sscanf(line, "%u.%u.%u.%u %*s %*s %x:%x:%x:%x:%x:%x", &ip[0], &ip[1], &ip[2],
                       &ip[3], &hw[0], &hw[1], &hw[2], &hw[3], &hw[4], &hw[5]) != 10)
                continue;
            if (out != NULL) {
                for (int i = 0; i < 4; i++)
                    out[n * 10 + i] = ip[i];
                for (int i = 0; i < 6; i++)
                    out[n * 10 + 4 + i] = hw[i];
            }
            n++;
        }
    }
    fclose(f);
    return n;
}

JNIEXPORT jint FN(tininet_TININet, getARPCacheSizeNative)(JNIEnv *env, jclass c)
{
    trace(env, "getARPCacheSizeNative");
    return read_arp(NULL, 0) * 10;
}

JNIEXPORT void FN(tininet_TININet, getARPCacheTableNative)(JNIEnv *env, jclass c, jbyteArray arr)
{
    trace(env, "getARPCacheTableNative");
    int max = (*env)->GetArrayLength(env, arr) / 10;
    unsigned char *t = calloc(max > 0 ? max : 1, 10);
    int n = read_arp(t, max);
    (*env)->SetByteArrayRegion(env, arr, 0, n * 10, (jbyte *) t);
    free(t);
}

/* ---------------------------------------------------------------- DHCPClient, DSFile */

JNIEXPORT jboolean FN(tininet_dhcp_DHCPClient, isDHCPRunningNative)(JNIEnv *env, jclass c)
{
    trace(env, "isDHCPRunningNative");
    return dhcp_running;
}

JNIEXPORT void FN(tininet_dhcp_DHCPClient, setDHCPRunningNative)(JNIEnv *env, jclass c,
                                                               jboolean running)
{
    trace(env, "setDHCPRunningNative");
    dhcp_running = running;
}

JNIEXPORT void FN(fs_DSFile, setOtherPermissions)(JNIEnv *env, jobject file, jint perms)
{
    trace(env, "setOtherPermissions");
    jmethodID getPath = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, file), "getPath",
                                            "()Ljava/lang/String;");
    jstring path = (*env)->CallObjectMethod(env, file, getPath);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    if (stat(p, &st) == 0)
        chmod(p, (st.st_mode & 07770) | (perms & 07));
    (*env)->ReleaseStringUTFChars(env, path, p);
}
