/*
 * The native latency tester of com.belriza.sdk.ConnectionMonitor. Each test runs on its own thread:
 * it opens a TCP connection to host:port, trying each address the host resolves to, and reports the
 * elapsed whole milliseconds, rounded up, to ConnectionMonitor.onLatencyTestComplete. A machine that
 * can't be reached reports nothing. A test's handle is its index in a table, plus one. Threads are
 * detached, so destroying a test never waits for it: whichever of the two ends last frees it.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_TESTERS 256
#define CONNECT_TIMEOUT_MS 500

typedef struct {
    jobject monitor;
    jmethodID callback;
    jstring datacenter;
    jstring host;
    char *hostname;
    int port;
    int done;      /* the thread has finished; guarded by testers_lock */
    int released;  /* destroy was called; guarded by testers_lock */
} tester;

static JavaVM *vm;
static tester *testers[MAX_TESTERS];
static pthread_mutex_t testers_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static long long now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* Returns 0 once a connection to the address is open, within the timeout. */
static int try_connect(const struct addrinfo *ai) {
    int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd < 0) {
        return -1;
    }
    fcntl(fd, F_SETFL, O_NONBLOCK);
    int rc = connect(fd, ai->ai_addr, ai->ai_addrlen);
    if (rc < 0 && errno == EINPROGRESS) {
        struct pollfd pfd = { fd, POLLOUT, 0 };
        int err = -1;
        socklen_t len = sizeof err;
        if (poll(&pfd, 1, CONNECT_TIMEOUT_MS) == 1) {
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
        }
        rc = err == 0 ? 0 : -1;
    }
    close(fd);
    return rc;
}

static void free_tester(JNIEnv *env, tester *t) {
    (*env)->DeleteGlobalRef(env, t->monitor);
    (*env)->DeleteGlobalRef(env, t->datacenter);
    (*env)->DeleteGlobalRef(env, t->host);
    free(t->hostname);
    free(t);
}

static void measure(JNIEnv *env, tester *t) {
    char port[16];
    struct addrinfo hints, *addresses, *ai;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof port, "%d", t->port);
    if (getaddrinfo(t->hostname, port, &hints, &addresses) != 0) {
        return;
    }
    long long start = now_ns();
    for (ai = addresses; ai != NULL && try_connect(ai) != 0; ai = ai->ai_next) {
    }
    jint ms = (jint) ((now_ns() - start + 999999) / 1000000);
    int connected = ai != NULL;
    freeaddrinfo(addresses);

    pthread_mutex_lock(&testers_lock);
    int released = t->released;
    pthread_mutex_unlock(&testers_lock);
    if (connected && !released) {
        (*env)->CallVoidMethod(env, t->monitor, t->callback, t->datacenter, t->host, ms > 0 ? ms : 1);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
    }
}

static void *run_test(void *arg) {
    tester *t = arg;
    JNIEnv *env = NULL;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK) {
        measure(env, t);
    }
    pthread_mutex_lock(&testers_lock);
    t->done = 1;
    int released = t->released;
    pthread_mutex_unlock(&testers_lock);
    if (env != NULL) {
        if (released) {
            free_tester(env, t);
        }
        (*vm)->DetachCurrentThread(vm);
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1test(
        JNIEnv *env, jobject self, jstring datacenter, jstring host, jint port) {
    tester *t = calloc(1, sizeof *t);
    const char *hostname = (*env)->GetStringUTFChars(env, host, NULL);
    t->hostname = strdup(hostname);
    (*env)->ReleaseStringUTFChars(env, host, hostname);
    t->port = port;
    t->monitor = (*env)->NewGlobalRef(env, self);
    t->datacenter = (*env)->NewGlobalRef(env, datacenter);
    t->host = (*env)->NewGlobalRef(env, host);
    t->callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onLatencyTestComplete",
                                      "(Ljava/lang/String;Ljava/lang/String;I)V");

    int slot = 0;
    pthread_mutex_lock(&testers_lock);
    while (slot < MAX_TESTERS && testers[slot] != NULL) {
        slot++;
    }
    if (slot < MAX_TESTERS) {
        testers[slot] = t;
    }
    pthread_mutex_unlock(&testers_lock);
    pthread_t thread;
    if (slot == MAX_TESTERS || pthread_create(&thread, NULL, run_test, t) != 0) {
        if (slot < MAX_TESTERS) {
            testers[slot] = NULL;
        }
        free_tester(env, t);
        return 0;
    }
    pthread_detach(thread);
    return slot + 1;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1destroy(
        JNIEnv *env, jobject self, jint handle) {
    if (handle < 1 || handle > MAX_TESTERS) {
        return;
    }
    pthread_mutex_lock(&testers_lock);
    tester *t = testers[handle - 1];
    testers[handle - 1] = NULL;
    int done = t != NULL && t->done;
    if (t != NULL) {
        t->released = 1;
    }
    pthread_mutex_unlock(&testers_lock);
    if (done) {
        free_tester(env, t);
    }
}
