/*
 * Stand-in for the native pedometer library "androidPodometro", of which there is no source or
 * binary here: the native methods of es.zaltaren.sdk.v1.nat.NativePedometer. The build compiles it
 * with gcc into target/native/libandroidPodometro.so, found through java.library.path.
 *
 * Steps are peaks of the acceleration magnitude above its slow mean (walking only, not by car);
 * each moves the pose one step length along the yaw. The yaw integrates the gyroscope turn about
 * gravity or, without a gyroscope, follows the compass (magnetometer and gravity). While dead
 * reckoning from a server pose, each step hands the moved pose to NativePedometer.receivePose.
 * One pedometer per process, as NativePedometer is a singleton; newPedometer starts it anew.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define STEP_LENGTH 0.7f       /* metres */
#define STEP_THRESHOLD 1.2f    /* m/s^2 above the mean magnitude */
#define STEP_MIN_INTERVAL 0.3f /* seconds between steps */
#define MOVING_WINDOW 1.5f     /* seconds after a step that still count as moving */
#define MEAN_TIME 1.0f         /* seconds, time constant of the means */
#define CAR_MOTION '1'

static struct {
    int useGyro, byCar;
    float clock;                /* seconds: the sum of the accelerometer intervals */
    int hasGravity, armed;
    float gravity[3], level;    /* means of the acceleration and of its magnitude */
    float lastStep;
    float x, y, yaw;            /* pedometer pose: metres, radians counter-clockwise */
    int hasCompass;
    float azimuth;              /* radians clockwise from magnetic north */
    int deadReckoning, hasServerPose;
    float drX, drY, drYawOffset;
} p;

static float norm(const float *v) {
    return sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
}

static void cross(const float *a, const float *b, float *out) {
    out[0] = a[1] * b[2] - a[2] * b[1];
    out[1] = a[2] * b[0] - a[0] * b[2];
    out[2] = a[0] * b[1] - a[1] * b[0];
}

static void reset(jboolean useGyro, jchar motion) {
    memset(&p, 0, sizeof p);
    p.useGyro = useGyro;
    p.byCar = motion == CAR_MOTION;
    p.lastStep = -MOVING_WINDOW;
}

static void read3(JNIEnv *env, jfloatArray sample, float *out) {
    (*env)->GetFloatArrayRegion(env, sample, 0, 3, out);
}

static void step(JNIEnv *env, jobject self) {
    p.x += STEP_LENGTH * cosf(p.yaw);
    p.y += STEP_LENGTH * sinf(p.yaw);
    if (!p.deadReckoning || !p.hasServerPose) {
        return;
    }
    float yaw = p.yaw + p.drYawOffset;
    p.drX += STEP_LENGTH * cosf(yaw);
    p.drY += STEP_LENGTH * sinf(yaw);
    jfloat pose[3] = {p.drX, p.drY, yaw};
    jfloatArray array = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, array, 0, 3, pose);
    jclass type = (*env)->GetObjectClass(env, self);
    jmethodID receivePose = (*env)->GetMethodID(env, type, "receivePose", "([F)V");
    (*env)->CallVoidMethod(env, self, receivePose, array);
    (*env)->DeleteLocalRef(env, type);
    (*env)->DeleteLocalRef(env, array);
}

JNIEXPORT jlong JNICALL Java_es_zaltaren_sdk_v1_nat_NativePedometer_newPedometer__Z(
        JNIEnv *env, jobject self, jboolean useArt) {
    reset(useArt, 0);
    return 1;
}

JNIEXPORT jlong JNICALL Java_es_zaltaren_sdk_v1_nat_NativePedometer_newPedometer__ZC(
        JNIEnv *env, jobject self, jboolean useArt, jchar footMotion) {
    reset(useArt, footMotion);
    return 1;
}

JNIEXPORT void JNICALL Java_es_zaltaren_sdk_v1_nat_NativePedometer_setMotionMode(
        JNIEnv *env, jobject self, jchar motionCode) {
    p.byCar = motionCode == CAR_MOTION;
}

