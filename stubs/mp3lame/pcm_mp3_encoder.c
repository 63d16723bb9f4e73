/*
 * Stand-in for the app's native library libmp3lame.so (built for Android, not in this code base): the JNI
 * side of net.alderex.utils.PcmMp3Encoder, built for the machine that runs the tests. It hands the
 * encoding on to LAME as Debian serves it (libmp3lame-dev): 16 kHz PCM16 mono in, MP3 out.
 */
#include <jni.h>
#include <stdint.h>
#include <lame/lame.h>

JNIEXPORT jlong JNICALL Java_net_alderex_utils_PcmMp3Encoder_createNative(JNIEnv *env, jclass cls) {
    lame_global_flags *lame = lame_init();
    if (lame == NULL) return 0;
    lame_set_in_samplerate(lame, 16000);
    lame_set_num_channels(lame, 1);
    lame_set_mode(lame, MONO);
    if (lame_init_params(lame) < 0) {
        lame_close(lame);
        return 0;
    }
    return (jlong) (intptr_t) lame;
}

JNIEXPORT jint JNICALL Java_net_alderex_utils_PcmMp3Encoder_encodeNative(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray input, jint length, jbyteArray output) {
    jbyte *pcm = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *mp3 = (*env)->GetByteArrayElements(env, output, NULL);
    int written = lame_encode_buffer((lame_global_flags *) (intptr_t) handle, (short *) pcm, NULL, length / 2,
            (unsigned char *) mp3, (*env)->GetArrayLength(env, output));
    (*env)->ReleaseByteArrayElements(env, input, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, mp3, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_net_alderex_utils_PcmMp3Encoder_flushNative(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray output) {
    jbyte *mp3 = (*env)->GetByteArrayElements(env, output, NULL);
    int written = lame_encode_flush((lame_global_flags *) (intptr_t) handle, (unsigned char *) mp3,
            (*env)->GetArrayLength(env, output));
    (*env)->ReleaseByteArrayElements(env, output, mp3, 0);
    return written;
}

JNIEXPORT void JNICALL Java_net_alderex_utils_PcmMp3Encoder_closeNative(JNIEnv *env, jclass cls, jlong handle) {
    lame_close((lame_global_flags *) (intptr_t) handle);
}
