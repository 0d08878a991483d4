/*
 * Holds an owner, a key and a long value; when a(target) is called, it passes owner, target and
 * key to gz.access$100, then calls owner.a(key, value).
 */
package com.flurry.android.monolithic.sdk.impl;

class ha implements fr {
    final gz owner;
    final String key;
    final long value;

    ha(gz owner, String key, long value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void a(fq target) throws Exception {
        gz.access$100(this.owner, target, this.key);
        this.owner.a(this.key, this.value);
    }
}