JNIEXPORT void JNICALL Java_es_zaltaren_sdk_v1_nat_NativePedometer_sendAcc(
        JNIEnv *env, jobject self, jfloatArray sample, jfloat dt) {
    float a[3];
    read3(env, sample, a);
    float magnitude = norm(a);
    p.clock += dt;
    if (!p.hasGravity) {
        memcpy(p.gravity, a, sizeof a);
        p.level = magnitude;
        p.hasGravity = p.armed = 1;
        return;
    }
    float alpha = dt / (MEAN_TIME + dt);
    for (int i = 0; i < 3; i++) {
        p.gravity[i] += alpha * (a[i] - p.gravity[i]);
    }
    p.level += alpha * (magnitude - p.level);
    float deviation = magnitude - p.level;
    if (deviation < 0) {
        p.armed = 1;
    } else if (p.armed && !p.byCar && deviation > STEP_THRESHOLD
               && p.clock - p.lastStep >= STEP_MIN_INTERVAL) {
        p.armed = 0;
        p.lastStep = p.clock;
        step(env, self);
    }
}

JNIEXPORT void JNICALL Java_es_zaltaren_sdk_v1_nat_NativePedometer_sendGyro(
        JNIEnv *env, jobject self, jfloatArray sample, jfloat dt) {
    float w[3];
    float g = norm(p.gravity);
    if (!p.useGyro || !p.hasGravity || g == 0) {
        return;
    }
    read3(env, sample, w);
    /* the turn about the vertical: the rate along the gravity direction */
    p.yaw += (w[0] * p.gravity[0] + w[1] * p.gravity[1] + w[2] * p.gravity[2]) / g * dt;
}

JNIEXPORT void JNICALL Java_es_zaltaren_sdk_v1_nat_NativePedometer_sendMagneticField(
        JNIEnv *env, jobject self, jfloatArray sample, jint accuracy, jfloat dt) {
    float m[3], east[3], north[3], up[3];
    float g = norm(p.gravity);
    if (!p.hasGravity || g == 0) {
        return;
    }
    read3(env, sample, m);
    for (int i = 0; i < 3; i++) {
        up[i] = p.gravity[i] / g;
    }
    cross(m, up, east);
    float e = norm(east);
    if (e < 0.1f) {
        return; /* field along gravity: no heading */
    }
    for (int i = 0; i < 3; i++) {
        east[i] /= e;
    }
    cross(up, east, north);
    p.azimuth = atan2f(east[1], north[1]);
    p.hasCompass = 1;
    if (!p.useGyro) {
        p.yaw = -p.azimuth;
    }
}

JNIEXPORT jfloatArray JNICALL Java_es_zaltaren_sdk_v1_nat_NativePedometer_getData(
        JNIEnv *env, jobject self) {
    float sinceStep = p.clock - p.lastStep;
    float motion = sinceStep < MOVING_WINDOW ? 1 - sinceStep / MOVING_WINDOW : 0;
    float compass = p.azimuth * 180 / (float) M_PI;
    if (compass < 0) {
        compass += 360;
    }
    /* x, y, yaw, motion probability, compass degrees, moving */
    jfloat data[6] = {p.x, p.y, p.yaw, motion, compass, motion > 0 ? 1 : 0};
    jfloatArray array = (*env)->NewFloatArray(env, 6);
    (*env)->SetFloatArrayRegion(env, array, 0, 6, data);
    return array;
}

JNIEXPORT void JNICALL Java_es_zaltaren_sdk_v1_nat_NativePedometer_initDeadReckoning(
        JNIEnv *env, jobject self) {
    p.deadReckoning = 1;
    p.hasServerPose = 0;
}

JNIEXPORT void JNICALL Java_es_zaltaren_sdk_v1_nat_NativePedometer_stopDeadReckoning(
        JNIEnv *env, jobject self) {
    p.deadReckoning = 0;
}

JNIEXPORT void JNICALL Java_es_zaltaren_sdk_v1_nat_NativePedometer_setServerPose(
        JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat yaw) {
    p.drX = x;
    p.drY = y;
    p.drYawOffset = yaw - p.yaw;
    p.hasServerPose = 1;
}
