/*
 * The native library that "java -Xrunagent:agent1.jar=options:agent2.jar=options:..." loads.
 * At VM init it hands the option string to InstrumentationAgent.startAgent; then JVMTI's
 * ClassFileLoadHook passes each class loaded after that through InstrumentationAgent.transformClass.
 */
#include <string.h>
#include <jvmti.h>

static char *options;
static jclass agentClass;
static jmethodID transformClass;

/* Set while the hook runs Java on this thread: classes loaded meanwhile pass untouched. */
static __thread int busy;

static void JNICALL
classFileLoadHook(jvmtiEnv *jvmti, JNIEnv *env, jclass redefined, jobject loader,
                  const char *name, jobject domain, jint length, const unsigned char *data,
                  jint *newLength, unsigned char **newData)
{
    jstring className;
    jbyteArray bytes, result;

    if (busy)
        return;
    busy = 1;
    className = name == NULL ? NULL : (*env)->NewStringUTF(env, name);
    bytes = (*env)->NewByteArray(env, length);
    if (bytes != NULL) {
        (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) data);
        result = (jbyteArray) (*env)->CallStaticObjectMethod(env, agentClass, transformClass, className, bytes);
        /* null as well when the call threw */
        if (result != NULL) {
            jint n = (*env)->GetArrayLength(env, result);
            if ((*jvmti)->Allocate(jvmti, n, newData) == JVMTI_ERROR_NONE) {
                (*env)->GetByteArrayRegion(env, result, 0, n, (jbyte *) *newData);
                *newLength = n;
            }
        }
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    busy = 0;
}

static void JNICALL
vmInit(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
    jclass cls = (*env)->FindClass(env, "com/obnefen/instrument/InstrumentationAgent");
    jmethodID startAgent;

    if (cls == NULL) {
        (*env)->ExceptionDescribe(env);
        return;
    }
    agentClass = (jclass) (*env)->NewGlobalRef(env, cls);
    startAgent = (*env)->GetStaticMethodID(env, cls, "startAgent", "(Ljava/lang/String;)V");
    transformClass = (*env)->GetStaticMethodID(env, cls, "transformClass", "(Ljava/lang/String;[B)[B");
    if (startAgent == NULL || transformClass == NULL) {
        (*env)->ExceptionDescribe(env);
        return;
    }
    busy = 1;
    (*env)->CallStaticVoidMethod(env, cls, startAgent, (*env)->NewStringUTF(env, options));
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    busy = 0;
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_CLASS_FILE_LOAD_HOOK, NULL);
}

JNIEXPORT jint JNICALL
Agent_OnLoad(JavaVM *vm, char *optionString, void *reserved)
{
    jvmtiEnv *jvmti;
    jvmtiEventCallbacks callbacks;

    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_0) != JNI_OK)
        return JNI_ERR;
    /* "-Xrunagent" alone gives an empty string, so the usage message shows. */
    options = strdup(optionString == NULL ? "" : optionString);
    memset(&callbacks, 0, sizeof(callbacks));
    callbacks.VMInit = &vmInit;
    callbacks.ClassFileLoadHook = &classFileLoadHook;
    if ((*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof(callbacks)) != JVMTI_ERROR_NONE
        || (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL) != JVMTI_ERROR_NONE)
        return JNI_ERR;
    return JNI_OK;
}
