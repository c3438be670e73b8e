/*
 * Value-equality key over one mutable string: two keys are equal when their values are equal,
 * including both being null, and their hash codes then agree. Changing value while a key sits in a
 * hash collection breaks lookups for it.
 */
package com.vivo.handoff.connectbase.model;

import java.util.Objects;

public final class DeviceKey {
    public String value;

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || DeviceKey.class != obj.getClass()) {
            return false;
        }
        DeviceKey deviceKey = (DeviceKey) obj;
        return Objects.equals(this.value, deviceKey.value);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Objects.hash(this.value);
    }
}
