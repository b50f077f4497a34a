package com.quanonix.friendsend;

/**
 * Three doubles, one per accelerometer axis, for BumpUtils' smoothing and range checks.
 */
class vec_d3 {
    double x;
    double y;
    double z;

    vec_d3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
