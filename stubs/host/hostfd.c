/*
 * Stand-in for the host's socketpair(2) and close(2) behind android.system.Os, which Robolectric
 * leaves as no-ops: MIDI ports are SOCK_SEQPACKET socket pairs on a device, and the MIDI
 * framework classes (MidiInputPort, MidiOutputPort, MidiDeviceServer) read and write them.
 * Used by HostLinux (stubs/host) only.
 */
#include <jni.h>
#include <sys/socket.h>
#include <unistd.h>

static void set_fd(JNIEnv *env, jobject fd, int n) {
    jclass c = (*env)->GetObjectClass(env, fd);
    (*env)->SetIntField(env, fd, (*env)->GetFieldID(env, c, "fd", "I"), n);
}

JNIEXPORT jboolean JNICALL Java_app_melvenor_companion_stubs_HostLinux_00024Companion_socketPair(JNIEnv *env, jobject o, jobject a, jobject b) {
    int sv[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, sv) < 0) return JNI_FALSE;
    set_fd(env, a, sv[0]); set_fd(env, b, sv[1]);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_app_melvenor_companion_stubs_HostLinux_00024Companion_closeFd(JNIEnv *env, jobject o, jobject fd) {
    jclass c = (*env)->GetObjectClass(env, fd);
    int n = (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, c, "fd", "I"));
    if (n < 0) return;
    shutdown(n, SHUT_RDWR); close(n); set_fd(env, fd, -1);
}
