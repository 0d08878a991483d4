package com.flurry.android.monolithic.sdk.impl;

class ha implements fr {
    final gz c;
    final String a;
    final long b;

    ha(gz owner, String key, long value) {
        this.c = owner;
        this.a = key;
        this.b = value;
    }

    /**
     * Both owner calls use the same key, and the call with the target runs first.
     */
    @Override
    public void a(fq target) throws Exception {
        gz.access$100(this.c, target, this.a);
        this.c.a(this.a, Long.valueOf(this.b));
    }
}
